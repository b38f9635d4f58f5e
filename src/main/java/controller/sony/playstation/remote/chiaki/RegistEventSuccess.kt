/*
 * Registration event that carries the host once registration succeeds.
 */
package controller.sony.playstation.remote.chiaki

class RegistEventSuccess(val host: RegistHost) : RegistEvent()
