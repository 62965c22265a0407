package com.lanralin.instavoip.android.softphone.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lanralin.instavoip.android.softphone.utils.AppLog;

/**
 * Watches the Bluetooth headset, its SCO audio link and the adapter while started, and reports
 * the changes through the callbacks a subclass implements. start() also asks for SCO audio and
 * stop() releases it.
 */
public abstract class BluetoothHeadsetUtils {

    private static final String TAG = "BluetoothHeadsetUtils";

    /**
     * Shared by every instance and by BluetoothHeadsetEvent, which sets it when built.
     */
    public static boolean bluetoothHeadsetConnected = false;

    protected boolean bluetoothAudioConnected = false;

    protected Context mContext;
    protected AudioManager mAudioManager;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothHeadset mBluetoothHeadset = null;
    protected boolean mStarted = false;

    public BluetoothHeadsetUtils(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * False when the device has no Bluetooth adapter or it is off.
     */
    public static boolean isBluetoothAdapterEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts watching and asks for SCO audio. Returns false when there is no Bluetooth adapter.
     * A second call while started does nothing.
     */
    public boolean start() {
        if (mStarted) {
            return true;
        }
        if (mBluetoothAdapter == null) {
            return false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);

        try {
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
            mAudioManager.startBluetoothSco();
        } catch (SecurityException e) {
            AppLog.e(TAG, "Bluetooth permission missing", e);
        }
        mStarted = true;
        return true;
    }

    /**
     * Releases SCO audio and stops watching. Does nothing when not started.
     */
    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;

        try {
            mAudioManager.stopBluetoothSco();
        } catch (SecurityException e) {
            AppLog.e(TAG, "Bluetooth permission missing", e);
        }
        mContext.unregisterReceiver(mReceiver);

        if (mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    public abstract void onHeadsetConnected();

    public abstract void onHeadsetDisconnected();

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();

    /**
     * @param state the new BluetoothAdapter state, e.g. BluetoothAdapter.STATE_ON
     */
    public abstract void onAdapterChange(int state);

    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            if (!mStarted) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                return;
            }
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            // A headset that was connected before start() sends no broadcast, so report it here.
            try {
                if (!mBluetoothHeadset.getConnectedDevices().isEmpty()) {
                    onHeadsetConnected();
                }
            } catch (SecurityException e) {
                AppLog.e(TAG, "Bluetooth permission missing", e);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    onHeadsetDisconnected();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    onScoAudioDisconnected();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                onAdapterChange(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
            }
        }
    };
}
