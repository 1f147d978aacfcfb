/*
 * Lets the user pick a Bluetooth transport (SPP or BLE), scan for nearby readers, and connect to
 * or disconnect from one through the shared AsFingerSDK singleton. Scan results arrive through an
 * event listener, are filtered and de-duplicated into a list, and tapping a row connects to that
 * address at once. Connection-state callbacks update the button label, lock or unlock the
 * transport radios, and persist the connected address and type to preferences. The transport
 * choice is held in a static field, so it outlives this activity instance and is restored into the
 * radios on every start.
 */
package com.garmetra.asfinger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garmetra.asfingersdk.AsFingerSDK;
import com.garmetra.asfingersdk.event.AsFingerEventListener;
import com.garmetra.asfingersdk.type.AsFingerConnectionType;
import com.garmetra.asfingersdk.type.DeviceType;

public class SearchAcitvity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Null when the device has no Bluetooth adapter; onStart then skips all of its setup.
     */
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesAdapter;
    private AsFingerSDK mAsFingerSDK;
    private Button mStartDiscovery, mBtConnectDevice;
    private EditText mEtConnectedDevice;
    private TextView mTitleNewDevices;
    /**
     * Target of the connect button: set when a list row is tapped, or taken from the SDK in
     * onStart when a connection is already open; until then the connect button does nothing.
     */
    private BluetoothDevice mBluetoothDevice;
    private ImageButton mIbBack;

    private RadioButton mRbSpp, mRbBle;
    private RadioGroup mRbBlueMode;
    /**
     * Static, so the last chosen transport persists across instances for the life of the process
     * and is what onStart puts back into the radios.
     */
    private static DeviceType deviceType = DeviceType.spp;

    /**
     * True when no scan is running; decides whether the discovery button starts or stops a scan.
     */
    private boolean isFinishedDiscovery = true;
    /**
     * Starts empty, so the name box is blank on first start; it is refreshed from the SDK when a
     * connection exists or is reported.
     */
    private String mConnectedDeviceName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_acitvity);

        // Get local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        initView();

        mAsFingerSDK = AsFingerSDK.getInstance();
    }

    private void initView() {
        mRbSpp = findViewById(R.id.rb_spp);
        // Checked before the change listener is attached, so this does not fire onCheckedChanged
        // and deviceType keeps its stored value.
        mRbSpp.setChecked(true);
        mRbBle = findViewById(R.id.rb_ble);
        mRbBlueMode = findViewById(R.id.rb_bluemode);
        mRbBlueMode.setOnCheckedChangeListener(this);

        mIbBack = findViewById(R.id.ib_back);
        mBtConnectDevice = findViewById(R.id.bt_connect_device);
        mEtConnectedDevice = findViewById(R.id.et_connected_device);
        mStartDiscovery = findViewById(R.id.start_discovery);
        mTitleNewDevices = findViewById(R.id.title_new_devices);

        mStartDiscovery.setOnClickListener(this);
        mIbBack.setOnClickListener(this);
        mBtConnectDevice.setOnClickListener(this);

        // Initialize the array adapter for newly discovered devices
        mNewDevicesAdapter = new ArrayAdapter<>(this, R.layout.device_name);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without an adapter, nothing below runs: the SDK is not given this activity and the
        // radios and button keep their initView state.
        if (mBtAdapter == null) {
            return;
        }

        // If BT is not on, enable it.
        if (!mBtAdapter.isEnabled()) {
            // Asks the adapter to turn on without prompting; this returns before the radio is
            // actually up.
            mBtAdapter.enable();
        }

        mAsFingerSDK.setActivity(this);
        mEtConnectedDevice.setText(mConnectedDeviceName);

        // Reapplies the stored transport; unknow leaves both radios unchecked.
        if (deviceType == DeviceType.ble) {
            mRbBle.setChecked(true);
        } else if (deviceType == DeviceType.spp) {
            mRbSpp.setChecked(true);
        } else if (deviceType == DeviceType.unknow) {
            mRbSpp.setChecked(false);
            mRbBle.setChecked(false);
        }

        // When already connected, the SDK's live device and type take over from the stored choice.
        // The radios are locked so the transport cannot change under an open connection, and
        // unlocked otherwise.
        if (mAsFingerSDK.connectedDevice() == null) {
            mBtConnectDevice.setText(getResources().getString(R.string.connect_device));
            bluetoothMode(true);
        } else {
            mBtConnectDevice.setText(getResources().getString(R.string.disconnect_device));
            mBluetoothDevice = mAsFingerSDK.connectedDevice();
            mConnectedDeviceName = mBluetoothDevice.getName();
            mEtConnectedDevice.setText(mConnectedDeviceName);

            if (mAsFingerSDK.deviceType() == DeviceType.ble) {
                mRbBle.setChecked(true);
            }
            else if (mAsFingerSDK.deviceType() == DeviceType.spp) {
                mRbSpp.setChecked(true);
            }
            mRbSpp.setEnabled(false);
            mRbBle.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume so this screen receives scan and connection callbacks again
        // after returning from another screen.
        mAsFingerSDK.setAsFingerEventListener(mAsFingerEventListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops any scan when the screen leaves the foreground.
        mAsFingerSDK.stopDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only drops this activity's own reference; the SDK is not told.
        mAsFingerEventListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_discovery:
                // Starting clears old results first. The flag and labels are set back only in
                // receivedFoundDeviceFinished, not in the stop branch below.
                if (isFinishedDiscovery) {
                    mNewDevicesAdapter.clear();
                    mAsFingerSDK.startDiscovery();
                    mTitleNewDevices.setText(R.string.discoverying);
                    mStartDiscovery.setText(R.string.stop_discovery);
                    isFinishedDiscovery = false;
                } else {
                    mAsFingerSDK.stopDiscovery();
                }
                break;
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_connect_device:
                // One button toggles: disconnect when the SDK reports a device, otherwise connect
                // to the chosen device with the currently selected transport.
                if (mAsFingerSDK.connectedDevice() != null) {
                    mAsFingerSDK.disconnect();
                }
                else {
                    if (mBluetoothDevice != null) {
                        mAsFingerSDK.connect(mBluetoothDevice, deviceType);
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Records the chosen transport in the static field used by every later connect call.
        switch (checkedId) {
            case R.id.rb_spp:
                mRbSpp.setChecked(true);
                deviceType = DeviceType.spp;
                break;
            case R.id.rb_ble:
                mRbBle.setChecked(true);
                deviceType = DeviceType.ble;
                break;
        }
    }

    /**
     * Callbacks are posted with runOnUiThread because they touch views.
     */
    private AsFingerEventListener mAsFingerEventListener = new AsFingerEventListener() {
        @Override
        public void onStateChanged(final AsFingerConnectionType connectionType) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switch (connectionType) {
                        case connected:
                            // Shows the name, switches the button to disconnect and locks the
                            // radios to the SDK's live transport.
                            mConnectedDeviceName = mAsFingerSDK.connectedDevice().getName();
                            mEtConnectedDevice.setText(mConnectedDeviceName);
                            mBtConnectDevice.setText(getResources().getString(R.string.disconnect_device));

                            bluetoothMode(false);

                            // Saved only on a successful connection.
                            saveBluetoothDevcie();

                            Toast.makeText(SearchAcitvity.this, mAsFingerSDK.connectedDevice().getName() + " " + getResources().getString(R.string.toast_connect_device), Toast.LENGTH_LONG).show();
                            break;
                        // Unlocks the radios; the name box keeps the last connected name.
                        case disconnected:
                            mBtConnectDevice.setText(getResources().getString(R.string.connect_device));
                            bluetoothMode(true);

                            Toast.makeText(SearchAcitvity.this, getResources().getString(R.string.toast_disconnect_device), Toast.LENGTH_LONG).show();
                            break;
                        case connecting:
                            Toast.makeText(SearchAcitvity.this, getResources().getString(R.string.toast_connecting_device), Toast.LENGTH_LONG).show();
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
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // getPosition returns -1 when the row text is absent, so a device reported
                    // twice in one scan is listed once; e.g. "Reader\n11:22:33:44:55:66" is added
                    // only the first time.
                    if (mNewDevicesAdapter.getPosition(device.getName()
                            + "\n" + device.getAddress()) == -1) {
                        // Keeps only devices whose name contains the device_name string; unnamed
                        // devices are dropped.
                        if (device.getName() != null && device.getName().contains(getResources().getString(R.string.device_name))) {
                            mNewDevicesAdapter.add(device.getName() + "\n"
                                    + device.getAddress());
                            isFinishedDiscovery = false;
                        }
                    }
                }
            });
        }

        @Override
        public void receivedBattery(final int battery) {

        }

        @Override
        public void receivedFoundDeviceFinished() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Restores the start label and title, and marks the scan as finished so the
                    // next press starts a new one.
                    mStartDiscovery.setText(R.string.start_discovery);
                    mTitleNewDevices.setText(R.string.title_other_devices);
                    isFinishedDiscovery = true;
                }
            });
        }

        @Override
        public void receivedBarcodeData(byte[] barcodeData) {

        }

        @Override
        public void receivedFirmwareVersion(String firmwareVersion) {
        }
    };

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, final int arg2, long arg3) {

            // Get the device MAC address, which is the last 17 chars in the
            // View
            String info = ((TextView) v).getText().toString();
            String address = "";
            // A none_paired placeholder row carries no address, so the tap is ignored.
            if (!info.equals(getResources().getText(R.string.none_paired)
                    .toString())) {
                // A MAC address in colon form is 17 characters, so for "Reader\n11:22:33:44:55:66"
                // this yields "11:22:33:44:55:66".
                address = info.substring(info.length() - 17);
            } else {
                return;
            }

            // Get the BluetoothDevice object
            mBluetoothDevice = mBtAdapter.getRemoteDevice(address);
            // Tapping a row connects at once using the selected transport; the device is also kept
            // for the connect button.
            mAsFingerSDK.connect(mBluetoothDevice, deviceType);
        }
    };

    /**
     * Syncs the radios to the transport the SDK reports, then enables them (true) or locks them
     * (false); posted to the UI thread so any caller can use it.
     */
    private void bluetoothMode(final boolean isEnabled) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mRbBle != null && mRbSpp != null) {
                if (mAsFingerSDK.deviceType() == DeviceType.ble) {
                    mRbBle.setChecked(true);
                } else if (mAsFingerSDK.deviceType() == DeviceType.spp) {
                    mRbSpp.setChecked(true);
                }
                mRbSpp.setEnabled(isEnabled);
                mRbBle.setEnabled(isEnabled);
            }
            }
        });
    }

    private void saveBluetoothDevcie() {
        SharedPreferences spf = getSharedPreferences("BluetoothDevice", MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        // The file is cleared first, so only the current connection is ever stored; if the SDK
        // reports no device or type, those keys are left absent.
        editor.clear();

        if (mAsFingerSDK.connectedDevice() != null) {
            editor.putString("address", mAsFingerSDK.connectedDevice().getAddress());
        }
        if (mAsFingerSDK.deviceType() != null) {
            editor.putInt("type", mAsFingerSDK.deviceType().getType());
        }
        // commit writes synchronously, so the values are on disk before the Toast is shown.
        editor.commit();
    }

}
