/*
 * Has no assertions. The loop sleeps 100 ms of real time so the search thread can work, and
 * advances the looper 100 ms so its results reach the main thread. A final 300 ms step lets the
 * list update before printing.
 */
package ca.jalrira.wifitouchpad

import android.os.Looper
import ca.jalrira.wifitouchpad.comm.remoteHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app in its host: Robolectric opens MainActivity and runs it until its start-up search ends. Not part of the test run. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        while (activity.progressDialog.dialog.isShowing) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        println("Hosts listed: ${remoteHost.hosts}")
    }
}
