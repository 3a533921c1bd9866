/*
 * Receives system broadcasts for wired and Bluetooth headsets, connectivity and a cocos duration
 * action. It stores headset and network state in AppConfig and re-sends the network and duration
 * events as local broadcasts, which reach in-app receivers such as BaseActivity.
 */
package com.dratavia.taotao.english

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.utils.NetworkUtils

class GlobalBroadcast : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    Logger.i("收到系统通知：${intent?.action}")
    when (intent?.action) {
      Intent.ACTION_HEADSET_PLUG -> {
        // Connected only when the state extra exists and is nonzero; a missing extra counts as
        // unplugged.
        AppConfig.headsetConnected = intent.hasExtra("state") && intent.getIntExtra("state", 0) != 0
      }
      // Any headset profile state other than disconnected, connecting included, counts as
      // connected.
      BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
        //蓝牙设备.
        AppConfig.headsetConnected = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) !=
                BluetoothProfile.STATE_DISCONNECTED
      }
      ConnectivityManager.CONNECTIVITY_ACTION -> {
        //网络的变化;
        context?.let {
          AppConfig.networkType = NetworkUtils.getNetworkType(it)
          // Connected if any reported entry is true; an empty result counts as not connected.
          val available = NetworkUtils.getNetworkAvailability(it).any { it == true }
          val intent = Intent(AppConfig.actionNetChanged)
          intent.putExtra("isConnect", available)
          LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
      }
      "com.dratavia.taotao.english.cocos.duration" -> {
        if (null != context) {
          // Example: a duration of 1500 is passed on as the String "1500", and a missing extra
          // becomes "0".
          val param = arrayOf("duration" to intent.getLongExtra("duration", 0L).toString())
          val broadcast = Intent("com.dratavia.taotao.english.cocos.duration")
          param.forEach {
            broadcast.putExtra(it.first, it.second)
          }
          // The sync send delivers to local receivers before onReceive returns.
          LocalBroadcastManager.getInstance(context).sendBroadcastSync(broadcast)
        }
      }
    }
  }

}
