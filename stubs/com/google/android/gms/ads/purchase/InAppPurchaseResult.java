// Billing stand-in: the result handed to PlayStorePurchaseListener.onInAppPurchaseFinished.
package com.google.android.gms.ads.purchase;

import android.content.Intent;

public interface InAppPurchaseResult {
    int getResultCode();

    String getProductId();

    Intent getPurchaseData();

    void finishPurchase();
}
