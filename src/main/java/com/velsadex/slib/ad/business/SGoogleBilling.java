/*
 * Buys one in-app item through the Google Play Billing Library and picks up purchases that are
 * still owned and unconsumed. The item's product id is the numeric item id from SPayController.
 * start builds a fresh client and connects, then queries that product's details and launches the
 * purchase flow. Purchases the client's listener reports are consumed and passed to the start
 * handler as an SPayment. onResume connects a client, or reuses the existing one, and queries
 * owned purchases; each one SPayController confirms is consumed and reported to the resume
 * handler. Every outcome arrives as a numeric code through EventHandler.onComplete.
 */
package com.velsadex.slib.ad.business;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.core.SCoreApi;

import java.util.ArrayList;
import java.util.List;

public class SGoogleBilling {
    private static final String TAG = "SGoogleBilling";
    static final boolean DEBUG = false;

    private static final int RETRY_MAX = 5;
    /**
     * These option values tell connect which query to run once setup reports OK; any other value
     * runs nothing.
     */
    private static final int OPT_QUERY_PURCHASES_ASYNC = 1;
    private static final int OPT_QUERY_PRODUCTS = 2;

    /**
     * msgNo codes: 0 consumed (data filled), 1 user canceled, 3 invalid item id, 100 purchase
     * query failed, 101 setup failed, 102 disconnected, 103 no product details, 104 product query
     * failed, 105 flow launch failed, 106 consume failed (data still filled).
     */
    public interface EventHandler {
        void onComplete(int msgNo, String msg, SPayment data);
    }

    /**
     * Set by start and receives purchase-flow results; mAsyncEventHandler is set by onResume.
     * Setup and disconnect errors go to both handlers.
     */
    private EventHandler mEventHandler;
    private EventHandler mAsyncEventHandler;
    private BillingClient mBillingClient;
    private SGoogleBilling() {}

    private static SGoogleBilling sInstance = null;
    public static SGoogleBilling getInstance() {
        if (sInstance == null)
            sInstance = new SGoogleBilling();
        return sInstance;
    }

    private static void log(String txt) {
        if (DEBUG)
            Log.d(TAG, txt);
    }

    /**
     * Reconnect counter for connect. onBillingSetupFinished sets it to zero, so it only stays
     * positive while a connection attempt has not finished setup.
     */
    private int mRetryCnt;
    private void connect(final SActivityBase activity, final int opt) {
        if (mBillingClient == null || activity == null)
            return;
        mRetryCnt = RETRY_MAX;
        // The requested query runs only after setup succeeds, because the client cannot serve
        // queries before then.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Zeroing here means a disconnect after a finished setup reports 102 instead of
                // reconnecting.
                mRetryCnt = 0;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    switch (opt) {
                        case OPT_QUERY_PRODUCTS:
                            queryProducts(activity);
                            break;
                        case OPT_QUERY_PURCHASES_ASYNC:
                            queryPurchasesAsync();
                            break;
                    }
                } else {
                    // Error text is the response code in brackets followed by the debug message,
                    // e.g. code 3 gives "(3) " plus the message.
                    String errInfo = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                    if (mEventHandler != null)
                        mEventHandler.onComplete(101, errInfo, null);
                    if (mAsyncEventHandler != null)
                        mAsyncEventHandler.onComplete(101, errInfo, null);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                if (mRetryCnt <= 0) {
                    if (mEventHandler != null)
                        mEventHandler.onComplete(102, "", null);
                    if (mAsyncEventHandler != null)
                        mAsyncEventHandler.onComplete(102, "", null);
                } else {
                    // Reconnects with the same option, so the pending query still runs once a
                    // later setup succeeds.
                    mRetryCnt--;
                    connect(activity, opt);
                }
            }
        });
    }

    /**
     * The SPayment is built before consuming and is passed on failure too, so a caller can still
     * read the order id and token.
     */
    private void consumePurchase(int itemId, @NonNull Purchase purchase, final EventHandler eventHandler) {
        final String orderId = purchase.getOrderId();
        final String note = purchase.getPurchaseToken();
        // Purchase time is in milliseconds and is stored in seconds: 5,000,123 ms becomes 5000.
        final int paymentTime = (int)(purchase.getPurchaseTime() / 1000);
        final SPayment data = new SPayment();
        data.itemId = itemId;
        data.paymentType = "ggbil";
        data.paymentNo = orderId;
        data.note = note;
        data.paymentTime = paymentTime;
        // Consuming the purchase token makes a one-time product purchasable again.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            // Purchase consumed
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                log("billing OK: " + purchaseToken);
                if (eventHandler != null)
                    eventHandler.onComplete(0, null, data);
            } else if (eventHandler != null) {
                String errInfo = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                eventHandler.onComplete(106, errInfo, data);
            }
        });
    }

    private void handlePurchasedResult(@NonNull Purchase purchase) {
        if (mBillingClient == null || purchase == null)
            return;
        int id = 0;
        // Stops at the first product id that parses to a positive integer. Ids that fail to parse
        // are only logged.
        for (String one : purchase.getProducts()) {
            try {
                id = Integer.parseInt(one);
                log("Found ID: " + id);
            } catch (Exception e) {
                log("Invalid product ID: " + one + ", " + e.getMessage());
            }
            if (id > 0) {
                break;//TODO: by pass the second ID here
            }
        }
        // Only a purchase of the item currently being bought is consumed; other purchases are left
        // untouched here.
        if (id > 0 && id == SPayController.getInstance().getItemId())
            consumePurchase(id, purchase, mEventHandler);
    }

    /**
     * Unlike handlePurchasedResult, this does not compare against the current item. It asks
     * SPayController whether the id is recognised as purchased.
     */
    private void handleAsyncPurchasedResult(@NonNull Purchase purchase) {
        if (mBillingClient == null || purchase == null)
            return;
        int id = 0;
        for (String one : purchase.getProducts()) {
            try {
                id = Integer.parseInt(one);
                log("Found ID: " + id);
            } catch (Exception e) {
                log("Invalid product ID: " + one + ", " + e.getMessage());
            }
            if (id > 0) {
                break;//TODO: by pass the second ID here
            }
        }
        if (id <= 0)
            return;
        final int itemId = id;
        // Consuming happens only inside this callback, and only when the check confirms the
        // purchase.
        SPayController.getInstance().checkPurchasedId(id, isPurchased -> {
            if (isPurchased) {
                consumePurchase(itemId, purchase, mAsyncEventHandler);
            }
        });
    }

    /**
     * Only a failure to open the flow is reported here, as 105. The flow's actual purchase result
     * arrives later through the client's listener.
     */
    private void launchBillingFlow(SActivityBase activity, @NonNull ProductDetails productDetail) {
        if (mBillingClient == null || activity == null)
            return;
        SCoreApi.getInstance().shopLog("SGB launchBillingFlow");
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetail).build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, flowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String errInfo = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
            if (mEventHandler != null)
                mEventHandler.onComplete(105, errInfo, null);
        }
    }

    /**
     * Serves both as the callback of queryPurchasesAsync and as the purchase listener of a client
     * built by onResume. Only PURCHASED entries are handled, so pending purchases are skipped. An
     * OK result with a null list falls to the error branch: code 0 gives msgNo 100 with "(0) "
     * plus the debug message.
     */
    private void onQueryAsyncPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        log("PurchasesResponse CODE " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            log("PurchasesResponse found " + purchases.size());
            for (Purchase one : purchases) {
                log("Purchase state: " + one.getPurchaseState());
                if (one.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handleAsyncPurchasedResult(one);
                }
            }
        } else {
            int msgNo;
            String msg;
            // A cancel reports msgNo 1 with only the debug message, without the bracketed code.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                msgNo = 1;
                msg = billingResult.getDebugMessage();
                if (mAsyncEventHandler == null)
                    return;
            } else {
                if (mAsyncEventHandler == null)
                    return;
                msgNo = 100;
                msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                log("PurchasesResponse ERR " + msg);
            }
            mAsyncEventHandler.onComplete(msgNo, msg, null);
        }
    }

    /**
     * Same routing as onQueryAsyncPurchasesResponse, but results go to mEventHandler and only the
     * current item is consumed. This is the listener of the client built by start.
     */
    private void onQueryPurchasesResponse(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        log("PurchasesResponse CODE " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            log("PurchasesResponse found " + purchases.size());
            for (Purchase one : purchases) {
                log("Purchase state: " + one.getPurchaseState());
                if (one.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchasedResult(one);
                }
            }
        } else {
            int msgNo;
            String msg;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                msgNo = 1;
                msg = billingResult.getDebugMessage();
                if (mEventHandler == null)
                    return;
            } else {
                if (mEventHandler == null)
                    return;
                msgNo = 100;
                msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                log("PurchasesResponse ERR " + msg);
            }
            mEventHandler.onComplete(msgNo, msg, null);
        }
    }

    /**
     * Asks for details of exactly one INAPP product. Success leads to launchBillingFlow; failures
     * report 103 or 104 to mEventHandler.
     */
    private void queryProducts(final SActivityBase activity) {
        if (mBillingClient == null || activity == null)
            return;
        log("ItemId: " + SPayController.getInstance().getItemId());
        SCoreApi.getInstance().shopLog("SGB queryProducts " + SPayController.getInstance().getItemId());
        // The product id is the item id in decimal, e.g. item 42 queries product "42".
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("" + SPayController.getInstance().getItemId())
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(product);
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Only the first returned detail is used. An empty list reports 103 with "(0) "
                // plus the debug message.
                if (productDetailsList.size() > 0) {
                    launchBillingFlow(activity, productDetailsList.get(0));
                } else {
                    if (mEventHandler == null)
                        return;
                    String errInfo = "(0) " + billingResult.getDebugMessage();
                    mEventHandler.onComplete(103, errInfo, null);
                }
            } else {
                if (mEventHandler == null)
                    return;
                String errInfo = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                mEventHandler.onComplete(104, errInfo, null);
            }
        });
    }

    private void queryPurchasesAsync() {
        if (mBillingClient == null)
            return;
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        log("queryPurchaseAsync");
        // Results always go to the resume handler's path, whichever listener the client was built
        // with.
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, this::onQueryAsyncPurchasesResponse);
    }

    /**
     * Replaces the resume handler on every call.
     */
    public void onResume(SActivityBase activity, EventHandler eventHandler) {
        mAsyncEventHandler = eventHandler;
        // A client that already exists, including one built by start with onQueryPurchasesResponse
        // as its listener, is reused without reconnecting.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(activity)
                    .setListener(this::onQueryAsyncPurchasesResponse)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            connect(activity, OPT_QUERY_PURCHASES_ASYNC);
        } else
            queryPurchasesAsync();
    }

    /**
     * A null activity returns before the handler is stored, so the previous mEventHandler stays in
     * place.
     */
    public void start(final SActivityBase activity, EventHandler eventHandler) {
        if (activity == null)
            return;
        mEventHandler = eventHandler;
        // An item id of zero or less stops here with code 3, before any client is built.
        if (SPayController.getInstance().getItemId() <= 0) {
            if (mEventHandler != null)
                mEventHandler.onComplete(3, "Invalid Shop Item Id!", null);
            SCoreApi.getInstance().shopLog("SGB fail: start terminated by invalid item id");
            return;
        }
        mRetryCnt = 0;
        // Always builds a new client and replaces any earlier one, so purchase updates route to
        // onQueryPurchasesResponse and mEventHandler.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this::onQueryPurchasesResponse)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        SCoreApi.getInstance().shopLog("SGB start");
        connect(activity, OPT_QUERY_PRODUCTS);
    }
}
