package com.dalrotro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrotro.listeners.HeadsetOnOffListener;

/**
 * Passes the state of ACTION_HEADSET_PLUG broadcasts to the listener; state 1 means plugged in.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
	private HeadsetOnOffListener m_listener;

	public HeadsetPlugReceiver(HeadsetOnOffListener listener) {
		m_listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("state")) {
			m_listener.onHeadsetOnOff(intent.getIntExtra("state", 0) == 1);
		}
	}
}
