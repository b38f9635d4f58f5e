/*
 * Converts MacAddress values to and from JSON strings for Moshi, using the MacAddress constructor
 * and toString.
 */
package controller.sony.playstation.remote.common

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

/**
 * A Json converter for [MacAddress]
 */
class MacAddressJsonAdapter {

    @FromJson
    fun fromJson(string: String): MacAddress {
        try {
            return MacAddress(string)
        } catch (e: IllegalArgumentException) {
            // Moshi reports a rejected address as bad JSON data.
            throw JsonDataException(e.message)
        }
    }
    
    @ToJson
    fun toJson(macAddress: MacAddress) = macAddress.toString()
}
