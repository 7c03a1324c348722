/*
 * Base activity that binds the Play Store in-app billing service, checks and buys in-app products,
 * and shows a rating prompt, a donation dialog and interstitial ads. onCreate starts the billing
 * bind, calls the subclass hook initActivity, then shows the rating dialog. The billing interface
 * sits in a static field shared by every instance and is set asynchronously by a connection
 * callback. Purchase checks made before it connects fall back to booleans kept in the default
 * shared preferences under each product id, and checks that find a non-empty owned list rewrite
 * those booleans. Interstitials are loaded and shown after a random delay unless the no-ads
 * product counts as purchased.
 */
package com.galverix.beatwave.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.galverix.beatwave.R;
import com.galverix.beatwave.utils.Constants;
import com.galverix.beatwave.utils.LogUtils;
import com.galverix.beatwave.utils.Utils;
import com.galverix.ratethisapp.RatingDialog;

import java.util.List;
import java.util.Random;

/**
 * Implements PlayStorePurchaseListener so purchase results from the ads library's purchase flow
 * are delivered to onInAppPurchaseFinished.
 */
public abstract class BaseActivity extends AppCompatActivity implements PlayStorePurchaseListener {

    /**
     * Created by each showInterstitial call and used by hideInterstitial to cancel the pending
     * show message; it is null until the first showInterstitial, so an earlier hideInterstitial
     * throws inside its try and only logs.
     */
    private Handler handler;
    /**
     * What-code of the delayed ad message; a Message made with new Message() has what 0, so this
     * stays 0.
     */
    int whatMessage;
    /**
     * Connection of this instance, set only when this instance starts a bind; the pause, stop and
     * destroy handlers unbind it when it is non-null.
     */
    private ServiceConnection mServiceConn;
    private InterstitialAd mInterstitialAd;
    private boolean mIsBound = false;
    /* IAB objects */
    public static IInAppBillingService mService;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Ad unit id given to each interstitial created in requestNewInterstitial.
     */
    public static final String KEY_ADMOB_FULL = "ca-app-pub-0000000000000000/0000000000";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup user interface and listeners
        initPurchaseService();
        // mService can still be null here because the bind started just before completes
        // asynchronously; isPurchased calls made from initActivity then answer from stored
        // preferences.
        initActivity(savedInstanceState);
        initRateApp();
    }

    /**
     * Builds and shows the rating dialog on each onCreate with session 5 and threshold 4; feedback
     * entered in its form is passed on by email.
     */
    private void initRateApp() {
        RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .session(5)
                .threshold(4)
                .titleTextColor(R.color.text_color)
                .positiveButtonTextColor(R.color.cyan)
                .negativeButtonTextColor(R.color.text_color)
                .ratingBarColor(R.color.yellow)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {

                    @Override
                    public void onFormSubmitted(String feedback) {
                        // The feedback_mail string may hold several addresses joined by
                        // semicolons, e.g. a;b splits into two recipients for EXTRA_EMAIL.
                        String mails = getString(R.string.feedback_mail);
                        sendMail(mails.split(";"), getString(R.string.feedback_subject), getString(R.string.feedback_title), feedback);
                    }
                }).build();
        ratingDialog.show();
    }

    /**
     * Opens a chooser over apps that handle ACTION_SEND; title is the chooser's heading and is not
     * part of the message.
     */
    private void sendMail(String sMailTo[], String subject, String title, String content) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/email");
        email.putExtra(Intent.EXTRA_EMAIL, sMailTo);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, content);

        startActivity(Intent.createChooser(email, title));
    }

    @Override
    protected void onStop() {
        // onPause, onStop and onDestroy each unbind the same connection; Android throws
        // IllegalArgumentException when unbinding a connection that is no longer bound, so the
        // later calls land in this empty catch.
        try {
            if (mServiceConn != null) {
                unbindService(mServiceConn);
            }
        } catch (Exception e) {

        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        try {
            if (mServiceConn != null) {
                unbindService(mServiceConn);
            }
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Subclass hook for building the screen, called from onCreate after the billing bind has
     * started and before the rating dialog.
     */
    abstract public void initActivity(Bundle savedInstanceState);

    @Override
    protected void onDestroy() {

        try {
            if (mServiceConn != null) {
                unbindService(mServiceConn);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public boolean isValidPurchase(String sku) {

        return false;
    }

    /**
     * Records a product as owned only when the activity result is RESULT_OK and the billing
     * response code is 0; anything thrown here is logged and dropped.
     */
    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult result) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            LogUtils.i("Iap-Ad", "onInAppPurchaseFinished Start");
            int resultCode = result.getResultCode();
            LogUtils.i("Iap-Ad", "result code: " + resultCode);
            String sku = result.getProductId();
            if (resultCode == Activity.RESULT_OK) {
                LogUtils.i("Iap-Ad", "purchased product id: " + sku);
                // A missing RESPONSE_CODE extra defaults to 0, which equals
                // BILLING_RESPONSE_RESULT_OK, so such a result is stored as purchased.
                int responseCode = result.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = result.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");
                LogUtils.i("Iap-Ad", "response code: " + responseCode);
                LogUtils.i("Iap-Ad", "purchase data: " + purchaseData);
                // finishPurchase runs for every RESULT_OK result, before the response code is
                // checked.
                result.finishPurchase();

                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    // persistently store the purchase information in local preferences
                    Utils.putBoolean(sharedPref, sku, true);

                    boolean bl = sku.equals("com.galverix.beatwave.noads");
                }
            } else {
                LogUtils.w("Iap-Ad", "Failed to purchase product: " + sku);
            }
            LogUtils.i("Iap-Ad", "onInAppPurchaseFinished End");
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * Starts the Play Store purchase screen for sku. When no billing connection exists yet, it
     * binds a new one and requests the buy intent from onServiceConnected, so the screen appears
     * only after the asynchronous bind completes; otherwise it requests the intent at once.
     */
    void showPurchaseView(final String sku) {
        try {
            if (mService == null) {
                try {
                    mServiceConn = new ServiceConnection() {

                        public void onServiceDisconnected(ComponentName name) {
                            mService = null;
                        }

                        public void onServiceConnected(ComponentName name,
                                                       IBinder service) {
                            try {
                                mService = IInAppBillingService.Stub.asInterface(service);
                                // Arguments are billing API version 3, this app's package, the
                                // product id, the product type inapp and a null developer payload.
                                Bundle buyIntentBundle = mService.getBuyIntent(
                                        3, getPackageName(),
                                        sku, "inapp", null);
                                PendingIntent pendingIntent;
                                pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                // Sending the BUY_INTENT pending intent with code 0 launches the
                                // purchase UI.
                                pendingIntent.send(0);
                            } catch (RemoteException ex) {
                                LogUtils.e(ex.getMessage());
                            } catch (PendingIntent.CanceledException ex) {
                                LogUtils.e(ex.getMessage());
                            } catch (Exception ex) {
                                LogUtils.e(ex.getMessage());
                            }

                        }

                    };
                    // The intent names the Play Store package explicitly, as Android rejects
                    // bindService with an implicit intent; the bind below is attempted only when a
                    // service resolves for it, otherwise no connection is made and mService stays
                    // null.
                    Intent serviceIntent = new Intent(
                            "com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");

                    //try to bind the service
                    if (!getPackageManager().queryIntentServices(
                            serviceIntent, 0).isEmpty()) {
                        List<ResolveInfo> intentServices = getPackageManager()
                                .queryIntentServices(serviceIntent, 0);
                        if (intentServices != null && !intentServices.isEmpty()) {
                            // service available to handle that Intent
                            bindService(serviceIntent,
                                    mServiceConn, Context.BIND_AUTO_CREATE);
                            mIsBound = bindService(serviceIntent,
                                    mServiceConn, Context.BIND_AUTO_CREATE);

                        } else {
                            // no service available to handle that Intent
                            if (mServiceConn != null) {
                                if (this != null) {
                                    unbindService(mServiceConn);
                                }

                                if (this != null) {
                                    if (mIsBound) {
                                        unbindService(mServiceConn);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.e(ex.getMessage());
                }
            } else {
                Bundle buyIntentBundle = mService.getBuyIntent(
                        3, getPackageName(),
                        sku, "inapp", null);
                PendingIntent pendingIntent;
                pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                pendingIntent.send(0);
            }
        } catch (RemoteException ex) {
            LogUtils.e(ex.getMessage());
        } catch (PendingIntent.CanceledException ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * Lists product ids owned by the signed-in account. Throws when not connected so isPurchased
     * falls back to preferences, and returns null when the response code is not 0. The null
     * continuation token requests the first page of results.
     */
    private List<String> getOwnedProducts() throws Exception {
        if (mService == null) {
            throw new Exception();
        }
        List<String> ownedSkus = null;
        Bundle ownedItems = mService.getPurchases(3,
                getPackageName(), "inapp", null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        LogUtils.i("Iap-Ad", "Response code of purchased item query: " + response);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }
        return ownedSkus;
    }

    /**
     * Checks ownership in this order: any full-version product, then for the no-ads sku any
     * free-ads product, then the donation rule, then an exact match. A match writes true under sku
     * and returns true. If the owned list is non-empty with no match, false is stored and
     * returned, clearing an earlier stored true. A null or empty list, or any exception including
     * no connection, falls through to the stored preference, e.g. sku stored true earlier with
     * mService null returns true.
     */
    public boolean isPurchased(String sku) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            LogUtils.d("check " + sku);
            List<String> listPurchased = getOwnedProducts();
            LogUtils.d(listPurchased.toString());
            if (listPurchased == null || listPurchased.size() == 0) {
                LogUtils.d("listPurchased null");
            } else {
                // full version
                for (int i = 0; i < Constants.SKU_FULL.length; i++) {
                    LogUtils.d("constant: " + Constants.SKU_FULL[i]);
                    if (listPurchased.contains(Constants.SKU_FULL[i])) {
                        // True is stored under the requested sku, not under the full-version
                        // product that matched.
                        Utils.putBoolean(sharedPref, sku, true);
                        return true;
                    }
                }

                // free ads
                if (sku.equals("com.galverix.beatwave.noads")) {
                    for (int i = 0; i < Constants.SKU_FREE_ADS.length; i++) {
                        LogUtils.d("constant: " + Constants.SKU_FREE_ADS[i]);
                        if (listPurchased.contains(Constants.SKU_FREE_ADS[i])) {
                            Utils.putBoolean(sharedPref, sku, true);
                            return true;
                        }
                    }
                }
            }

            if (listPurchased != null) {
                // the five dollar donation also unlocks song export
                if (listPurchased.contains("com.galverix.beatwave.donate.five_dolar") && sku.equals("com.galverix.beatwave.export_song")) {
                    Utils.putBoolean(sharedPref, sku, true);
                    return true;
                }
            }

            if (listPurchased != null && listPurchased.contains(sku)) {
                Utils.putBoolean(sharedPref, sku, true);
                return true;
            }

            if (listPurchased != null && listPurchased.size() > 0) {
                Utils.putBoolean(sharedPref, sku, false);
                return false;
            }
        } catch (Exception e) {
            LogUtils.e("Item not purchase " + e.getMessage());
        }
        // fall back to the locally stored purchase state
        if (sharedPref != null) {
            if (sharedPref.getBoolean(sku, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds only when the static mService is null. A second instance created while another already
     * holds the connection skips the bind, so its own mServiceConn stays null and its lifecycle
     * handlers unbind nothing.
     */
    private void initPurchaseService() {
        try {
            LogUtils.d("initPurchaseService begin");
            if (mService == null) {
                LogUtils.d("initPurchaseService begin init");
                mServiceConn = new ServiceConnection() {

                    public void onServiceDisconnected(ComponentName name) {
                        mService = null;
                    }

                    public void onServiceConnected(ComponentName name,
                                                   IBinder service) {
                        LogUtils.d("initPurchaseService connected");
                        mService = IInAppBillingService.Stub
                                .asInterface(service);
                    }

                };
                Intent serviceIntent = new Intent(
                        "com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");

                //try to bind the service
                if (!getPackageManager().queryIntentServices(
                        serviceIntent, 0).isEmpty()) {
                    List<ResolveInfo> intentServices = getPackageManager()
                            .queryIntentServices(serviceIntent, 0);

                    if (intentServices != null && !intentServices.isEmpty()) {
                        // service available to handle that Intent
                        bindService(serviceIntent,
                                mServiceConn, Context.BIND_AUTO_CREATE);
                        mIsBound = bindService(serviceIntent,
                                mServiceConn, Context.BIND_AUTO_CREATE);

                    } else {
                        // no service available to handle that Intent
                        if (mServiceConn != null) {
                            if (this != null) {
                                unbindService(mServiceConn);
                            }

                            if (this != null) {
                                if (mIsBound) {
                                    unbindService(mServiceConn);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.e("initPurchaseService: " + ex.getMessage());
        }
    }

    /**
     * Shows a dialog with the DonateView radio choices; OK turns the checked button into a product
     * id and passes it to showPurchaseView, while Cancel only dismisses.
     */
    public void showDonateDialog() {
        try {
            final DonateView messageView = new DonateView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.donate);
            builder.setView(messageView);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        RadioGroup radioGroup = (RadioGroup) messageView.findViewById(R.id.radioDonate);
                        // With no button checked this id is -1, findViewById returns null and
                        // getId throws; the catch logs it and the dialog is still dismissed.
                        int selectedId = radioGroup.getCheckedRadioButtonId();
                        final RadioButton radioButton = (RadioButton) messageView.findViewById(selectedId);

                        // the radio button's resource name is the product id
                        String sku = getResources().getResourceEntryName(radioButton.getId());

                        showPurchaseView(sku);

                    } catch (Exception ex) {
                        LogUtils.e(ex.getMessage());
                    }
                    dialog.dismiss();
                }
            });


            builder.create();
            builder.show();
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * Removes pending show messages from the latest handler so a scheduled ad is not shown; the
     * message carries its own ad reference, so clearing mInterstitialAd alone would not stop it.
     */
    protected void hideInterstitial() {
        try {
            if (mInterstitialAd != null) {
                mInterstitialAd = null;
            }
            LogUtils.d("hideInterstitial");
            handler.removeMessages(whatMessage);
        } catch (Exception ex) {
            LogUtils.d("hideInterstitial exception ");
        }
    }

    /**
     * Skipped when the no-ads product counts as purchased. Otherwise starts loading a new
     * interstitial and posts a message that shows it after n milliseconds; nextInt(7000) gives 0
     * to 6999, so n runs from 3000 to 9999, a delay of 3 to just under 10 seconds.
     */
    protected void showInterstitial() {
        try {
            if (!isPurchased("com.galverix.beatwave.noads")) {
                requestNewInterstitial();
                Random rand = new Random();
                int n = rand.nextInt(7000) + 3000;
                Message msg = new Message();
                // The message carries the ad created just above; if that ad has not finished
                // loading when the message fires, handleMessage skips it without retrying.
                msg.obj = mInterstitialAd;
                whatMessage = msg.what;
                // Handler(Callback) binds to the calling thread's Looper, so this must run on a
                // thread that has one, such as the main thread. Each call replaces handler, so
                // hideInterstitial can only cancel the message from the most recent call.
                handler = new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            InterstitialAd inMsg = (InterstitialAd) msg.obj;
                            if (inMsg != null && inMsg.isLoaded()) {
                                LogUtils.d("begin show ads");
                                inMsg.show();
                            } else {
                                LogUtils.d("begin show ads null");
                            }
                        } catch (Exception ex) {
                            LogUtils.e("exception handleMessage " + ex.getMessage());
                        }
                        return true;
                    }

                });

                handler.sendMessageDelayed(msg, n);
            }
        } catch (Exception ex) {
            LogUtils.e("exception showInterstitial " + ex.getMessage());
        }
    }

    /**
     * Creates a fresh InterstitialAd on each call, replacing mInterstitialAd, and starts loading
     * it; failures are logged and leave whatever was already assigned in place.
     */
    private void requestNewInterstitial() {
        try {
            LogUtils.d("begin requestNewInterstitial");
            // Create the interstitial.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(KEY_ADMOB_FULL);

            mInterstitialAd.setAdListener(new AdListener() {

                // Only logs; showing is left to the delayed message from showInterstitial.
                @Override
                public void onAdLoaded() {
                    try {
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            LogUtils.d("begin show ads onAdLoaded");
                        }
                    } catch (Exception ex) {

                    }

                }
            });

            if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
                LogUtils.d("start requestNewInterstitial");
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        } catch (Exception ex) {
            LogUtils.e("exception requestNewInterstitial " + ex.getMessage());
        }
    }

}
