/*
 * Lists the MLAdsKit channel methods, matched against each call's method name.
 */
package co.garrebex.mladskit

/**
 * The methods of the MLAdsKit channel, matched by name.
 */
enum class MLAdsKitChannel {
    initMediation,
    configureMediation,
    testMode,
    onResume,
    onPause
}
