/*
 * Tracks whether the paid unlock is owned and gates article reading behind it, keeping the
 * purchased flag, the price and the view count in PersistenceManager. A lazily created shared
 * instance gets a context through init and registers a listener on BillingServiceBroker through
 * initialiseBilling. When the broker reports ready, the listener queries the price, replays owned
 * SKUs and checks for an older install; later callbacks store prices, mark purchases or show error
 * toasts. purchase records the caller's listener and the requested SKU before starting the broker
 * flow, so that listener fires once ownership is recorded. init should run before any error
 * callback, because error toasts read mContext.
 */
package com.rendavan.praktiske.presentation

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.rendavan.praktiske.BuildConfig
import com.rendavan.praktiske.R
import com.rendavan.praktiske.database.PersistenceManager
import com.rendavan.praktiske.model.BillingServiceBroker

import java.util.ArrayList
import java.util.Date

class BillingUtils {

    /**
     * Context used only for the listener's error toasts; it stays null until init runs, and a
     * known error arriving before then makes handleBillingEvents throw.
     */
    private var mContext: Context? = null
    /**
     * Callback handed to purchase; purchased runs whenever updatePurchaseOnId marks the app as
     * bought, which includes ITEM_ALREADY_OWNED and the older-install match as well as a normal
     * purchase.
     */
    interface PurchaseListener {
        fun purchased()
    }

    companion object {
        private var instance: BillingUtils? = null

        /**
         * Creates the instance on the first call and returns that same object afterwards; no
         * synchronization is used, so concurrent first calls could each create one.
         */
        fun getInstance(): BillingUtils? {
            if (instance == null) {
                instance = BillingUtils()
            }
            return instance
        }

        /**
         * Build-time threshold that mustPurchaseToContinue compares the stored view count against.
         */
        private val MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE = BuildConfig.MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE

        /**
         * App-level event codes kept separate from BillingClient's response codes; the listener's
         * error callback maps each handled response to one of these.
         */
        const val EVENT_FEATURE_NOT_SUPPORTED = 11
        const val EVENT_SERVICE_DISCONNECTED = 12
        const val EVENT_USER_CANCELED = 13
        const val EVENT_SERVICE_UNAVAILABLE = 14
        const val EVENT_BILLING_UNAVAILABLE = 15
        const val EVENT_ITEM_UNAVAILABLE = 16
        const val EVENT_DEVELOPER_ERROR = 17
        const val EVENT_ERROR = 18
        const val EVENT_ITEM_ALREADY_OWNED = 19
        const val EVENT_ITEM_NOT_OWNED = 20

        /**
         * A known event code shows a long toast with its string resource and returns true. A null
         * ctx with a known code throws NullPointerException before any toast, so callers must pass
         * a context for those codes. An unknown code returns false without touching ctx. Example:
         * 16 shows the item-unavailable message and returns true, while 10 returns false.
         */
        fun handleBillingEvents(event: Int, ctx: Context?): Boolean {
            when (event) {
                BillingUtils.EVENT_FEATURE_NOT_SUPPORTED -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_feature_not_supported), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_SERVICE_DISCONNECTED -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_service_disconnected), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_USER_CANCELED -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_user_canceled), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_SERVICE_UNAVAILABLE -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_service_unavailable), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_BILLING_UNAVAILABLE -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_billing_unavailable), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_ITEM_UNAVAILABLE -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_item_unavailable), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_DEVELOPER_ERROR -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_developer_error), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_ERROR -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_error), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_ITEM_ALREADY_OWNED -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_item_already_owned), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
                BillingUtils.EVENT_ITEM_NOT_OWNED -> {
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.resources.getString(R.string.billing_error_event_item_not_owned), Toast.LENGTH_LONG).show()
                    } else {
                        throw NullPointerException()
                    }
                    return true
                }
            }
            return false
        }
    }

    private var mListener: PurchaseListener? = null
    private var mCurrentSkuBeingPurchased: String? = null

    fun init(ctx: Context?) {
        mContext = ctx
    }

    /**
     * A purchased user is never blocked. Otherwise reading is blocked once the stored count
     * reaches the limit: with a limit of 5, counts 0 to 4 give false and 5 gives true. Whether
     * this runs before or after incrementArticleViews therefore decides which article is the first
     * one blocked.
     */
    fun mustPurchaseToContinue(): Boolean {
        return if (isPurchased()) {
            false
        } else {
            PersistenceManager.instance.getArticleViews() >= MAX_ARTICLES_TO_VIEW_BEFORE_PURCHASE
        }
    }

    fun incrementArticleViews() {
        PersistenceManager.instance.incArticleViews()
    }

    /**
     * skuId is not consulted: any call, even with null, sets the single persisted purchased flag
     * and then notifies the listener from the latest purchase call, if there is one.
     */
    fun updatePurchaseOnId(skuId: String?) {
        PersistenceManager.instance.setPurchased()
        mListener?.purchased()
    }

    /**
     * Only one price is stored and skuId is ignored, so when several SKU details arrive, the last
     * one in the list wins.
     */
    fun updatePriceOnId(skuId: String?, price: String) {
        PersistenceManager.instance.setPurchasePrice(price)
    }

    fun getPrice(): String? {
        return PersistenceManager.instance.getPurchasePrice()
    }

    fun isPurchased(): Boolean {
        return PersistenceManager.instance.isPurchased()
    }

    /**
     * Requests details for the single SKU the app sells; the results arrive asynchronously through
     * availableSkus.
     */
    private fun updatePricesFromGoogle() {
        val list: MutableList<String> = ArrayList()
        list.add("objektivtpayment")

        BillingServiceBroker.getInstance()?.queryDetails(list)
    }

    /**
     * Replays every SKU the broker reports as owned through updatePurchaseOnId, so the flag is
     * restored on a fresh install; nothing happens if the broker or its list is null.
     */
    private fun updatePurchasesFromGoogle() {
        BillingServiceBroker.getInstance()?.purchasedSkus?.let {
            for (skuId in it) {
                updatePurchaseOnId(skuId)
            }
        }
    }

    /**
     * Registers one listener with the broker; context is captured for the older-install check,
     * while error toasts use mContext from init.
     */
    fun initialiseBilling(context: Context) {

        BillingServiceBroker.getInstance()?.registerListener(object : BillingServiceBroker.BillingListener {

            // Runs the price query, the owned-SKU replay and the older-install check in that
            // order; each of these can set the purchased flag on its own.
            override fun billingSystemReady() {
                updatePricesFromGoogle()
                updatePurchasesFromGoogle()
                checkOldInstallations(context)
            }

            override fun availableSkus(skuDetailsList: List<SkuDetails>?) {
                // A null list is only logged, so any previously stored price is kept.
                if (skuDetailsList == null) {
                    Log.d("BILLINGBILLING", "DETAILS are pretty empty");
                } else {
                    for (skuDetails in skuDetailsList) {
                        val skuId = skuDetails.sku
                        val price = skuDetails.price
                        updatePriceOnId(skuId, price)
                    }
                }
            }

            // Translates BillingClient response codes into this class's event codes for a toast;
            // codes not listed here, such as OK, are ignored.
            override fun error(errorCode: Int) {
                when (errorCode) {
                    BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_FEATURE_NOT_SUPPORTED, mContext)
                    }
                    BillingClient.BillingResponse.SERVICE_DISCONNECTED -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_SERVICE_DISCONNECTED, mContext)
                    }
                    BillingClient.BillingResponse.USER_CANCELED -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_USER_CANCELED, mContext)
                    }
                    BillingClient.BillingResponse.SERVICE_UNAVAILABLE -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_SERVICE_UNAVAILABLE, mContext)
                    }
                    BillingClient.BillingResponse.BILLING_UNAVAILABLE -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_BILLING_UNAVAILABLE, mContext)
                    }
                    BillingClient.BillingResponse.ITEM_UNAVAILABLE -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_ITEM_UNAVAILABLE, mContext)
                    }
                    BillingClient.BillingResponse.DEVELOPER_ERROR -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_DEVELOPER_ERROR, mContext)
                    }
                    BillingClient.BillingResponse.ERROR -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_ERROR, mContext)
                    }
                    BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
                        // An already-owned item counts as bought, so the flag is set for the SKU
                        // recorded by purchase before the toast is shown.
                        updatePurchaseOnId(mCurrentSkuBeingPurchased)
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_ITEM_ALREADY_OWNED, mContext)
                    }
                    BillingClient.BillingResponse.ITEM_NOT_OWNED -> {
                        BillingUtils.handleBillingEvents(BillingUtils.EVENT_ITEM_NOT_OWNED, mContext)
                    }
                }
            }

            // A null purchase still marks the app purchased, because updatePurchaseOnId ignores
            // the id.
            override fun itemPurchased(purchase: Purchase?) {
                updatePurchaseOnId(purchase?.sku)
            }

        })
    }

    /**
     * Reads the first install time of another package on the device and treats the app as bought
     * if that time falls before the fixed cutoff. When that package is absent,
     * NameNotFoundException is caught and only printed, so the purchase state is left unchanged.
     */
    private fun checkOldInstallations(context: Context) {
        try {
            val packageInfo = context.packageManager.getPackageInfo("com.rendavan.opslagsvaerker", 0)
            val firstInstallTime = packageInfo.firstInstallTime
            val installTimeMili = Date(firstInstallTime);
            val cutoff = Date("Tue Dec 18 12:57:48 GMT+0100 2018")
            Log.d("BILLINGBILLING FIRST: ", installTimeMili.toString() + "<" + cutoff.toString() + "=" + installTimeMili.before(cutoff))

            if (installTimeMili.before(cutoff)) {
                // Installs of the older app before the cutoff count as purchased
                updatePurchaseOnId("objektivtpayment")
            }

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Each call overwrites the listener and the current SKU, so only the most recent caller is
     * notified. The id is lowercased before it goes to the broker and before ITEM_ALREADY_OWNED
     * reuses it.
     */
    fun purchase(activity: Activity?, id: String, listener: PurchaseListener?) {
        mListener = listener
        mCurrentSkuBeingPurchased = id.toLowerCase()
        BillingServiceBroker.getInstance()?.purchaseProduct(activity, mCurrentSkuBeingPurchased)
    }

}
