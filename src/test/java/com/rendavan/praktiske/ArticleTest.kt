/*
 * Checks the article screen under Robolectric: an opened article's HTML fills the page template
 * and counts one view, its text survives special characters, and links in the page either open
 * another article or hand a web address to the browser. It also covers the about page, which uses
 * the article screen without the favourite star, the action buttons or a view count, and the share
 * button, which wraps a plain-text send intent in a chooser. The page text and the launch and open
 * helpers are shared with the other tests of this package.
 */
package com.rendavan.praktiske

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.components.ArticleWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleTest {

    /**
     * Acts as a tap on a link: it hands the URL straight to the WebView's client, as a WebView
     * does before following a link, then idles so the screen change or started activity has
     * happened before the caller asserts.
     */
    private fun MainActivity.click(url: String) {
        val webview = findViewById<WebView>(R.id.webview)
        shadowOf(webview).webViewClient.shouldOverrideUrlLoading(webview, url)
        idle()
    }

    @Test
    fun anArticleShowsItsContentInTheTemplateAndCountsAView() {
        val activity = launch().openArticle("Førstehjælp")
        assertTrue(activity.page.contains("Stands ulykken"))
        // Every template placeholder must be replaced; a left-over %CONTENT% or %SECTION_QUOTE%
        // would show as raw text.
        assertFalse(activity.page.contains("%CONTENT%") || activity.page.contains("%SECTION_QUOTE%"))
        assertTrue(activity.page.contains("border-left: 4px solid #8e3b46"))
        assertTrue(activity.page.contains("href='praktiske://artikel/6'"))
        // Opening one article counts exactly one view; the about-page test expects 0 for the same
        // counter.
        assertEquals(1, PersistenceManager.instance.getArticleViews())
    }

    @Test
    fun dollarSignsAndBackslashesInAnArticleStayAsWritten() {
        val activity = launch().openArticle("Førstehjælp")
        // The Kotlin literal holds a plain $ and a single backslash; both are special in a Java
        // regex replacement string, so a template filled that way would change or reject this
        // text.
        activity.findViewById<ArticleWebView>(R.id.webview).loadContent("<p>Ca. 25 \$ – se C:\\noter</p>")
        assertTrue(activity.page.contains("<p>Ca. 25 \$ – se C:\\noter</p>"))
    }

    @Test
    fun anArticleLinkOpensThatArticleAndAWebLinkTheBrowser() {
        val activity = launch().openArticle("Førstehjælp")
        // The number in the link selects the article: 6 opens Hjertemassage.
        activity.click("praktiske://artikel/6")
        assertEquals("Hjertemassage", activity.supportActionBar!!.title)
        assertTrue(activity.page.contains("Læg hænderne midt på brystet"))

        // A link outside the app's scheme leaves the app as an ACTION_VIEW intent carrying the
        // unchanged URL.
        activity.click("https://www.borger.dk/")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.borger.dk/", browser.dataString)
    }

    @Test
    fun theAboutPageHasNoStarNoButtonsAndIsNotCounted() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_about)
        idle()
        assertEquals("Om Praktiske Opslag", activity.supportActionBar!!.title)
        assertTrue(activity.page.contains("Praktiske Opslag samler korte artikler"))
        // The about page has no favourite item in the options menu at all, not merely a hidden
        // one.
        assertNull(shadowOf(activity).optionsMenu.findItem(R.id.action_favorite))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fabExpanded).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_onboarding).visibility)
        assertEquals(0, PersistenceManager.instance.getArticleViews())
    }

    @Test
    fun shareSendsTheTitleAndTheArticlesText() {
        val activity = launch().openArticle("Kompost")
        // fabAdd opens the button menu first; fabShare can only be tapped after it.
        activity.tap(R.id.fabAdd)
        activity.tap(R.id.fabShare)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Kompost", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text is the title, a blank line, then the article's text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Kompost\n\nBland grønt affald med brunt"))
    }
}
