/*
 * Drives the purchase gate: once the free article views are used up, opening an article asks to
 * buy instead. The store is the BillingClient the app built last, which each test scripts with
 * products and purchases before or after launch; outcomes are read from toasts, the screen shown
 * and PersistenceManager's purchased flag. Startup tests check that an owned product, or an older
 * companion app installed before a cutoff, marks the app as purchased without asking.
 */
package com.rendavan.praktiske

import android.content.pm.PackageInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.presentation.AlphabeticListFragment
import com.rendavan.praktiske.presentation.ArticleFragment
import com.rendavan.praktiske.presentation.MainActivity
import com.rendavan.praktiske.presentation.TabsContainerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class BillingTest {

    /**
     * The last BillingClient built, so it exists only once the app has built one; tests use it
     * after the Application has started.
     */
    private val store get() = BillingClient.lastBuilt!!

    // Opens the first article of the list once the free articles are read.
    private fun MainActivity.openAfterTheFreeArticles(): AlertDialog {
        // Counting the full free allowance makes the next opening the first past the gate; row 0
        // of the alphabetic list is Akvarium, as the paid-purchase test shows.
        repeat(BuildConfig.MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE) { PersistenceManager.instance.incArticleViews() }
        tab<AlphabeticListFragment>().list().tapRow(0)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.buy() {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun afterTheFreeArticlesBuyingIsAskedAndTheStoresRefusalShowsItsToast() {
        val activity = launch()
        val dialog = activity.openAfterTheFreeArticles()
        assertTrue(dialog.isShowing)
        // The gate keeps the list on screen; the article does not open behind the dialog.
        assertTrue(activity.screen is TabsContainerFragment)

        // No product was added to the store, so the purchase is refused and only a toast follows.
        dialog.buy()
        assertEquals("Produktet kan ikke købes.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.screen is TabsContainerFragment)

        shadowOf(activity).clickMenuItem(R.id.action_about)
        idle()
        // The about page still opens past the gate, as an ArticleFragment.
        assertTrue(activity.screen is ArticleFragment)
    }

    @Test
    fun aPaidPurchaseOpensTheArticleAndLiftsTheGate() {
        store.addProduct("objektivtpayment", "49,00 kr.")
        val activity = launch()
        val dialog = activity.openAfterTheFreeArticles()
        // The price given to addProduct appears unchanged in the dialog's message.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("koster 49,00 kr."))
        dialog.buy()
        // The purchase completes only when the store reports it; the idle then lets the app record
        // it and open the waiting article.
        store.completePurchase()
        idle()

        assertTrue(PersistenceManager.instance.isPurchased())
        assertEquals("Akvarium", activity.supportActionBar!!.title)
        assertFalse(com.rendavan.praktiske.presentation.BillingUtils.getInstance()!!.mustPurchaseToContinue())
    }

    @Test
    fun aProductOwnedAlreadyCountsAsPurchased() {
        store.addProduct("objektivtpayment", "49,00 kr.")
        val activity = launch()
        // The purchase is added after launch, so it is found when buying is tried rather than at
        // start.
        store.addPurchase("objektivtpayment")
        activity.openAfterTheFreeArticles().buy()

        assertTrue(PersistenceManager.instance.isPurchased())
        assertEquals("Du har allerede købt fuld adgang.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun atStartAnEarlierPurchaseCountsAsPurchased() {
        store.addPurchase("objektivtpayment")
        idle()
        assertTrue(PersistenceManager.instance.isPurchased())
    }

    @Test
    fun atStartOnlyAnOldAppInstalledBeforeTheCutoffCountsAsPurchased() {
        fun installOldApp(date: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.rendavan.opslagsvaerker"
            firstInstallTime = SimpleDateFormat("yyyy-MM-dd HH:mm Z").parse(date)!!.time
        })
        // This install is ten minutes later than the next one and does not count, so the cutoff
        // lies between the two times.
        installOldApp("2018-12-18 13:00 +0100")
        idle()
        assertFalse(PersistenceManager.instance.isPurchased())

        installOldApp("2018-12-18 12:50 +0100")
        // Running onCreate again repeats the start-up check with the earlier install time in
        // place.
        app.onCreate()
        idle()
        assertTrue(PersistenceManager.instance.isPurchased())
    }
}
