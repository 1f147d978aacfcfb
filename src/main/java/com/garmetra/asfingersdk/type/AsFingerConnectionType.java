package com.garmetra.asfingersdk.type;

/**
 * Connection states reported to AsFingerEventListener.onStateChanged.
 */
public enum AsFingerConnectionType {

    /**
     * 連線中
     */
    connecting,

    /**
     * 已連線
     */
    connected,

    /**
     * 已斷線
     */
    disconnected
}
