/*
 * Plain JUnit checks on the shared remoteHost object, run without Android. They cover host
 * de-duplication, the hosts file round trip through fileDir and fileName, and the byte layout of
 * queued commands.
 */
package ca.jalrira.wifitouchpad

import ca.jalrira.wifitouchpad.comm.NetAddress
import ca.jalrira.wifitouchpad.comm.remoteHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The host list and packet rules that the jobs rest on. */
class RemoteHostTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun hostsAreUniqueByIpAndCarriedThroughTheFile() {
        remoteHost.hosts.clear()
        remoteHost.addHost("10.0.0.5", 34641, "desk")
        // This host has the same IP as desk, so it is dropped and the first entry's name and port
        // stay.
        remoteHost.addHost("10.0.0.5", 1234, "other")
        remoteHost.addHost("10.0.0.6", 34641, "lap")
        remoteHost.fileDir = folder.root.path
        remoteHost.fileName = "RemoteHosts.txt"
        remoteHost.writeHosts()
        assertEquals(
            "{\"ip\":\"10.0.0.5\",\"port\":34641,\"hostname\":\"desk\"}\n{\"ip\":\"10.0.0.6\",\"port\":34641,\"hostname\":\"lap\"}\n",
            folder.root.resolve("RemoteHosts.txt").readText())

        remoteHost.hosts.clear()
        remoteHost.readHosts()
        assertEquals(listOf(NetAddress("10.0.0.5", 34641, "desk"), NetAddress("10.0.0.6", 34641, "lap")), remoteHost.hosts)

        // The list held two hosts, so reading a missing file empties it rather than keeping them.
        remoteHost.fileName = "missing.txt"
        remoteHost.readHosts()
        assertEquals(0, remoteHost.hosts.size)
    }

    @Test
    fun unknownVolumeControlAndWideValuesKeepTheirLayout() {
        // With no connection, commands pile up in this list, so it is cleared before and after.
        remoteHost.commands.clear()
        remoteHost.sendVolControl(7)
        // 70000 is 0x11170; cut to its low 16 bits it is 0x1170, which goes out as 70 11, and -1
        // goes out as FF FF.
        remoteHost.sendMouse(70000, -1, 0, 0)
        assertArrayEquals(byteArrayOf(-2, -1, 2, 0, 0, 0, 0, 0, 9, 0, 0, 0), remoteHost.commands[0])
        assertArrayEquals(byteArrayOf(-2, -1, 2, 0, 0, 0, 0, 0, 11, 0, 0, 0), remoteHost.commands[1])
        assertArrayEquals(byteArrayOf(-2, -1, 1, 0, 0x70, 0x11, -1, -1, 0, 0, 0, 0), remoteHost.commands[2])
        remoteHost.commands.clear()
    }
}
