/*
 * Names the header mark opening each packet and the type codes for mouse, key, text and command
 * packets.
 */
package ca.jalrira.wifitouchpad.comm

object NetPacket {
    /**
     * Senders write this little-endian as bytes 0xFE, 0xFF, with the packet type in byte 2.
     */
    val NETIO_PKT_HEADER = 0xFFFE
    val PACKET_TYPE_MOUSE: Int = 1
    val PACKET_TYPE_KEY: Int   = 2
    val PACKET_TYPE_TEXT: Int  = 3
    val PACKET_TYPE_CMD: Int  = 4
}
