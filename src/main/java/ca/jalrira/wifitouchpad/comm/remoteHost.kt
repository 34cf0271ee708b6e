/*
 * Holds the app's connection state and saved host list in one shared object. Hosts are read from
 * and written to a file with one JSON NetAddress per line. connectToRemoteHost opens a socket to a
 * chosen host and starts a CommandTxThread. The send methods build 12-byte packets (text adds a
 * payload entry) and append them to the commands queue, which that thread writes out in order.
 */
package ca.jalrira.wifitouchpad.comm

import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

object remoteHost {
    /**
     * Written here and read by CommandTxThread's loop, so it is volatile, and clearing it stops
     * that thread.
     */
    @Volatile var bConnected: Boolean = false
    /**
     * disconnectRemoteHost only touches the socket while bConnected is true, which is set only
     * after this has been assigned and connected.
     */
    lateinit var socketClient: Socket
    lateinit var commandTxThread: CommandTxThread
    var addr: String = "0.0.0.0"
    var port: Int = 0
    var hostname: String = ""
    var hostListeditMode = false
    var hosts = mutableListOf<NetAddress>()
    /**
     * fileDir and fileName must be set before readHosts or writeHosts, which both build the path
     * from them.
     */
    var fileDir = ""
    var fileName = ""
    /**
     * Synchronized because the UI side adds packets while CommandTxThread reads and removes them.
     */
    var commands = Collections.synchronizedList(mutableListOf<ByteArray>())
    init {
        println(">>>>> remoteHost.init <<<<<")
    }

    fun addHost(ipAddr: String, port: Int, hostname: String) {
        if(hosts.size > 0) {
            var bExist = false
            for (index in hosts.indices) {
                // Duplicates are matched on IP alone, so a second entry with the same IP but
                // another port or name is silently ignored.
                if(hosts[index].ip == ipAddr) {
                    bExist = true
                    break
                }
            }
            if(!bExist) {
                hosts.add(NetAddress(ipAddr, port, hostname))
            }
        } else {
            hosts.add(NetAddress(ipAddr, port, hostname))
        }
        println(">>>>> remoteHost.addhost <<<<<<")
            for (index in hosts.indices) {
                println(hosts[index])
            }
        println(">>>>> -------------------- <<<<<<\n")
    }

    fun deleteHost(position: Int) {
        hosts.removeAt(position)
    }

    fun connectToRemoteHost(hostIdx: Int): Boolean {
        // hostIdx must be a valid index into hosts, and a new Socket is made on every call.
        socketClient = Socket()
        val socketAddress = InetSocketAddress(hosts[hostIdx].ip, hosts[hostIdx].port)
        println(">>> Connecting to remote host !!!")
        try {
            // The timeout is in milliseconds, so an unreachable host fails after 5 seconds and
            // returns false.
            socketClient.connect(socketAddress, 5000 )
        } catch (e: IOException) {
            println(">>> Failed to connect to remote host!!!")
            bConnected = false
            return false
        }
        println(">>> Remote host connected !!!")
        // Packets left over from an earlier session are dropped, and bConnected is set before
        // start because the thread exits at once if it reads false.
        commands.clear()
        bConnected = true
        commandTxThread = CommandTxThread()
        commandTxThread.start()
        return true
    }

    /**
     * Queued commands are kept after disconnecting and only discarded by the next successful
     * connect.
     */
    fun disconnectRemoteHost()
    {
        if(bConnected) {
            try {
                socketClient.close()
            } catch (e: IOException) {
                println(">>> Failed to close socket!!!")
            }
            bConnected = false
        }
    }

    fun sendVolControl(control: Int) {
        var cmdKey: Int = 0
        // Any control other than 0, 1 or 2 leaves cmdKey at 0, and the two packets are still
        // queued.
        if(control == 0) {
            cmdKey = 0xE020
        } else if (control == 1) {
            cmdKey = 0xE02E
        } else if (control == 2) {
            cmdKey = 0xE030
        }
        val cmdArray = ByteArray(12)
        cmdArray.fill(0x0, 0, 11)
        cmdArray[0] = NetPacket.NETIO_PKT_HEADER.toByte()
        cmdArray[1] = (NetPacket.NETIO_PKT_HEADER shr 8).toByte()
        cmdArray[2] = NetPacket.PACKET_TYPE_KEY.toByte()
        // The key is stored low byte first, so 0xE020 gives byte 6 = 0x20 and byte 7 = 0xE0.
        cmdArray[6] = cmdKey.toByte()
        cmdArray[7] = (cmdKey shr 0x8).toByte()
        cmdArray[8] = 0x09
        commands.add(cmdArray)

        // Queues a second copy of the packet that differs only in byte 8.
        val newByteArray = cmdArray.copyOf(12)
        newByteArray[8] = 0x0B
        commands.add(newByteArray)
    }

    fun sendMouse(dx: Int, dy: Int, dw: Int, button: Int) {
        val cmdArray = ByteArray(12)
        cmdArray.fill(0x0, 0, 11)
        cmdArray[0] = NetPacket.NETIO_PKT_HEADER.toByte()
        cmdArray[1] = (NetPacket.NETIO_PKT_HEADER shr 8).toByte()
        cmdArray[2] = NetPacket.PACKET_TYPE_MOUSE.toByte()
        // Each value keeps its low 16 bits in little-endian order, so dx = -3 gives byte 4 = 0xFD
        // and byte 5 = 0xFF.
        cmdArray[4] = dx.toByte()
        cmdArray[5] = (dx shr 0x8).toByte()
        cmdArray[6] = dy.toByte()
        cmdArray[7] = (dy shr 0x8).toByte()
        cmdArray[8] = dw.toByte()
        cmdArray[9] = (dw shr 8).toByte()
        cmdArray[10] = button.toByte()
        cmdArray[11] = (button shr 8).toByte()
        commands.add(cmdArray)
    }

    fun sendKey(key1: Int, key2: Int, key3: Int) {
        val cmdArray = ByteArray(12)
        cmdArray.fill(0x0, 0, 11)
        cmdArray[0] = NetPacket.NETIO_PKT_HEADER.toByte()
        cmdArray[1] = (NetPacket.NETIO_PKT_HEADER shr 8).toByte()
        cmdArray[2] = NetPacket.PACKET_TYPE_KEY.toByte()
        cmdArray[4] = key1.toByte()
        cmdArray[5] = (key1 shr 0x8).toByte()
        cmdArray[6] = key2.toByte()
        cmdArray[7] = (key2 shr 0x8).toByte()
        cmdArray[8] = key3.toByte()
        cmdArray[9] = (key3 shr 0x8).toByte()
        commands.add(cmdArray)
    }

    fun sendText(text: String) {
        print("sendText: [${text}]")
        // UTF-16LE plus two zero bytes, so "hi" becomes 4 bytes and then 6 with the terminator.
        val textArray = text.toByteArray(Charsets.UTF_16LE) + 0x0 + 0x0
        val textLen = textArray.size
        println("textLen: [${textLen}]")
        val cmdArray = ByteArray(12)
        cmdArray.fill(0x0, 0, 11)
        cmdArray[0] = NetPacket.NETIO_PKT_HEADER.toByte()
        cmdArray[1] = (NetPacket.NETIO_PKT_HEADER shr 8).toByte()
        cmdArray[2] = NetPacket.PACKET_TYPE_TEXT.toByte()
        // The header carries the payload length in bytes 4 and 5, keeping only its low 16 bits.
        // The text is queued as a separate entry right after the header, in one step.
        cmdArray[4] = textLen.toByte()
        cmdArray[5] = (textLen shr 0x8).toByte()
        commands.addAll(listOf(cmdArray, textArray))
    }

    @Throws(IOException::class)
    fun readHosts() {
        // The list is cleared first, so a missing file leaves no hosts, and each line goes through
        // addHost, so repeated IPs are dropped.
        hosts.clear()
        val file = File(fileDir, fileName)
        if(file.exists()) {
            val inputStream: InputStream = file.inputStream()
            val lineList = mutableListOf<String>()
            inputStream.bufferedReader().forEachLine { lineList.add(it) }
            // process the items in lineList
            if(lineList.size > 0) {
                for (line in lineList) {
                    val gson = Gson()
                    // Each line must be one complete JSON object, as written by writeHosts.
                    val address = gson.fromJson(line, NetAddress::class.java)
                    addHost(address.ip, address.port, address.hostname)
                }
                println(">>>>> remoteHost.readHosts <<<<<<\n")
                println(remoteHost.hosts)
                println(">>>>> -------------------- <<<<<<\n")
            } else {
                println(">>>>> remoteHost.readHosts file is empty...<<<<<<\n")
            }
        }
    }

    fun writeHosts() {
        println(">>>>> remoteHost.writeHosts <<<<<<\n")
        val file = File(fileDir, fileName)
        // The file is replaced rather than edited, so the hosts left in memory become its whole
        // contents.
        if(file.exists()) {
            println("File delete: [${file.delete()}]")
        }
        // If the file cannot be created, nothing is written.
        if (file.createNewFile()) {
            if(remoteHost.hosts.size > 0) {
                for (index in remoteHost.hosts.indices) {
                    println(remoteHost.hosts[index])
                    val gson = Gson()
                    // One object per line with a newline keeps the format that readHosts reads
                    // line by line.
                    val jsonString = gson.toJson(remoteHost.hosts[index]) + "\n"
                    println(jsonString)
                    file.appendText(jsonString)
                }
            }
        }
        println(">>>>> ----------------------- <<<<<<\n")
    }
}
