/*
 * Runs a Serial Port Profile link to a reader over one RFCOMM socket. connect() starts a thread
 * that opens the socket, reports the result, and then stays in a read loop that hands each chunk
 * to DeviceBluetooth. The socket, its output stream and the device are published together under
 * the object's lock. write() uses the stream while it is set. stop() and the end of the read loop
 * both go through lost(), which clears all three and reports the loss once.
 */
package com.garmetra.asfingersdk.device.Bluetooth.DeviceMode.SPP;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.garmetra.asfingersdk.device.Bluetooth.DeviceBluetooth;
import com.garmetra.asfingersdk.device.Bluetooth.TypeDefine.BluetoothDeviceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial Port Profile link: one RFCOMM socket, opened off the UI thread and read on its own
 * thread. Outcomes go to DeviceBluetooth.connected; a link that was up is reported lost once.
 */
public class BluetoothSPP {
    private static final String TAG = "BluetoothSPP";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final DeviceBluetooth mDeviceBluetooth;
    private Context mContext;
    private volatile BluetoothSocket mSocket;
    private BluetoothDevice mDevice;
    private volatile OutputStream mOutStream;

    public BluetoothSPP(DeviceBluetooth deviceBluetooth) {
        mDeviceBluetooth = deviceBluetooth;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void connect(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                open(device);
            }
        }, TAG).start();
    }

    private void open(BluetoothDevice device) {
        BluetoothSocket socket = null;
        InputStream in;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until connected or failed, which is why open() runs on its own thread. Any
            // IOException up to this point closes the partial socket and reports a failed attempt
            // with type spp.
            socket.connect();
            in = socket.getInputStream();
            synchronized (this) {
                mOutStream = socket.getOutputStream();
                mSocket = socket;
                mDevice = device;
            }
        } catch (IOException e) {
            close(socket);
            mDeviceBluetooth.connected(false, device, BluetoothDeviceType.spp);
            return;
        }
        mDeviceBluetooth.connected(true, device, BluetoothDeviceType.spp);

        byte[] buffer = new byte[1024];
        try {
            int size;
            // read() blocks until data arrives and returns -1 at end of stream. Each chunk is
            // copied because buffer is reused by the next read. When stop() closes the socket, the
            // pending read throws and the loop ends.
            while ((size = in.read(buffer)) > 0) {
                mDeviceBluetooth.receiveData(Arrays.copyOf(buffer, size), size);
            }
        } catch (IOException e) {
            // the link is lost
        }
        lost(socket);
    }

    /**
     * Reports the loss of this socket only while it is still the current one, so a link is
     * reported once, whether stop() or the reading thread comes first.
     */
    private void lost(BluetoothSocket socket) {
        BluetoothDevice device;
        synchronized (this) {
            if (mSocket != socket) {
                return;
            }
            device = mDevice;
            mSocket = null;
            mOutStream = null;
            mDevice = null;
        }
        close(socket);
        // A lost link is reported with type unkonw, while a failed attempt is reported with spp.
        mDeviceBluetooth.connected(false, device, BluetoothDeviceType.unkonw);
    }

    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Writes nothing when no link is up. An IOException from a dropped link reaches the caller.
     */
    public void write(byte[] bytes, int start, int count) throws IOException {
        OutputStream out = mOutStream;
        if (out != null) {
            out.write(bytes, start, count);
            out.flush();
        }
    }

    public void stop() {
        // Until open() has published a socket there is nothing to stop, so an attempt still
        // connecting carries on.
        BluetoothSocket socket = mSocket;
        if (socket != null) {
            lost(socket);
        }
    }
}
