/*
 * Empty open base that network configs extend and Mediation implementations downcast.
 */
package co.garrebex.mladskit.mediation.config

open class MediationConfig
