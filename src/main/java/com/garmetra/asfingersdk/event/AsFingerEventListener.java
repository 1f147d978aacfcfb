package com.garmetra.asfingersdk.event;

import android.bluetooth.BluetoothDevice;

import com.garmetra.asfingersdk.type.AsFingerConnectionType;

/**
 * Callbacks for the app: scan results, scan completion, connection state, fingerprint image bytes,
 * barcode bytes, battery percentage and firmware version. Each event arrives through its own
 * method.
 */
public interface AsFingerEventListener {
    /**
     * 接收掃描後找到的裝置
     * @param deviceInfo 找到的藍牙裝置
     */
    void receivedDevice(BluetoothDevice deviceInfo);

    /**
     * 接收找尋完裝置後回應
     */
    void receivedFoundDeviceFinished();

    /**
     * 裝置連線狀態改變時回傳
     * @param tye 連線狀態
     */
    void onStateChanged(AsFingerConnectionType tye);

    /**
     * 執行指紋採集時接收指紋圖像資料
     * @param imageData 接收到的資料
     */
    void receivedData(byte[] imageData);

    /**
     * 掃條碼後的結果
     * @param barcodeData 條碼資料
     */
    void receivedBarcodeData(byte[] barcodeData);

    /**
     * 接收目前裝置電量
     * @param percent 電量
     */
    void receivedBattery(int percent);

    /**
     * 取得韌體版本
     * @param firmwareVersion 韌體版本
     */
    void receivedFirmwareVersion(String firmwareVersion);
}
