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

/**
 * What the console gets of the controller: buttons as [BUTTON_CROSS]-style bit masks, the analog
 * triggers, the sticks, up to [CONTROLLER_TOUCHES_MAX] touchpad touches and the phone's motion.
 */
data class ControllerState(
    var buttons: UInt = 0U,
    var l2State: UByte = 0U,
    var r2State: UByte = 0U,
    var leftX: Short = 0,
    var leftY: Short = 0,
    var rightX: Short = 0,
    var rightY: Short = 0,
    var touchpadEvent: List<ControllerTouch> = List(CONTROLLER_TOUCHES_MAX) { ControllerTouch() },
    var gyroX: Float = 0f,
    var gyroY: Float = 0f,
    var gyroZ: Float = 0f,
    var accelX: Float = 0f,
    var accelY: Float = 0f,
    var accelZ: Float = 0f
) {
    private var touchIdNext: Byte = 0

    /**
     * Puts a touch in the first free slot and returns its id (0 to 127, then around again), or null
     * when all slots are taken.
     */
    fun startTouch(x: UShort, y: UShort): Byte? {
        val touch = touchpadEvent.firstOrNull { it.id < 0 } ?: return null
        touch.x = x
        touch.y = y
        touch.id = touchIdNext
        touchIdNext = ((touchIdNext + 1) and 0x7f).toByte()
        return touch.id
    }

    fun stopTouch(id: Byte) = touchpadEvent.filter { it.id == id }.forEach { it.id = -1 }

    fun setTouchPos(id: Byte, x: UShort, y: UShort) =
        touchpadEvent.filter { it.id == id }.forEach { it.x = x; it.y = y }

    /**
     * Both states at once: buttons of either, the stronger trigger and stick, this state's touches
     * (or those of [o] while this one has none) and the motion of [o].
     */
    infix fun or(o: ControllerState) = o.copy(
        buttons = buttons or o.buttons,
        l2State = maxOf(l2State, o.l2State),
        r2State = maxOf(r2State, o.r2State),
        leftX = maxAbs(leftX, o.leftX),
        leftY = maxAbs(leftY, o.leftY),
        rightX = maxAbs(rightX, o.rightX),
        rightY = maxAbs(rightY, o.rightY),
        touchpadEvent = if (touchpadEvent.any { it.id >= 0 }) touchpadEvent else o.touchpadEvent
    )

    companion object {
        const val BUTTON_CROSS = 0x1U
        const val BUTTON_MOON = 0x2U
        const val BUTTON_BOX = 0x4U
        const val BUTTON_PYRAMID = 0x8U
        const val BUTTON_DPAD_LEFT = 0x10U
        const val BUTTON_DPAD_RIGHT = 0x20U
        const val BUTTON_DPAD_UP = 0x40U
        const val BUTTON_DPAD_DOWN = 0x80U
        const val BUTTON_L1 = 0x100U
        const val BUTTON_R1 = 0x200U
        const val BUTTON_OPTIONS = 0x1000U
        const val BUTTON_SHARE = 0x2000U
        const val BUTTON_PS = 0x8000U
    }
}
