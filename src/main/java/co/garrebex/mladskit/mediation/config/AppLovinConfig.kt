package co.garrebex.mladskit.mediation.config

/**
 * Consent defaults to true and the age restriction to false.
 */
class AppLovinConfig(
    val hasUserConsent: Boolean = true,
    val isAgeRestrictedUser: Boolean = false
): MediationConfig()
