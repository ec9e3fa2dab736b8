/*
 * Pages through a car's images with one fragment per page. Each fragment is built from the car id
 * and a 1-based image number, which is the page index plus one. The page count is read from
 * ActivityViewCar's static pageCount each time the adapter asks for it.
 */
package tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zallemex.carlovers.ActivityViewCar;
import com.zallemex.carlovers.R;

/**
 * The images of the car in "car_id", swiped one by one, starting at the 1-based "imgID".
 */
public class ActivityImageSlider extends TitledActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String carId = getIntent().getStringExtra("car_id");
        ViewPager2 pager = new ViewPager2(this);
        // Gives the pager a view id, which the fragment-based adapter relies on to attach and
        // restore its pages.
        pager.setId(R.id.view_pager);
        setContentView(pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new ActivityViewCar.CarImageFragment().newInstance(carId, position + 1);
            }

            @Override
            public int getCount() {
                return ActivityViewCar.pageCount;
            }
        });
        // Converts the 1-based extra into a page index. An imgID of 3 opens page 2, and a missing
        // extra defaults to 1, which opens page 0.
        pager.setCurrentItem(getIntent().getIntExtra("imgID", 1) - 1);
    }
}
