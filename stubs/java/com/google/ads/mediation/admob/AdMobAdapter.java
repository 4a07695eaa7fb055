// Stand-in for Google Mobile Ads' com.google.ads.mediation.admob.AdMobAdapter: the app only names
// its class, as the key of the AdMob network extras bundle of an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
