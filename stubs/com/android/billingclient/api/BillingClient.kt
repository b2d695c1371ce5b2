/*
 * Stand-in for Google Play's billing library 1.x (com.android.billingclient:billing), which the
 * registries here don't serve in the version that the app is written against, and whose store
 * can't be reached. It answers as a store in which nothing has been paid: setup succeeds, no
 * product is offered, nothing is owned, and a launched purchase fails. Only a test's own call of
 * addProduct, addPurchase or completePurchase offers a product or pays for it.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {

    annotation class BillingResponse {
        companion object {
            const val FEATURE_NOT_SUPPORTED = -2
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
            const val ITEM_NOT_OWNED = 8
        }
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient = BillingClient(listener).also { lastBuilt = it }
    }

    // Answers arrive on the main thread after the call returns, as the store's do.
    private val handler = Handler(Looper.getMainLooper())
    private val prices = LinkedHashMap<String, String>()
    private val purchases = ArrayList<Purchase>()
    private var launchedSku: String? = null

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds and onBillingServiceDisconnected is never called, whereas the real
        // client reports a lost connection to the store.
        handler.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skus.filter { it in prices }.map { SkuDetails(it, prices.getValue(it)) }
        handler.post { listener.onSkuDetailsResponse(BillingResponse.OK, details.toMutableList()) }
    }

    /**
     * An owned product is refused, an offered one waits for the buyer to pay, any other is
     * unavailable.
     */
    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams): Int {
        when {
            purchases.any { it.sku == params.sku } -> updatePurchases(BillingResponse.ITEM_ALREADY_OWNED, null)
            params.sku in prices -> launchedSku = params.sku
            else -> updatePurchases(BillingResponse.ITEM_UNAVAILABLE, null)
        }
        return BillingResponse.OK
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
            Purchase.PurchasesResult(BillingResponse.OK, ArrayList(purchases))

    /** Test hook: the store offers the product at the price. */
    fun addProduct(sku: String, price: String) {
        prices[sku] = price
    }

    /** Test hook: the store holds an earlier purchase of the product. */
    fun addPurchase(sku: String) {
        purchases.add(Purchase(sku))
    }

    /** Test hook: the buyer pays for the product whose purchase was launched. */
    fun completePurchase() {
        val purchase = Purchase(launchedSku ?: return)
        launchedSku = null
        purchases.add(purchase)
        updatePurchases(BillingResponse.OK, mutableListOf(purchase))
    }

    private fun updatePurchases(responseCode: Int, purchases: MutableList<Purchase>?) {
        handler.post { purchasesUpdatedListener?.onPurchasesUpdated(responseCode, purchases) }
    }

    companion object {
        /** The client that the app built last, for the test hooks. */
        var lastBuilt: BillingClient? = null
            private set

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(@BillingClient.BillingResponse responseCode: Int, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(@BillingClient.BillingResponse responseCode: Int, skuDetailsList: MutableList<SkuDetails>?)
}

class Purchase(val sku: String) {
    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}

class SkuDetails(val sku: String, val price: String)

// The store sells in-app products only, so the builders take the type and keep no other.
class SkuDetailsParams private constructor(val skus: List<String>) {
    class Builder {
        private var skus: List<String> = emptyList()

        fun setSkusList(skus: List<String>?) = apply { this.skus = skus ?: emptyList() }

        /**
         * The type is ignored; the library passes it to the store with the query.
         */
        fun setType(skuType: String) = this

        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val sku: String?) {
    class Builder {
        private var sku: String? = null

        fun setSku(sku: String?) = apply { this.sku = sku }

        fun setType(skuType: String) = this

        fun build() = BillingFlowParams(sku)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
