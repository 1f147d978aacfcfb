/*
 * Drives the main screen for a Bluetooth finger-type barcode reader through the shared AsFingerSDK
 * singleton. onCreate turns Bluetooth on, registers this activity's listener and reconnects to the
 * device saved in preferences. onStart registers the listener again through setupChat, because
 * other screens install their own. SDK callbacks are posted to the UI thread with runOnUiThread,
 * where they update isConnect, add decoded barcodes to the list and redraw the battery icon. While
 * connected and in the foreground, a Timer asks for the battery level every ten seconds, and the
 * reply comes back through receivedBattery.
 */
package com.garmetra.asfinger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothChat extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "BluetoothChat";
 
    private static final int REQUEST_ENABLE_BT = 2;

    private Button mBtStartScan;
    private Button mBtStopScan;
    private Button mBtClear;
    private RadioGroup mRgCharacterset;

    private ImageButton mIbSetting;
    private ImageView mIvBattery;
    private ImageView mAppLogo;

    private TextView mTvDemoVersion;

    private RadioButton mRbAscii;
    private ArrayAdapter<String> mConversationArrayAdapter;

    private ListView mConversationView;

    /**
     * Level codes produced by checkBatteryStatus and mapped to icons in checkBattery; -1, returned
     * for a zero reading, matches none of them and leaves the icon unchanged.
     */
    private static final int EMPTY_BATTERY = 0;
    private static final int LOW_BATTERY = 1;
    private static final int SLIGHTLY_HIGH_BATTERY = 2;
    private static final int HIGH_BATTERY = 3;
    private static final int FULL_BATTERY = 4;

    /**
     * Non-null only while polling is scheduled; this null check lets startCheckBattery be called
     * repeatedly without stacking timers.
     */
    private Timer timerCheckBattery;
    private int mBattery;
    private AsFingerSDK mAsFingerSDK;
    private BluetoothAdapter mBtAdapter;
    private Charset mCharset_ASCii = Charset.forName("ASCII");
    private Charset mCharset_UTF8 = Charset.forName("UTF-8");
    private Charset mCharset_ShiftJIS = Charset.forName("Shift_JIS");
    /**
     * Charset used to decode each barcode. It is read when the decode runnable runs, so a radio
     * change affects only barcodes shown afterwards and leaves rows already listed as they were.
     */
    private Charset mCharset = mCharset_ASCii;

    /**
     * Tracks the connection as reported by callbacks and setupChat; the scan buttons and battery
     * polling check it instead of querying the SDK.
     */
    private boolean isConnect = false;
    private boolean isGetFirmwareVersion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        initView();

        // With no Bluetooth adapter this returns before the SDK is fetched, so mAsFingerSDK stays
        // null. onStart returns early for the same case, and onResume, onPause and onDestroy check
        // for null.
        if (mBtAdapter == null) {
            return;
        }

        if (!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
        }

        mAsFingerSDK = AsFingerSDK.getInstance();
        mAsFingerSDK.setActivity(BluetoothChat.this);
        mAsFingerSDK.setAsFingerEventListener(mAsFingerEventListener);

        // Runs after the listener is registered, so the connection state changes it triggers reach
        // this activity.
        connectLastDevice();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mBtAdapter == null) {
            return;
        }

        if (!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
        }

        // The listener is registered again on every start because InformationActivity replaces it
        // with its own in its onStart.
        setupChat();
    }

    private void setupChat() {
        mAsFingerSDK.setActivity(this);
        mAsFingerSDK.setAsFingerEventListener(mAsFingerEventListener);

        // Brings the screen in line with a connection that may have changed while another activity
        // held the listener. A connected device restarts polling; otherwise the logo and battery
        // icon go back to their off images.
        if (mAsFingerSDK.connectedDevice() != null) {
            isConnect = true;
            startCheckBattery();
        } else {
            isConnect = false;
            mAppLogo.setImageResource(R.drawable.asreader_log_off);
            stopCheckBattery();
            mIvBattery.setImageResource(R.drawable.battery);
        }
    }

    private void connectLastDevice() {
        // The "BluetoothDevice" preferences hold the last device's address and a type code. An
        // empty address or type 0 means nothing was saved, so no connection is attempted.
        SharedPreferences prefer = getSharedPreferences("BluetoothDevice", MODE_PRIVATE);
        String address = prefer.getString("address", "");
        int nType = prefer.getInt("type", 0);

        if (address.equals("") || nType == 0) {
            return;
        }

        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        mAsFingerSDK.connect(device, DeviceType.setType(nType));
    }

    private void initView() {
        mIbSetting = findViewById(R.id.ib_setting);
        mIvBattery = findViewById(R.id.iv_battery);
        mAppLogo = findViewById(R.id.iv_applogo);
        mBtStartScan = findViewById(R.id.bt_startscan);
        mBtStopScan = findViewById(R.id.bt_stopscan);
        mBtClear = findViewById(R.id.bt_clear);
        mTvDemoVersion = findViewById(R.id.tv_demo_version);
        mRgCharacterset = findViewById(R.id.rg_characterset);
        mRbAscii = findViewById(R.id.rbascii);
        // This is checked before the radio-group listener is attached below, so it does not fire
        // onCheckedChanged; mCharset already starts as ASCII.
        mRbAscii.setChecked(true);
        mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        mConversationView = findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);

        mBtClear.setOnClickListener(this);
        mIbSetting.setOnClickListener(this);
        mBtStopScan.setOnClickListener(this);
        mBtStartScan.setOnClickListener(this);
        mRgCharacterset.setOnCheckedChangeListener(this);

        displayVersion();
    }

    private AsFingerEventListener mAsFingerEventListener = new AsFingerEventListener() {

        @Override
        public void onStateChanged(final AsFingerConnectionType connectionType) {
            // The callback may come from an SDK thread, so all view and flag updates are posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (connectionType) {
                        case connected:
                            // The logo switches to "on" only when the first battery reading
                            // arrives through receivedBattery, not here.
                            isConnect = true;
                            startCheckBattery();
                            Toast.makeText(BluetoothChat.this, mAsFingerSDK.connectedDevice().getName() + " " + getResources().getString(R.string.toast_connect_device), Toast.LENGTH_LONG).show();
                            break;
                        case disconnected:
                            isConnect = false;
                            mAppLogo.setImageResource(R.drawable.asreader_log_off);
                            stopCheckBattery();
                            mIvBattery.setImageResource(R.drawable.battery);
                            Toast.makeText(BluetoothChat.this, getResources().getString(R.string.toast_disconnect_device), Toast.LENGTH_LONG).show();
                            break;
                        case connecting:
                            Toast.makeText(BluetoothChat.this, getResources().getString(R.string.toast_connecting_device), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });
        }

        @Override
        public void receivedData(byte[] data) {

        }

        @Override
        public void receivedBarcodeData(final byte[] data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String barcode = "";
                    try {
                        // If decoding throws, the empty string is still added, so the list gains a
                        // blank row.
                        barcode = new String(data, mCharset);
                    } catch (Exception e) {

                    }
                    mConversationArrayAdapter.add(barcode);
                }
            });
        }

        @Override
        public void receivedBattery(final int battery) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reading becomes a level code and the icon is redrawn. The "on" logo is
                    // set for every reading, including a zero one that only shows the no-power
                    // toast.
                    mBattery = checkBatteryStatus(battery);
                    checkBattery();
                    mAppLogo.setImageResource(R.drawable.asreader_log_on);
                }
            });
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
                    // When isGetFirmwareVersion is set, one version reply is consumed without
                    // being listed and the flag is cleared. Otherwise the version is added to the
                    // barcode list.
                    if (isGetFirmwareVersion) {
                        isGetFirmwareVersion = false;
                    } else {
                        mConversationArrayAdapter.add("AsReader Finger-Type:" + firmwareVersion);
                    }
                }
            });
        }

    };

    private void displayVersion(){
        String pkg = getPackageName();
        String ver = "";
        try {
            // If the package lookup fails, ver stays empty and the label shows only the prefix
            // text.
            ver = getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        mTvDemoVersion.setText(getResources().getString(R.string.app_version) + " " + ver);
    }

    private void checkBluetoothConnect() {
        // This only shows a "not connected" toast; callers handle the connected case themselves.
        if (!isConnect) {
            Toast.makeText(BluetoothChat.this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    @Override
    protected void onResume() {

        // Polling resumes only when the SDK exists and a connection is known. onPause stops it, so
        // no battery requests are sent while the screen is hidden.
        if (mAsFingerSDK != null) {
            if (isConnect) {
                startCheckBattery();
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mAsFingerSDK != null) {
            stopCheckBattery();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects the reader and drops the listener before System.exit ends the whole process.
        if (mAsFingerSDK != null) {
            isConnect = false;
            mAsFingerSDK.disconnect();
            mAsFingerEventListener = null;
        }

        System.exit(0);
    }

    private void startCheckBattery() {
        if (timerCheckBattery != null) {
            return;
        }
        //計時器
        timerCheckBattery = new Timer();
        // The first request goes out after 1000 ms, then every 10000 ms, on the Timer's own
        // thread; the answer arrives later through receivedBattery.
        timerCheckBattery.schedule(new TimerTask() {
            @Override
            public void run() {
                mAsFingerSDK.getBattery();
            }
        }, 1000, 10000);//每 10 秒執行一次
    }

    private void stopCheckBattery() {
        if (timerCheckBattery == null) {
            return;
        }
        // A cancelled Timer cannot take new tasks, so the field is cleared and startCheckBattery
        // builds a fresh one next time.
        timerCheckBattery.cancel();
        timerCheckBattery = null;
    }

    /**
     * Turns a percentage into a level code. For example, 60 falls in 51–75, gives HIGH_BATTERY and
     * is shown as battery3. Any nonzero value of 5 or less, negatives included, gives
     * EMPTY_BATTERY. Zero shows the no-power toast and returns -1.
     */
    private int checkBatteryStatus(int battery) {
        if (battery != 0) {
            if (battery > 75) return FULL_BATTERY; //電量75% 以上為裝滿
            else if (battery > 50 && battery <= 75) return HIGH_BATTERY; //電量 51~75% 為較高電量
            else if (battery > 25 && battery <= 50) return SLIGHTLY_HIGH_BATTERY; // 電量 26~50% 為較低電量
            else if (battery > 5 && battery <= 25) return LOW_BATTERY; //電量 6~25% 為低電量
            else if (battery <= 5) return EMPTY_BATTERY; //電量 5% 以下三角要顯示全空
        } else {
            Toast.makeText(BluetoothChat.this, getResources().getString(R.string.no_power), Toast.LENGTH_LONG).show();
        }
        return -1;
    }

    private void checkBattery() {
        // Codes not listed here, including -1, leave the previous icon in place.
        switch (mBattery) {
            case FULL_BATTERY:
                mIvBattery.setImageResource(R.drawable.battery4);
                break;
            case HIGH_BATTERY:
                mIvBattery.setImageResource(R.drawable.battery3);
                break;
            case SLIGHTLY_HIGH_BATTERY:
                mIvBattery.setImageResource(R.drawable.battery2);
                break;
            case LOW_BATTERY:
                mIvBattery.setImageResource(R.drawable.battery1);
                break;
            case EMPTY_BATTERY:
                mIvBattery.setImageResource(R.drawable.battery0);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_clear:
                mConversationArrayAdapter.clear();
                break;

            case R.id.ib_setting:
                startActivity(new Intent(BluetoothChat.this, Setting.class));
                break;

            //開始掃描
            case R.id.bt_startscan:
                // Restarts an active scan: stop, wait 200 ms on the UI thread, then start again.
                if (isConnect) {
                    mAsFingerSDK.stopScan();
                    // 停止後延遲 200ms 再重新開始掃描
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mAsFingerSDK.startScan();
                } else {
                    checkBluetoothConnect();
                }
                break;

            //停止掃描
            case R.id.bt_stopscan:
                if (isConnect) {
                    mAsFingerSDK.stopScan();
                } else {
                    checkBluetoothConnect();
                }
                break;
        }
    }

    /**
     * Only swaps the decoding charset; nothing already in the list is decoded again.
     */
    private void encodingType( Charset type ){
         mCharset = type;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {

        switch( id ){
            case R.id.rbascii :
                encodingType( mCharset_ASCii );
                break;

            case R.id.rbutf8 :
                encodingType( mCharset_UTF8 );
                break;

            case R.id.rbshiftjis :
                encodingType( mCharset_ShiftJIS );
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Sends the task to the background instead of finishing it, so Back does not reach
        // onDestroy, which would disconnect and exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any activity that returns RESULT_OK runs setupChat again.
        if (resultCode == RESULT_OK) {
            setupChat();
        }
    }

}
