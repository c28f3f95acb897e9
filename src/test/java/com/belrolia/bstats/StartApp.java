package com.belrolia.bstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belrolia.bstats.util.Config;

import cloudserver.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in its host, Robolectric. It launches the
 * manifest's launcher activity as Android does, follows the activities it opens, runs the
 * services the app starts, prints the texts on the screen and saves a picture of the window to
 * target/screen.png. The cloud server stand-in runs on the loopback address meanwhile.
 * This is the host's part, not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.start(0);
        Config.get(Host.app()).setCloudUrl(server.getUrl());
        try {
            Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
            Activity activity = null;
            while (intent != null) {
                System.out.println("Starting " + intent.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                Host.idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            Host.runStartedServices();

            View root = activity.getWindow().getDecorView();
            System.out.println("---- " + activity.getTitle() + " ----");
            System.out.print(Host.texts(root));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/screen.png");
        } finally {
            server.stop();
        }
    }

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }
}
