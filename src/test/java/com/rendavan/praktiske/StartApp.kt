package com.rendavan.praktiske

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.jsoup.Jsoup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Starts the app under Robolectric the way a phone does: the Application from the manifest, then
 * the launcher activity. It prints the texts on the screen and saves the screen as
 * target/screen-N.png. Each step of -Dsteps (separated by "|") then taps the view, dialog button,
 * link of the page or menu item showing that text, presses back ("back") or delivers a push
 * message ("push:text"), and the screen is shown again, with the toasts and notifications since.
 *
 * mvn test -Dtest=StartApp -Dsteps="Spring over|Akvarium"
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * How many toasts and notifications have been printed so far, so each screen prints only new
     * ones.
     */
    private var toasts = 0
    private var notifications = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // `!!` fails the run if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launching ${launch.component?.className} in ${app.javaClass.name}")
        // The activity class is loaded by name, so whichever activity the manifest names is
        // started.
        val activity = Robolectric.buildActivity(Activity::class.java.classLoader!!.loadClass(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        settle()
        show(activity, 0)
        // Blank steps are dropped, so without -Dsteps only the first screen is shown.
        System.getProperty("steps").orEmpty().split("|").filter { it.isNotBlank() }.forEachIndexed { index, step ->
            println("\n> $step")
            when {
                step == "back" -> activity.onBackPressed()
                step.startsWith("push:") -> push(step.removePrefix("push:"))
                else -> tap(activity, step)
            }
            settle()
            show(activity, index + 1)
        }
        println("\nLog of the app:")
        // Only the app's own log tags are printed.
        ShadowLog.getLogs().filter { it.tag in setOf("EncyclopediaAppContext", "MyFirebaseMsgService", "BILLINGBILLING") }
                .forEach { println("  ${it.tag}: ${it.msg}") }
    }

    // Lets the main looper (and its clock, for animations) and the app's background threads run
    // for a while.
    private fun settle() {
        // 40 rounds of 25 ms give one second of looper clock and about one second of real time for
        // background threads.
        repeat(40) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS)
            Thread.sleep(25)
        }
    }

    // Delivers a push message as Firebase does: to the service that the manifest declares for it.
    private fun push(message: String) {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName).putExtra("message", message)
        // single() fails unless exactly one service in this package handles the messaging action.
        val service = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
        Robolectric.buildService(Class.forName(service).asSubclass(Service::class.java), intent).create().startCommand(0, 1)
    }

    private fun windows(activity: Activity): List<View> {
        val dialog = ShadowDialog.getLatestDialog()
        // A showing dialog covers the activity, so only the dialog's window is searched and drawn.
        return if (dialog != null && dialog.isShowing) listOf(dialog.window!!.decorView) else listOf(activity.window.decorView)
    }

    private fun tap(activity: Activity, text: String) {
        // The match must be on the whole text or the whole content description.
        val views = windows(activity).flatMap { shown(it) }.filter { (it as? TextView)?.text?.toString() == text || it.contentDescription == text }
        // A clickable match is preferred. Otherwise the first match is used, and its nearest
        // clickable ancestor is clicked.
        val view = views.firstOrNull { it.isClickable } ?: views.firstOrNull()
        if (view != null) {
            var target: View = view
            // If no ancestor is clickable, the topmost view of the chain is clicked.
            while (!target.isClickable && target.parent is View) target = target.parent as View
            target.performClick()
            return
        }
        // Next, tries a link in the loaded HTML with exactly that text. Its href goes to the
        // WebViewClient, as a tap would send it.
        val webview = shown(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()
        val link = webview?.let { Jsoup.parse(shadowOf(it).lastLoadDataWithBaseURL.data).select("a").firstOrNull { a -> a.text() == text } }
        if (link != null) {
            shadowOf(webview).webViewClient.shouldOverrideUrlLoading(webview, link.attr("href"))
            return
        }
        // Last, tries an options menu item with that title. If none matches, the run fails.
        val menu = shadowOf(activity).optionsMenu
        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title == text }
                ?: throw AssertionError("Nothing on the screen shows \"$text\"")
        shadowOf(activity).clickMenuItem(item.itemId)
    }

    // The views on the screen: offscreen pages of a pager are left out. A WebView has no size here.
    private fun shown(view: View): List<View> {
        // A view with no visible rect, such as an offscreen pager page, is dropped together with
        // all its children.
        if (!view.isShown || (view !is WebView && !view.getGlobalVisibleRect(Rect()))) return emptyList()
        val children = if (view is ViewGroup) (0 until view.childCount).flatMap { shown(view.getChildAt(it)) } else emptyList()
        return listOf(view) + children
    }

    private fun show(activity: Activity, index: Int) {
        val screen = windows(activity).first()
        // With the configured qualifiers (360 x 640 dp at xhdpi, twice the base density), this is
        // about 720 x 1280 px.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // A first frame lets scrolling views (the pagers) finish their scroll, as a phone's frames do.
        screen.draw(Canvas(bitmap))
        println("Screen $index:")
        for (view in shown(screen)) {
            val text = when (view) {
                is TextView -> view.text.toString()
                is WebView -> "[page] " + Jsoup.parse(shadowOf(view).lastLoadDataWithBaseURL?.data ?: "").text()
                else -> ""
            }
            if (text.isNotBlank()) println("  $text")
        }
        // Only the latest toast can be printed, and only if a toast was shown since the last
        // screen.
        ShadowToast.getTextOfLatestToast()?.let { if (ShadowToast.shownToastCount() > toasts) println("  (toast) $it") }
        toasts = ShadowToast.shownToastCount()
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Prints only the notifications posted after the count seen last time.
        shadowOf(notificationManager).allNotifications.drop(notifications).forEach {
            println("  (notification) ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
        notifications = shadowOf(notificationManager).allNotifications.size
        // Drawn again for the saved image, now that the first frame has settled the scroll.
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, which under mvn is the module with its
        // target directory.
        val file = File("target/screen-$index.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Log.d("StartApp", "saved ${file.path}")
        println("  (saved ${file.path})")
    }
}
