// Stand-in for the Google Mobile Ads SDK's advertising id: one random id for this run.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private val id = UUID.randomUUID().toString()

    class Info(val id: String)

    /**
     * A random id for this run, not the device's advertising id.
     */
    fun getAdvertisingIdInfo(context: Context) = Info(id)
}
