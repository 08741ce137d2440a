/*
 * Keeps three pieces of state in step with the Bluetooth headset profile: the proxy that is held,
 * whether SCO was started with its receiver registered, and whether the last SCO broadcast
 * reported connected. start() only asks for the proxy. The rest happens later in the profile
 * listener's callback, which either tears everything down through stop() or registers the receiver
 * before starting SCO. stop() undoes only the steps it finds done, so it may be called again
 * without harm.
 */
package com.dalnotia.voicephonepro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Routes speech to a connected Bluetooth headset: start() asks for the headset profile and, when
 * a headset is connected, starts SCO audio and follows its state until stop().
 */
public class BluetoothHeadsetUtils {
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final BluetoothAdapter mAdapter;
    private BluetoothHeadset mHeadset = null;
    /**
     * Set only after mScoReceiver is registered. stop() checks it before unregistering, because
     * Android throws when asked to unregister a receiver that is not registered.
     */
    private boolean mScoStarted = false;
    private boolean mOnHeadsetSco = false;

    public BluetoothHeadsetUtils(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void start() {
        // Without an adapter there is no headset, so SCO is never on.
        if (mAdapter != null && mHeadset == null) {
            // The request is asynchronous: the proxy arrives later in mProfileListener, so
            // isOnHeadsetSco() still returns false right after start() returns.
            mAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    public void stop() {
        if (mScoStarted) {
            mAudioManager.stopBluetoothSco();
            mContext.unregisterReceiver(mScoReceiver);
            mScoStarted = false;
        }
        if (mHeadset != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            mHeadset = null;
        }
        mOnHeadsetSco = false;
    }

    public boolean isOnHeadsetSco() {
        return mOnHeadsetSco;
    }

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mHeadset = (BluetoothHeadset) proxy;
            // With no headset connected there is nothing to route speech to, so stop() closes the
            // proxy again at once.
            if (mHeadset.getConnectedDevices().isEmpty()) {
                stop();
                return;
            }
            // The receiver is registered before SCO is started, so the first state broadcast that
            // follows the start can reach it.
            mContext.registerReceiver(mScoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            mScoStarted = true;
            mAudioManager.startBluetoothSco();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            stop();
        }
    };

    private final BroadcastReceiver mScoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as an error, which leaves the flag false. Every state other
            // than connected, including one still connecting, also reads as off.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
            mOnHeadsetSco = (state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
        }
    };
}
