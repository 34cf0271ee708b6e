/*
 * Connects to the remoteHost entry at hostIdx in the background, writing bConnected before
 * bStopped so a poller that sees bStopped can read a settled result.
 */
package ca.jalrira.wifitouchpad

import ca.jalrira.wifitouchpad.comm.remoteHost

class ConnectToRemoteHostThread(val hostIdx: Int): Thread() {
    @Volatile public var bConnected = false
    @Volatile public var bStopped = false

    override fun run() {
        bConnected = remoteHost.connectToRemoteHost(hostIdx)
        bStopped = true
    }
}
