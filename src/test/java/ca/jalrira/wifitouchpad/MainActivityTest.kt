/*
 * Robolectric tests of MainActivity's host list, driven through its menu, dialogs and rows while
 * the paused main looper is advanced by hand. start seeds RemoteHosts.txt before the activity
 * reads it, and the tests check both the rows shown and the file written back. Search tests
 * announce receivers by UDP to loopback port 1900, or hold that port to make the search fail.
 * Connect tests point a host at a loopback ServerSocket.
 */
package ca.jalrira.wifitouchpad

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import ca.jalrira.wifitouchpad.comm.remoteHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.DataInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketException
import java.time.Duration

/**
 * The hosts screen: start, search, adding, edit mode, modifying, deleting and connecting. Its
 * searches listen on UDP port 1900 of this machine.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val hostsFile get() = File(RuntimeEnvironment.getApplication().filesDir, "RemoteHosts.txt")

    @Before
    fun reset() {
        // remoteHost outlives each test, so hosts and edit mode left by one test would otherwise
        // leak into the next.
        remoteHost.hosts.clear()
        remoteHost.hostListeditMode = false
    }

    fun start(vararg hosts: String): MainActivity {
        // Writes one JSON line per host; with no hosts the file is left untouched, which is why
        // the first start test deletes it to see it created.
        if (hosts.isNotEmpty()) hostsFile.writeText(hosts.joinToString("") { "$it\n" })
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        idle(300)
        return activity
    }

    /**
     * The field order ip, port, hostname matches the saved file, and 34641 is also the port the
     * add dialog saves when none is given.
     */
    fun host(ip: String, name: String, port: Int = 34641) = "{\"ip\":\"$ip\",\"port\":$port,\"hostname\":\"$name\"}"

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Fails once ms of wall time pass. Each round sleeps 50 ms so socket threads can work, then
     * advances the looper 50 ms so what they posted to the main thread is delivered.
     */
    fun waitFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle(50)
        }
    }

    fun rowViews(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.hosts_list_view)
        // A fixed 480 x 800 layout makes the RecyclerView bind its rows; only rows that fit come
        // back.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun rows(activity: MainActivity) = rowViews(activity).map {
        it.findViewById<TextView>(R.id.host_name).text.toString() + " / " + it.findViewById<TextView>(R.id.ip_address).text
    }

    fun menu(activity: MainActivity, id: Int) {
        activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu.performIdentifierAction(id, 0)
    }

    fun fill(dialog: AlertDialog, name: String, ip: String) {
        dialog.findViewById<EditText>(R.id.dialogHostName).setText(name)
        val ids = listOf(R.id.dialogIP0, R.id.dialogIP1, R.id.dialogIP2, R.id.dialogIP3)
        // Needs exactly four dot-separated parts; a fifth part would index past ids and throw.
        ip.split(".").forEachIndexed { i, part -> dialog.findViewById<EditText>(ids[i]).setText(part) }
    }

    /**
     * Includes dismissed dialogs, not only the one on screen.
     */
    fun shownMessages() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().map { shadowOf(it).message.toString() }

    fun announce(text: String) = DatagramSocket().use {
        val bytes = text.toByteArray()
        it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), 1900))
    }

    @Test
    fun startListsSavedHostsOrCreatesEmptyFile() {
        hostsFile.delete()
        val first = start()
        assertEquals("", hostsFile.readText())
        assertEquals(listOf<String>(), rows(first))

        val activity = start(host("10.0.0.5", "desk"), host("10.0.0.6", "lap"))
        assertEquals(listOf("desk / IP address: 10.0.0.5", "lap / IP address: 10.0.0.6"), rows(activity))
    }

    @Test
    fun searchAddsAnnouncedReceiverAndWritesFile() {
        val activity = start(host("10.0.0.5", "desk"))
        // The announcement is sent again every round, because datagrams that arrive before the
        // search binds port 1900 are lost.
        waitFor(8000) {
            announce("NOTIFY * HTTP/1.1\r\nHOST: pc\r\nUSN: jalrira:iReceiver\r\nLOCATION: 127.0.0.1:34641\r\n")
            hostsFile.readText().contains("127.0.0.1") && !activity.progressDialog.dialog.isShowing
        }
        idle(300)
        assertEquals(listOf("desk / IP address: 10.0.0.5", "pc / IP address: 127.0.0.1"), rows(activity))
        assertEquals(host("10.0.0.5", "desk") + "\n" + host("127.0.0.1", "pc") + "\n", hostsFile.readText())
    }

    @Test
    fun searchRejectsOtherPacketsAndEndsWithDialog() {
        val activity = start()
        repeat(3) {
            // Both packets must be rejected: the first has another USN, and the second has a port,
            // 34x41, that is not a number.
            announce("HOST: other\r\nUSN: someone:else\r\nLOCATION: 127.0.0.2:34641\r\n")
            announce("HOST: bad\r\nUSN: jalrira:iReceiver\r\nLOCATION: 127.0.0.3:34x41\r\n")
            Thread.sleep(1000)
        }
        waitFor(30000) { !activity.progressDialog.dialog.isShowing }
        idle(300)
        assertEquals(listOf<String>(), rows(activity))
        assertTrue(shownMessages().contains(activity.getString(R.string.unable_to_find_remote)))
    }

    fun takeSearchPort(): DatagramSocket? {
        // The socket is created unbound so that reuseAddress can be turned off before bind,
        // letting no other socket share port 1900; on failure the socket is closed and null is
        // returned.
        val socket = DatagramSocket(null)
        socket.reuseAddress = false
        return try { socket.bind(InetSocketAddress(1900)); socket } catch (e: SocketException) { socket.close(); null }
    }

    @Test
    fun searchEndsWithDialogWhenItsSocketFails() {
        var taken: DatagramSocket? = null
        // Retries for up to 30 s, since a search left by an earlier test may still hold the port.
        waitFor(30000) { taken = takeSearchPort(); taken != null }
        // Holding the port while the activity starts makes its search socket fail; use releases
        // the port afterwards.
        taken!!.use {
            val activity = start()
            waitFor(5000) { shownMessages().contains(activity.getString(R.string.unable_to_find_remote)) }
        }
    }

    @Test
    fun addHostSavesWithDefaultPortAndCancelChangesNothing() {
        val activity = start()
        menu(activity, R.id.action_add_host)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        fill(dialog, "office", "192.168.1.20")
        // fill sets no port, yet the saved line carries 34641.
        dialog.findViewById<Button>(R.id.dialogSaveBtn).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("office / IP address: 192.168.1.20"), rows(activity))
        assertEquals(host("192.168.1.20", "office") + "\n", hostsFile.readText())

        menu(activity, R.id.action_add_host)
        val cancelled = ShadowAlertDialog.getLatestAlertDialog()
        fill(cancelled, "other", "192.168.1.21")
        cancelled.findViewById<Button>(R.id.dialogCancelBtn).performClick()
        assertFalse(cancelled.isShowing)
        // start() with no hosts leaves the file alone, so reading it back proves that cancel wrote
        // nothing.
        assertEquals(listOf("office / IP address: 192.168.1.20"), rows(start()))
    }

    @Test
    fun editModeShowsAndHidesDeleteButtons() {
        val activity = start(host("10.0.0.5", "desk"))
        val deleteShown = { rowViews(activity).single().findViewById<View>(R.id.deleteButton).visibility == View.VISIBLE }
        assertFalse(deleteShown())
        menu(activity, R.id.action_edit_host)
        assertTrue(remoteHost.hostListeditMode && deleteShown())
        menu(activity, R.id.action_edit_host)
        assertFalse(remoteHost.hostListeditMode || deleteShown())
    }

    @Test
    fun modifyHostReplacesIt() {
        val activity = start(host("10.0.0.5", "desk"), host("10.0.0.6", "lap"))
        menu(activity, R.id.action_edit_host)
        // In edit mode a row click opens the modify dialog, filled from that host, instead of
        // connecting.
        rowViews(activity)[0].performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("desk", dialog.findViewById<EditText>(R.id.dialogHostName).text.toString())
        assertEquals("5", dialog.findViewById<EditText>(R.id.dialogIP3).text.toString())
        fill(dialog, "den", "10.0.0.7")
        dialog.findViewById<Button>(R.id.dialogSaveBtn).performClick()
        // The changed host is removed and added again at the end, so lap now comes first.
        assertEquals(listOf("lap / IP address: 10.0.0.6", "den / IP address: 10.0.0.7"), rows(activity))
        assertEquals(host("10.0.0.6", "lap") + "\n" + host("10.0.0.7", "den") + "\n", hostsFile.readText())
    }

    @Test
    fun deleteHostAsksFirst() {
        val activity = start(host("10.0.0.5", "desk"), host("10.0.0.6", "lap"))
        menu(activity, R.id.action_edit_host)
        rowViews(activity)[1].findViewById<View>(R.id.deleteButton).performClick()
        val no = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you like to delete lap?", shadowOf(no).message.toString())
        no.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Lets the work posted by the click run before the checks.
        idle(0)
        assertFalse(no.isShowing)
        assertEquals(2, rows(activity).size)

        rowViews(activity)[1].findViewById<View>(R.id.deleteButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(listOf("desk / IP address: 10.0.0.5"), rows(activity))
        assertEquals(host("10.0.0.5", "desk") + "\n", hostsFile.readText())
    }

    @Test
    fun connectOpensTouchpadAndSendsOverTcp() {
        // Port 0 picks a free loopback port, which is saved as the host's port so the row click
        // connects here.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val activity = start(host("127.0.0.1", "pc", server.localPort))
            rowViews(activity)[0].performClick()
            server.accept().use { peer ->
                waitFor(5000) { shadowOf(activity).peekNextStartedActivity() != null }
                assertEquals(Touchpad::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
                // Expected bytes: FE FF, type 2 and a zero byte, then 0, 28 and 8 as little-endian
                // 16-bit values (28 gives 28, 0), then a zero pad.
                remoteHost.sendKey(0, 28, 8)
                val bytes = ByteArray(12)
                // Makes readFully throw after 3 s instead of blocking if the bytes never come.
                peer.soTimeout = 3000
                DataInputStream(peer.getInputStream()).readFully(bytes)
                assertArrayEquals(byteArrayOf(-2, -1, 2, 0, 0, 0, 28, 0, 8, 0, 0, 0), bytes)
            }
        }
        // Ends the connection and its sender thread so that the next test starts unconnected.
        remoteHost.disconnectRemoteHost()
    }

    @Test
    fun connectWithNothingListeningShowsDialog() {
        // The server is closed at once, so the connect attempt finds nothing listening.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val activity = start(host("127.0.0.1", "pc", port))
        rowViews(activity)[0].performClick()
        waitFor(8000) { shownMessages().contains(activity.getString(R.string.unable_to_connect)) }
        assertFalse(remoteHost.bConnected)
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }
}
