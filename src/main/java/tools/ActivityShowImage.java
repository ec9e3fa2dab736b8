/*
 * Fills the layout's single image view with the picture named by the "imgID" extra, loading it
 * through AppUtils.
 */
package tools;

import android.os.Bundle;
import android.widget.ImageView;

import com.zallemex.carlovers.R;

/**
 * Shows one image full screen, named by the "imgID" extra (e.g. "c12" for a company).
 */
public class ActivityShowImage extends TitledActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment);
        AppUtils.loadImage(this, getIntent().getStringExtra("imgID"), (ImageView) findViewById(R.id.img), false);
    }
}
