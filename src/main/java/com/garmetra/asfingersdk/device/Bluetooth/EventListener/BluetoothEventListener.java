package com.garmetra.asfingersdk.device.Bluetooth.EventListener;

import android.bluetooth.BluetoothDevice;

import com.garmetra.asfingersdk.device.Bluetooth.TypeDefine.BluetoothConnectStatus;

/**
 * Interface for the Bluetooth Event Callback.
 */
public interface BluetoothEventListener {
    /**
     * Event callback for when a device has been discovered
     * @param device The discovered device
     */
    void onFoundDevice(BluetoothDevice device);

    /**
     * Event callback for when the Bluetooth device inquiry has finished
     */
    void onFoundDeviceFinished();

    /**
     * Event callback for getting the states of the current device connection.
     * @param sts Connection state
     * @param device Target device object
     */
    void onStatesChanged(BluetoothConnectStatus sts, BluetoothDevice device);

    /**
     * Event callback for getting received messages from SPP or BLE connection.
     * @param data ASReader response message
     * @param length Length of the received data
     */
    void onReceiveData(byte[] data,int length);
}
