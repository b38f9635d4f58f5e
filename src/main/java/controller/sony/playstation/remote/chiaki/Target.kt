/*
 * Maps numeric target codes to PS4 and PS5 enum entries, and decides which console family a code
 * belongs to.
 */
package controller.sony.playstation.remote.chiaki

enum class Target(val value: Int) {
    PS4_UNKNOWN(0),
    PS4_8(0x320),
    PS4_9(0x384),
    PS4_10(0x3e8),
    PS5_UNKNOWN(0xf4240),
    PS5_1(0xf42a4);

    /**
     * Plain numeric comparison, so PS5_1 (0xf42a4) counts as PS5 while PS4_10 (0x3e8) does not.
     */
    val isPS5: Boolean get() = value >= PS5_UNKNOWN.value

    companion object {
        // Unknown values fall back to PS4_10
        @JvmStatic
        fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: PS4_10
    }
}
