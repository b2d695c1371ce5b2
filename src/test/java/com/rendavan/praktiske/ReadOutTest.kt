/*
 * Checks reading an article aloud with TextToSpeech. The read-out button appears in the article's
 * button menu only when a package named com.google.android.tts is installed. The engine is ready
 * only after its init listener reports success, which the tests trigger by hand; it then speaks
 * the whole article in Danish, or just the text selected in the page, reported through the
 * WebView's MobileBridge interface. Without the Danish voice, a dialog asks to install it.
 */
package com.rendavan.praktiske

import android.content.pm.PackageInfo
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.components.ArticleWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReadOutTest {

    private fun openKompost(engine: Boolean): MainActivity {
        // Only with engine true is the com.google.android.tts package installed before launch,
        // which decides whether the read-out row is offered.
        if (engine) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.tts" })
        val activity = launch().openArticle("Kompost")
        // The read-out row shows only with the opened menu.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.readoutWrap).visibility)
        activity.tap(R.id.fabAdd)
        return activity
    }

    // The speech engine answers once it is bound.
    private fun engineReady(): ShadowTextToSpeech {
        // The engine the app created is the last TextToSpeech instance; calling its init listener
        // with SUCCESS and idling lets the app go on as if the engine had bound.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        return tts
    }

    @Test
    fun readOutSpeaksTheWholeArticleInDanishOrTheSelectedText() {
        // Declaring Danish available lets the engine use it; the next test leaves it out.
        ShadowTextToSpeech.addLanguageAvailability(Locale("da"))
        val activity = openKompost(engine = true)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.readoutWrap).visibility)
        activity.tap(R.id.fabReadOut)
        val tts = engineReady()
        assertEquals(Locale("da"), tts.currentLanguage)
        assertTrue(tts.lastSpokenText.startsWith("Bland grønt affald med brunt"))

        activity.tap(R.id.fabReadOut)
        val webview = activity.findViewById<ArticleWebView>(R.id.webview)
        // The page's JavaScript reports selections through the interface registered as
        // MobileBridge; the test calls it directly.
        val bridge = shadowOf(webview as WebView).getJavascriptInterface("MobileBridge") as ArticleWebView.JavaScriptInterface
        bridge.textSelected("vend bunken")
        idle()
        // The read-out row stays visible once text is selected.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.readoutWrap).visibility)
        activity.tap(R.id.fabReadOut)
        // With a selection, only that text is spoken.
        assertEquals("vend bunken", tts.lastSpokenText)
    }

    @Test
    fun withoutTheDanishVoiceReadOutAsksToInstallIt() {
        val activity = openKompost(engine = true)
        activity.tap(R.id.fabReadOut)
        engineReady()
        // Without the Danish voice these taps lead to a dialog, not to speech.
        activity.tap(R.id.fabReadOut)
        activity.tap(R.id.fabReadOut)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Oplæsningen kræver den danske stemme"))
    }

    @Test
    fun withoutTheSpeechEngineThereIsNoReadOut() {
        val activity = openKompost(engine = false)
        // Without the engine package the row stays hidden even with the button menu open.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.readoutWrap).visibility)
    }
}
