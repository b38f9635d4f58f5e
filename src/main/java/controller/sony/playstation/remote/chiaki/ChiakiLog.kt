/*
 * Filters log lines by a bit mask of levels before passing them to a callback.
 */
package controller.sony.playstation.remote.chiaki

/**
 * Hands each line whose level is in [levelMask] to [callback].
 */
class ChiakiLog(val levelMask: Int, val callback: (level: Int, text: String) -> Unit) {
    enum class Level(val value: Int) {
        ERROR(1),
        INFO(4),
        ALL(0x1f)
    }

    private fun log(level: Level, text: String) {
        // With mask 1 only ERROR passes, because 1 and 4 is 0; ALL's 0x1f passes both levels.
        if (levelMask and level.value != 0) callback(level.value, text)
    }

    fun i(text: String) = log(Level.INFO, text)

    fun e(text: String) = log(Level.ERROR, text)
}
