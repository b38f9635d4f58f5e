/*
 * Unity mediation settings whose GDPR and CCPA consent flags both default to true.
 */
package co.garrebex.mladskit.mediation.config

class UnityConfig(
    val gdprConsent: Boolean = true,
    val ccpaConsent: Boolean = true
): MediationConfig()
