/*
 * Runs the whole start path and dumps what the user would see. The splash gets window focus, then
 * 750 ms of main-looper time lets it start the companies list. That list is reloaded once the
 * splash's sync has stored lastSyncDate. The test asserts nothing: it prints the texts and writes
 * a PNG drawn in native graphics mode. It fails only on an exception, for instance when the target
 * directory does not exist.
 */
package com.zallemex.carlovers;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app as a user opens it (README: start): the stub server, then ActivitySplash through G to
 * the companies list, whose texts are printed and whose picture is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppRun {

    @Test
    public void start() throws Exception {
        startServer();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        splash.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        ActivityCompaniesList list = open(ActivityCompaniesList.class, nextStarted(splash, ActivityCompaniesList.class));
        // the sync that the splash started brings the server's new companies
        waitUntil(() -> G.getPreferences().contains("lastSyncDate"));
        // The list was opened before the sync ended, so it is loaded again to pick up the server's
        // new companies.
        list.loadCompanies();
        ListView companies = list.findViewById(R.id.listView);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View screen = list.getWindow().getDecorView();
        System.out.println("== " + text(screen, R.id.txtTitle) + " ==");
        for (int i = 0; i < companies.getAdapter().getCount(); i++)
            System.out.println("  " + ((ActivityCompaniesList.Company) companies.getAdapter().getItem(i)).name);
        System.out.println("side menu: " + text(screen, R.id.txtDbSize) + ", version " + text(screen, R.id.txtVersionCode));
        ViewGroup menu = list.findViewById(R.id.lytAll);
        for (int i = 0; i < menu.getChildCount(); i++)
            System.out.println("  " + ((TextView) menu.getChildAt(i).findViewById(R.id.txtTitle)).getText());

        // The bitmap takes the laid-out size of the decor view. PNG is lossless, so the quality
        // value 100 has no effect on it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }
}
