/*
 * Common per-network setup contract, taking a network-specific config and a debug flag.
 */
package co.garrebex.mladskit.mediation

import android.content.Context
import co.garrebex.mladskit.mediation.config.MediationConfig

interface Mediation {
    fun configure(context: Context, config: MediationConfig)
    fun initialize(context: Context, isDebugging: Boolean)
}
