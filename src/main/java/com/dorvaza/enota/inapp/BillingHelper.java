/*
 * Checks the user's Google Play subscriptions and mirrors the result in static fields and stored
 * settings. checkSubscription builds a BillingClient, connects, and after a successful setup
 * queries subscription purchases. Each purchased one is recorded by setSubcriptionInfo, and if
 * none is found clearSubscriptionInfo resets everything. The expiry is not read from Play but
 * derived from the purchase time by stepping whole months forward past the current time. The
 * static fields are shared app-wide and overwritten by every check.
 */
package com.dorvaza.enota.inapp;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dorvaza.enota.mod.GlobalVars;
import com.dorvaza.enota.mod.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BillingHelper {
    /**
     * Set only by getSubcriptionExpiredDate for a non-null purchase, and null until then.
     */
    public static Date SUBSCRIBE_ED;
    public static String SUBSCRIBE_EXPIRED = GlobalVars.TGLBAHEULA + " 00:00:00";
    public static String SUBSCRIBE_SKU = "";
    public static String SUBSCRIBE_TOKEN = "";
    /**
     * Becomes 1 when a purchase is recorded and 0 after a clear.
     */
    public static int SUBSCRIBE_STATUS = 0;

    public static String SKU_STANDARD = "subs_enota_standard";
    public static String SKU_PREMIUM = "subs_enota_premium";


    public static void checkSubscription( final Activity activity, final BillingInterface billingInterface ) {
        // The purchases-updated listener does nothing, because this client only queries
        // subscriptions that already exist.
        final BillingClient finalBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                           @Nullable List<Purchase> list) {

            }
        }).build();

        //connect to google play billing
        finalBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // When setup does not return OK nothing is queried and billingInterface is never
                // called.
                if ( billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK ) {

                    finalBillingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            (billingResult1, purchases) -> {
                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    boolean adaLangganan = false;
                                    // If several purchases are in the PURCHASED state, each is
                                    // recorded in turn, so the last one's values remain.
                                    for (Purchase purchase : purchases) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            setSubcriptionInfo(activity, purchase);
                                            adaLangganan = true;
                                        }
                                    }
                                    if (!adaLangganan) {
                                        clearSubscriptionInfo(activity);
                                    }
                                }
                            });

                    // Called right after the query is issued rather than from its callback, so the
                    // subscription fields may still hold earlier values when onBillingConnected
                    // runs.
                    billingInterface.onBillingConnected();
                }
            }

            // A lost connection is ignored, and no reconnect is attempted.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * A null purchase returns the default expiry string and leaves SUBSCRIBE_ED untouched.
     */
    public static String getSubcriptionExpiredDate( final Purchase purchase ) {
        String expired = GlobalVars.TGLBAHEULA + " 00:00:00";
        if ( purchase != null ) {
            Date mulai = new Date(purchase.getPurchaseTime());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mulai);
            Date today = new Date();
            // Adds whole months until the date is no longer before now; a purchase made 2 months
            // and 5 days ago gets 3 months added, landing just under a month ahead.
            while( calendar.getTime().before( today ) ) {
                calendar.add(Calendar.MONTH, 1);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            expired = sdf.format( calendar.getTime() );
            // Side effect: the computed expiry is also stored as a Date in SUBSCRIBE_ED.
            SUBSCRIBE_ED = calendar.getTime();
        }
        return expired;
    }

    public static void setSubcriptionInfo( final Activity activity, final Purchase purchase ) {
        // Any exception, such as a missing productId or purchaseToken key, is ignored; fields
        // assigned before it keep their new values and no settings are saved.
        try {
            JSONObject jsonPurch = new JSONObject(purchase.getOriginalJson());
            SUBSCRIBE_SKU = jsonPurch.get("productId").toString();
            SUBSCRIBE_EXPIRED = getSubcriptionExpiredDate(purchase);
            SUBSCRIBE_TOKEN = jsonPurch.get("purchaseToken").toString();
            SUBSCRIBE_STATUS = 1;

            Utils.SimpanSetting( activity, "Alt_SKU", SUBSCRIBE_SKU );
            Utils.SimpanSetting( activity, "Alt_Expired", SUBSCRIBE_EXPIRED );
            Utils.SimpanSetting( activity, "Alt_Token", SUBSCRIBE_TOKEN );
        } catch (Exception e) {

        }
    }

    public static void clearSubscriptionInfo( final Activity activity ) {
        SUBSCRIBE_SKU = "";
        // In memory the expiry becomes an empty string, while the stored Alt_Expired gets the
        // default date string below.
        SUBSCRIBE_EXPIRED = "";
        SUBSCRIBE_TOKEN = "";
        SUBSCRIBE_STATUS = 0;

        Utils.SimpanSetting( activity, "Alt_SKU", "" );
        Utils.SimpanSetting( activity, "Alt_Expired", GlobalVars.TGLBAHEULA + " 00:00:00" );
        Utils.SimpanSetting( activity, "Alt_Token", "" );
    }
}
