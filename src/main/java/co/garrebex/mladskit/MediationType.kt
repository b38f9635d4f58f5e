package co.garrebex.mladskit

/**
 * Exact, case-sensitive name match; an unknown name throws IllegalArgumentException.
 */
fun MediationType.parse(param: String): MediationType {
    return valueOf(param)
}
