package com.garmetra.asfingersdk.device.Bluetooth.TypeDefine;

/**
 * Enumerations used to differentiate between different connection types
 */
public enum BluetoothDeviceType
{
    /**
     * Unknown device type
     */
    unkonw(0),
    /**
     * Device is BLE (LE Bluetooth) type
     */
    ble(1),
    /**
     * Device is SPP (Serial Port Profile) type
     */
    spp(2);
    private final int mType;

    private BluetoothDeviceType(int type)
    {
        mType = type;
    }

    /**
     * Get the numeric value of this device type
     * @return device type value
     */
    public int getBluetoothDeviceType()
    {
        return mType;
    }

    /**
     * Codes other than 0, 1 or 2 fall back to unkonw instead of throwing. The codes match
     * DeviceType: ble is 1 and spp is 2.
     */
    public static BluetoothDeviceType valueOf(int type){
        for (BluetoothDeviceType x : values() ) {
            if (x.getBluetoothDeviceType() == type){
                return x;
            }
        }
        return unkonw;
    }

}
