// Billing stand-in: the in-app purchase listener interface; nothing here calls it.
package com.google.android.gms.ads.purchase;

public interface PlayStorePurchaseListener {
    boolean isValidPurchase(String sku);

    void onInAppPurchaseFinished(InAppPurchaseResult result);
}
