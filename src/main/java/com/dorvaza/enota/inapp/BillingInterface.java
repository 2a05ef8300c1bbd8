/*
 * Callback that checkSubscription calls once billing setup succeeds.
 */
package com.dorvaza.enota.inapp;

public interface BillingInterface {
    public void onBillingConnected();
}
