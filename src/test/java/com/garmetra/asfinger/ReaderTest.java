/*
 * Base for the app's Robolectric tests. Before each test it resets DeviceBluetooth's non-final
 * static fields and sets SearchAcitvity's deviceType to spp. It also builds a new StandInReader at
 * ADDRESS with battery 80, firmware V1.0 and barcode 4711. After each test it disconnects the SDK,
 * stops every activity started through launch() and closes the reader. waitFor() lets work posted
 * to the main looper run until a condition holds.
 */
package com.garmetra.asfinger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garmetra.asfingersdk.AsFingerSDK;
import com.garmetra.asfingersdk.device.Bluetooth.DeviceBluetooth;
import com.garmetra.asfingersdk.type.DeviceType;
import com.garmetra.stub.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up: the stand-in reader in range, and the SDK's static state as on a fresh start,
 * since Robolectric keeps static fields from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    StandInReader reader;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void freshStart() throws Exception {
        for (Field field : DeviceBluetooth.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                field.setAccessible(true);
                // Booleans go back to false and every other non-final static goes to null. Final
                // fields are left alone.
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        ReflectionHelpers.setStaticField(SearchAcitvity.class, "deviceType", DeviceType.spp);
        reader = new StandInReader(ADDRESS, 80, "V1.0", "4711".getBytes(StandardCharsets.US_ASCII));
    }

    @After
    public void shutDown() {
        // The SDK link is ended before the activities stop and the reader closes.
        AsFingerSDK.getInstance().disconnect();
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop();
        }
        reader.close();
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // shutDown() can stop it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    <T extends Activity> T open(Class<T> type) {
        return launch(type, null).get();
    }

    static void saveReader(int type) {
        // commit() writes synchronously, so an activity opened next reads the saved address and
        // type.
        RuntimeEnvironment.getApplication().getSharedPreferences("BluetoothDevice", Context.MODE_PRIVATE)
                .edit().putString("address", ADDRESS).putInt("type", type).commit();
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the registered receivers before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's threads post to it. */
    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 5 seconds. Before each check it idles the main looper, so
        // callbacks posted from other threads get delivered.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
