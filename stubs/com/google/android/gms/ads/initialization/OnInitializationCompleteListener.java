// Stand-in for the Google Mobile Ads SDK (AdMob, an outside ad service), written from the app's callers:
// it shows no ad; loads report "no fill".
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
