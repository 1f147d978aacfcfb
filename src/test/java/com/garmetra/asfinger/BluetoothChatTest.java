/*
 * Checks the main BluetoothChat screen against the reader from ReaderTest. It covers the version
 * label, the logo and battery icons, the reconnect of a saved reader at launch, and the scan
 * buttons and the commands they send. It also covers barcode decoding in the picked charset, the
 * list of replies, and the settings and back-key handling. Views are read through Robolectric
 * shadows, and connectedChat() gives a test a screen whose saved reader is already connected.
 */
package com.garmetra.asfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.asfingersdk.AsFingerSDK;
import com.garmetra.stub.StandInReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;

public class BluetoothChatTest extends ReaderTest {

    private static int image(BluetoothChat chat, int id) {
        Drawable drawable = ((ImageView) chat.findViewById(id)).getDrawable();
        // Returns the resource id the drawable was created from, or 0 when the view shows none, so
        // icons can be compared by id.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static String rows(BluetoothChat chat) {
        ListView list = chat.findViewById(R.id.in);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is followed by '|', so an empty list gives "" and a single barcode row
            // gives "4711|".
            text.append(list.getItemAtPosition(i)).append('|');
        }
        return text.toString();
    }

    /** The main screen with the saved reader reconnected and its battery read once. */
    private BluetoothChat connectedChat() {
        // Type 2 is the value SearchAcitvityTest sees saved after an SPP connection. The logo
        // switching to its on image marks the reader as connected.
        saveReader(2);
        BluetoothChat chat = open(BluetoothChat.class);
        waitFor(() -> image(chat, R.id.iv_applogo) == R.drawable.asreader_log_on);
        return chat;
    }

    private static void click(BluetoothChat chat, int id) {
        chat.findViewById(id).performClick();
    }

    @Test
    public void launchShowsVersionAndNoReader() {
        BluetoothChat chat = open(BluetoothChat.class);
        assertEquals("Version 1.0", ((TextView) chat.findViewById(R.id.tv_demo_version)).getText().toString());
        assertEquals(R.drawable.asreader_log_off, image(chat, R.id.iv_applogo));
        assertEquals(R.drawable.battery, image(chat, R.id.iv_battery));
    }

    @Test
    public void launchReconnectsTheSavedReaderOnly() throws Exception {
        open(BluetoothChat.class);
        // With nothing saved, no connection or command should follow even after a short wait.
        Thread.sleep(300);
        assertNull(AsFingerSDK.getInstance().connectedDevice());
        assertEquals("", reader.received());

        connectedChat();
        assertEquals(StandInReader.NAME + " connected", ShadowToast.getTextOfLatestToast());
        // The first command sent after connecting reads the battery.
        assertTrue(reader.received().startsWith("%%ELECT-QUANT"));
    }

    @Test
    public void scanButtonsNeedAReader() {
        BluetoothChat chat = open(BluetoothChat.class);
        click(chat, R.id.bt_startscan);
        assertEquals("No reader is connected", ShadowToast.getTextOfLatestToast());
        // Cleared so the next check only passes if the stop button shows its own toast.
        ShadowToast.reset();
        click(chat, R.id.bt_stopscan);
        assertEquals("No reader is connected", ShadowToast.getTextOfLatestToast());
        assertEquals("", reader.received());
    }

    @Test
    public void startScanRestartsTheTrigger() {
        BluetoothChat chat = connectedChat();
        click(chat, R.id.bt_stopscan);
        click(chat, R.id.bt_startscan);
        waitFor(() -> rows(chat).equals("4711|"));
        // The sequence is the battery read from connecting, then TRIG-OFF from the stop button,
        // then TRIG-OFF and TRIG-ON from the start button. The reader answers with its barcode,
        // which appears as one row.
        assertEquals("%%ELECT-QUANT%%TRIG-OFF%%TRIG-OFF%%TRIG-ON", reader.received());
    }

    @Test
    public void barcodesAreDecodedWithThePickedCharset() {
        BluetoothChat chat = connectedChat();
        // The reader's next barcode is set before picking the charset. Rows accumulate, so the
        // second wait expects both decoded strings.
        reader.barcode = "日本語".getBytes(Charset.forName("UTF-8"));
        click(chat, R.id.rbutf8);
        click(chat, R.id.bt_startscan);
        waitFor(() -> rows(chat).equals("日本語|"));
        reader.barcode = "ｶﾅ漢字".getBytes(Charset.forName("Shift_JIS"));
        click(chat, R.id.rbshiftjis);
        click(chat, R.id.bt_startscan);
        waitFor(() -> rows(chat).equals("日本語|ｶﾅ漢字|"));
    }

    @Test
    public void clearEmptiesTheList() {
        BluetoothChat chat = connectedChat();
        click(chat, R.id.bt_startscan);
        waitFor(() -> rows(chat).equals("4711|"));
        click(chat, R.id.bt_clear);
        assertEquals("", rows(chat));
    }

    @Test
    public void batteryLevelPicksTheIcon() {
        reader.battery = 60;
        BluetoothChat chat = connectedChat();
        // A battery level of 60 shows the battery3 image.
        assertEquals(R.drawable.battery3, image(chat, R.id.iv_battery));
    }

    @Test
    public void emptyBatteryIsToldAndKeepsTheIcon() {
        reader.battery = 0;
        BluetoothChat chat = connectedChat();
        assertEquals("The reader's battery is empty", ShadowToast.getTextOfLatestToast());
        // At 0 the screen shows a toast and does not switch to the battery0 image.
        assertNotEquals(R.drawable.battery0, image(chat, R.id.iv_battery));
    }

    @Test
    public void firmwareReplyIsListed() {
        BluetoothChat chat = connectedChat();
        AsFingerSDK.getInstance().getFirmwareVersion();
        waitFor(() -> rows(chat).equals("AsReader Finger-Type:V1.0|"));
    }

    @Test
    public void settingOpensAndBackKeepsTheAppRunning() {
        BluetoothChat chat = open(BluetoothChat.class);
        click(chat, R.id.ib_setting);
        assertEquals(Setting.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // Back is consumed and moves the task to the background instead of finishing the screen.
        assertTrue(chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(chat).isTaskMovedToBack());
        assertFalse(chat.isFinishing());
    }
}
