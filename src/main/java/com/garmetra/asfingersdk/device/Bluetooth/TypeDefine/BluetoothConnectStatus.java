package com.garmetra.asfingersdk.device.Bluetooth.TypeDefine;

/**
 * Enumerations used to differentiate between different connection states
 */
public enum BluetoothConnectStatus
{
    /**
     * Device is connected
     */
    connected(0),
    /**
     * Device is currently connecting
     */
    connecting(1),
    /**
     * Device is disconnected
     */
    disconnected(2);

    private final int mType;
    private BluetoothConnectStatus(int type)
    {
        mType = type;
    }

    /**
     * Get the numeric value of this connection status
     * @return connection status value
     */
    public int getBluetoothConnectStatus()
    {
        return mType;
    }

    /**
     * Unmatched codes fall back to disconnected instead of throwing, so any value outside 0 to 2
     * is treated as a lost connection. This overload takes an int; the String valueOf is still
     * available.
     */
    public static BluetoothConnectStatus valueOf(int type){
        for (BluetoothConnectStatus x : values() ) {
            if (x.getBluetoothConnectStatus() == type){
                return x;
            }
        }
        return disconnected;
    }

}
