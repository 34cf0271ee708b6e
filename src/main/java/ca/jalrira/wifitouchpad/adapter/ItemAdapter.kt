/*
 * Shows a list of NetAddress entries in a RecyclerView, one host_list_item row per entry with its
 * hostname and IP address. Row taps and delete-button taps are passed back by position through
 * OnItemClickListener, so the owner decides what happens to the list. Whether the delete buttons
 * show is read from the shared remoteHost.hostListeditMode flag each time a row is bound.
 */
package ca.jalrira.wifitouchpad.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ca.jalrira.wifitouchpad.R
import ca.jalrira.wifitouchpad.comm.NetAddress
import ca.jalrira.wifitouchpad.comm.remoteHost

/**
 * The adapter only reads dataSet by index and never changes it, so whoever edits the list must
 * notify the adapter afterwards.
 */
class ItemAdapter(
    private val dataSet: List<NetAddress>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val view = layoutInflater.inflate(R.layout.host_list_item, viewGroup, false)
        println("onCreateViewHolder")
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        println("onBindViewHolder position [${position}] ")
        viewHolder.hostNameView.text = dataSet[position].hostname
        viewHolder.ipAddressView.text = "IP address: ${dataSet[position].ip}"
        // The flag is checked only at bind time, so toggling edit mode shows or hides buttons only
        // after the rows are bound again.
        if(remoteHost.hostListeditMode) {
            viewHolder.deleteButton.visibility=View.VISIBLE
            // The lambda keeps the position from when the row was bound and passes it to
            // onItemDelete.
            viewHolder.deleteButton.setOnClickListener {
                println("Delete remote host [${position}]")
                listener.onItemDelete(position)
            }
        } else {
            viewHolder.deleteButton.visibility=View.GONE
        }
    }

    override fun getItemCount(): Int {
        println("getItemCount  [${dataSet}.size] ")
        return dataSet.size
    }

    /**
     * Each holder looks up its three views once, and the whole row view acts as the click target
     * for selecting a host.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val hostNameView: TextView = view.findViewById(R.id.host_name)
        val ipAddressView: TextView = view.findViewById(R.id.ip_address)
        val deleteButton: ImageButton = view.findViewById(R.id.deleteButton)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while the item is being removed or a layout is
            // pending, so such taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
        fun onItemDelete(position: Int)
    }
}
