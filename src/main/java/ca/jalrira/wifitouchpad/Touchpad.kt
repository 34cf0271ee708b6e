/*
 * Turns the activity into a remote touchpad, mouse-button strip and keyboard, with all output
 * going through remoteHost calls. Touches on the touchpad image drive a small state machine held
 * in state, oldX, oldY and bVScroll, which turns them into relative moves, taps, drags, double
 * clicks, two-finger scrolls and right clicks. Touches on the button image pick left, middle or
 * right by x position against split points that are read in a posted runnable, so until it runs
 * both points are 0. Typed text waits for a 500 ms pause before it is sent. The tap timer checks
 * state under the activity lock, which the synchronized touch handler also holds.
 */
package ca.jalrira.wifitouchpad

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import ca.jalrira.wifitouchpad.comm.remoteHost

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

class Touchpad : AppCompatActivity() {
    var oldX = 0
    var oldY = 0
    /**
     * Touchpad states: 0 idle, 1 first finger down, 2 moving the pointer, 3 second finger down
     * (scroll or right click), 4 tap released and waiting 150 ms, 5 touched again after a tap with
     * left held, 6 dragging with left held.
     */
    var state = 0
    /**
     * Bit values passed as the last sendMouse argument, where 0 means no button held; each press
     * below is followed by a call with 0 to release it.
     */
    val MOUSE_LEFTDOWN = 1
    val MOUSE_MIDDLEDOWN = 2
    val MOUSE_RIGHTDOWN = 4

    var t0 : Long = 0
    /**
     * Set by any two-finger move, so lifting the second finger after scrolling ends the gesture
     * without a right click.
     */
    var bVScroll = false
    var bKeyboard = false

    var touchPadView_height: Int = 0
    var touchPadView_width: Int = 0

    var buttonView_height: Int = 0
    var buttonView_width: Int = 0

    var leftButtonX: Int = 0
    var midButtonX: Int = 0

    /**
     * Holds the pending send of the typed text; each edit cancels the previous one, so only the
     * timer scheduled after the last edit fires.
     */
    var textTimer : Timer? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_touchpad)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        var touchPadView = findViewById<ImageView>(R.id.touchpadView)
        touchPadView.post(object : Runnable {
            override fun run() {
                touchPadView_height = touchPadView.height
                touchPadView_width = touchPadView.width
            }
        })

        touchPadView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                onTouchpadViewTouchEvent(event!!)
                return true
            }
        })

        var buttonView = findViewById<ImageView>(R.id.buttonView)
        buttonView.post(object : Runnable {
            override fun run() {
                buttonView_height = buttonView.height
                buttonView_width = buttonView.width
                // Splits the strip at 37% and 63% of its width; with a width of 300, leftButtonX
                // is 111 and midButtonX is 189.
                leftButtonX = (buttonView_width * 0.37).roundToInt()
                midButtonX  = (buttonView_width * 0.63).roundToInt()
            }
        })
        buttonView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                onButtonViewTouchEvent(event!!)
                return true
            }
        })

        bKeyboard = false
        val toggleButton = findViewById<ToggleButton>(R.id.keyboardButton)
        toggleButton.isChecked = false
        toggleButton.setOnCheckedChangeListener { toggleButton, isChecked ->
            if (isChecked) {
                showKeyboard(true)
            } else {
                showKeyboard(false)
            }
        }

        val text = findViewById<EditText>(R.id.editText)
        text!!.text.clear()
        text.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_UP) {
                    println("editText keycode: [" + keyCode + "]")
                }
                // Forward Enter (scan code 28) and Backspace (scan code 14) as a press followed by a release
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                    remoteHost.sendKey(0, 28, 8)
                    remoteHost.sendKey(0, 28, 10)
                    return true
                } else if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_UP) {
                    remoteHost.sendKey(0, 14, 8)
                    remoteHost.sendKey(0, 14, 10)
                    return true
                }
                return false
            }
        })

        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
                println("beforeTextChanged: [" + s.toString() + "]")
            }

            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
                println("onTextChanged: [" + s.toString() + "]")
                // Typing "ab" quickly cancels the timer scheduled for "a", so "ab" is sent once,
                // 500 ms after the last keystroke.
                if (textTimer!=null) {
                    textTimer!!.cancel()
                }
            }

            override fun afterTextChanged(s: Editable) {
                println("afterTextChanged: [" + s + "]")
                var typedText: String = s.toString()

                // Send the typed text once input pauses, then clear the field
                textTimer = Timer()
                // TimerTask runs on the timer's own thread, so clearing the field is posted back
                // to the view's thread.
                textTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        remoteHost.sendText(typedText)
                        text.post(object : Runnable {
                            override fun run() {
                                text.text!!.clear()
                            }
                        })
                    }
                }, 500)
            }
        })

        val mAd = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAd.loadAd(adRequest)
        mAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                println("MainActivity Ad loaded!")
            }

            override fun onAdClicked() {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                println("MainActivity Ad  [$adError.toString()]")
            }

            override fun onAdOpened() {

            }

            override fun onAdClosed() {

            }
        }
    }


    /**
     * Holds the activity lock for the whole transition so the 150 ms tap timer cannot read or
     * change state partway through.
     */
    @Synchronized
    fun onTouchpadViewTouchEvent(event: MotionEvent) {
        var x = 0
        var y = 0

        var action = event.action
        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        action = action and MotionEvent.ACTION_MASK

        when (state) {
            0 -> {
                if (action == MotionEvent.ACTION_DOWN)
                {
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                    t0 = System.currentTimeMillis()
                    state = 1
                }
            }

            1 -> {
                if (action == MotionEvent.ACTION_MOVE) {
                    x = event.getX().toInt()
                    y = event.getY().toInt()
                    // Sends the change since the last event; with oldX at 100 and a new x of 112,
                    // it sends 12 and then stores 112 as the new oldX.
                    x = x - oldX
                    y = y - oldY
                    remoteHost.sendMouse(x, y, 0, 0)
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                    state = 2
                } else if (action == MotionEvent.ACTION_UP) {
                    // Single tap: click unless a second touch arrives within 150 ms
                    var timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            // A new touch within 150 ms moves state to 5 first, so this check is
                            // what cancels the single click. Touch events wait on the same lock.
                            synchronized(this@Touchpad) {
                                if (state == 4) {
                                    remoteHost.sendMouse(0, 0, 0, MOUSE_LEFTDOWN)
                                    remoteHost.sendMouse(0, 0, 0, 0)
                                    state = 0
                                }
                            }
                            timer.cancel()
                        }
                    }, 150)

                    // State becomes 4 before the lock is released, so the timer's check cannot see
                    // state 1.
                    state = 4
                } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                    state = 3
                }
            }

            2 -> {
                if (action == MotionEvent.ACTION_MOVE) {
                    x = event.getX().toInt()
                    y = event.getY().toInt()
                    x = x - oldX
                    y = y - oldY
                    remoteHost.sendMouse(x, y, 0, 0)
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                    state = 2
                } else if (action == MotionEvent.ACTION_UP) {
                    state = 0
                }
            }

            3 -> {
                if (action == MotionEvent.ACTION_POINTER_UP) {
                    // With no scroll movement, a second finger touching and lifting counts as a
                    // right click.
                    if (!bVScroll)
                    {
                        remoteHost.sendMouse(0, 0, 0, MOUSE_RIGHTDOWN)
                        remoteHost.sendMouse(0, 0, 0, 0)
                        state = 0
                    } else {
                        bVScroll = false
                        state = 0
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    x = event.getX().toInt()
                    y = event.getY().toInt()

                    y = y - oldY
                    // Only vertical movement scrolls, scaled by -16; moving down 5 px sends a
                    // wheel value of -80, and horizontal movement is ignored here.
                    remoteHost.sendMouse(0, 0, (y * -16), 0)
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                    bVScroll = true
                }
            }

            4 -> {
                if (action == MotionEvent.ACTION_DOWN) {
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()

                    // A second touch within 150 ms of a tap presses left at once, so moving now
                    // drags with the button held.
                    remoteHost.sendMouse(0, 0, 0, MOUSE_LEFTDOWN)
                    state = 5
                }
            }

            5 -> {
                println("-> State [" + state + "]")
                if (action == MotionEvent.ACTION_MOVE) {
                    x = event.getX().toInt()
                    y = event.getY().toInt()
                    x = x - oldX
                    y = y - oldY
                    remoteHost.sendMouse(x, y, 0, MOUSE_LEFTDOWN)
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                    state = 6
                } else if (action == MotionEvent.ACTION_UP) {
                    // Releases the held left button, then sends a full press and release; with the
                    // tap this makes a double click.
                    remoteHost.sendMouse(0, 0, 0, 0)
                    remoteHost.sendMouse(0, 0, 0, MOUSE_LEFTDOWN)
                    remoteHost.sendMouse(0, 0, 0, 0)
                    state = 0
                }
            }

            6 -> {
                if (action == MotionEvent.ACTION_UP) {
                    remoteHost.sendMouse(0, 0, 0, 0)
                    state = 0
                } else if (action == MotionEvent.ACTION_MOVE) {
                    x = event.getX().toInt()
                    y = event.getY().toInt()
                    x = x - oldX
                    y = y - oldY
                    // Each drag step repeats MOUSE_LEFTDOWN so the button stays held while the
                    // pointer moves.
                    remoteHost.sendMouse(x, y, 0, MOUSE_LEFTDOWN)
                    oldX = event.getX().toInt()
                    oldY = event.getY().toInt()
                }
            }

            else -> {
                // Any value outside 0 to 6 falls back to idle, so the next touch starts a fresh
                // gesture.
                println("Unknown state ???")
                state = 0
            }
        } //when
    }

    /**
     * Acts only when the finger lifts and sends a press of the chosen button followed by a
     * release, which gives one click. This handler is not synchronized and does not read or change
     * the touchpad state.
     */
    fun onButtonViewTouchEvent(event: MotionEvent) {
        var x = 0
        var button = 0

        var action = event.action
        action = action and MotionEvent.ACTION_MASK

        if (action == MotionEvent.ACTION_UP) {
            x = event.getX().toInt()
            // Using the split points from onCreate with a width of 300: x of 50 is left, 150 is
            // middle and 250 is right.
            button = if (x<leftButtonX) MOUSE_LEFTDOWN else if (x<midButtonX) MOUSE_MIDDLEDOWN else MOUSE_RIGHTDOWN
            remoteHost.sendMouse(0, 0, 0, button)
            remoteHost.sendMouse(0, 0, 0, 0)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Disconnects before leaving, and hides the soft keyboard only if the last showKeyboard
        // call opened it.
        remoteHost.disconnectRemoteHost()
        if (bKeyboard) {
            showKeyboard(false)
        }
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.touchpad_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Volume items are handled only while connected; otherwise they fall through to the
        // default handling and nothing is sent.
        if (remoteHost.bConnected) {
            if (id == R.id.action_mute) {
                println("action_mute")
                // Codes 0, 1 and 2 go with mute, volume down and volume up in this order.
                remoteHost.sendVolControl(0)
                return true
            }
            if (id == R.id.action_vol_down) {
                println("action_vol_down")
                remoteHost.sendVolControl(1)
                return true
            }
            if (id == R.id.action_vol_up) {
                println("action_vol_up")
                remoteHost.sendVolControl(2)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Focuses the edit text first so the shown keyboard types into it, and records the choice in
     * bKeyboard for onSupportNavigateUp.
     */
    fun showKeyboard(bShow: Boolean)
    {
        var text = findViewById<EditText>(R.id.editText)
        text.requestFocus()
        var imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (bShow) {
            imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
            bKeyboard = true
        } else {
            // Hiding uses the focused view's window token, which requestFocus above has just set
            // to the edit text.
            imm.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
            bKeyboard = false
        }
    }
}
