/*
 * Drives AsFingerSDK end to end over an SPP link to the reader built in ReaderTest. Each test
 * registers a listener that turns every state change, raw reply, battery level and firmware
 * version into a string in events. The tests act through the SDK or through adapter broadcasts,
 * then poll events with waitFor. They cover raw sending, battery reads, disconnecting, and how a
 * lost link comes back through rediscovery or through the adapter turning on again.
 */
package com.garmetra.asfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.garmetra.asfingersdk.AsFingerSDK;
import com.garmetra.asfingersdk.event.AsFingerEventListener;
import com.garmetra.asfingersdk.type.AsFingerConnectionType;
import com.garmetra.asfingersdk.type.DeviceType;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsFingerSDKTest extends ReaderTest {

    private final AsFingerSDK sdk = AsFingerSDK.getInstance();
    /** What the SDK hands to its listener, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void bindToAScreen() {
        open(Setting.class);
        // Discovery callbacks are not recorded. State names, raw text and parsed values are, so
        // tests can check what arrived and in what order.
        sdk.setAsFingerEventListener(new AsFingerEventListener() {
            public void receivedDevice(BluetoothDevice device) { }
            public void receivedFoundDeviceFinished() { }
            public void onStateChanged(AsFingerConnectionType type) { events.add(type.name()); }
            public void receivedData(byte[] data) { events.add("raw:" + new String(data, StandardCharsets.US_ASCII)); }
            public void receivedBarcodeData(byte[] data) { events.add("barcode"); }
            public void receivedBattery(int percent) { events.add("battery " + percent); }
            public void receivedFirmwareVersion(String version) { events.add("firmware " + version); }
        });
    }

    private void connect() {
        sdk.connect(reader.device, DeviceType.spp);
        // The SPP link opens on its own thread, so this polls until the connected event has been
        // recorded.
        waitFor(() -> events.contains("connected"));
    }

    @Test
    public void sendDataWritesRawBytesAndHandsOnRawReplies() {
        Set<BluetoothDevice> bonded = Collections.singleton(reader.device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        assertEquals(bonded, sdk.getPairedDevices());

        connect();
        // The command goes out unchanged. The reader's reply is expected both as the parsed
        // firmware event and as raw text, so the test waits for the first and then checks the
        // second.
        sdk.sendData("%%FIRM-VER".getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> events.contains("firmware V1.0"));
        assertEquals("%%FIRM-VER", reader.received());
        assertTrue(events.contains("raw:AsReader Finger-Type: V1.0"));
    }

    @Test
    public void sppLinkConnectsTalksAndStops() {
        connect();
        assertEquals(DeviceType.spp, sdk.deviceType());
        sdk.getBattery();
        waitFor(() -> events.contains("battery 80"));

        sdk.disconnect();
        assertEquals("disconnected", events.get(events.size() - 1));
        assertNull(sdk.connectedDevice());
        // received() holds everything the reader has been sent. It is still the single battery
        // command, which shows this call after disconnect wrote nothing.
        sdk.getBattery();
        assertEquals("%%ELECT-QUANT", reader.received());
    }

    @Test
    public void lostLinkRediscoversAndReconnectsWhenFound() {
        connect();
        // Stopping discovery first means the isDiscovering check below can only pass if the SDK
        // started a new discovery after the loss.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        reader.drop();
        waitFor(() -> events.contains("disconnected"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        events.clear();
        // Finding the remembered reader in discovery is enough for the SDK to reconnect to it.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device));
        waitFor(() -> events.contains("connected"));
        assertEquals(reader.device, sdk.connectedDevice());
    }

    @Test
    public void adapterBackOnReconnectsTheRememberedReader() {
        connect();
        reader.drop();
        waitFor(() -> events.contains("disconnected"));

        events.clear();
        // No discovery result is sent: the adapter turning on by itself brings back the remembered
        // reader.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> events.contains("connected"));
    }

    @Test
    public void failedReconnectOfTheRememberedReaderIsReportedAndRediscovers() throws IOException {
        connect();
        BluetoothSocket link = reader.socket();
        reader.drop();
        waitFor(() -> events.contains("disconnected"));
        // the reader is switched off: wait for the socket after its last link, and fail it
        reader.close();
        // reader.socket() changes once a connection attempt made after the dropped link reaches
        // the reader. Closing that new socket makes the attempt fail.
        waitFor(() -> {
            try {
                return reader.socket() != link;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        reader.socket().close();
        // Cleared so that the final isDiscovering check can only pass through a discovery started
        // after the STATE_ON broadcast.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        events.clear();
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The reader is closed, so the reconnect tried on STATE_ON ends in disconnected rather
        // than connected.
        waitFor(() -> events.contains("disconnected"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
