/*
 * Robolectric tests that walk the browsing screens against the local database and, where images
 * load, the stub server. They cover the splash, the companies list with its drawer and side menu,
 * and a company's car list. They also cover a car's detail page with its pager, favourite,
 * comments and share, plus the image slider, the single-image view, search and the first list
 * screen. Each test opens activities straight from intents and checks views, database rows or the
 * next started intent.
 */
package com.zallemex.carlovers;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import log_in.ActivityEditMyAccount;
import tools.ActivityImageSlider;
import tools.ActivityShowImage;
import tools.ExpandableTextView;
import tools.SideMenu;
import tools.VersionCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on Robolectric's simulated Android, so activities can be built and driven on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppRun {

    /**
     * Carries the car id as a string, the form that the detail page and the slider read.
     */
    private static Intent carIntent(String carId) {
        return new Intent().putExtra("car_id", carId);
    }

    private static void touch(View view) {
        // Sends a down and then an up at the view's top-left corner. The side menu's rows are
        // driven this way because they react to the raw touch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The drawer slides as it is drawn, a frame at a time. */
    private static void drawFrames(android.app.Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the screen serves only as something to draw into; its pixels are
        // never read.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms make almost a second, enough for the slide to finish before
        // isDrawerOpen is checked.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }

    /** The title's colour once the app bar is scrolled up all the way: a light grey. */
    private static int collapsedTitleColour(android.app.Activity activity) {
        ((AppBarLayout) activity.findViewById(R.id.appBar)).setExpanded(false, false);
        // Collapsing without animation still posts work; 100 ms of looper time lets the title
        // colour follow.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return ((TextView) activity.findViewById(R.id.txtTitle)).getCurrentTextColor();
    }

    @Test
    public void splashSchedulesPushChecksAndOpensTheListOnceOnATouch() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        AlarmManager alarms = (AlarmManager) splash.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to its saved intent to see which component the
        // scheduled check will start.
        Intent scheduled = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(VersionCheck.class.getName(), scheduled.getComponent().getClassName());

        // A touch, then window focus, then 750 ms of looper time: by then the list must have
        // opened.
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        splash.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        nextStarted(splash, ActivityCompaniesList.class);
        // Exactly one start is allowed, even though both the touch and the focus path could lead
        // to the list.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashFollowsFastMode() {
        // In fast mode the list opens during setup with no touch or wait. With the flag off,
        // nothing starts on its own.
        G.getPreferences().edit().putBoolean("isFastMode", true).apply();
        ActivitySplash fast = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        nextStarted(fast, ActivityCompaniesList.class);

        G.getPreferences().edit().putBoolean("isFastMode", false).apply();
        ActivitySplash slow = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertNull(shadowOf(slow).getNextStartedActivity());
    }

    @Test
    public void companiesListSkipsShortNamesAndOpensACompany() {
        // Adds a company whose name is a single character. The list must skip it, so only three
        // rows remain.
        G.getDatabase().execSQL("INSERT INTO companies (company_id, name) VALUES (?, ?)", new Object[]{9, "X"});
        ActivityCompaniesList list = open(ActivityCompaniesList.class, new Intent());
        ListView companies = list.findViewById(R.id.listView);
        assertEquals(3, companies.getAdapter().getCount());
        assertEquals("1.0.4", text(list.getWindow().getDecorView(), R.id.txtVersionCode));

        // Clicking the second row must start the car list with that company's id, 2, and its name.
        companies.getAdapter().getView(1, null, companies).findViewById(R.id.layoutRoot).performClick();
        Intent carList = nextStarted(list, ActivityCarList.class);
        assertEquals(2, carList.getIntExtra("company_id", 0));
        assertEquals("Porsche", carList.getStringExtra("company_name"));
    }

    @Test
    public void companiesListButtons() {
        ActivityCompaniesList list = open(ActivityCompaniesList.class, new Intent());
        DrawerLayout drawer = list.findViewById(R.id.drawerLayout);
        // The back text toggles the drawer: the first click opens it and the second closes it,
        // each checked after the frames are drawn.
        list.findViewById(R.id.txtBack).performClick();
        drawFrames(list);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        list.findViewById(R.id.txtBack).performClick();
        drawFrames(list);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        list.findViewById(R.id.btnSearch).performClick();
        nextStarted(list, ActivitySearch.class);

        // nobody logged in: the account row (given the menu's log-in id) shows the popup, also
        // after the menu is built again
        new SideMenu(list).refreshMenu();
        // With no one logged in, the rebuilt menu holds three rows.
        assertEquals(3, ((ViewGroup) list.findViewById(R.id.lytAll)).getChildCount());
        touch(list.findViewById(4));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.lytSignIn));

        // the gift asks the ads stand-in, which never has a video to show
        list.findViewById(R.id.lytGift).performClick();
        ShadowLooper.idleMainLooper();
        // No video is available, so the gift starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void accountRowOpensEditAccountWhenLoggedIn() {
        // A stored user name and password make the screen show the name, and the account row then
        // opens account editing.
        G.getPreferences().edit().putString("LogedUserName", "driver1").putString("LogedPassword", "secret").apply();
        ActivityCompaniesList list = open(ActivityCompaniesList.class, new Intent());
        assertEquals("driver1", list.userNameText.getText().toString());
        list.findViewById(R.id.lytLogIn).performClick();
        nextStarted(list, ActivityEditMyAccount.class);
    }

    @Test
    public void sideMenuRows() {
        ActivityCompaniesList list = open(ActivityCompaniesList.class, new Intent());
        // Row 5 opens the contact dialog. Its email entry starts a chooser wrapping a SENDTO
        // intent whose text carries version 4.
        touch(list.findViewById(5));
        Dialog contact = ShadowDialog.getLatestDialog();
        contact.findViewById(R.id.lytEmail).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("send from car lovers v:4", email.getStringExtra(Intent.EXTRA_TEXT));

        // with no Instagram app, Instagram falls back to its web page; with no store, a toast
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://instagram.com/example_account"));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser as the only handler of the web address, giving the fallback
        // somewhere to go.
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(web, browser);
        touch(list.findViewById(5));
        ShadowDialog.getLatestDialog().findViewById(R.id.lytInstagram).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        // No package on the opened intent means it is the plain web intent, not one aimed at a
        // specific app.
        assertNull(opened.getPackage());
        assertEquals(web.getData(), opened.getData());
        // Row 1's intent has no registered handler, so only the no-handler toast appears.
        touch(list.findViewById(1));
        assertEquals(list.getString(R.string.no_handler), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Checks are turned off again so the settings row below can start its activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        touch(list.findViewById(2));
        nextStarted(list, ActivitySetting.class);
    }

    @Test
    public void carListShowsTheCompanyAndItsCars() {
        // Company 1 supplies both the title and the description, which must start with its stored
        // text.
        ActivityCarList carList = open(ActivityCarList.class, new Intent().putExtra("company_id", 1).putExtra("company_name", "Ford"));
        assertEquals("Ford", text(carList.getWindow().getDecorView(), R.id.txtTitle));
        ExpandableTextView description = carList.findViewById(R.id.txtDesc);
        assertTrue(description.getText().toString().startsWith("American maker"));
        // Each toggle button expands its own text. The description's label switches to the close
        // string while expanded.
        carList.findViewById(R.id.button_toggle).performClick();
        assertTrue(description.isExpanded());
        assertEquals(carList.getString(R.string.close), text(carList.getWindow().getDecorView(), R.id.text_toggle));
        carList.findViewById(R.id.button_toggle_history).performClick();
        assertTrue(((ExpandableTextView) carList.findViewById(R.id.txtHistory)).isExpanded());

        LinearLayout cars = carList.findViewById(R.id.lytAll);
        // Company 1 has exactly two cars.
        assertEquals(2, cars.getChildCount());
        carList.findViewById(R.id.img).performClick();
        // The company image opens the full-screen view with id "c" plus the company id, here "c1".
        assertEquals("c1", nextStarted(carList, ActivityShowImage.class).getStringExtra("imgID"));
        cars.getChildAt(1).findViewById(R.id.layoutRoot).performClick();
        // The second car row opens the detail page for car 2, with the id passed as a string.
        assertEquals("2", nextStarted(carList, ActivityViewCar.class).getStringExtra("car_id"));
        assertEquals(Color.rgb(240, 240, 240), collapsedTitleColour(carList));
    }

    @Test
    public void companyWithNoCarsListsNone() {
        // A company with no cars: the title still comes from its database row without a
        // company_name extra, and the list stays empty.
        G.getDatabase().execSQL("INSERT INTO companies (company_id, name) VALUES (?, ?)", new Object[]{9, "Lada"});
        ActivityCarList carList = open(ActivityCarList.class, new Intent().putExtra("company_id", 9));
        assertEquals("Lada", text(carList.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals(0, ((LinearLayout) carList.findViewById(R.id.lytAll)).getChildCount());
    }

    @Test
    public void viewCarShowsSpecsKeepsTheFavouriteAndSlides() {
        ActivityViewCar car = open(ActivityViewCar.class, carIntent("1"));
        View screen = car.getWindow().getDecorView();
        assertEquals("Ford Mustang GT", text(screen, R.id.txtTitle));
        assertEquals("5.0 L V8", text(screen, R.id.txtEngine));
        assertEquals("4.3 s", text(screen, R.id.txtto100));
        assertEquals("255/40 R19", text(screen, R.id.txtTires));
        assertEquals(View.VISIBLE, car.findViewById(R.id.descCard).getVisibility());

        // Clicking the favourite writes fav = 1 to car 1's row, which is read straight back from
        // the database.
        car.findViewById(R.id.txtFav).performClick();
        android.database.Cursor cursor = G.getDatabase().rawQuery("SELECT fav FROM cars WHERE car_id = 1", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();

        ViewPager pager = car.findViewById(R.id.view_pager);
        // Five pages. Each 6.1 s of looper time lets the automatic slide move one page on, and
        // from the last page, index 4, it wraps to 0.
        assertEquals(5, pager.getAdapter().getCount());
        ShadowLooper.idleMainLooper(6100, TimeUnit.MILLISECONDS);
        waitUntil(() -> pager.getCurrentItem() == 1);
        // Jumps without smooth scrolling, so the pager is on the last page at once.
        pager.setCurrentItem(4, false);
        ShadowLooper.idleMainLooper(6100, TimeUnit.MILLISECONDS);
        waitUntil(() -> pager.getCurrentItem() == 0);

        assertEquals(Color.rgb(240, 240, 240), collapsedTitleColour(car));

        car.findViewById(R.id.lytComment).performClick();
        // The comments screen receives both the car id and the car name.
        Intent comments = nextStarted(car, ActivityComment.class);
        assertEquals("1", comments.getStringExtra("car_id"));
        assertEquals("Ford Mustang GT", comments.getStringExtra("car_name"));
        car.findViewById(R.id.txtBack).performClick();
        // Back finishes the detail page instead of starting another screen.
        assertTrue(car.isFinishing());
    }

    @Test
    public void viewCarHidesAShortDescriptionAndSharesTheDrawnImage() {
        ActivityViewCar car = open(ActivityViewCar.class, carIntent("2"));
        // Car 2's description is short enough for its card to be hidden.
        assertEquals(View.GONE, car.findViewById(R.id.descCard).getVisibility());
        car.findViewById(R.id.txtShare).performClick();
        // Sharing goes through a chooser whose wrapped SEND intent must carry the drawn image as a
        // stream.
        Intent send = shadowOf(car).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void carIdInNoRowLeavesTheSpecsEmpty() {
        // An id that matches no row leaves the specs blank rather than failing.
        ActivityViewCar car = open(ActivityViewCar.class, carIntent("999"));
        assertEquals("", text(car.getWindow().getDecorView(), R.id.txtEngine));
    }

    @Test
    public void pagerImageOpensTheSlider() throws Exception {
        startServer();
        // The stub server serves the images, and the page's image view only gets its click
        // listener once loading is done, so the wait polls for it.
        ActivityViewCar car = open(ActivityViewCar.class, carIntent("1"));
        ViewPager pager = car.findViewById(R.id.view_pager);
        waitUntil(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0).findViewById(R.id.img)).hasOnClickListeners());
        pager.getChildAt(0).findViewById(R.id.img).performClick();
        Intent slider = nextStarted(car, ActivityImageSlider.class);
        assertEquals("1", slider.getStringExtra("car_id"));
        // The first page passes imgID 1, because image numbers are 1-based.
        assertEquals(1, slider.getIntExtra("imgID", 0));

        ActivityImageSlider images = open(ActivityImageSlider.class, slider.putExtra("imgID", 3));
        // Reopening with imgID 3 must land on page index 2.
        assertEquals(2, ((ViewPager) images.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void showImageShowsThePlaceholderOfAMissingPicture() {
        ActivityShowImage show = open(ActivityShowImage.class, new Intent().putExtra("imgID", "c1"));
        ImageView image = show.findViewById(R.id.img);
        // Car picture "c1" has no image, yet a drawable, the placeholder, must still appear. The
        // wait fails after 15 s if none does.
        waitUntil(() -> image.getDrawable() != null);
    }

    @Test
    public void searchFindsHighlightsAndOpensACar() {
        ActivitySearch search = open(ActivitySearch.class, new Intent());
        EditText box = search.findViewById(R.id.edtSearchTitle);
        ListView results = search.findViewById(R.id.listView);
        box.setText("must");
        // Filtering runs as the text changes: "must" matches exactly one car.
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, results.getVisibility());
        View row = results.getAdapter().getView(0, null, results);
        CharSequence name = ((TextView) row.findViewById(R.id.txtName)).getText();
        // The match starts at index 5 of the name and is four letters long. Characters 5 to 9 must
        // hold it, covered by exactly one colour span.
        assertEquals("Must", name.subSequence(5, 9).toString());
        assertEquals(1, ((Spanned) name).getSpans(5, 9, ForegroundColorSpan.class).length);
        row.findViewById(R.id.layoutRoot).performClick();
        assertEquals("1", nextStarted(search, ActivityViewCar.class).getStringExtra("car_id"));
        // spaces around the text: the trimmed text is searched and highlighted
        box.setText(" must ");
        assertEquals("Ford Mustang GT", text(results.getAdapter().getView(0, null, results), R.id.txtName));
        // a row scrolled back into view is bound again with the same name
        box.setText("o");
        row = results.getAdapter().getView(0, null, results);
        String first = text(row, R.id.txtName);
        // The row just built is passed back as the convert view; an equal name shows that binding
        // overwrites it.
        assertEquals(first, text(results.getAdapter().getView(0, row, results), R.id.txtName));

        box.setText("zzz");
        // No match shows the no-result text and hides the list.
        assertEquals(View.VISIBLE, search.findViewById(R.id.txtNoResult).getVisibility());
        assertEquals(View.GONE, results.getVisibility());

        search.findViewById(R.id.txtClear).performClick();
        // Clear empties the box and hides the no-result text again.
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.txtNoResult).getVisibility());

        box.setText("  ");
        // Two typed spaces end up as one in the box, and a blank query lists nothing.
        assertEquals(" ", box.getText().toString());
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void listOneShowsTheAppNameAndMarksTheSecondTime() {
        ActivityListOne one = open(ActivityListOne.class, new Intent());
        assertEquals("Car Lovers", text(one.getWindow().getDecorView(), R.id.txtTitle));
        // The first list screen shows the app's name, animates the heart and records, through
        // isSecondTime, that it has been seen.
        assertNotNull(one.findViewById(R.id.txtHeart).getAnimation());
        assertTrue(G.getPreferences().getBoolean("isSecondTime", false));
    }
}
