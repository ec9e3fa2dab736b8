/*
 * Base activity that applies a transparent-background theme and attaches Slidr with
 * AppUtils.buildDefaultConfig before the subclass sets its content, so a swipe can close it.
 * Subclasses call setHeaderTitle once their layout exists; it fills txtTitle, makes txtBack finish
 * the activity, and reapplies fonts to the whole window.
 */
package tools;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;
import com.zallemex.carlovers.R;

public class TitledActivity extends AppCompatActivity {


    public void setHeaderTitle(String title) {
        if (findViewById(R.id.txtTitle) != null)
            ((TextView) findViewById(R.id.txtTitle)).setText(title);
        if (findViewById(R.id.txtBack) != null) {
            findViewById(R.id.txtBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((TextView) findViewById(R.id.txtBack)).setText(getString(R.string.back));
            findViewById(R.id.txtBack).setRotation(180);
        }
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place when the window is created.
        setTheme(R.style.AppTheme_transparent_bg);
        super.onCreate(savedInstanceState);
        Slidr.attach(this, AppUtils.buildDefaultConfig());
    }

}
