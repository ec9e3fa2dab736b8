/*
 * Sets up the shared root layout with a pulsing heart, the app name as title and the app fonts. It
 * also records in preferences that this screen has been opened.
 */
package com.zallemex.carlovers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import tools.AppUtils;

public class ActivityListOne extends AppCompatActivity implements View.OnClickListener {

    LinearLayout contentLayout;

    void setUpViews() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root);

        contentLayout = (LinearLayout) findViewById(R.id.lytAll);

        setUpViews();
        Animation a = AnimationUtils.loadAnimation(this, R.anim.pulse);
        findViewById(R.id.txtHeart).startAnimation(a);

        findViewById(R.id.txtHeart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Written on every creation. apply() updates the in-memory preferences at once and writes
        // them to disk in the background.
        G.getPreferences().edit().putBoolean("isSecondTime", true).apply();
        TextView titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(getText(R.string.app_name));
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }
}
