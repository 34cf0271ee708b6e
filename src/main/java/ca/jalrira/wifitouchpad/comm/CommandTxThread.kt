/*
 * Drains remoteHost.commands onto the socket in a background thread, oldest entry first, while
 * remoteHost.bConnected stays true. A write failure disconnects, which clears the flag and ends
 * the loop.
 */
package ca.jalrira.wifitouchpad.comm

import java.io.IOException

class CommandTxThread: Thread() {

    override fun run() {
        println(">>> CommandTxThread started...")
        while (remoteHost.bConnected) {
            if(remoteHost.commands.size > 0 && remoteHost.bConnected) {
                try {
                    remoteHost.socketClient.outputStream.write(remoteHost.commands[0])
                } catch (e: IOException) {
                    println(">>> Failed to send data!!!")
                    remoteHost.disconnectRemoteHost()
                }
                // The entry is removed even when its write failed, so it is not retried.
                remoteHost.commands.removeAt(0)
            }
            else {
                sleep(0)
            }
        }
        println(">>> CommandTxThread stopped...")
    }
}
