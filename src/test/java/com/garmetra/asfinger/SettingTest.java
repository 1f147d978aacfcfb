package com.garmetra.asfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garmetra.asfingersdk.AsFingerSDK;
import com.garmetra.asfingersdk.type.DeviceType;
import com.garmetra.stub.StandInReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends ReaderTest {

    @Test
    public void buttonsOpenSearchAndInformation() {
        Setting setting = open(Setting.class);
        setting.findViewById(R.id.bt_search).performClick();
        Intent search = shadowOf(setting).getNextStartedActivity();
        assertEquals(SearchAcitvity.class.getName(), search.getComponent().getClassName());
        launch(SearchAcitvity.class, search);

        setting.findViewById(R.id.bt_basic_information).performClick();
        Intent information = shadowOf(setting).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), information.getComponent().getClassName());
        launch(InformationActivity.class, information);

        setting.findViewById(R.id.ib_back).performClick();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void connectionStatesAreToasted() throws Exception {
        open(Setting.class);
        AsFingerSDK sdk = AsFingerSDK.getInstance();
        ShadowBluetoothSocket link = shadowOf(reader.socket());
        link.blockConnect();
        sdk.connect(reader.device, DeviceType.spp);
        sdk.connect(reader.device, DeviceType.spp);
        waitFor(() -> "Connecting to the reader…".equals(ShadowToast.getTextOfLatestToast()));

        link.unblockConnect();
        waitFor(() -> (StandInReader.NAME + " connected").equals(ShadowToast.getTextOfLatestToast()));

        sdk.disconnect();
        waitFor(() -> "Reader disconnected".equals(ShadowToast.getTextOfLatestToast()));
    }
}
