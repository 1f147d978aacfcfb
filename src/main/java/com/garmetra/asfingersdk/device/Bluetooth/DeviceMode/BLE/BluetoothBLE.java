/*
 * Runs a Bluetooth Low Energy link to a reader over GATT. connect() creates a Link, which is also
 * the GATT callback. The Link discovers services and takes the first notifying characteristic for
 * replies and the first writable one for commands. It then enables notifications and reports the
 * link up. write() forwards bytes to the command characteristic only while the link is up. stop()
 * and every failed step go through Link.end(), which closes the GATT handle and reports the
 * outcome to DeviceBluetooth at most once.
 */
package com.garmetra.asfingersdk.device.Bluetooth.DeviceMode.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.garmetra.asfingersdk.device.Bluetooth.DeviceBluetooth;
import com.garmetra.asfingersdk.device.Bluetooth.TypeDefine.BluetoothDeviceType;

import java.util.Arrays;
import java.util.UUID;

/**
 * BLE link over GATT: replies arrive as notifications of the first notifying characteristic,
 * commands go to the first writable one. Outcomes go to DeviceBluetooth.connected; a link that
 * was up is reported lost once.
 */
public class BluetoothBLE {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final DeviceBluetooth mDeviceBluetooth;
    private Context mContext;
    /**
     * The current attempt or link. end() clears it only while it still points at that same Link,
     * so an older Link ending late does not drop a newer one.
     */
    private Link mLink;

    public BluetoothBLE(DeviceBluetooth deviceBluetooth) {
        mDeviceBluetooth = deviceBluetooth;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void connect(BluetoothDevice device) {
        Link link = new Link(device);
        // Stored before connectGatt so that callbacks and stop() reach this Link from the start. A
        // null handle ends the Link at once, which reports a failed attempt with no GATT to close.
        mLink = link;
        BluetoothGatt gatt = device.connectGatt(mContext, false, link);
        if (gatt == null) {
            link.end();
        } else {
            link.setGatt(gatt);
        }
    }

    public void write(byte[] bytes, int start, int count) {
        Link link = mLink;
        if (link != null) {
            link.write(Arrays.copyOfRange(bytes, start, start + count));
        }
    }

    public void stop() {
        Link link = mLink;
        if (link != null) {
            link.end();
        }
    }

    /**
     * One connection attempt and, once it is up, the link itself.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothDevice mDevice;
        private BluetoothGatt mGatt;
        private BluetoothGattCharacteristic mCommand;
        private boolean mUp;
        private boolean mEnded;

        Link(BluetoothDevice device) {
            mDevice = device;
        }

        synchronized void setGatt(BluetoothGatt gatt) {
            mGatt = gatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stores the handle here too, so end() can close it even if this callback arrives
            // before connect() has stored the returned one.
            setGatt(gatt);
            // Reaching the connected state is not enough: the link only counts as up once
            // discovery succeeds. A disconnect, or any state with an error status, ends the Link.
            // A successful move to any other state, such as connecting, is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    end();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                end();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic reply = null;
            BluetoothGattCharacteristic command = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Services are walked in the order the stack returns them. One characteristic can
                // serve as both reply and command if it has both properties. A failed discovery
                // leaves both null, and the check below ends the Link.
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        int properties = characteristic.getProperties();
                        if (reply == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            reply = characteristic;
                        }
                        if (command == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            command = characteristic;
                        }
                    }
                }
            }
            if (reply == null || command == null || !gatt.setCharacteristicNotification(reply, true)) {
                end();
                return;
            }
            // The result of the descriptor write is not checked, and a reply characteristic
            // without this descriptor still lets the link come up.
            BluetoothGattDescriptor descriptor = reply.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // stop() may have ended the Link during discovery. In that case end() has already
            // reported a failed attempt, because mUp was still false, and nothing more is reported
            // here. Setting mCommand and mUp under the lock lets write() see both together.
            synchronized (this) {
                if (mEnded) {
                    return;
                }
                mCommand = command;
                mUp = true;
            }
            mDeviceBluetooth.connected(true, mDevice, BluetoothDeviceType.ble);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Every notification, from any characteristic, is passed on whole. Newer Android
            // versions call this overload and older ones call the one below.
            mDeviceBluetooth.receiveData(value, value.length);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            mDeviceBluetooth.receiveData(value, value.length);
        }

        synchronized void write(byte[] value) {
            // Bytes written before discovery finishes, or after end(), are dropped without error.
            if (mUp && !mEnded) {
                mCommand.setValue(value);
                mGatt.writeCharacteristic(mCommand);
            }
        }

        /**
         * Closes the GATT connection and reports the outcome, once: a failed attempt, or a lost link.
         */
        void end() {
            BluetoothGatt gatt;
            boolean wasUp;
            // Only the first caller, whether stop() or a callback, gets past this check, so the
            // outcome is reported once.
            synchronized (this) {
                if (mEnded) {
                    return;
                }
                mEnded = true;
                gatt = mGatt;
                wasUp = mUp;
            }
            if (mLink == this) {
                mLink = null;
            }
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            // The type separates the two outcomes: ble means an attempt that never came up, and
            // unkonw means a link that was up and is now lost.
            mDeviceBluetooth.connected(false, mDevice, wasUp ? BluetoothDeviceType.unkonw : BluetoothDeviceType.ble);
        }
    }
}
