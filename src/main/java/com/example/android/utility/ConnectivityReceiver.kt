package com.example.android.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo

//Asynchronous response to changes in the connectivity status

class ConnectivityReceiver(private val owner: ConnectivityReceiverListener) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val cm =
            context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo

        // Every open screen has a receiver: only the listener's own one passes the change on, once.
        connectivityReceiverListener?.takeIf { it == owner }?.onNetworkConnectionChanged(activeNetwork != null && activeNetwork.isConnected)

    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}
