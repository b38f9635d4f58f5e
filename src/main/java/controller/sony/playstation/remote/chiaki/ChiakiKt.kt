package controller.sony.playstation.remote.chiaki

/**
 * At most two simultaneous touches.
 */
private const val CONTROLLER_TOUCHES_MAX = 2

/**
 * Returns the value with the larger magnitude, keeping its sign; ties give b. maxAbs(-5, 3) is -5.
 */
private fun maxAbs(a: Short, b: Short): Short {
    return if (Math.abs(a.toInt()) > Math.abs(b.toInt())) a else b
}
