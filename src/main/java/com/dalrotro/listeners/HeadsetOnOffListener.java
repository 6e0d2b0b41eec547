/*
 * Callback reporting whether a headset was plugged in or removed.
 */
package com.dalrotro.listeners;

public interface HeadsetOnOffListener {
    void onHeadsetOnOff(boolean headsetIsOn);
}
