/*
 * Checks the per-article notes screen reached from the article's button menu: typed text is kept
 * across a restart and lights the badge on the button, and a picked image is stored for the
 * article and shown. Image picking goes through an ACTION_GET_CONTENT request whose result the
 * test delivers with a file URI.
 */
package com.rendavan.praktiske

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.NotesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics makes the Bitmap written below compress to real PNG data that the app can read
 * back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotesTest {

    /**
     * The badge must be invisible before any note exists for the article; notes open from fabNotes
     * after fabAdd has opened the menu.
     */
    private fun MainActivity.openNotesOfAkvarium(): MainActivity {
        openArticle("Akvarium")
        assertEquals(View.INVISIBLE, findViewById<View>(R.id.fabBadge).visibility)
        tap(R.id.fabAdd)
        tap(R.id.fabNotes)
        assertTrue(screen is NotesFragment)
        return this
    }

    @Test
    fun aNoteIsKeptAfterARestartAndLightsTheBadge() {
        val activity = launch().openNotesOfAkvarium()
        activity.findViewById<EditText>(R.id.note).setText("Skift vandet lørdag")
        // Leaving the notes screen with back saves the text, after which the badge shows.
        activity.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fabBadge).visibility)

        // A fresh onCreate and launch, so the text must come from storage rather than from the old
        // activity.
        app.onCreate()
        val restarted = launch()
        restarted.openArticle("Akvarium")
        restarted.tap(R.id.fabAdd)
        restarted.tap(R.id.fabNotes)
        assertEquals("Skift vandet lørdag", restarted.findViewById<EditText>(R.id.note).text.toString())
    }

    @Test
    fun aPickedImageIsStoredAndShown() {
        val activity = launch().openNotesOfAkvarium()
        activity.tap(R.id.add_photo)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)

        val photo = File(app.cacheDir, "akvarium.png")
        // A 4 by 4 pixel image is enough for the app to decode and show one thumbnail.
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()
        // Photos are stored under Akvarium's article id "2" as the picked URI string.
        assertEquals(listOf(Uri.fromFile(photo).toString()), PersistenceManager.instance.getPhotos("2"))
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.photos).childCount)
    }
}
