/*
 * Holds one discovered console; isPS5 is true only for the exact host type "PS5".
 */
package controller.sony.playstation.remote.chiaki

/**
 * A console that answered discovery; equal by value.
 */
data class DiscoveryHost(val hostId: String, val hostName: String, val hostAddr: String, val hostType: String) {
    val isPS5: Boolean get() = hostType == "PS5"
}
