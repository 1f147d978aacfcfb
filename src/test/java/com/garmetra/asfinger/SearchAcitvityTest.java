/*
 * Drives SearchAcitvity through discovery, choosing a transport and connecting to the reader from
 * ReaderTest. Discovery results arrive as ACTION_FOUND broadcasts. tapReader() starts a search,
 * reports the reader and taps the first row. The tests then check the labels, whether the
 * transport buttons are enabled, the saved address and type, and which link the SDK used. The last
 * test connects over BLE while a BluetoothChat screen sits stopped, then brings that screen back,
 * scans and disconnects.
 */
package com.garmetra.asfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garmetra.asfingersdk.AsFingerSDK;
import com.garmetra.asfingersdk.type.DeviceType;
import com.garmetra.stub.StandInReader;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SearchAcitvityTest extends ReaderTest {

    private static String text(SearchAcitvity search, int id) {
        return ((TextView) search.findViewById(id)).getText().toString();
    }

    private static void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Searches, lists the reader and taps it. */
    private void tapReader(SearchAcitvity search) {
        search.findViewById(R.id.start_discovery).performClick();
        found(reader.device);
        ListView list = search.findViewById(R.id.new_devices);
        // performItemClick returns false when there is no row at that position, so this also
        // asserts that the reader was listed.
        assertTrue(shadowOf(list).performItemClick(0));
    }

    @Test
    public void discoveryListsEachReaderOnce() {
        SearchAcitvity search = open(SearchAcitvity.class);
        search.findViewById(R.id.start_discovery).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("Searching for readers…", text(search, R.id.title_new_devices));
        assertEquals("Stop search", text(search, R.id.start_discovery));

        // A device named Phone is found between two reports of the reader. The list ends with one
        // row, which shows the reader's name and address on two lines.
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(phone).setName("Phone");
        found(reader.device);
        found(phone);
        found(reader.device);
        ListView list = search.findViewById(R.id.new_devices);
        assertEquals(1, list.getCount());
        assertEquals(StandInReader.NAME + "\n" + ADDRESS, list.getItemAtPosition(0));

        // The same button stops discovery. The labels only change back once
        // ACTION_DISCOVERY_FINISHED arrives.
        search.findViewById(R.id.start_discovery).performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("Search", text(search, R.id.start_discovery));
        assertEquals("Readers found", text(search, R.id.title_new_devices));
    }

    @Test
    public void transportChoiceIsKeptAndUsed() {
        SearchAcitvity first = open(SearchAcitvity.class);
        first.findViewById(R.id.rb_ble).performClick();
        SearchAcitvity second = open(SearchAcitvity.class);
        // The BLE choice made on one screen shows as checked on a new instance.
        assertTrue(((RadioButton) second.findViewById(R.id.rb_ble)).isChecked());

        second.findViewById(R.id.rb_spp).performClick();
        tapReader(second);
        waitFor(() -> AsFingerSDK.getInstance().connectedDevice() != null);
        assertEquals(DeviceType.spp, AsFingerSDK.getInstance().deviceType());
        // No GATT was opened to the reader, so the SPP choice made last is the one the SDK used.
        assertTrue(shadowOf(reader.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void tappedReaderConnectsAndIsSaved() {
        SearchAcitvity search = open(SearchAcitvity.class);
        tapReader(search);
        waitFor(() -> text(search, R.id.et_connected_device).equals(StandInReader.NAME));
        assertEquals("Disconnect", text(search, R.id.bt_connect_device));
        // Both transport buttons stay disabled while connected, and the saved type for an SPP
        // connection is 2.
        assertFalse(search.findViewById(R.id.rb_spp).isEnabled());
        assertFalse(search.findViewById(R.id.rb_ble).isEnabled());
        SharedPreferences saved = search.getSharedPreferences("BluetoothDevice", Context.MODE_PRIVATE);
        assertEquals(ADDRESS, saved.getString("address", ""));
        assertEquals(2, saved.getInt("type", 0));
    }

    @Test
    public void connectButtonDisconnectsThenConnectsAgain() {
        SearchAcitvity search = open(SearchAcitvity.class);
        tapReader(search);
        waitFor(() -> text(search, R.id.bt_connect_device).equals("Disconnect"));

        search.findViewById(R.id.bt_connect_device).performClick();
        waitFor(() -> text(search, R.id.bt_connect_device).equals("Connect"));
        // Disconnecting enables the transport buttons again, and pressing the same button then
        // reconnects.
        assertTrue(search.findViewById(R.id.rb_spp).isEnabled());
        assertTrue(search.findViewById(R.id.rb_ble).isEnabled());

        search.findViewById(R.id.bt_connect_device).performClick();
        waitFor(() -> text(search, R.id.bt_connect_device).equals("Disconnect"));
    }

    @Test
    public void bleReaderConnectsScansAndDisconnects() {
        ActivityController<BluetoothChat> chat = launch(BluetoothChat.class, null);
        // The chat screen is launched and stopped first, so it exists in the background while the
        // search screen connects.
        chat.pause().stop();
        SearchAcitvity search = open(SearchAcitvity.class);
        search.findViewById(R.id.rb_ble).performClick();
        tapReader(search);
        waitFor(() -> text(search, R.id.bt_connect_device).equals("Disconnect"));
        // A BLE connection saves type 1.
        assertEquals(1, search.getSharedPreferences("BluetoothDevice", Context.MODE_PRIVATE).getInt("type", 0));

        chat.restart().resume();
        ListView rows = chat.get().findViewById(R.id.in);
        // Once brought back, the chat screen reads the battery over the BLE link, and its scan
        // then lists the barcode as one row.
        waitFor(() -> reader.received().contains("%%ELECT-QUANT"));
        chat.get().findViewById(R.id.bt_startscan).performClick();
        waitFor(() -> rows.getCount() == 1 && "4711".equals(rows.getItemAtPosition(0)));

        search.findViewById(R.id.bt_connect_device).performClick();
        waitFor(() -> AsFingerSDK.getInstance().connectedDevice() == null);
        // Disconnecting closes the GATT handle that the connection opened on the reader's device.
        assertTrue(shadowOf(shadowOf(reader.device).getBluetoothGatts().get(0)).isClosed());
    }
}
