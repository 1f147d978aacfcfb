/*
 * Shows version information for the connected reader in a list. onStart takes over the shared
 * AsFingerSDK listener and requests the firmware version, whose reply arrives in
 * receivedFirmwareVersion; onResume adds the SDK version string. Each entry is added only if the
 * same text is not already listed, so revisiting the screen does not duplicate rows.
 */
package com.garmetra.asfinger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garmetra.asfingersdk.AsFingerSDK;
import com.garmetra.asfingersdk.event.AsFingerEventListener;
import com.garmetra.asfingersdk.type.AsFingerConnectionType;

public class InformationActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "InformationActivity";

    private ListView mLvInformation;
    private ImageButton mIbBack;
    private AsFingerSDK mAsFingerSDK;
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mInformationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        initView();

        // The SDK instance is fetched even when there is no Bluetooth adapter, so onResume can
        // still use it.
        mAsFingerSDK = AsFingerSDK.getInstance();
    }

    private void initView() {
        mIbBack = findViewById(R.id.ib_back);
        mLvInformation = findViewById(R.id.lv_information);

        mInformationAdapter = new ArrayAdapter<String>(this, R.layout.message);
        mLvInformation.setAdapter(mInformationAdapter);

        mIbBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


        // Without an adapter, no listener is registered and no firmware version is requested.
        if (mBtAdapter == null) {
            return;
        }

        if (!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
        }

        // Replaces BluetoothChat's listener on the singleton; BluetoothChat registers its own
        // again in its onStart.
        mAsFingerSDK.setActivity(this);
        mAsFingerSDK.setAsFingerEventListener(mAsFingerEventListener);

        // Firmware is requested only when a device is connected; the reply comes back
        // asynchronously through the listener.
        if (mAsFingerSDK.connectedDevice() == null) {
            return;
        }

        /* 取得韌體版本訊息 */
        mAsFingerSDK.getFirmwareVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();


        if (mAsFingerSDK.connectedDevice() == null) {
            return;
        }

        //延遲 200ms
        try {
            // Blocks the UI thread for 200 ms before the SDK version is read.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // getPosition compares with equals, so -1 means the exact text is not in the list; this
        // stops repeated resumes from adding it again.
        if (mInformationAdapter.getPosition(mAsFingerSDK.getSdkVersion()) == -1) {
            mInformationAdapter.add(mAsFingerSDK.getSdkVersion());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears only this activity's field; the SDK gets a different listener when
        // BluetoothChat's onStart calls setAsFingerEventListener.
        mAsFingerEventListener = null;
    }

    private AsFingerEventListener mAsFingerEventListener = new AsFingerEventListener() {
        @Override
        public void onStateChanged(final AsFingerConnectionType connectionType) {
            // Only shows toasts for state changes; this screen keeps no connection flag.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (connectionType) {
                        case connected:
                            Toast.makeText(InformationActivity.this, mAsFingerSDK.connectedDevice().getName() + " " + getResources().getString(R.string.toast_connect_device), Toast.LENGTH_LONG).show();
                            break;
                        case disconnected:
                            Toast.makeText(InformationActivity.this, getResources().getString(R.string.toast_disconnect_device), Toast.LENGTH_LONG).show();
                            break;
                        case connecting:
                            Toast.makeText(InformationActivity.this, getResources().getString(R.string.toast_connecting_device), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });
        }

        @Override
        public void receivedBarcodeData(byte[] data) {

        }

        @Override
        public void receivedBattery(int battery) {

        }

        @Override
        public void receivedData(byte[] data) {

        }

        @Override
        public void receivedDevice(BluetoothDevice device) {

        }

        @Override
        public void receivedFoundDeviceFinished() {

        }

        @Override
        public void receivedFirmwareVersion(final String firmwareVersion) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Uses the same exact-text check as onResume, so a repeated reply for the same
                    // firmware version adds no row.
                    if (mInformationAdapter.getPosition("AsReader Finger-Type: " + firmwareVersion) == -1) {
                        mInformationAdapter.add("AsReader Finger-Type: " + firmwareVersion);
                    }

                }
            });
        }
    };
}
