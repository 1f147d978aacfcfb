package com.garmetra.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetra.asfinger.BluetoothChat;
import com.garmetra.asfinger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Does the phone's part: starts the app under Robolectric as a phone would, through the whole
 * lifecycle of its launcher activity, with the stand-in reader in range and saved as the last
 * reader. Then prints what the screen shows and writes a picture of it to target/screen.png.
 * Run with: mvn -B test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    @Test
    public void start() throws Exception {
        StandInReader reader = new StandInReader("00:11:22:33:44:55", 80, "V1.0",
                "4711".getBytes(StandardCharsets.US_ASCII));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("BluetoothDevice", Context.MODE_PRIVATE).edit()
                .putString("address", reader.device.getAddress()).putInt("type", 2).commit();

        BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println(((TextView) chat.findViewById(R.id.tv_demo_version)).getText());
        ListView rows = chat.findViewById(R.id.in);
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println(rows.getItemAtPosition(i));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        View screen = chat.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reader.close();
    }
}
