// Stand-in for the Google Mobile Ads SDK's AdMob adapter: only the class that names its extras.
package com.google.ads.mediation.admob

class AdMobAdapter
