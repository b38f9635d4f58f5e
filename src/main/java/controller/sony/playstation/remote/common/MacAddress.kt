/*
 * Parses a colon-separated MAC address into six bytes and prints it back in the same form.
 */
package controller.sony.playstation.remote.common

import controller.sony.playstation.remote.common.ext.hexToByteArray

/**
 * Six bytes, made from and printed as text like aa:bb:cc:dd:ee:ff.
 */
class MacAddress(string: String) {
    /**
     * Six parts of exactly two characters are required, otherwise IllegalArgumentException;
     * "aa:bb:cc" fails on the count.
     */
    val value: ByteArray = string.split(":")
        .takeIf { parts -> parts.size == 6 && parts.all { it.length == 2 } }
        ?.joinToString("")?.hexToByteArray()
        ?: throw IllegalArgumentException("Invalid MAC address: $string")

    /**
     * The output is always lowercase hex.
     */
    override fun toString() = value.joinToString(":") { "%02x".format(it) }
}
