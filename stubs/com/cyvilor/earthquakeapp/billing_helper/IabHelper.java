// Stand-in for the in-app billing helper: no billing service here, so it answers unpaid
// (setup succeeds, the inventory owns nothing, a purchase fails). Listeners hear back on the main thread.
package com.cyvilor.earthquakeapp.billing_helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String asyncOperation;      // the operation in progress, null when none
    private boolean disposed;

    // The key is not used: nothing here can verify a purchase with it.
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Always succeeds and binds no billing service; the real helper can report billing
     * unavailable.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mainHandler.post(() -> {
            if (!disposed) listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
        });
    }

    /**
     * Unlike the real helper, this does not throw when setup is unfinished or the helper disposed.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("refresh inventory");
        mainHandler.post(() -> {
            asyncOperation = null;
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        // Starts no purchase screen; act, sku and requestCode are ignored.
        startAsync("launchPurchaseFlow");
        mainHandler.post(() -> {
            asyncOperation = null;
            listener.onIabPurchaseFinished(new IabResult(3, "Purchases are not available here. Nothing was bought."), null);
        });
    }

    public void dispose() throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
        }
        disposed = true;
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }
}
