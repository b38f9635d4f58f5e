/*
 * Keeps the field name originalJson in a single compile-time constant.
 */
package com.qonversion.flutter.sdk.qonversion_flutter_sdk

object SkuDetailsFields {
    const val ORIGINAL_JSON = "originalJson"
}
