/*
 * Names the mediation networks that configureMediation can route a config to.
 */
package co.garrebex.mladskit

enum class MediationType {
    unity,
    appLovin,
    ironSource
}

fun MediationType.parse(param: String): MediationType {
    return MediationType.valueOf(param)
}
