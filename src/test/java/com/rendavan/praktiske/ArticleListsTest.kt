/*
 * Drives the app under Robolectric through the AppDriver helpers. It checks the article lists that
 * ServiceBroker serves against the titles in the database the tests run with, the side index of
 * the A–Å list, the two filtered tabs, and a database copy that fails.
 */
package com.rendavan.praktiske

import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.rendavan.praktiske.database.DataBaseHelper
import com.rendavan.praktiske.presentation.AlphabeticListFragment
import com.rendavan.praktiske.presentation.ArticleFragment
import com.rendavan.praktiske.presentation.IllustrationsListFragment
import com.rendavan.praktiske.presentation.VideosListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class ArticleListsTest {

    @Test
    fun theAlphabeticListHoldsAllButTheAboutPageInDanishOrderAndOpensARow() {
        val activity = launch()
        val list = activity.tab<AlphabeticListFragment>().list()
        // Danish collation puts Æ, Ø and Å after all other letters, and Hjertemassage comes before
        // Hjertet – illustration because m sorts before t. The about-us article is absent.
        assertEquals(listOf("Akvarium", "Brandslukker", "Cykelreparation", "Førstehjælp", "Hjertemassage",
                "Hjertet – illustration", "Knuder – illustration", "Kompost", "Skimmelsvamp", "Vask af uld",
                "Æbletræ", "Ørebetændelse", "Åreknuder"), list.titles())

        // Row 3, counted from 0, is Førstehjælp; the action bar title comes from the back-stack
        // entry that show names after the article.
        list.tapRow(3)
        assertTrue(activity.screen is ArticleFragment)
        assertEquals("Førstehjælp", activity.supportActionBar!!.title)
    }

    @Test
    fun theSideIndexHoldsEachFirstLetterOnceAndScrollsToIt() {
        val controller = start()
        val fragment = controller.get().tab<AlphabeticListFragment>()
        val list = fragment.list()
        // The fragment is paused and resumed only after list has waited for the rows, so it
        // resumes with them loaded.
        controller.pause().resume()
        idle()
        val index = fragment.view!!.findViewById<LinearLayout>(R.id.side_index)
        val letters = (0 until index.childCount).map { (index.getChildAt(it) as TextView).text.toString() }
        // Thirteen titles give eleven letters, because the two H titles share their letter and so
        // do the two K titles.
        assertEquals(listOf("A", "B", "C", "F", "H", "K", "S", "V", "Æ", "Ø", "Å"), letters)

        val letter = IntArray(2).also { index.getChildAt(3).getLocationOnScreen(it) }
        val x = letter[0] + 1f
        val y = letter[1] + index.getChildAt(3).height / 2f
        // A press one pixel inside the left edge of letter 3, F, at its vertical middle should
        // scroll the list so that row 3, Førstehjælp, is at the top.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        idle()
        assertEquals(3, list.firstVisiblePosition)
    }

    @Test
    fun theIllustrationsAndVideosTabsFilterTheArticles() {
        val activity = launch()
        // ServiceBroker fills the illustrations tab with titles that contain illustration, and the
        // videos tab with articles whose content holds the video placeholder class.
        assertEquals(listOf("Hjertet – illustration", "Knuder – illustration"), activity.tab<IllustrationsListFragment>().list().titles())
        assertEquals(listOf("Vask af uld"), activity.tab<VideosListFragment>().list().titles())
    }

    // Storage full while the bundled database is copied: no partial file is left to be opened as
    // the database on later starts.
    @Test
    fun aDatabaseCopyThatFailsLeavesNoFile() {
        val path = File(app.cacheDir, "praktiske.sqlite")
        // Writes through the link land on /dev/full, which fails each write as out of space.
        // NOFOLLOW_LINKS checks the link itself, since following it would find /dev/full present.
        Files.createSymbolicLink(path.toPath(), Paths.get("/dev/full"))
        DataBaseHelper.copyDatabase(app, "praktiske.sqlite", path.path)
        assertFalse(Files.exists(path.toPath(), LinkOption.NOFOLLOW_LINKS))
    }
}
