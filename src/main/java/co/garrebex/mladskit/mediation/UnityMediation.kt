/*
 * Writes GDPR and CCPA consent from a UnityConfig into Unity Ads metadata; other config types are
 * ignored and initialize does nothing.
 */
package co.garrebex.mladskit.mediation

import android.content.Context
import co.garrebex.mladskit.mediation.config.MediationConfig
import co.garrebex.mladskit.mediation.config.UnityConfig
import com.unity3d.ads.metadata.MetaData

class  UnityMediation: Mediation {
    override fun configure(context: Context, config: MediationConfig) {
        (config as? UnityConfig)?.let {
            // Both keys go on one MetaData object and are saved together by the single commit.
            val metadata = MetaData(context)
            metadata.set("gdpr.consent", it.gdprConsent)
            metadata.set("privacy.consent", it.ccpaConsent)
            metadata.commit()
        }
    }

    override fun initialize(context: Context, isDebugging: Boolean) {

    }
}
