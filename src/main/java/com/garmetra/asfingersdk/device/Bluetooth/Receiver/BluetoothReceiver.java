/*
 * Forwards Bluetooth adapter broadcasts to DeviceBluetooth: each discovered device, the end of a
 * discovery, and adapter on/off changes. setActivity() moves the single BroadcastReceiver from the
 * previous activity to the new one, so it is registered on one activity at a time.
 */
package com.garmetra.asfingersdk.device.Bluetooth.Receiver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garmetra.asfingersdk.device.Bluetooth.DeviceBluetooth;

/**
 * Hands the adapter's discovery and state broadcasts to DeviceBluetooth. It is registered on one
 * activity at a time: the one given last.
 */
public class BluetoothReceiver {
    private final DeviceBluetooth mDeviceBluetooth;
    private Activity mActivity;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mDeviceBluetooth.foundDevice(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mDeviceBluetooth.foundDeviceFinished();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to ERROR. Every state other than STATE_ON, including
                // the turning-on and turning-off steps, is passed on as off.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                mDeviceBluetooth.bluetoothIsOn(state == BluetoothAdapter.STATE_ON);
            }
        }
    };

    public BluetoothReceiver(DeviceBluetooth deviceBluetooth) {
        mDeviceBluetooth = deviceBluetooth;
    }

    public void setActivity(Activity activity) {
        // A repeated call with the same activity leaves the existing registration as it is.
        if (activity == mActivity) {
            return;
        }
        if (mActivity != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered on that context. Ignoring it lets the move to the new activity go
                // ahead.
                mActivity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // the previous activity already dropped it when it was destroyed
            }
        }
        mActivity = activity;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(mReceiver, filter);
    }
}
