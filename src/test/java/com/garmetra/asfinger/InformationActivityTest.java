/*
 * Checks that InformationActivity lists the SDK version and the connected reader's firmware
 * version, and that showing the screen again adds no rows.
 */
package com.garmetra.asfinger;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.garmetra.asfingersdk.AsFingerSDK;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class InformationActivityTest extends ReaderTest {

    @Test
    public void listsSdkAndFirmwareVersionOnce() throws Exception {
        // With no reader connected the list starts empty.
        assertEquals(0, ((ListView) open(InformationActivity.class).findViewById(R.id.lv_information)).getCount());

        saveReader(2);
        ActivityController<BluetoothChat> chat = launch(BluetoothChat.class, null);
        waitFor(() -> AsFingerSDK.getInstance().connectedDevice() != null);
        chat.pause().stop();
        ActivityController<InformationActivity> information = launch(InformationActivity.class, null);
        ListView list = information.get().findViewById(R.id.lv_information);
        waitFor(() -> list.getCount() == 2);
        // Returning to the front sends another firmware request. After that reply has had time to
        // arrive and be handled, the list must still hold exactly two rows.
        information.pause().stop().restart().resume();
        waitFor(() -> reader.received().endsWith("%%FIRM-VER%%FIRM-VER"));
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(2, list.getCount());
        assertEquals("AsFingerSdk_1.2.0", list.getItemAtPosition(0));
        assertEquals("AsReader Finger-Type: V1.0", list.getItemAtPosition(1));
    }
}
