/*
 * Wraps one Play Billing client for in-app products behind a shared instance and reports results
 * to one registered BillingListener. init builds the client and starts its connection, and the
 * listener is told when setup succeeds, when purchases complete or fail, and what product details
 * queryDetails returns. purchaseProduct launches the purchase flow, and purchasedSkus reads owned
 * product ids. init must run before the other calls, because they dereference the client with !!.
 */
package com.rendavan.praktiske.model

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class BillingServiceBroker
{

    private var mListener: BillingListener? = null
    private var mBillingClient: BillingClient? = null

    companion object {
        private var INSTANCE: BillingServiceBroker? = null
        /**
         * Creates the instance on the first call and returns that same instance afterwards, so the
         * result is never null despite the nullable type.
         */
        fun getInstance(): BillingServiceBroker? = INSTANCE ?: BillingServiceBroker().also { INSTANCE = it }
    }

    fun init(ctx: Context?)
    {
        // Purchase updates need a registered listener, since with none the !! calls throw. An OK
        // code with a null purchase list reports nothing.
        val purchasesUpdatedListener = PurchasesUpdatedListener { responseCode, purchases ->
            if (responseCode == BillingClient.BillingResponse.OK) {
                purchases?.forEach {
                    mListener!!.itemPurchased(it)
                }
            }
            else
            {
                mListener!!.error(responseCode)
            }
        }

        // A null context throws here.
        mBillingClient = BillingClient.newBuilder(ctx!!)
                .setListener(purchasesUpdatedListener)
                .build()

        mBillingClient?.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {

                    // The ready signal goes out only if a listener is registered when setup
                    // finishes, so a listener registered later is never told.
                    if (mListener != null)
                        mListener!!.billingSystemReady()

                }
            }

            override fun onBillingServiceDisconnected() {
            }

        })

    }

    // Replaces any earlier listener, so only one listener receives callbacks at a time.
    fun registerListener(listener: BillingListener?)
    {
        mListener = listener
    }

    fun queryDetails(skuList: List<String>?)
    {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        mBillingClient!!.querySkuDetailsAsync(params.build(), object  : SkuDetailsResponseListener{

            override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {

                // With no listener the result is dropped. A failed query and a null list both
                // reach the listener as null.
                if (mListener != null)
                {
                    if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null)
                    {
                        mListener!!.availableSkus(skuDetailsList);
                    }
                    else
                    {
                        mListener!!.availableSkus(null)
                    }
                }
            }

        })
    }

    fun purchaseProduct(activity: Activity?, skuId: String?)
    {
        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSku(skuId)
                .setType(BillingClient.SkuType.INAPP)
                .build()

        mBillingClient!!.launchBillingFlow(activity, billingFlowParams)
    }

    val purchasedSkus: List<String>
        get() {

            // Reads the purchases synchronously and returns the sku of each one in list order.
            val result = mBillingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
            val purchasedSkus = mutableListOf<String>()

            result.purchasesList.forEach {
                purchasedSkus.add(it.sku)
            }

            return purchasedSkus
        }

    interface BillingListener
    {
        fun billingSystemReady()
        fun availableSkus(skuDetailsList: List<SkuDetails>?)
        fun itemPurchased(purchase: Purchase?)
        fun error(errorCode: Int)
    }

}
