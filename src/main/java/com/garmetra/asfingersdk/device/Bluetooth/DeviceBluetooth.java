/*
 * Drives the phone side of the reader link. It chooses the BLE or SPP transport, records which one
 * is live in deviceType (unkonw while none is), and turns transport, discovery and adapter
 * callbacks into BluetoothEventListener events. connect passes through the synchronized
 * connecting, which allows one attempt at a time, and the outcome comes back through connected.
 * Auto-connect keeps a remembered device and type: after an unrequested drop discovery restarts,
 * foundDevice matches the remembered address and starts AutoConnectTask to reconnect, and
 * foundDeviceFinished restarts discovery. The onClick flags record which actions the user asked
 * for.
 */
package com.garmetra.asfingersdk.device.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;

import com.garmetra.asfingersdk.device.Bluetooth.DeviceMode.BLE.BluetoothBLE;
import com.garmetra.asfingersdk.device.Bluetooth.DeviceMode.SPP.BluetoothSPP;
import com.garmetra.asfingersdk.device.Bluetooth.EventListener.BluetoothEventListener;
import com.garmetra.asfingersdk.device.Bluetooth.Receiver.BluetoothReceiver;
import com.garmetra.asfingersdk.device.Bluetooth.TypeDefine.BluetoothConnectStatus;
import com.garmetra.asfingersdk.device.Bluetooth.TypeDefine.BluetoothDeviceType;

import java.util.Set;

public class DeviceBluetooth {
    private static final String TAG = "DeviceBluetooth";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object.
     * The constructor is public, so other instances can be made, and they share every static field
     * below.
     */
    private static volatile DeviceBluetooth mSingleton = null;
    private BluetoothEventListener eventListener;

    /**
     * Type of the live link, or unkonw when there is none; write and disconnect switch on it, so
     * both do nothing while it is unkonw.
     */
    private BluetoothDeviceType deviceType;

    private BluetoothSPP SPP;
    private BluetoothBLE BLE;
    private BluetoothAdapter mBtAdapter;
    private BluetoothReceiver mBtReceiver;
    /**
     * autoConnectDevice and autoConnectDeviceType name the reconnect target. They are set by the
     * first connecting call while both are null and replaced on each successful connection.
     */
    private static boolean isAutoConnectMode;
    private static BluetoothDeviceType autoConnectDeviceType;
    /**
     * isConnectIng is true from connecting until connected runs, and it blocks both new attempts
     * and auto-connect.
     */
    private static boolean isConnectIng;
    private static AutoConnectTask autoConnectTask;
    private static BluetoothDevice autoConnectDevice;
    private static BluetoothDevice connectedDevice;
    /**
     * onClickDisconnect is set by disconnect and cleared only when connecting starts an attempt,
     * and it suppresses auto-reconnect in between. onClickConnect is set after connect starts an
     * attempt and cleared at the end of connected.
     */
    private static boolean onClickDisconnect;
    private static boolean onClickConnect;
    /**
     * These two decide whether found devices and the end of discovery are reported to the
     * listener.
     */
    private static boolean onClickDiscovery;
    private static boolean onClickStopDiscovery;


    public DeviceBluetooth(){
        SPP = new BluetoothSPP(this);
        BLE = new BluetoothBLE(this);
        deviceType = BluetoothDeviceType.unkonw;
        mBtReceiver = new BluetoothReceiver(this);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static DeviceBluetooth getInstance() {
        if (mSingleton == null) {
            synchronized (DeviceBluetooth.class) {
                if (mSingleton == null) {
                    mSingleton = new DeviceBluetooth();
                }
            }
        }
        return mSingleton;
    }
    public void setBluetoothEventListener(BluetoothEventListener listener) {
        eventListener = listener;
    }
    /**
     * The transports get the application context, while the receiver gets the activity itself.
     */
    public void setActivity(Activity context) {
        Context applicationContext = context.getApplicationContext();
        SPP.setContext(applicationContext);
        BLE.setContext(applicationContext);
        mBtReceiver.setActivity(context);
    }
    /**
     * The field is static, so the setting holds for any instance; AsFingerSDK.setActivity turns it
     * on.
     */
    public void setAutoConnect(boolean set){
        isAutoConnectMode = set;
    }
    public boolean autoConnect(){
        return isAutoConnectMode;
    }
    /**
     * The connecting state is emitted only when this call is refused because an attempt is already
     * running. onClickConnect marks a started attempt as user-requested, so its failure resets the
     * link state.
     */
    public void connect(BluetoothDevice device, BluetoothDeviceType type) {
        if(connecting(device,type)){
            onClickConnect = true;
        }else{
            if(eventListener!=null){
                eventListener.onStatesChanged(BluetoothConnectStatus.connecting, device);
            }
        }
    }
    /**
     * Synchronized gate shared by user connects and AutoConnectTask. The first caller sets
     * isConnectIng and goes on, and later callers get false until connected clears it. Clearing
     * onClickDisconnect re-enables auto-reconnect.
     */
    private synchronized boolean connecting(BluetoothDevice device, BluetoothDeviceType type) {
        if(isConnectIng){
            return  false;
        }
        isConnectIng = true;
        onClickDisconnect = false;
        onClickStopDiscovery = true;
        // Only the very first target is remembered here; later targets come from successful
        // connections in connected.
        if(autoConnectDevice == null && autoConnectDeviceType == null){
            autoConnectDevice = device;
            autoConnectDeviceType = type;
        }
        // onClickStopDiscovery is set, so the end of discovery is reported to the listener.
        stopDiscovery();
        switch (type){
            case ble:
                BLE.connect(device);
                break;
            case spp:
                SPP.connect(device);
                break;
        }
        return  true;
    }
    /**
     * onClickDisconnect tells connected that the coming failure was requested, so it resets the
     * state without restarting discovery.
     */
    public void disconnect(){
        switch (deviceType){
            case ble:
                onClickDisconnect = true;
                BLE.stop();
                break;
            case spp:
                onClickDisconnect = true;
                SPP.stop();
                break;
        }
    }
    public void write(byte[] bytes, int start, int count) throws Exception {
        switch (deviceType){
            case ble:
                BLE.write(bytes,start,count);
                break;
            case spp:
                SPP.write(bytes,start,count);
                break;
        }
    }
    public Set<BluetoothDevice> getPairedDevices(){
        if(mBtAdapter != null){
            return mBtAdapter.getBondedDevices();
        }else{
            return null;
        }
    }
    public void startDiscovery(){
        onClickDiscovery = true;
        if (!mBtAdapter.isDiscovering()) {
            mBtAdapter.startDiscovery();
        }
    }
    /**
     * When no discovery is running there is no end to wait for, so the listener is told at once
     * that it finished; otherwise the report is left to foundDeviceFinished.
     */
    public void stopDiscovery(){
        onClickStopDiscovery = true;
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }else {
            if(eventListener!=null){
                eventListener.onFoundDeviceFinished();
            }
        }
    }
    public BluetoothDevice connectedDevice(){
        return connectedDevice;
    }
    public BluetoothDeviceType deviceType(){
        return deviceType;
    }
    /**
     * Receives the outcome of an attempt or a link drop. The parameters deviceType and
     * connectedDevice shadow the fields, so plain names below mean the reported device and "this."
     * means the current link. isConnectIng is cleared first so a new attempt can start, and a
     * pending AutoConnectTask is cancelled and forgotten.
     */
    public synchronized void connected(boolean success, BluetoothDevice connectedDevice,BluetoothDeviceType deviceType) {
        isConnectIng = false;
        if(autoConnectTask != null){
            autoConnectTask.cancel(true);
            autoConnectTask = null;
        }
        if(success) {
            this.deviceType = deviceType;
            this.connectedDevice = connectedDevice;
            autoConnectDevice = connectedDevice;
            autoConnectDeviceType = deviceType;
            if(eventListener!=null){
                eventListener.onStatesChanged(BluetoothConnectStatus.connected, connectedDevice);
            }
        }else{
            // an unrequested failure of the auto-connect device always resets below, so discovery
            // restarts for the reconnect logic
            boolean autoConnectFailed = false;
            // With no user action and a known reported type, the failure counts as an auto-connect
            // failure only when both address and type match the remembered target.
            if( deviceType != BluetoothDeviceType.unkonw && !onClickDisconnect && ! onClickConnect){
                if(autoConnectDevice != null && connectedDevice != null){
                    if(autoConnectDevice.getAddress().equals(connectedDevice.getAddress()) && autoConnectDeviceType == deviceType){
                        autoConnectFailed = true;
                    }
                }
            }
            // Any other failure is ignored. For example, while linked to A, a failure for device B
            // that is not the target, with no user action, keeps A's state and sends no event. A
            // null device, or the current link's own address, always resets.
            if(autoConnectFailed || onClickDisconnect || onClickConnect || connectedDevice == null || ( this.connectedDevice != null && connectedDevice != null && this.connectedDevice.getAddress().equals(connectedDevice.getAddress()))){
                this.deviceType = BluetoothDeviceType.unkonw;
                this.connectedDevice = null;
                // Auto mode restarts discovery, cancelling a running one first, so foundDevice can
                // see the target again; a user disconnect skips this.
                if(isAutoConnectMode && !onClickDisconnect)  {
                    if (mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery();
                    }
                    mBtAdapter.startDiscovery();
                }
                if(eventListener!=null){
                    eventListener.onStatesChanged(BluetoothConnectStatus.disconnected, connectedDevice);
                }
            }
        }
        // Cleared after every outcome, so the next failure counts as user-requested only if
        // connect sets the flag again.
        onClickConnect = false;
    }
    /**
     * On adapter power-on, reconnects straight to the remembered device through its transport.
     * This bypasses connecting, so isConnectIng stays unset during the attempt.
     */
    public synchronized void bluetoothIsOn(boolean success) {
        if(success){
            if(autoConnectDevice != null){
                connectedDevice = null;
                switch (autoConnectDeviceType){
                    case ble:
                        BLE.connect(autoConnectDevice);
                        break;
                    case spp:
                        SPP.connect(autoConnectDevice);
                        break;
                }
            }
        }
    }
    /**
     * Relays transport bytes unchanged; AsFingerSDK's bridge decodes the whole buffer and does not
     * use size.
     */
    public synchronized void receiveData(byte[] bytes, int size) {
        if(eventListener!=null){
            eventListener.onReceiveData(bytes, size);
        }
    }
    /**
     * Runs the reconnect off the calling thread. doInBackground re-checks the conditions
     * foundDevice checked, because the state may change before it runs, and then goes through
     * connecting like a user connect.
     */
    private class AutoConnectTask extends AsyncTask<BluetoothDevice, Void, String> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String result) {
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected String doInBackground(BluetoothDevice ... devices) {
            BluetoothDevice foundDevice = devices[0];
            if(!isConnectIng && connectedDevice == null
                    && foundDevice != null && autoConnectDevice != null
                    && !onClickDisconnect
                    && foundDevice.getAddress().equals(autoConnectDevice.getAddress())
                    ){
                connecting(autoConnectDevice,autoConnectDeviceType);
            }
            return null;
        }
    }
    public synchronized void foundDevice(BluetoothDevice foundDevice) {
            if (!isConnectIng
                    && connectedDevice == null
                    && foundDevice != null && autoConnectDevice != null
                    && !onClickDisconnect
                    && foundDevice.getAddress().equals(autoConnectDevice.getAddress())
                    ) {
                // Only one task exists at a time. The field is cleared only in connected, so a
                // task whose checks fail blocks further scheduling until the next connected call.
                if(autoConnectTask == null){
                    autoConnectTask = new AutoConnectTask();
                    autoConnectTask.execute(foundDevice);
                }
            }
        // Found devices reach the listener only while a user-started discovery is running;
        // discovery started by auto-connect alone stays silent.
        if(onClickDiscovery){
            if( eventListener!=null) {
                eventListener.onFoundDevice(foundDevice);
            }
        }
    }
    public synchronized void foundDeviceFinished() {
        // In auto mode each end of discovery starts the next one, unless an attempt is in progress
        // or the user disconnected.
        if(!isConnectIng && isAutoConnectMode && !onClickDisconnect){
            mBtAdapter.startDiscovery();
        }
        // The end is reported only when the user started or stopped discovery, and both flags are
        // cleared so later automatic ends stay silent.
        if(onClickDiscovery || onClickStopDiscovery){
            onClickDiscovery = false;
            onClickStopDiscovery = false;
            if( eventListener != null) {
                eventListener.onFoundDeviceFinished();
            }
        }
    }
}
