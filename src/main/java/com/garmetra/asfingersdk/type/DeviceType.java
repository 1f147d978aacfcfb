/*
 * Maps Bluetooth device codes (2 SPP, 1 BLE, 0 unknown) to constants and back.
 */
package com.garmetra.asfingersdk.type;

public enum DeviceType {

    /**
     * 藍牙SPP
     */
    spp(2),

    /**
     * 藍牙BLE
     */
    ble(1),

    /**
     * 未知
     */
    unknow(0);

    private int type;

    private DeviceType(int type) {
        this.type=type;
    }

    public int getType() {
        return type;
    }

    /**
     * Linear scan of the constants; an unmatched code such as 3 gives unknow, never null.
     */
    public static DeviceType setType(int type){
        for (DeviceType x : values() ) {
            if (x.getType() == type){
                return x;
            }
        }
        return unknow;
    }

    /**
     * Same lookup as setType, overloading the built-in valueOf(String).
     */
    public static DeviceType valueOf(int type){
        for (DeviceType x : values() ) {
            if (x.getType() == type){
                return x;
            }
        }
        return unknow;
    }
}
