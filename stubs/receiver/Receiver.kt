// Stand-in for the PC receiver, which cannot be had here. It announces itself to the app's search
// by UDP, accepts the app's TCP connection and prints each packet it receives, decoded from its
// bytes. It moves no real pointer and presses no real key.
package receiver

import java.io.DataInputStream
import java.io.EOFException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

fun main() {
    val address = System.getProperty("receiver.address", "127.0.0.1")
    val port = Integer.getInteger("receiver.port", 34641)
    val name = System.getProperty("receiver.name", "receiver-stand-in")
    val server = ServerSocket(port)
    val announcement = "NOTIFY * HTTP/1.1\r\nHOST: $name\r\nUSN: jalrira:iReceiver\r\nLOCATION: $address:$port\r\n".toByteArray()

    val target = InetAddress.getByName(address)
    thread(isDaemon = true) {
        DatagramSocket().use { socket ->
            while (true) {
                socket.send(DatagramPacket(announcement, announcement.size, target, 1900))
                Thread.sleep(1000)
            }
        }
    }
    println("Receiver stand-in [$name] announces $address:$port to $address:1900")

    while (true) {
        server.accept().use { client ->
            println("Connected: ${client.remoteSocketAddress}")
            val input = DataInputStream(client.getInputStream())
            val header = ByteArray(12)
            try {
                while (true) {
                    input.readFully(header)
                    println(decode(header, input))
                }
            } catch (e: EOFException) {
                println("Disconnected")
            }
        }
    }
}

// The 12-byte layout: header 0xFFFE and type, then four 16-bit little-endian values from byte 4.
fun decode(header: ByteArray, input: DataInputStream): String {
    val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
    if (buffer.getShort(0).toInt() and 0xFFFF != 0xFFFE) return "Unknown bytes: ${header.joinToString(" ") { "%02X".format(it) }}"
    val values = (4..10 step 2).map { buffer.getShort(it).toInt() }
    return when (header[2].toInt()) {
        1 -> "Mouse dx=${values[0]} dy=${values[1]} wheel=${values[2]} buttons=${values[3]}"
        2 -> "Key ${values.take(3).joinToString(" ") { "0x%04X".format(it and 0xFFFF) }}"
        3 -> {
            val text = ByteArray(values[0] and 0xFFFF)
            input.readFully(text)
            "Text [${String(text, Charsets.UTF_16LE).trimEnd('\u0000')}]"
        }
        else -> "Packet of type ${header[2]}"
    }
}
