// Stand-in for the AppLovin MAX SDK's ad and error (an ad service, not rebuilt).
package com.applovin.mediation

class MaxAd(val adUnitId: String)

class MaxError(val code: Int, val message: String)
