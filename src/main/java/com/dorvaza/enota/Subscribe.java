package com.dorvaza.enota;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.dorvaza.enota.inapp.BillingHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Offers the two subscriptions through Play Billing. Nothing is granted here: after a purchase the
 * screen closes, and MainActivity reads the state again through BillingHelper.checkSubscription.
 */
public class Subscribe extends AppCompatActivity {
    BillingClient billingClient;
    TextView lblInfo;
    LinearLayout panelProduk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        lblInfo = findViewById(R.id.lblInfo);
        panelProduk = findViewById(R.id.panelProduk);

        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) finish();
            }
        }).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    tidakTersedia();
                    return;
                }
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Arrays.asList(
                        produk(BillingHelper.SKU_STANDARD), produk(BillingHelper.SKU_PREMIUM))).build();
                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull final List<ProductDetails> list) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tampilProduk(list);
                            }
                        });
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                tidakTersedia();
            }
        });
    }

    private QueryProductDetailsParams.Product produk(String id) {
        return QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build();
    }

    private void tampilProduk(List<ProductDetails> list) {
        for (final ProductDetails pd : list) {
            if (pd.getSubscriptionOfferDetails() == null || pd.getSubscriptionOfferDetails().isEmpty()) continue;
            final ProductDetails.SubscriptionOfferDetails offer = pd.getSubscriptionOfferDetails().get(0);
            Button btn = new Button(this);
            btn.setText(pd.getName() + " - " + offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    billingClient.launchBillingFlow(Subscribe.this, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd).setOfferToken(offer.getOfferToken()).build())).build());
                }
            });
            panelProduk.addView(btn);
        }
        if (panelProduk.getChildCount() == 0) {
            tidakTersedia();
        } else {
            lblInfo.setText("Pilih langganan:");
        }
    }

    private void tidakTersedia() {
        runOnUiThread(new Runnable() {
            public void run() {
                lblInfo.setText("Langganan tidak tersedia saat ini.");
            }
        });
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }
}
