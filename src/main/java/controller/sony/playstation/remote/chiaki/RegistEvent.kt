/*
 * Sealed root for registration events, with no subtypes declared here.
 */
package controller.sony.playstation.remote.chiaki

sealed class RegistEvent {

}
