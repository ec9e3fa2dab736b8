/*
 * Shows the settings screen: the date part of the last sync time, a row that starts a sync when
 * the network is available, and a switch that stores the isFastMode preference ActivitySplash
 * reads at start-up. The date is the first 10 characters of the stored value, so that value must
 * be at least 10 characters long.
 */
package com.zallemex.carlovers;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tools.AppUtils;
import tools.SyncManager;
import tools.TitledActivity;

public class ActivitySetting extends TitledActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        setHeaderTitle(getString(R.string.settings));

        ((TextView)findViewById(R.id.txtLastSyncDate)).setText(G.getLastSyncDate().substring(0,10));
        findViewById(R.id.lytSync).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Without a network only a toast is shown; otherwise a sync starts and the
                // progress bar appears.
                if (!AppUtils.isNetworkAvailable())
                    AppUtils.showToast(getString(R.string.noInternet));
                else {
                    SyncManager.startSync(ActivitySetting.this);
                    findViewById(R.id.progressBarSync).setVisibility(View.VISIBLE);
                }
            }
        });

        Switch switchView = (Switch) findViewById(R.id.switchFastMode);

        // The switch starts from the stored value, false when unset.
        switchView.setChecked(G.getPreferences().getBoolean("isFastMode", false));

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Each toggle writes the new state; apply saves it in the background.
                if(isChecked)
                    G.getPreferences().edit().putBoolean("isFastMode", true).apply();
                else
                    G.getPreferences().edit().putBoolean("isFastMode", false).apply();
            }
        });

    }

}
