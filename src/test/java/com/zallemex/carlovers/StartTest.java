/*
 * Without any server, the splash leads to the companies list built from the shipped database
 * alone: three companies, with the first company's name and the side menu's size text checked.
 */
package com.zallemex.carlovers;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void splashOpensTheCompaniesListOfTheShippedDatabase() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        splash.onWindowFocusChanged(true);
        // The splash starts the list only after main-looper time is advanced; 750 ms is the time
        // this test allows before looking for the started activity.
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);

        Intent next = nextStarted(splash, ActivityCompaniesList.class);
        ActivityCompaniesList list = open(ActivityCompaniesList.class, next);
        ListView companies = list.findViewById(R.id.listView);
        assertEquals(3, companies.getAdapter().getCount());
        assertEquals("Ford", ((ActivityCompaniesList.Company) companies.getAdapter().getItem(0)).name);
        assertEquals("DB 5", text(list.getWindow().getDecorView(), R.id.txtDbSize));
    }
}
