/*
 * Shows the list of saved remote hosts and lets the user search for, add, edit, delete and connect
 * to them. The list lives in the shared remoteHost object and is stored in a file in app storage.
 * onCreate points remoteHost at that file, loads any saved hosts, loads a banner ad, binds the
 * list to an ItemAdapter and starts a host search. Searching and connecting each start a worker
 * thread plus a watcher thread that polls the worker's flags, then post dialogs or navigation to
 * the main looper. Each list change made here is followed by writeHosts and notifyDataSetChanged,
 * so the file and the screen stay in step.
 */
package ca.jalrira.wifitouchpad

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import ca.jalrira.wifitouchpad.adapter.ItemAdapter
import ca.jalrira.wifitouchpad.comm.remoteHost
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import java.io.File
import kotlin.concurrent.thread

/**
 * The activity is also the adapter's click listener, so row taps and delete taps arrive here as
 * list positions into remoteHost.hosts.
 */
class MainActivity : AppCompatActivity(), ItemAdapter.OnItemClickListener {

    /**
     * One progress dialog is shared by searchHost and the connect path; each shows it before
     * starting work and dismisses its dialog once polling ends.
     */
    val progressDialog = CustomProgressDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val rootFolder = filesDir.toString()

        // These must be set before readHosts or writeHosts is called, because those calls use this
        // folder and file name.
        remoteHost.fileDir = rootFolder
        remoteHost.fileName = "RemoteHosts.txt"
        val remoteHostFile = File(filesDir, "RemoteHosts.txt")

        // On first launch an empty file is created and nothing is read, so the list starts as
        // remoteHost holds it; on later launches the saved hosts are loaded before the adapter is
        // built.
        if(!remoteHostFile.exists()) {
            val created = remoteHostFile.createNewFile()
            if(created) {
                println("RemoteHosts.txt is created successfully.")
            } else {
                println("failed to create RemoteHosts.txt")
            }
        } else {
            remoteHost.readHosts()
        }

        MobileAds.initialize(this) {}
        val mAdView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        // Of these callbacks, only the loaded and failed ones do anything, and they only log.
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                println("MainActivity Ad loaded!")
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                println("MainActivity Ad  [${adError.toString()}]")
            }
            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
           }
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }
            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        }

        val listView = findViewById<RecyclerView>(R.id.hosts_list_view)
        // The adapter is given remoteHost.hosts once; later edits change that list and call
        // notifyDataSetChanged rather than building a new adapter.
        val adapter = ItemAdapter(remoteHost.hosts, this)
        listView.adapter = adapter
        // A search starts on every creation of the activity, including recreation, as well as from
        // the refresh menu item.
        searchHost()
    }

    /**
     * The position is captured when the dialog is built; YES removes that index, saves the file
     * and redraws the whole list.
     */
    override fun onItemDelete(position: Int) {
        val alertDialog = AlertDialog.Builder(this)

        // Setting Dialog Title
        alertDialog.setTitle("Delete remote host")
        // Setting Dialog Message
        alertDialog.setMessage("Do you like to delete ${remoteHost.hosts[position].hostname}?")
        // On pressing YES button
        alertDialog.setPositiveButton("YES") { dialog, which ->
            remoteHost.hosts.removeAt(position)
            remoteHost.writeHosts()
            val listView = findViewById<RecyclerView>(R.id.hosts_list_view)
            listView.adapter?.notifyDataSetChanged()
        }
        alertDialog.setNegativeButton("No") { dialog, which -> dialog.cancel() }

        val dialog = alertDialog.create()
        dialog.show()
    }

    override fun onItemClick(position: Int) {
        println("-> Item [$position] clicked")

        // The edit-mode flag, flipped by the edit menu item, decides whether a tap opens the
        // modify dialog or starts a connection.
        if(remoteHost.hostListeditMode) {

            val mDialogView = LayoutInflater.from(this).inflate(R.layout.host_dialog, null)
            val mBuilder = AlertDialog.Builder(this)
                .setView(mDialogView)
                .setTitle("Modify remote host")
            mDialogView.findViewById<EditText>(R.id.dialogHostName).setText(remoteHost.hosts[position].hostname)
            // The stored ip must split into four dot-separated parts to fill the four fields; an
            // address with fewer parts makes ipList[3] throw IndexOutOfBoundsException.
            val ipList = remoteHost.hosts[position].ip.split(".")
            mDialogView.findViewById<EditText>(R.id.dialogIP0).setText(ipList[0])
            mDialogView.findViewById<EditText>(R.id.dialogIP1).setText(ipList[1])
            mDialogView.findViewById<EditText>(R.id.dialogIP2).setText(ipList[2])
            mDialogView.findViewById<EditText>(R.id.dialogIP3).setText(ipList[3])
            //show dialog
            val  mAlertDialog = mBuilder.show()

            // Save rebuilds the host from whatever is in the fields at that moment, not from the
            // values loaded above.
            mDialogView.findViewById<Button>(R.id.dialogSaveBtn).setOnClickListener {
                val name = mDialogView.findViewById<EditText>(R.id.dialogHostName).text.toString()
                val ip0 = mDialogView.findViewById<EditText>(R.id.dialogIP0).text.toString()
                val ip1 = mDialogView.findViewById<EditText>(R.id.dialogIP1).text.toString()
                val ip2 = mDialogView.findViewById<EditText>(R.id.dialogIP2).text.toString()
                val ip3 = mDialogView.findViewById<EditText>(R.id.dialogIP3).text.toString()

                val ip = ip0 + "." + ip1 + "." + ip2 + "." + ip3
                // Editing replaces the entry by deleting it and adding a new one with the fixed
                // port 34641, so where the edited host lands in the list depends on addHost.
                remoteHost.deleteHost(position)
                remoteHost.addHost(ip, 34641, name)
                remoteHost.writeHosts()
                mAlertDialog.dismiss()
                val listView = findViewById<RecyclerView>(R.id.hosts_list_view)
                listView.adapter?.notifyDataSetChanged()
            }
            mDialogView.findViewById<Button>(R.id.dialogCancelBtn).setOnClickListener {
                //dismiss dialog
                mAlertDialog.dismiss()
            }
        } else {
            println("Connect to ${remoteHost.hosts[position]} ")
            progressDialog.show(this, "Connecting to remote host...")

            // The connect thread reports through two flags: bStopped ends the polling below, and
            // bConnected chooses between opening the touchpad and showing an error.
            val hThread = ConnectToRemoteHostThread(position)
            hThread.start()
            Thread.sleep(500)
            // The watcher checks bStopped every 500 ms, so the result shows up to about half a
            // second after the connect thread finishes.
            thread {
                while (!hThread.bStopped) {
                    Thread.sleep(500)
                }
                progressDialog.dialog.dismiss()
                if(hThread.bConnected) {
                    // UI work is posted to the main looper because this code runs on the watcher
                    // thread; the 250 ms delay comes after the progress dialog is dismissed.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showTouchpad()
                    }, 250)
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(R.string.unable_to_connect)
                            .setCancelable(false)
                            .setPositiveButton("Ok") { dialog, id ->
                                dialog.cancel()
                            }
                        val dialog = builder.create()
                        dialog.show()
                    }, 250)
                }
            }
        }
    }

    /**
     * Opens the Touchpad activity on top of this one, so going back returns to the host list.
     */
    fun showTouchpad() {
        val intent = Intent(this, Touchpad::class.java)
        startActivity(intent)
    }

    /**
     * Runs the same worker-plus-watcher pattern as connecting, but with HostFindingThread, a 1000
     * ms poll and the flag bFind.
     */
    fun searchHost() {
        progressDialog.show(this, "Searching remote host...")
        val hThread = HostFindingThread(10)
        hThread.start()
        Thread.sleep(500)
        thread {
            while (!hThread.bStopped) {
                Thread.sleep(1000)
            }
            // On success the found address and port are read from remoteHost, the host list is
            // written to the file and the list is redrawn; on timeout an error dialog is shown
            // instead.
            if (hThread.bFind) {
                println("Found host: [${remoteHost.addr}:${remoteHost.port}] ")
                remoteHost.writeHosts()

                progressDialog.dialog.dismiss()
                Handler(Looper.getMainLooper()).postDelayed({
                    // The non-null assertion depends on onCreate having set the adapter before
                    // searchHost runs.
                    findViewById<RecyclerView>(R.id.hosts_list_view).adapter!!.notifyDataSetChanged()
                }, 250)
            } else {
                println("Found host: timeout!!!")
                progressDialog.dialog.dismiss()
                Handler(Looper.getMainLooper()).postDelayed({
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(R.string.unable_to_find_remote)
                        .setCancelable(false)
                        .setPositiveButton("Ok") { dialog, id ->
                            dialog.cancel()
                        }
                    val dialog = builder.create()
                    dialog.show()
                }, 250)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        // Returning true makes the inflated menu appear.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.getItemId()) {
            // Refresh starts a new search, showing the progress dialog again.
            R.id.action_refresh -> {
                println("action_refresh")
                searchHost()
                true
            }
            // Adding uses the same dialog layout as editing, but with empty fields and no delete,
            // and the new host also gets port 34641.
            R.id.action_add_host -> {
                println("action_add_host")

                val mDialogView = LayoutInflater.from(this).inflate(R.layout.host_dialog, null)
                val mBuilder = AlertDialog.Builder(this)
                    .setView(mDialogView)
                    .setTitle("Add remote host")
                //show dialog
                val  mAlertDialog = mBuilder.show()

                mDialogView.findViewById<Button>(R.id.dialogSaveBtn).setOnClickListener {
                    val name = mDialogView.findViewById<EditText>(R.id.dialogHostName).text.toString()
                    val ip0 = mDialogView.findViewById<EditText>(R.id.dialogIP0).text.toString()
                    val ip1 = mDialogView.findViewById<EditText>(R.id.dialogIP1).text.toString()
                    val ip2 = mDialogView.findViewById<EditText>(R.id.dialogIP2).text.toString()
                    val ip3 = mDialogView.findViewById<EditText>(R.id.dialogIP3).text.toString()

                    val ip = ip0 + "." + ip1 + "." + ip2 + "." + ip3
                    remoteHost.addHost(ip, 34641, name)
                    remoteHost.writeHosts()
                    mAlertDialog.dismiss()
                    val listView = findViewById<RecyclerView>(R.id.hosts_list_view)
                    listView.adapter?.notifyDataSetChanged()
                }
                mDialogView.findViewById<Button>(R.id.dialogCancelBtn).setOnClickListener {
                    //dismiss dialog
                    mAlertDialog.dismiss()
                }
                true
            }
            // Each tap flips remoteHost.hostListeditMode and tints the icon to match: white when
            // leaving edit mode and colorEditMode when entering it. The list is then redrawn so
            // the rows reflect the new mode.
            R.id.action_edit_host -> {
                println("action_edit_host")
                if(remoteHost.hostListeditMode) {
                    val drawable = DrawableCompat.wrap(item.icon)
                    DrawableCompat.setTint(
                        drawable,
                        ContextCompat.getColor(this, R.color.white)
                    )
                    item.icon = drawable
                    remoteHost.hostListeditMode = false
                } else {
                    val drawable = DrawableCompat.wrap(item.icon)
                    DrawableCompat.setTint(
                        drawable,
                        ContextCompat.getColor(this, R.color.colorEditMode)
                    )
                    item.icon = drawable
                    remoteHost.hostListeditMode = true
                }
                val listView = findViewById<RecyclerView>(R.id.hosts_list_view)
                listView.adapter?.notifyDataSetChanged()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

}
