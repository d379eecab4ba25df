package com.zendarel.sharkbrowser.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.event.NetChangeEvent

/** Turns each connectivity broadcast into a [NetChangeEvent] on the bus. */
class NetReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        RxBus.post(NetChangeEvent())
    }
}
