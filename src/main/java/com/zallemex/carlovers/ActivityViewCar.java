/*
 * Shows one car's detail screen. It has a pager of car images that advances on a timer, specs read
 * from the local cars table, a favourite toggle, and a star rating and have/had/want counters kept
 * on a server. onCreate binds the views, wires the listeners and starts the slide timer. It then
 * calls loadHaveCar, loadRating and loadCarDetails, all keyed by the car_id intent extra held in
 * carId. The network paths post to have_car.php or rate.php through Volley, share the progressBar3
 * spinner and lock the rating bar until a response or error arrives. This device's rating and
 * have/had/want choice are stored under keys built from carId, so a later choice is sent as a
 * change rather than a new vote.
 */
package com.zallemex.carlovers;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONException;
import org.json.JSONObject;

import tools.ActivityImageSlider;
import tools.AdManager;
import tools.AppUtils;
import tools.ExpandableTextView;
import tools.ViewPager2;

/**
 * Handles the back, comment, share and favourite clicks itself through onClick. Every other
 * listener is an anonymous class made in onCreate.
 */
public class ActivityViewCar extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set once from the intent in onCreate. The pager fragments, the SQL lookup, every request
     * parameter and the stored keys such as "car"+carId and "have_car"+carId are all built from
     * it.
     */
    String carId;
    String carName;
    /**
     * Number of image pages the adapter reports, so every car is shown with exactly this many
     * images, numbered 1 to 5.
     */
    public static int pageCount = 5;
    /**
     * Replaced by a new Timer on every slide tick. onPause cancels whichever one is current.
     */
    Timer slideTimer;
    MaterialRatingBar ratingBar;
    ImageView carImage;
    ViewPager2 imagePager;
    CarImagePagerAdapter pagerAdapter;
    TextView titleView, backView, favButton;
    ExpandableTextView descView;
    LinearLayout buttonToggle;
    /**
     * Kept in a field so enableRating can reattach the same listener after disableRating has
     * removed it.
     */
    RatingBar.OnRatingBarChangeListener ratingChangeListener;
    TextSwitcher allVotesSwitcher, rateSwitcher, haveSwitcher, hadSwitcher, wantSwitcher;
    /**
     * 1 when the car is marked favourite, otherwise 0. It is read from the fav column and flipped
     * in onClick.
     */
    int favorite;
    Toolbar toolbar;
    AppBarLayout appBar;
    CollapsingToolbarLayout collapsingToolbar;
    TextView productionView, manufacturerView, designerView, classView, bodyStyleView,
            engineView, powerOutputView, engineKwView, torqueView,transmissionView,
        lengthView, widthView, heightView, weightView,
            wheelbaseView, zeroToHundredView, maxSpeedView,fuelAverageView,
            tiresView, doorsView, seatsView, fuelCapacityView, priceView;
    /**
     * One pager page. It shows image number imgID for a car and opens the full-screen slider at
     * that image when tapped.
     */
    public static class CarImageFragment extends Fragment{
        /**
         * Starts at 1, but onCreateView always overwrites it from the "imgID" argument.
         */
        int imageIndex=1;
        String carId;
        ImageView imageView;
        ProgressBar progressBar;
        String imageName;
        View.OnClickListener imageClickListener;
        @Override
        public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle mSavedInstanceState) {
            View view = mInflater.inflate(R.layout.fragment,mContainer,false);
            this.imageView = (ImageView) view.findViewById(R.id.img);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            // The arguments are the ones set by newInstance. A fragment built any other way has
            // none.
            carId = getArguments().getString("car_id");
            imageIndex = getArguments().getInt("imgID");
            // For car "12", page 3 this gives "i12_3". The same name is looked up as a drawable or
            // used as the remote file name.
            imageName = "i"+carId+"_"+imageIndex;
            // This listener is attached to the image only in onResourceReady, so a page whose
            // image failed to load never opens the slider. It is made before the load, as a
            // cached image is delivered at once.
            imageClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ActivityImageSlider.class);
                    intent.putExtra("imgID", imageIndex);
                    intent.putExtra("car_id", carId);
                    startActivity(intent);
                }
            };
            loadImage();
            return view;
        }
        /**
         * Despite being an instance method it builds and returns a separate fragment, so the
         * receiver created in getItem is discarded. The arguments bundle is kept by the fragment
         * manager, so the values return after the fragment is recreated.
         */
        public CarImageFragment newInstance(String car_id,int index) {
            CarImageFragment carImageFragment = new CarImageFragment();
            Bundle args = new Bundle();
            args.putString("car_id",car_id);
            args.putInt("imgID",index);
            carImageFragment.setArguments(args);
            return carImageFragment;
        }
        /**
         * Loads the page image into imageView and hides the spinner whether the load succeeds or
         * fails.
         */
        void loadImage() {
            RequestListener<Drawable> requestListener = new RequestListener <Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target <Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    // Returning false lets Glide go on and update the target as usual, here
                    // showing nothing on failure.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target <Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setOnClickListener(imageClickListener);
                    return false;
                }
            };
            // centerInside scales the whole picture to fit without cropping. DiskCacheStrategy.ALL
            // caches both the source and the resized image, so paging back does not download
            // again.
            RequestOptions option = new RequestOptions().centerInside().diskCacheStrategy(DiskCacheStrategy.ALL);
            // bundled drawable first, otherwise the image is fetched from the server
            int id = getResources().getIdentifier(imageName, "drawable", getString(R.string.packageName));
            // getIdentifier returns 0 when no drawable has that name, so only a bundled image
            // takes this branch.
            if(id>0){
                Glide.with(this)
                        .load(id)
                        .apply(option)
                        .listener(requestListener)
                        .into(imageView);
            }
            else{
                // The URL is the imgURL string resource followed by the image name and ".jpg".
                Glide.with(this)
                        .load(getString(R.string.imgURL) + imageName + ".jpg")
                        .apply(option)
                        .listener(requestListener)
                        .into(imageView);
            }
        }
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

        }
    }
    /**
     * FragmentStatePagerAdapter keeps only the state of off-screen pages, so fragments far from
     * the current page are destroyed and rebuilt through getItem.
     */
    private class CarImagePagerAdapter extends FragmentStatePagerAdapter{
        CarImagePagerAdapter(FragmentManager fm){
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            CarImageFragment carImageFragment = new CarImageFragment();
            return carImageFragment.newInstance(carId,position+1);
        }
        @Override
        public int getCount() {
            return pageCount;
        }
    }
    /**
     * A value of 1 gives the filled style and plays a fade-in. Any other value restores the
     * selector styles, which change colour when pressed.
     */
    public void updateFavIcon(int isFav){
        if(isFav==1) {
            favButton.setClickable(true);
            favButton.setBackgroundResource(R.drawable.circle_atention_color);
            favButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            Animation in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            favButton.startAnimation(in);
        }
        else {
            favButton.setTextColor(getResources().getColorStateList(R.color.selector_dark_to_attention));
            favButton.setBackgroundResource(R.drawable.selector_transparent_to_dark);
        }
    }
    /**
     * Fills the spec views from the row whose car_id equals carId. Each matching row overwrites
     * the views. With no row, the views keep their layout text and carName keeps its earlier
     * value.
     */
    void loadCarDetails(){
        Cursor newCursor = G.getDatabase().rawQuery("select * from cars where car_id = ?", new String[]{String.valueOf(carId)});
        while (newCursor.moveToNext()) {
            AppUtils.getRowString(newCursor, "car_id");
            carName = AppUtils.getRowString(newCursor, "Name");
            String prodStr = AppUtils.getRowString(newCursor, "Production");
            productionView.setText(prodStr);

            String manufacturerStr = AppUtils.getRowString(newCursor, "Manufacturer");
            manufacturerView.setText(manufacturerStr);

            String designerStr = AppUtils.getRowString(newCursor, "Designer");
            designerView.setText(designerStr);

            String classStr = AppUtils.getRowString(newCursor, "Class");
            classView.setText(classStr);

            String bodyStr = AppUtils.getRowString(newCursor, "Body_style");
            bodyStyleView.setText(bodyStr);

            String engineStr = AppUtils.getRowString(newCursor, "Engine");
            engineView.setText(engineStr);

            String powerStr = AppUtils.getRowString(newCursor, "PowerOutput");
            powerOutputView.setText(powerStr);

            String engineKwStr = AppUtils.getRowString(newCursor, "EngineKw");
            engineKwView.setText(engineKwStr);

            String torqueStr = AppUtils.getRowString(newCursor, "Torque");
            torqueView.setText(torqueStr);

            String transmissionStr = AppUtils.getRowString(newCursor, "Transmission");
            transmissionView.setText(transmissionStr);

            String wheelbaseStr = AppUtils.getRowString(newCursor, "Wheelbase");
            wheelbaseView.setText(wheelbaseStr);

            String lengthStr = AppUtils.getRowString(newCursor, "Length");
            lengthView.setText(lengthStr);

            String widthStr = AppUtils.getRowString(newCursor, "Width");
            widthView.setText(widthStr);

            String heightStr = AppUtils.getRowString(newCursor, "Height");
            heightView.setText(heightStr);

            String weightStr = AppUtils.getRowString(newCursor, "Weight");
            weightView.setText(weightStr);

            // The column name is used as it stands and is shown in the zero-to-hundred view.
            String zeroStr = AppUtils.getRowString(newCursor, "sefrSad");
            zeroToHundredView.setText(zeroStr);

            String priceStr = AppUtils.getRowString(newCursor, "price");
            priceView.setText(priceStr);

            String doorsStr = AppUtils.getRowString(newCursor, "Doors");
            doorsView.setText(doorsStr);

            String seatsStr = AppUtils.getRowString(newCursor, "Seats");
            seatsView.setText(seatsStr);

            String fuelTankStr = AppUtils.getRowString(newCursor, "FuelCapacity");
            fuelCapacityView.setText(fuelTankStr);

            String maxSpeedStr = AppUtils.getRowString(newCursor, "MaxSpeed");
            maxSpeedView.setText(maxSpeedStr);

            String fuelAverageStr = AppUtils.getRowString(newCursor, "FuelAverage");
            fuelAverageView.setText(fuelAverageStr);

            String tiresStr = AppUtils.getRowString(newCursor, "Tires");
            tiresView.setText(tiresStr);

            String desc = AppUtils.getRowString(newCursor, "extraInfo");
            AppUtils.getRowString(newCursor, "company_id");
            favorite = AppUtils.getRowInt(newCursor, "fav");
            titleView.setText(carName);
            updateFavIcon(favorite);
            // A description shorter than 2 characters hides the whole description card rather than
            // showing an empty one.
            if(desc.length()<2)
                findViewById(R.id.descCard).setVisibility(View.GONE);
            else {
                findViewById(R.id.descCard).setVisibility(View.VISIBLE);
                descView.setText(desc);
            }
        }
        newCursor.close();
     }
    /**
     * Reads the current have/had/want totals for this car. Without a network it only shows a toast
     * and hides the spinner.
     */
    void loadHaveCar(){
        if(!AppUtils.isNetworkAvailable()){
            AppUtils.showToast(getString(R.string.noInternet));
            findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
            return;
        }
        // The rating bar stays locked until this request answers or fails. Both paths call
        // enableRating.
        disableRating();
        String url = getString(R.string.appURL) + "have_car.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String have = jsonObject.getString("have");
                    String had = jsonObject.getString("had");
                    String want = jsonObject.getString("want");
                    // Only updates the counters when all three keys are present. A JSONException
                    // skips the update but still unlocks the rating bar below.
                    showHaveHadWant(have, had, want);
                } catch (JSONException e) {
                }
                enableRating();
                findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {
                findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
                enableRating();
            }
        }) {
            @Override
            protected Map <String, String> getParams() {
                Map <String, String> params = new HashMap <String, String>();
                params.put("charset", "utf-8");
                params.put("action", "read_have");
                params.put("car_id", "" + carId);
                return params;
            }
        };
        // A 7000 ms timeout with 1 retry and a backoff multiplier of 1, so the retry also waits
        // 7000 ms: at most about 14 seconds in all.
        int MY_SOCKET_TIMEOUT_MS = 7000;
        strReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                1,
                1.f));
        // Adding request to request queue
        G.getInstance().addToRequestQueue(strReq, "");
    }
    /**
     * Makes each view of the switcher a centred TextView in the dark primary colour. New text
     * slides down in and the old text slides up out.
     */
    void setupSwitcher(final TextSwitcher switcher){
        switcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                // getDimension returns pixels. Dividing by density turns it back into dp, and
                // setTextSize reads that number as sp. At density 2 a 20 px dimension becomes size
                // 10.
                int fontSize = (int) (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);
                TextView myText = new TextView(ActivityViewCar.this);
                myText.setGravity(Gravity.CENTER);
                myText.setTextSize(fontSize);
                myText.setTextColor(ContextCompat.getColor(ActivityViewCar.this, R.color.colorPrimaryDark));
                myText.setAlpha(0.8f);
                myText.setTag("m");
                return myText;
            }
        });
        Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
    }
    /**
     * With rate "4.2" and votes "15" this shows "4.2 Score (15 Voters)".
     */
    void showVotes(String rate, String votes){
        String str = rate+" Score (" + votes+" Voters)";
        allVotesSwitcher.setText(str);
    }
    /**
     * Compares with the text on screen so that a counter whose value has not changed is not
     * animated again.
     */
    void showHaveHadWant(String have, String had, String want){
        // The casts hold because every switcher given to setupSwitcher gets a factory that makes
        // TextViews.
        String currentHave = ((TextView) haveSwitcher.getCurrentView()).getText().toString();
        String currentHad = ((TextView) hadSwitcher.getCurrentView()).getText().toString();
        String currentWant = ((TextView) wantSwitcher.getCurrentView()).getText().toString();
        if(!currentHave.equals(have))
            haveSwitcher.setText(have);
        if(!currentHad.equals(had))
            hadSwitcher.setText(had);
        if(!currentWant.equals(want))
            wantSwitcher.setText(want);
    }
    /**
     * Kept as fields because Volley calls getParams later, when the request is sent, and it reads
     * them then.
     */
    int hadDelta, wantDelta, haveDelta;
    /**
     * The choice last stored for this car: 0 for none, 1 for have, 2 for had, 3 for want.
     */
    int haveStatus;
    /**
     * Sends this device's change of choice as three deltas, each -1, 0 or 1. Example: from had (2)
     * to want (3) sends have_car 0, had_car -1 and want_car 1.
     */
    void setHaveCar(final int haveValue){
        if(!AppUtils.isNetworkAvailable()){
            AppUtils.showToast(getString(R.string.noInternet));
            findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
            return;
        }
        haveStatus = G.getPreferences().getInt("have_car"+carId,0);
        // Tapping the card already chosen sends nothing. The request and the spinner are skipped.
        if(haveStatus == haveValue)
            return;
        haveDelta = 0;
        hadDelta = 0;
        wantDelta = 0;
        findViewById(R.id.progressBar3).setVisibility(View.VISIBLE);
        // the previous choice is taken back, the new one is counted
        if(haveStatus==1)
            haveDelta=-1;
        else if(haveStatus==2)
            hadDelta=-1;
        else if(haveStatus==3)
            wantDelta=-1;
        // A haveValue outside 1..3 leaves every delta from the old choice at -1 or 0, which only
        // takes the old choice back.
        if(haveValue==1)
            haveDelta=1;
        else if(haveValue==2)
            hadDelta=1;
        else if(haveValue==3)
            wantDelta=1;
        String url = getString(R.string.appURL) + "have_car.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                Log.i("herhwrr","read rate string = "+response);
                try {
                    // Starts a fresh read of the totals. The new choice is stored only once the
                    // server has answered, so a failed send lets the same tap be tried again.
                    loadHaveCar();
                    G.getPreferences().edit().putInt("have_car"+ carId,haveValue).apply();
                        JSONObject jsonObject = new JSONObject(response);
                        String have = jsonObject.getString("have");
                        String had = jsonObject.getString("had");
                        String want = jsonObject.getString("want");
                        showHaveHadWant(have, had, want);
                } catch (JSONException e) {
                }
                findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {
                findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
                enableRating();
            }
        }) {
            @Override
            protected Map <String, String> getParams() {
                Map <String, String> params = new HashMap <String, String>();
                params.put("charset", "utf-8");
                params.put("action", "send_have");
                params.put("have_car",""+haveDelta);
                params.put("had_car",""+hadDelta);
                params.put("want_car",""+wantDelta);
                params.put("car_id",""+carId);
                return params;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 7000;
        strReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                1,
                1.f));
        // Adding request to request queue
        G.getInstance().addToRequestQueue(strReq, "");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_car);
        // The ad manager is made first because the first onPause or a share uses it.
        adController = new AdManager(this);
        adController.showInterstitial(false);
        carId = getIntent().getStringExtra("car_id");
        favButton = (TextView) this.findViewById(R.id.txtFav);
        allVotesSwitcher = (TextSwitcher) findViewById(R.id.txtAllVotes);
        rateSwitcher = (TextSwitcher) findViewById(R.id.txtRate);
        productionView = (TextView) findViewById(R.id.txtProduction);
        manufacturerView = (TextView) findViewById(R.id.txtManufacturer);
        designerView = (TextView) findViewById(R.id.txtDesigner);
        classView = (TextView) findViewById(R.id.txtClass);
        bodyStyleView = (TextView) findViewById(R.id.txtBodyStyle);
        engineView = (TextView) findViewById(R.id.txtEngine);
        powerOutputView = (TextView) findViewById(R.id.txtPowerOutput);
        engineKwView = (TextView) findViewById(R.id.txtEngineKw);
        torqueView = (TextView) findViewById(R.id.txtTorque);
        transmissionView = (TextView) findViewById(R.id.txtTransmission);
        lengthView = (TextView) findViewById(R.id.txtLength);
        widthView = (TextView) findViewById(R.id.txtWidth);
        heightView = (TextView) findViewById(R.id.txtHeight);
        weightView = (TextView) findViewById(R.id.txtWeight);
        wheelbaseView = (TextView) findViewById(R.id.txtWheelbase);
        zeroToHundredView = (TextView) findViewById(R.id.txtto100);
        maxSpeedView = (TextView) findViewById(R.id.txtMaxSpeed);
        fuelAverageView = (TextView) findViewById(R.id.txtFuelAverage);
        tiresView = (TextView) findViewById(R.id.txtTires);
        doorsView = (TextView) findViewById(R.id.txtDoors);
        seatsView = (TextView) findViewById(R.id.txtSeats);
        fuelCapacityView = (TextView) findViewById(R.id.txtFuelCapacity);
        priceView = (TextView) findViewById(R.id.txtPrice);
        haveSwitcher = (TextSwitcher) findViewById(R.id.txtHave);
        hadSwitcher = (TextSwitcher) findViewById(R.id.txtHad);
        wantSwitcher = (TextSwitcher) findViewById(R.id.txtWant);
        backView = ((TextView) findViewById(R.id.txtBack));
        backView.setOnClickListener(this);
        // Maps each of the three cards to choice 1, 2 or 3 in setHaveCar.
        View.OnClickListener haveListener = new View.OnClickListener() {
            public void onClick(View view) {
                if(view.getId()==R.id.cardHave)
                    setHaveCar(1);
                else if(view.getId()==R.id.cardHad)
                    setHaveCar(2);
                else if(view.getId()==R.id.cardWant)
                    setHaveCar(3);
            }
        };
        findViewById(R.id.cardHave).setOnClickListener(haveListener);
        findViewById(R.id.cardHad).setOnClickListener(haveListener);
        findViewById(R.id.cardWant).setOnClickListener(haveListener);
        carImage = (ImageView) findViewById(R.id.img);
        ratingBar = (MaterialRatingBar) findViewById(R.id.ratingBar);
        backView = ((TextView) findViewById(R.id.txtBack));
        titleView = ((TextView) findViewById(R.id.txtTitle));
        descView = (ExpandableTextView) findViewById(R.id.txtDesc);
        buttonToggle = (LinearLayout) findViewById(R.id.button_toggle);
        appBar = (AppBarLayout) findViewById(R.id.appBar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imagePager = (ViewPager2) findViewById(R.id.view_pager);
        // Keeps one page on each side of the current one alive, so the neighbouring images are
        // already loaded when the timer or a swipe moves there.
        imagePager.setOffscreenPageLimit(1);
        findViewById(R.id.lytComment).setOnClickListener(this);
        findViewById(R.id.txtShare).setOnClickListener(this);
        findViewById(R.id.txtFav).setOnClickListener(this);
        pagerAdapter = new CarImagePagerAdapter(getSupportFragmentManager());
        imagePager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // The true argument makes the dot tabs follow the adapter if its pages change.
        tabLayout.setupWithViewPager(imagePager, true);
        toolbar.setPadding(0,0,0,0);
        toolbar.setContentInsetsAbsolute(0,0);
        // A step of 1 makes getRating a whole number, which onRatingUserChanged casts to int.
        ratingBar.setStepSize(1);
        ratingChangeListener = new RatingBar.OnRatingBarChangeListener() {
            // Fires for programmatic changes too, not only user ones. It is guarded by the
            // comparison in onRatingUserChanged.
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                onRatingUserChanged();
            }
        };
        // The listener is attached before the stored rating is set below. That setRating calls
        // onRatingUserChanged, but the stored and new ratings match, so nothing is sent.
        enableRating();
        startAutoSlide();
        setupSwitcher(haveSwitcher);
        setupSwitcher(hadSwitcher);
        setupSwitcher(wantSwitcher);
        allVotesSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                int fontSize = (int) (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);
                TextView myText = new TextView(ActivityViewCar.this);
                myText.setGravity(Gravity.CENTER);
                myText.setTextSize(fontSize);
                myText.setTextColor(Color.BLACK);
                return myText;
            }
        });
        Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        allVotesSwitcher.setInAnimation(in);
        allVotesSwitcher.setOutAnimation(out);
        rateSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                int fontSize = (int) (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);
                TextView myText = new TextView(ActivityViewCar.this);
                myText.setGravity(Gravity.CENTER);
                myText.setTextSize(fontSize);
                myText.setTextColor(Color.BLACK);
                return myText;
            }
        });
        Animation in2 = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        Animation out2 = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        rateSwitcher.setInAnimation(in2);
        rateSwitcher.setOutAnimation(out2);
        // 0 here means not yet rated, and the prompt text is shown instead of the thanks.
        int rate = G.getPreferences().getInt("car" + carId, 0);
        ratingBar.setRating(rate);
        if (rate == 0)
            rateSwitcher.setText(getString(R.string.rate_this_car));
        else
            rateSwitcher.setText(getString(R.string.tanx_for_rating));

       // Keeps only the RGB part of the primary colour as hex. The scroll listener puts an alpha
       // byte in front to fade the toolbar.
       String colorHex = Integer.toHexString(ContextCompat.getColor(this, R.color.colorPrimary) & 0x00FFFFFF);
        buttonToggle = (LinearLayout) findViewById(R.id.button_toggle);
        final TextView toggleText = (TextView) findViewById(R.id.text_toggle);
        buttonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is chosen from the state before toggle runs: an expanded text gets the
                // read-more label as it is about to close.
                toggleText.setText(descView.isExpanded() ?
                        getString(R.string.read_more) : getString(R.string.close));
                descView.toggle();
            }
        });
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                ActivityViewCar.this.verticalOffset = verticalOffset;
                int scrollRange = collapsingToolbar.getHeight() - toolbar.getHeight();
                int ratio = (scrollRange - Math.abs(verticalOffset)) * 255 / scrollRange - 255;
                int value = Math.abs(ratio);
                // The back label goes from black when expanded to white when fully collapsed.
                backView.setTextColor(Color.rgb(value, value, value));
                // Past 240 the title fades from black to light grey: 241..255 gives 16..240.
                if (value > 240) {
                    int titleValue = (value - 240) * 16;
                    titleView.setTextColor(Color.rgb(titleValue, titleValue, titleValue));
                } else {
                    titleView.setTextColor(Color.rgb(0, 0, 0));
                }
                // collapse progress becomes the alpha byte of the toolbar background
                String alpha = Integer.toString(value, 16);
                // Pads to two hex digits: value 10 gives "a", which becomes "0a". This makes
                // "#0a"+colorHex a valid ARGB string. Value 255 gives "ff", a fully opaque
                // toolbar.
                if (alpha.length() <= 1)
                    alpha = "0" + alpha;
                if (alpha.length() == 2) {
                    toolbar.setBackgroundColor(Color.parseColor("#" + alpha + colorHex));
                }
            }
        });

        // The three loads start after all listeners are set. The two requests share progressBar3
        // and the rating lock, and whichever answers first unlocks the bar.
        loadHaveCar();
        loadRating();
        loadCarDetails();
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }
    /**
     * Written by the scroll listener on every offset change.
     */
    int verticalOffset = 0;
    /**
     * Makes sure the call after the first share happens only once per screen.
     */
    boolean firstShare = true;
    AdManager adController;
    /**
     * Stops the image timer while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        slideTimer.cancel();
        // Only the first pause while G.initialized is false shows the interstitial. It then sets
        // the flag, so later pauses skip it.
        if(!G.initialized) {
            adController.showInterstitial(true);
            G.initialized = true;
        }
    }

    /**
     * Turns a star change into a request. A first rating of 4 sends (4, 4, 1). Changing from 4 to
     * 2 later sends (-2, 2, 0), the difference against the stored value.
     */
    void onRatingUserChanged(){
        // 10 means this car was never rated on this device
        int savedRating = G.getPreferences().getInt("car" + carId, 10);
        int newRating = (int) ratingBar.getRating();
        // Equal values send nothing. This covers the setRating made in onCreate with the stored
        // rating.
        if (savedRating != newRating) {
            if (savedRating == 10) {
                sendRating(newRating, newRating,1);
            } else {
                sendRating(newRating - savedRating, newRating,0);
            }
        }
    }
    /**
     * Reads the car's average rate and voter count. It locks the rating bar the same way
     * loadHaveCar does.
     */
    void loadRating(){
        if(!AppUtils.isNetworkAvailable()){
            AppUtils.showToast(getString(R.string.noInternet));
            findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
            return;
        }
        disableRating();
        String url = getString(R.string.appURL) + "rate.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String votes = jsonObject.getString("voters");
                    String rate = jsonObject.getString("rate");
                    showVotes(rate, votes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                enableRating();
                findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {
                findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
                enableRating();
            }
        }) {
            @Override
            protected Map <String, String> getParams() {
                Map <String, String> params = new HashMap <String, String>();
                params.put("charset", "utf-8");
                params.put("action", "read_rate");
                params.put("car_id", "" + carId);
                return params;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 7000;
        strReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                1,
                1.f));
        // Adding request to request queue
        G.getInstance().addToRequestQueue(strReq, "");
    }
    /**
     * Posts the rate change. sentRate is the delta or first rating, newRating is what is stored
     * locally on success, and firstTime is 1 for a first vote.
     */
    void sendRating(final int sentRate, final int newRating, final int firstTime){
        if(!AppUtils.isNetworkAvailable()){
            AppUtils.showToast(getString(R.string.noInternet));
            // Returns without touching the bar or the stored value, so the stars keep the new
            // position while the stored rating stays the same.
            return;
        }
        findViewById(R.id.progressBar3).setVisibility(View.VISIBLE);
        disableRating();
        String url = getString(R.string.appURL) + "rate.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String votes = jsonObject.getString("voters");
                    String rate = jsonObject.getString("rate");
                    showVotes(rate, votes);
                } catch (JSONException e) {
                }
                findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
                // The new rating is stored only after a response, even one that fails to parse. A
                // network error leaves the old value, so the next change is measured from it.
                G.getPreferences().edit().putInt("car" + carId, newRating).apply();
                enableRating();
                // A rating of 0 clears the prompt text. Any other rating shows the thanks text.
                if (newRating == 0)
                    rateSwitcher.setText("");
                else
                    rateSwitcher.setText(getString(R.string.tanx_for_rating));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error) {
                findViewById(R.id.progressBar3).setVisibility(View.INVISIBLE);
                enableRating();
            }
        }) {
            @Override
            protected Map <String, String> getParams() {
                Map <String, String> params = new HashMap <String, String>();
                params.put("charset", "utf-8");
                params.put("action", "send_rate");
                params.put("car_id", "" + carId);
                params.put("rate", "" + sentRate);
                params.put("firstTime", "" + firstTime);
                return params;
            }
        };
        int MY_SOCKET_TIMEOUT_MS = 7000;
        strReq.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                1,
                1.f));
        // Adding request to request queue
        G.getInstance().addToRequestQueue(strReq, "");
    }
    /**
     * Each tick runs one step and schedules the next 6000 ms later with a new Timer, so it keeps
     * going until onPause cancels the latest one.
     */
    void startAutoSlide(){
        slideTimer = new Timer();
        slideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, and the pager must be changed on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAutoSlide();
                        int currentItem = imagePager.getCurrentItem();
                        // The last page wraps to the first. With 5 pages, item 4 goes to 0 and
                        // item 2 goes to 3, both with smooth scrolling.
                        if (currentItem >= imagePager.getAdapter().getCount() - 1) {
                            imagePager.setCurrentItem(0, true);
                        } else {
                            imagePager.setCurrentItem(++currentItem, true);
                        }
                    }
                });
            }
        }, 6000);
    }
    /**
     * Removing the listener means no rating change is sent while a request is in flight.
     */
    void disableRating(){
        ratingBar.setOnRatingBarChangeListener(null);
        ratingBar.setClickable(false);
    }
    void enableRating(){
        ratingBar.setOnRatingBarChangeListener(ratingChangeListener);
        ratingBar.setClickable(true);
    }
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.txtBack:
                finish();
                break;
            case R.id.lytComment:
                intent = new Intent(this,ActivityComment.class);
                intent.putExtra("car_name",carName);
                intent.putExtra("car_id",carId);
                startActivity(intent);
                break;
            case R.id.txtFav:
                // Flips between 0 and 1, writes the value into the fav column for this car, then
                // restyles the button.
                favorite = favorite==1?0:1;
                G.getDatabase().execSQL("UPDATE cars SET fav = "+favorite+" WHERE car_id = ?", new Object[]{String.valueOf(carId)});
                updateFavIcon(favorite);
                break;
            case R.id.txtShare:
                shareCar();
                break;
        }
    }
    /**
     * Shares the car name with its first image. A bundled image is shared by resource URI.
     * Otherwise the image on screen is written to a file and that file is shared.
     */
    void shareCar(){
        adController.showInterstitial(true);
        // Looks for the same name that page 1 of the pager uses, "i"+carId+"_1".
        int id = getResources().getIdentifier("i"+carId+"_1", "drawable", getString(R.string.packageName));
        String shareBody = " \uD83C\uDFCE "+carName+"\n\n \uD83D\uDCF1 https://play.google.com/store/apps/details?id="+getPackageName()+"&hl=en";
        if(id!=0){
            // An empty VM policy sets no detections, so handing a file URI to another app is not
            // flagged.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            share.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("android.resource://"+
                            getString(R.string.packageName)+
                            "/drawable/"+"i"+carId+"_1"));
            startActivity(Intent.createChooser(share, getString(R.string.share_image)));
        }
        else{
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Uri imageUri = null;
            // The drawing cache holds what carImage currently shows as a bitmap. It is written as
            // JPEG at quality 80.
            carImage.buildDrawingCache();
            Bitmap bitmap = carImage.getDrawingCache();
            try {
                // The name carries the current time, so each share writes a new file in the app's
                // external pictures folder.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream stream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                stream.close();
                imageUri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If writing failed, imageUri is still null and the chooser opens with no stream
            // attached.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(share, getString(R.string.share_image)));
        }
        // After the showInterstitial(true) at the start, the first share also calls it with false.
        // Later shares skip this call.
        if(firstShare){
            adController.showInterstitial(false);
            firstShare = false;
        }
    }
}
