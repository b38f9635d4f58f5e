/*
 * Parses hex text two digits per byte, returning null if any pair is not hex.
 */
package controller.sony.playstation.remote.common.ext

fun String.hexToByteArray(): ByteArray? {
    val byteArray = ByteArray(length / 2)
    for (i in byteArray.indices) {
        val index = i * 2
        // For example, "ff" gives 255, which is stored as byte -1.
        val byte = substring(index, index + 2).toIntOrNull(16)?.toByte()
        if (byte != null) {
            byteArray[i] = byte
        } else {
            return null
        }
    }
    return byteArray
}
