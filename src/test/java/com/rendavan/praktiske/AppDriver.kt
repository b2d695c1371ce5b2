package com.rendavan.praktiske

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.Article
import com.rendavan.praktiske.presentation.AlphabeticListFragment
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.TabsContainerFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/*
 * Drives the app in the tests as a user does: started from the launcher, then taps.
 */

val app get() = RuntimeEnvironment.getApplication()

/** Starts the app from the launcher; past the onboarding unless asked for it. */
fun start(onboarding: Boolean = false): ActivityController<MainActivity> {
    // Must be stored before the activity starts, since onCreate reads it.
    if (!onboarding) PersistenceManager.instance.disableShowOnboarding()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // setup runs create, start and resume. idle then runs the work they posted.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

fun launch(onboarding: Boolean = false): MainActivity = start(onboarding).get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, giving the app's own threads time too. */
fun waitFor(condition: () -> Boolean) {
    // 500 rounds of 10 ms give about 5 seconds before the test fails.
    repeat(500) {
        idle()
        if (condition()) return
        // Lets init's database thread progress between looper runs.
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

val MainActivity.screen: Fragment? get() = supportFragmentManager.findFragmentById(R.id.container)

/** The page of the tabs that is a fragment of that kind. */
inline fun <reified T : Fragment> MainActivity.tab(): Fragment =
        (screen as TabsContainerFragment).childFragmentManager.fragments.first { it is T }

/** Opens the article of that title from the A–Å list. */
fun MainActivity.openArticle(title: String): MainActivity {
    val list = tab<AlphabeticListFragment>().list()
    // indexOf gives -1 for a title not in the list.
    list.tapRow(list.titles().indexOf(title))
    return this
}

fun MainActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** The list of the screen shown, once its rows are there. */
fun Fragment.list(id: Int = R.id.list): ListView = view!!.findViewById<ListView>(id).also { list -> waitFor { list.adapter != null } }

/**
 * Every item must be an Article.
 */
fun ListView.titles() = (0 until adapter.count).map { (adapter.getItem(it) as Article).title }

/** Taps the row as drawn by the list's own adapter. */
fun ListView.tapRow(position: Int) {
    // Drawn fresh, with no recycled view, so the click reaches the listener the adapter set on the
    // row.
    adapter.getView(position, null, this).performClick()
    idle()
}

/**
 * The last HTML given to the web view.
 */
val MainActivity.page: String get() = shadowOf(findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data
