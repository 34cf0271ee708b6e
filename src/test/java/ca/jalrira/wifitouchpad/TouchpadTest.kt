/*
 * Robolectric tests of the Touchpad screen against a real loopback TCP peer. Each gesture, button,
 * key or menu action is checked by reading, in order, the exact bytes the app writes. connect
 * opens the connection through remoteHost before the activity starts, and close ends it. packet
 * rebuilds the wire layout independently of the app.
 */
package ca.jalrira.wifitouchpad

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ToggleButton
import androidx.appcompat.widget.Toolbar
import ca.jalrira.wifitouchpad.comm.remoteHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The touchpad screen: gestures, button strip, keyboard, volume and back, connected to a local
 * peer that reads what CommandTxThread sends.
 */
@RunWith(RobolectricTestRunner::class)
class TouchpadTest {
    lateinit var server: ServerSocket
    lateinit var peer: Socket
    lateinit var activity: Touchpad

    /**
     * The host sits at index 0, the index connectToRemoteHost takes; the 3 s timeout makes a
     * missing packet fail the read instead of hanging.
     */
    @Before
    fun connect() {
        server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        remoteHost.hosts.clear()
        remoteHost.addHost("127.0.0.1", server.localPort, "peer")
        assertTrue(remoteHost.connectToRemoteHost(0))
        peer = server.accept()
        peer.soTimeout = 3000
        activity = Robolectric.setupActivity(Touchpad::class.java)
        idle(100)
    }

    @After
    fun close() {
        remoteHost.disconnectRemoteHost()
        peer.close()
        server.close()
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun read(n: Int) = ByteArray(n).also { DataInputStream(peer.getInputStream()).readFully(it) }

    /**
     * 0xFFFE goes out as FE FF, so packet(2, 0, 28, 8, 0) gives FE FF 02 00 00 00 1C 00 08 00 00
     * 00. Values above 0x7FFF, such as 0xE020, keep their low 16 bits.
     */
    fun packet(type: Int, a: Int, b: Int, c: Int, d: Int): ByteArray = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(0xFFFE.toShort()).put(type.toByte()).put(0)
        .putShort(a.toShort()).putShort(b.toShort()).putShort(c.toShort()).putShort(d.toShort()).array()

    fun mouse(dx: Int, dy: Int, wheel: Int, buttons: Int) = packet(1, dx, dy, wheel, buttons)

    fun expect(vararg packets: ByteArray) = packets.forEach { assertArrayEquals(it, read(12)) }

    fun touch(view: Int, action: Int, x: Float, y: Float, fingers: Int = 1) {
        // Pointer ids run from 0, and each extra finger sits 40 px right of the first at the same
        // y.
        val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(fingers) { i -> MotionEvent.PointerCoords().apply { this.x = x + 40 * i; this.y = y } }
        val event = MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        activity.findViewById<View>(view).dispatchTouchEvent(event)
    }

    fun pad(action: Int, x: Float, y: Float, fingers: Int = 1) = touch(R.id.touchpadView, action, x, y, fingers)

    fun tapAndTouchAgain() {
        pad(MotionEvent.ACTION_DOWN, 50f, 50f)
        pad(MotionEvent.ACTION_UP, 50f, 50f)
        pad(MotionEvent.ACTION_DOWN, 50f, 50f)
    }

    /**
     * Pointer index 1 in the action bits marks the second finger going down or up.
     */
    val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    val secondUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    fun toolbar() = activity.findViewById<Toolbar>(R.id.toolbar)

    fun keyboardShown() = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    @Test
    fun fingerMovesPointerAndTapClicksLeft() {
        // Moving from (100, 100) to (103, 95) sends dx 3, dy -5; the later tap sends a left press,
        // then a release, and no movement.
        pad(MotionEvent.ACTION_DOWN, 100f, 100f)
        pad(MotionEvent.ACTION_MOVE, 103f, 95f)
        pad(MotionEvent.ACTION_UP, 103f, 95f)
        pad(MotionEvent.ACTION_DOWN, 50f, 50f)
        pad(MotionEvent.ACTION_UP, 50f, 50f)
        expect(mouse(3, -5, 0, 0), mouse(0, 0, 0, 1), mouse(0, 0, 0, 0))
        assertEquals(0, activity.state)
    }

    @Test
    fun gesturesDoubleClickDragRightClickAndScroll() {
        // Tapping, touching again and lifting is a double click: two press-and-release pairs.
        tapAndTouchAgain()
        pad(MotionEvent.ACTION_UP, 50f, 50f)
        expect(mouse(0, 0, 0, 1), mouse(0, 0, 0, 0), mouse(0, 0, 0, 1), mouse(0, 0, 0, 0))

        tapAndTouchAgain()
        // Moving instead of lifting turns the second touch into a drag: the moves of 10, 2 and 1,
        // 0 carry button 1, and the lift ends with one release.
        pad(MotionEvent.ACTION_MOVE, 60f, 52f)
        pad(MotionEvent.ACTION_MOVE, 61f, 52f)
        pad(MotionEvent.ACTION_UP, 61f, 52f)
        expect(mouse(0, 0, 0, 1), mouse(10, 2, 0, 1), mouse(1, 0, 0, 1), mouse(0, 0, 0, 0))

        pad(MotionEvent.ACTION_DOWN, 50f, 50f)
        // A second finger going down and up without moving is a right click, bit 4.
        pad(secondDown, 50f, 50f, 2)
        pad(secondUp, 50f, 50f, 2)
        pad(MotionEvent.ACTION_UP, 50f, 50f)
        expect(mouse(0, 0, 0, 4), mouse(0, 0, 0, 0))

        pad(MotionEvent.ACTION_DOWN, 50f, 50f)
        pad(secondDown, 50f, 50f, 2)
        // A 3 px downward two-finger move sends wheel -48 and no pointer movement; the later
        // one-finger move of -1 px shows that plain pointer mode is back.
        pad(MotionEvent.ACTION_MOVE, 50f, 53f, 2)
        pad(secondUp, 50f, 53f, 2)
        pad(MotionEvent.ACTION_UP, 50f, 53f)
        pad(MotionEvent.ACTION_DOWN, 50f, 50f)
        pad(MotionEvent.ACTION_MOVE, 49f, 50f)
        expect(mouse(0, 0, -48, 0), mouse(-1, 0, 0, 0))
    }

    @Test
    fun buttonStripClicksLeftMiddleAndRight() {
        // Needs the layout done by setupActivity; taps at 10, 50 and 90 percent of the width hit
        // left, middle and right.
        val width = activity.findViewById<View>(R.id.buttonView).width
        assertTrue(width > 0)
        for (fraction in listOf(0.1f, 0.5f, 0.9f)) {
            touch(R.id.buttonView, MotionEvent.ACTION_DOWN, width * fraction, 10f)
            touch(R.id.buttonView, MotionEvent.ACTION_UP, width * fraction, 10f)
        }
        expect(mouse(0, 0, 0, 1), mouse(0, 0, 0, 0), mouse(0, 0, 0, 2), mouse(0, 0, 0, 0), mouse(0, 0, 0, 4), mouse(0, 0, 0, 0))
    }

    @Test
    fun keyboardTogglesAndSendsKeysAndPausedText() {
        val text = activity.findViewById<EditText>(R.id.editText)
        // The toggle shows the soft keyboard, and with the field focused a second press hides it
        // again.
        activity.findViewById<ToggleButton>(R.id.keyboardButton).performClick()
        assertTrue(keyboardShown())
        shadowOf(activity).setCurrentFocus(text)
        activity.findViewById<ToggleButton>(R.id.keyboardButton).performClick()
        assertFalse(keyboardShown())

        // Enter goes out as 28 and Delete as 14, each with 8 on key down and 10 on key up.
        for (key in listOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL)) {
            text.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            text.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        expect(packet(2, 0, 28, 8, 0), packet(2, 0, 28, 10, 0), packet(2, 0, 14, 8, 0), packet(2, 0, 14, 10, 0))

        text.setText("h")
        text.append("é")
        Thread.sleep(300)
        // Nothing has been sent 300 ms after typing, so text is held rather than sent on each
        // keystroke.
        assertEquals(0, peer.getInputStream().available())
        // A type 3 packet then gives the length 6, followed by "hé" in UTF-16LE with a two-byte
        // zero end: h is 68 00 and é is E9 00.
        expect(packet(3, 6, 0, 0, 0))
        assertArrayEquals(byteArrayOf(0x68, 0, 0xE9.toByte(), 0, 0, 0), read(6))
        idle(10)
        assertEquals("", text.text.toString())
        Thread.sleep(700)
    }

    @Test
    fun volumeItemsSendKeysOnlyWhileConnected() {
        for (item in listOf(R.id.action_mute, R.id.action_vol_down, R.id.action_vol_up)) {
            toolbar().menu.performIdentifierAction(item, 0)
        }
        // Mute, volume down and volume up send 0xE020, 0xE02E and 0xE030, each with 9 for down and
        // 11 for up.
        expect(packet(2, 0, 0xE020, 9, 0), packet(2, 0, 0xE020, 11, 0), packet(2, 0, 0xE02E, 9, 0),
            packet(2, 0, 0xE02E, 11, 0), packet(2, 0, 0xE030, 9, 0), packet(2, 0, 0xE030, 11, 0))

        remoteHost.disconnectRemoteHost()
        // Once disconnected, the menu queues nothing, so the command count stays the same.
        val queued = remoteHost.commands.size
        toolbar().menu.performIdentifierAction(R.id.action_mute, 0)
        assertEquals(queued, remoteHost.commands.size)
    }

    @Test
    fun droppedConnectionEndsTheSender() {
        peer.close()
        // Writes to a closed peer may still succeed at first, so moves are sent every 50 ms for up
        // to 3 s until bConnected turns false.
        pad(MotionEvent.ACTION_DOWN, 100f, 100f)
        val end = System.currentTimeMillis() + 3000
        while (remoteHost.bConnected && System.currentTimeMillis() < end) {
            pad(MotionEvent.ACTION_MOVE, 100f, 101f)
            Thread.sleep(50)
        }
        remoteHost.commandTxThread.join(2000)
        assertFalse(remoteHost.bConnected || remoteHost.commandTxThread.isAlive)
    }

    @Test
    fun upArrowDisconnectsHidesKeyboardAndReturns() {
        activity.findViewById<ToggleButton>(R.id.keyboardButton).performClick()
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.editText))
        val toolbar = toolbar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        remoteHost.commandTxThread.join(2000)
        assertFalse(remoteHost.bConnected || remoteHost.commandTxThread.isAlive)
        assertFalse(keyboardShown())
        assertTrue(activity.isFinishing)
        // A read of -1 means end of stream: the app has closed its side.
        assertEquals(-1, peer.getInputStream().read())
    }
}
