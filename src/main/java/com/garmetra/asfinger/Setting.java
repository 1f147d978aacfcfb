/*
 * Settings menu that opens either the device-information screen or the Bluetooth search screen,
 * and reports connection changes from the shared AsFingerSDK singleton as Toasts. The activity
 * hands itself to the SDK on each start and sets its listener again on each resume, so it takes
 * events back after returning from the search screen. Of the listener's callbacks, only
 * onStateChanged does anything here.
 */
package com.garmetra.asfinger;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garmetra.asfingersdk.AsFingerSDK;
import com.garmetra.asfingersdk.event.AsFingerEventListener;
import com.garmetra.asfingersdk.type.AsFingerConnectionType;

public class Setting extends Activity implements View.OnClickListener {

    /**
     * Tag for the lifecycle log lines.
     */
    private static final String TAG = Setting.class.getSimpleName();

    private BluetoothAdapter mBtAdapter;
    private AsFingerSDK mAsFingerSDK;
    private Button mBtSearch, mBtBasicInformation;
    private ImageButton mIbBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        initView();

        mAsFingerSDK = AsFingerSDK.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");

        // Given to the SDK before the adapter check, so this happens even on devices without
        // Bluetooth.
        mAsFingerSDK.setActivity(this);
        if (mBtAdapter == null) {
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Set on every resume so that, after SearchAcitvity has set its own listener, this
        // screen's listener is set again.
        mAsFingerSDK.setAsFingerEventListener(mAsFingerEventListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only clears this activity's reference; the SDK is not told.
        mAsFingerEventListener = null;
    }

    private void initView() {
        mBtSearch = findViewById(R.id.bt_search);
        mBtBasicInformation = findViewById(R.id.bt_basic_information);
        mIbBack = findViewById(R.id.ib_back);

        mBtBasicInformation.setOnClickListener(this);
        mBtSearch.setOnClickListener(this);
        mIbBack.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_basic_information:
                // Opens InformationActivity on top of this screen; back returns here.
                startActivity(new Intent(Setting.this, InformationActivity.class));
                break;
            case R.id.bt_search:
                // Opens the scan-and-connect screen, which sets its own SDK listener while it is
                // shown.
                startActivity(new Intent(Setting.this,SearchAcitvity.class));
                break;
            case R.id.ib_back:
                finish();
                break;
        }
    }

    /**
     * Only state changes are reacted to, by Toasts on the UI thread; data, scan, battery, barcode
     * and firmware callbacks are ignored on this screen.
     */
    private AsFingerEventListener mAsFingerEventListener = new AsFingerEventListener() {
        @Override
        public void onStateChanged(final AsFingerConnectionType connectionType) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switch (connectionType) {
                        case connected:
                            Toast.makeText(Setting.this, mAsFingerSDK.connectedDevice().getName() + " " + getResources().getString(R.string.toast_connect_device), Toast.LENGTH_LONG).show();
                            break;
                        case disconnected:
                            Toast.makeText(Setting.this, getResources().getString(R.string.toast_disconnect_device), Toast.LENGTH_LONG).show();
                            break;
                        case connecting:
                            Toast.makeText(Setting.this, getResources().getString(R.string.toast_connecting_device), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });
        }

        @Override
        public void receivedData(final byte[] data) {

        }

        @Override
        public void receivedDevice(final BluetoothDevice device) {

        }

        @Override
        public void receivedBattery(final int battery) {

        }

        @Override
        public void receivedFoundDeviceFinished() {

        }

        @Override
        public void receivedBarcodeData(byte[] barcodeData) {

        }

        @Override
        public void receivedFirmwareVersion(String firmwareVersion) {

        }
    };
}
