/*
 * Listens on the SSDP multicast group for a receiver's announcement, parses its hostname, IP
 * address and port, and records the first valid one in remoteHost. The loop makes at most retry
 * attempts, each a one-second sleep followed by a receive bounded by a one-second timeout, and
 * ends early once bFind is set. Callers poll bStopped, which is set both on normal exit and when
 * socket setup fails, then read bFind.
 */
package ca.jalrira.wifitouchpad

import ca.jalrira.wifitouchpad.comm.remoteHost

import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException

class HostFindingThread(val retry: Int): Thread() {
    public var bPacketReceived = false
    @Volatile public var bFind = false
    @Volatile public var bStopped = false
    public var retryCount = retry

    override fun run() {

        // ==============> Find Remote Hosts <===============
        println(">>> HostFindingThread start!")
        val ipMulti = "239.255.255.250"
        val buffer = ByteArray(1000)
        val addr = InetAddress.getByName(ipMulti);
        var sock: MulticastSocket? = null
        try {
            sock = MulticastSocket(1900);
            // Bounds each receive to one second, so a silent network ends an attempt instead of
            // blocking the thread forever.
            sock.soTimeout = 1000
            sock.joinGroup(addr);
        } catch (e: IOException) {
            println("!!! Multicast socket failed !!!")
            sock?.close()
            bStopped = true
            return
        }

        // Post-decrement: retry = 3 passes the checks 3, 2 and 1, giving three attempts; once
        // bFind is true the count is left unchanged.
        while (!bFind && retryCount-- > 0){
            sleep(1000)
            // Overwrites the previous packet with spaces so a shorter packet is not followed by
            // stale text.
            buffer.fill(' '.toByte(), 0, buffer.size-1)
            val packet = DatagramPacket(buffer, buffer.size)
            // Assumed true, and cleared on timeout or any other socket error.
            bPacketReceived = true
            try {
                sock.receive(packet)
            } catch (e: SocketTimeoutException) {
                println("!!! Receiving timeout !!!")
                bPacketReceived = false
            } catch (e: IOException) {
                println("!!! Receiving failed !!!")
                bPacketReceived = false
            }
            if (bPacketReceived) {
                val recStr = String(buffer)
                println(">>>>>> Packet Received <<<<<<<<")
                println(recStr)
                println(">>>> --------------------- <<<<<<")
                var hostname = ""
                // format of hostname: "HOST: hostname\r\n"
                var matchResult = Regex("HOST: ").find(recStr)
                if (matchResult != null) {
                    val hostnameSI = matchResult.range.last + 1
                    val hostStr = recStr.substring(hostnameSI)
                    matchResult = Regex("\r\n").find(hostStr)
                    if (matchResult != null) {
                        // range.last is the '\n', so last - 1 is the '\r' and the exclusive
                        // substring end drops both: "pc\r\n" gives "pc". Without a CRLF the
                        // hostname stays empty.
                        val hostnameEI = matchResult.range.last - 1
                        hostname = hostStr.substring(0, hostnameEI)
                    }
                }

                // format: USN: jalrira:iReceiver\r\nLOCATION: 10.0.0.218:8080\r\n
                //  find "USN" ---> strip USN to reach IP section
                matchResult = Regex("USN: jalrira:iReceiver\r\nLOCATION: ").find(recStr)
                if (matchResult != null) {
                    var location = recStr.substring(matchResult.range.last+1)
                    matchResult = Regex(":").find(location)
                    if (matchResult != null) {
                        val ipAddr = location.substring(0, matchResult.range.last)
                        // Takes up to five characters after the first colon, clamped to the string
                        // length, up to a '\r'. All of them must parse as a port in 0..65535.
                        val portEnd = minOf(matchResult.range.last + 6, location.length)
                        val portStr = location.substring(matchResult.range.last + 1, portEnd).substringBefore('\r')
                        val iPort = portStr.toIntOrNull()
                        if (iPort != null && iPort in 0..65535) {
                            // The match becomes both the current host and an entry in the host
                            // list, and bFind ends the loop after this packet.
                            remoteHost.addr = ipAddr
                            remoteHost.port = iPort
                            remoteHost.hostname = hostname
                            remoteHost.addHost(ipAddr, iPort, hostname)
                            bFind = true
                        } else println("Unknown port...")
                    } else println("Unknown IP address...")
                } else println("Unknown multicast packet...")
            }
        }
        println(">>> HostFindingThread exit!")
        sock.close()
        // Signals pollers that the search is over; bFind tells them whether a host was found.
        bStopped = true
        return
    }
}
