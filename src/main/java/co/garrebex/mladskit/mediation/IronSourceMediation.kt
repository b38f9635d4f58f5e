/*
 * Passes consent from an IronSourceConfig to the IronSource SDK, and turns its adapter debug
 * output on or off at initialize. Neither method reads anything the other one sets.
 */
package co.garrebex.mladskit.mediation

import android.content.Context
import co.garrebex.mladskit.mediation.config.IronSourceConfig
import co.garrebex.mladskit.mediation.config.MediationConfig
import com.ironsource.mediationsdk.IronSource

class IronSourceMediation: Mediation {
    /**
     * Non-IronSourceConfig configs are ignored. CCPA consent is IronSource's "do not sell" meta data,
     * so consent sets it to "false".
     */
    override fun configure(context: Context, config: MediationConfig) {
        (config as? IronSourceConfig)?.let {
            IronSource.setConsent(it.gdprConsent)
            IronSource.setMetaData("do_not_sell", (!it.ccpaConsent).toString())
        }
    }

    /**
     * The context is unused here; only the debug flag reaches the SDK.
     */
    override fun initialize(context: Context, isDebugging: Boolean) {
        IronSource.setAdaptersDebug(isDebugging)
    }
}
