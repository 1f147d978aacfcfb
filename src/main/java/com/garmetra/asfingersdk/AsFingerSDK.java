/*
 * Wraps the shared DeviceBluetooth link behind one lazily created instance. setActivity must run
 * first, because it gets the link, turns on auto-connect, binds the activity and installs the
 * private bridge listener, and every other method goes through that link. Commands are fixed ASCII
 * strings written as bytes. Replies come back through the bridge, which passes each buffer on raw
 * and then sorts it by its text into battery, firmware, ignored sleep-time or barcode callbacks on
 * the registered AsFingerEventListener. Connection states and discovery results are mapped and
 * relayed in the same way.
 */
package com.garmetra.asfingersdk;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.garmetra.asfingersdk.device.Bluetooth.DeviceBluetooth;
import com.garmetra.asfingersdk.device.Bluetooth.EventListener.BluetoothEventListener;
import com.garmetra.asfingersdk.device.Bluetooth.TypeDefine.BluetoothConnectStatus;
import com.garmetra.asfingersdk.device.Bluetooth.TypeDefine.BluetoothDeviceType;
import com.garmetra.asfingersdk.event.AsFingerEventListener;
import com.garmetra.asfingersdk.type.AsFingerConnectionType;
import com.garmetra.asfingersdk.type.DeviceType;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsFingerSDK {
    private static final String TAG = "AsFingerSDK";
    private DeviceBluetooth mDevice;
    private AsFingerEventListener mAsFingerEventListener;

    /**
     * Command strings are sent to the reader as bytes, while BATTERY, FIRM_VERSION and
     * SET_SLEEP_TIME below are matched against reply text in onReceiveData.
     */
    private static final String START_SCAN       = "%%TRIG-ON";
    private static final String STOP_SCAN        = "%%TRIG-OFF";
    private static final String CHECK_BATTERY    = "%%ELECT-QUANT";
    private static final String FIRMWARE_VERSION = "%%FIRM-VER";

    public static final String VERSION           = "AsFingerSdk_1.2.0";
    public static final String BATTERY           = "battery:";
    public static final String FIRM_VERSION      = "AsReader Finger-Type:";
    public static final String SET_SLEEP_TIME    = "%%ALLTIM";
    /**
     * Holder-class idiom: the instance is built the first time AsFingerSDKHolder is touched, and
     * JVM class initialization makes that thread-safe without locking.
     */
    public static AsFingerSDK getInstance() {
        return AsFingerSDKHolder.sInstance;
    }
    private static class AsFingerSDKHolder {
        private static final AsFingerSDK sInstance = new AsFingerSDK();
    }
    private AsFingerSDK() {}
    /**
     * Must come before any other call. Until then mDevice is null, so connect and disconnect do
     * nothing, the write-based commands only print a NullPointerException, and the discovery and
     * device queries throw.
     */
    public void setActivity(Activity context) {
        mDevice = DeviceBluetooth.getInstance();
        //Set auto connect mode
        mDevice.setAutoConnect(true);
        //bind activity context
        mDevice.setActivity(context);
        //set Event Listener
        mDevice.setBluetoothEventListener(mBluetoothEventListener);
    }
    /**
     * Connection
     */
    public void connect(BluetoothDevice device, DeviceType deviceType) {
        // DeviceBluetooth.connect emits a connecting state only when an attempt is already
        // running. The connected or disconnected result of a started attempt arrives later through
        // onStatesChanged.
        BluetoothDeviceType bluetoothDeviceType = BluetoothDeviceType.valueOf(deviceType.getType());
        if(mDevice != null) {
            mDevice.connect(device, bluetoothDeviceType);
        }
    }
    public void disconnect() {
        if(mDevice != null) {
            mDevice.disconnect();
        }
    }
    public void startScan() {
        try {
            // The reply, if any, arrives asynchronously through onReceiveData, not as a return
            // value; a failed write is only printed.
            byte[] data = START_SCAN.getBytes();
            mDevice.write(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void stopScan() {
        try {
            byte[] data = STOP_SCAN.getBytes();
            mDevice.write(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void getBattery() {
        byte[] data = CHECK_BATTERY.getBytes();
        try {
            mDevice.write(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void getFirmwareVersion() {
        try {
            byte[] data = FIRMWARE_VERSION.getBytes();
            mDevice.write(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Caller bytes are sent unchanged and in full; while no link is up DeviceBluetooth.write drops
     * them without an exception.
     */
    public void sendData(byte[] bytes) {
        try {
            mDevice.write(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void startDiscovery() {
        mDevice.startDiscovery();
    }
    public void stopDiscovery() {
        mDevice.stopDiscovery();
    }
    public Set<BluetoothDevice> getPairedDevices(){
        return mDevice.getPairedDevices();
    }
    public BluetoothDevice connectedDevice(){
        return mDevice.connectedDevice();
    }
    public DeviceType deviceType(){
        // Reads the Bluetooth layer's current type, which is unkonw between connections, and maps
        // it back to the public type.
        return DeviceType.valueOf(mDevice.deviceType().getBluetoothDeviceType());
    }
    /**
     * Bridge from the Bluetooth layer; every callback is dropped while no AsFingerEventListener is
     * registered.
     */
    private BluetoothEventListener mBluetoothEventListener = new BluetoothEventListener() {
        @Override
        public void onReceiveData(byte[] buffer, int size) {
            if(mAsFingerEventListener != null) {
                // Each non-null buffer first goes out raw through receivedData, so an unrecognized
                // buffer reaches the listener twice: here and through receivedBarcodeData.
                if(buffer != null){
                    Log.d(TAG,"data  --->"+bytesToHexString(buffer));
                    mAsFingerEventListener.receivedData(buffer);
                }
                String data = "";
                try{
                    data = new String(buffer,"UTF-8");
                }catch (Exception e){
                    // a null buffer leaves data empty
                }
                // Each run of non-digits is removed and the rest is parsed. For example,
                // "battery:85" becomes "85" and then 85, and any other digits in the reply are
                // joined onto the number.
                if(data.contains(AsFingerSDK.BATTERY)){
                    Pattern p = Pattern.compile("\\D+");
                    Matcher m = p.matcher(data);
                    int battery = Integer.parseInt(m.replaceAll(""));
                    mAsFingerEventListener.receivedBattery(battery);
                }else if(data.contains(AsFingerSDK.FIRM_VERSION)){
                    Log.d(TAG,"FIRM_VERSION  --->"+bytesToHexString(buffer));
                    // Keeps the text from index 22 on. FIRM_VERSION is 21 characters long, so when
                    // the reply starts with it, the prefix and the one character after it are
                    // dropped.
                    mAsFingerEventListener.receivedFirmwareVersion(data.substring(22));
                }else if(data.contains(AsFingerSDK.SET_SLEEP_TIME)){
                    // sleep time replies are not forwarded
                }else{
                    // Anything not recognized as a reply is treated as scanned data and forwarded
                    // as the raw buffer.
                    mAsFingerEventListener.receivedBarcodeData(buffer);
                }
            }
        }
        @Override
        public void onStatesChanged(BluetoothConnectStatus state, BluetoothDevice connectedDevice) {
            if(mAsFingerEventListener!=null) {
                // Only these three states are forwarded; any other status value passes through
                // without a callback.
                switch (state) {
                    case connecting:
                        mAsFingerEventListener.onStateChanged(AsFingerConnectionType.connecting);
                        break;
                    case connected:
                        mAsFingerEventListener.onStateChanged(AsFingerConnectionType.connected);
                        break;
                    case disconnected:
                        mAsFingerEventListener.onStateChanged(AsFingerConnectionType.disconnected);
                        break;
                }
            }
        }
        @Override
        public void onFoundDevice(BluetoothDevice foundDevice) {
            if( mAsFingerEventListener!=null) {
                mAsFingerEventListener.receivedDevice(foundDevice) ;
            }
        }
        @Override
        public void onFoundDeviceFinished() {
            if( mAsFingerEventListener!=null) {
                mAsFingerEventListener.receivedFoundDeviceFinished() ;
            }
        }
    };
    public void setAsFingerEventListener(AsFingerEventListener listener) {
        mAsFingerEventListener = listener;
    }
    /**
     * data byte array to Hex-patterned String
     */
    public String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        // Null or empty input returns null rather than an empty string.
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Each byte is masked to 0..255 and written as two lowercase hex digits, with a 0
                // in front of single digits; the bytes {0x0A, -1} become "0aff".
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    sb.append(0);
                }
                sb.append(hv);
            }
            return sb.toString();
        } else {
            return null;
        }
    }
    /**
     * get sdk version
     */
    public String getSdkVersion(){
        return VERSION;
    }
}
