/*
 * One touchpad touch slot; a negative id, like the default -1, marks it free.
 */
package controller.sony.playstation.remote.chiaki

data class ControllerTouch(var x:UShort = 0u, var y:UShort = 0u , var id:Byte = -1)
