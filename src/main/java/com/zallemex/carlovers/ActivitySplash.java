/*
 * Splash screen that starts a data sync, initialises mobile ads and schedules a recurring
 * VersionCheck service, then moves on to ActivityCompaniesList. It leaves at once in fast mode, on
 * the first touch, or 750 ms after the window first gains focus. The touched flag stops the
 * delayed open from launching the list again after a touch has already done so.
 */
package com.zallemex.carlovers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

import tools.AppUtils;
import tools.SyncManager;
import tools.VersionCheck;

public class ActivitySplash extends AppCompatActivity {

    boolean fastMode;

    boolean touched = false;

    boolean navigateOnFocus = true;

    RelativeLayout layoutBack;

    ViewSwitcher viewSwitcher;

    int counter = 0;

    public void openCompaniesList(){
        if(!touched) {
            startActivity(new Intent(ActivitySplash.this, ActivityCompaniesList.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dark);

        SyncManager.startSync(this);

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        Calendar cal = Calendar.getInstance();

        Intent intent = new Intent(this, VersionCheck.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every launch,
        // so AlarmManager replaces the earlier alarm rather than adding another.
        PendingIntent pintent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // First fires at the current time, then about every four hours; inexact repeating lets the
        // system batch it and RTC_WAKEUP wakes the device.
        if(alarm != null)
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    AlarmManager.INTERVAL_HOUR * 4, pintent);

        fastMode = G.getPreferences().getBoolean("isFastMode", false);

        // finish() only schedules the close, so the rest of onCreate still runs.
        if(fastMode)
            openCompaniesList();

        layoutBack = (RelativeLayout)findViewById(R.id.lytBack);

        viewSwitcher=(ViewSwitcher)findViewById(R.id.viewSwitcher1);

        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A press opens the list at once and sets touched, so the pending delayed open does
        // nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched = true;
            startActivity(new Intent(ActivitySplash.this, ActivityCompaniesList.class));
            finish();
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only the first focus gain posts the delayed open; touched guards against it.
        if(hasFocus && navigateOnFocus) {
            navigateOnFocus = false;
            Handler handler=new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCompaniesList();
                }
            },750);


        }
    }
}
