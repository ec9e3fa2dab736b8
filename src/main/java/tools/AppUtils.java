/*
 * Static helpers shared by the app's screens: a wait dialog and styled toasts, Slidr swipe
 * settings, Glide image loading, null-tolerant readers for Cursor columns and JSON fields, a
 * relative-time formatter, a recursive typeface applier, and checks on network state, login and
 * the newest car row. Image loading first looks for a bundled drawable by name and otherwise falls
 * back to a remote JPEG under a base URL from string resources. A progress bar beside the image
 * stays visible until Glide reports success or failure. The only shared state is the static
 * imageName, and most helpers use static members of G instead of taking those values as
 * parameters.
 */
package tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Returns the dialog already shown, so the caller keeps it and later passes it to
     * dismissDialog. It is cancelable, so the back key can also close it.
     */
    public static Dialog showWaitDialog(Context context) {
        View view = G.getInflater().inflate(R.layout.wait, null);
        Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView loader = view.findViewById(R.id.img);
        int id = context.getResources().getIdentifier("loding", "drawable", context.getPackageName());
        Glide.with(G.getAppContext()).load(id).into(loader);
        dlg.show();
        return dlg;
    }

    /**
     * Slidr settings for a swipe from the left: the scrim fades from 0.8 to 0 alpha, and the swipe
     * completes past a quarter of the width or above a fling velocity of 2400. Because edge is
     * false the swipe can start anywhere, so edgeSize does not come into play.
     */
    public static SlidrConfig buildDefaultConfig() {
        return new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400f)
                .distanceThreshold(0.25f)
                .edge(false)
                .edgeSize(0.18f)
                .build();
    }


    /**
     * Counts are floored by integer division, with months taken as 30 days and years as 365, and
     * every result except the moment string ends with a space. Example: 10 days gives 1 week and 0
     * months, so the result is 1 plus weeks_ago. At 360 days, years is 0 but months is 12, which
     * gives 12 plus month_ago. A time 5 minutes ahead of now gives -5 plus minutes_ago.
     */
    public static String formatTimeAgo(Context context, long time) {
        long now = System.currentTimeMillis();
        String timeDeference = "";
        long diff = now - time;
        try {
            long timeMinutes = diff / (60 * 1000);
            long timeHours = timeMinutes / 60;
            long timeDays = timeHours / 24;
            long timeWeeks = timeDays / 7;
            long timeMonths = timeDays / 30;
            long timeYears = timeDays / 365;
            if (timeYears != 0 && timeMonths >= 12)
                timeDeference = timeYears + " " + context.getString(R.string.years_ago) + " ";
            else if (timeMonths != 0 && timeWeeks >= 4)
                timeDeference = timeMonths + " " + context.getString(R.string.month_ago) + " ";
            else if (timeWeeks != 0 && timeDays >= 6)
                timeDeference = timeWeeks + " " + context.getString(R.string.weeks_ago) + " ";
            else if (timeDays != 0)
                timeDeference = timeDays + " " + context.getString(R.string.days_ago) + " ";
            else if (timeHours != 0)
                timeDeference = timeHours + " " + context.getString(R.string.hour_ago) + " ";
            else if (timeMinutes != 0)
                timeDeference = timeMinutes + " " + context.getString(R.string.minutes_ago) + " ";
            else
                timeDeference = context.getString(R.string.a_moment_ago);
        } catch (Exception ex) {
            // On any exception the empty string set above is returned.
            Log.i("crash in", "crash in -> timeDifference calculator");
        }


        return timeDeference;
    }


    /**
     * Returns the trimmed text. It returns an empty string when the value is SQL NULL or the
     * literal text null, and logs those cases.
     */
    public static String getRowString(Cursor readValue, String columnName) {
        String result = "";

        if (!readValue.isNull(readValue.getColumnIndex(columnName)) && readValue.getString(readValue.getColumnIndex(columnName)) != null &&
                !readValue.getString(readValue.getColumnIndex(columnName)).equals("null"))
            result = readValue.getString(readValue.getColumnIndex(columnName)).trim();
        else
            Log.e("error", "readRowString -> " + columnName + " not exist. ");


        return result;
    }


    /**
     * SQL NULL yields 0, which a caller cannot tell apart from a stored 0.
     */
    public static int getRowInt(Cursor readValue, String columnName) {
        int result = 0;
        if (!readValue.isNull(readValue.getColumnIndex(columnName)))
            result = readValue.getInt(readValue.getColumnIndex(columnName));
        else
            Log.e("error", "readRowInt -> " + columnName + " not exist. ");

        return result;
    }

    /**
     * A missing key makes getString throw, and the empty string is returned. Otherwise every
     * straight apostrophe is replaced by the modifier prime character.
     */
    public static String getJsonString(JSONObject readValue, String key) {
        String result = "";
        try {
            result = readValue.getString(key);
            if (result != null)
                result = result.replace("'", "ʹ");
        } catch (JSONException e) {
            Log.i("fsdfsdfsdfdsg", "JSONException");
        }
        return result;
    }

    /**
     * Written at the start of each loadImage call and read later in that same call, so it only
     * ever holds the name of the most recent request.
     */
    static String imageName;

    /**
     * An id containing c is used as the resource name as it is; any other id becomes i + id + _1,
     * so 42 becomes i42_1. A bundled drawable with that name is loaded if one exists, otherwise
     * the remote file imgURL + i42_1.jpg. The airplane drawable serves as placeholder and error
     * image, and every result is cached on disk.
     */
    public static void loadImage(final Activity activity, String id, ImageView view, boolean centerCrop) {
        if (id.contains("c"))
            imageName = id;
        else
            imageName = "i" + id + "_1";

        Log.e("errorgreherhr", "id = " + id);
        if (view != null && activity != null) {
            ProgressBar progress = null;
            // The image view must have a View parent, because the parent is cast and searched for
            // a progressBar. When none is found, loading goes ahead without one.
            if (((View) view.getParent()).findViewById(R.id.progressBar) != null) {
                // The bar that is shown comes from the image view's parent.
                progress = (ProgressBar) ((View) view.getParent()).findViewById(R.id.progressBar);

                progress.setVisibility(View.VISIBLE);
            }

            RequestOptions requestOptions = new RequestOptions()
                    .dontAnimate()
                    .placeholder(R.drawable.airplane)
                    .error(R.drawable.airplane)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);
            if (centerCrop)
                requestOptions.centerCrop();
            else
                requestOptions.fitCenter();

            // A final copy is needed because progress is reassigned above, and the anonymous
            // listener can only capture a final or effectively final local.
            final ProgressBar progress2 = progress;
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (progress2 != null)
                        progress2.setVisibility(View.GONE);
                    // Both callbacks return false, so Glide still puts the error or loaded image
                    // into the view after the bar is hidden.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (progress2 != null)
                        progress2.setVisibility(View.GONE);
                    return false;
                }
            };
            int drawableId = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
            // An id of 0 means no bundled drawable has that name, so the request goes to the
            // remote URL.
            if (drawableId == 0) {
                Glide.with(G.getAppContext()).load(activity.getString(R.string.imgURL) + imageName + ".jpg").apply(requestOptions).listener(requestListener).into(view);
            } else {
                Glide.with(G.getAppContext()).load(drawableId).apply(requestOptions).listener(requestListener).into(view);

            }


        } else
            Log.e("errorgreherhr", "setImage Items is null");
    }


    /**
     * Always loads userImageURL + userId + .jpg from the network, with the user drawable as
     * placeholder and error image. Unlike loadImage, there is no bundled lookup and no progress
     * bar.
     */
    public static void loadUserImage(Activity activity, String userId, CircleImageView view) {

        if (view != null && userId != null && activity != null) {
            RequestOptions requestOptions = new RequestOptions()
                    .dontAnimate()
                    .placeholder(R.drawable.user)
                    .error(R.drawable.user)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);

            Glide.with(G.getAppContext()).load(activity.getString(R.string.userImageURL) + userId + ".jpg").apply(requestOptions).into(view);
            Log.e("error", "Image = " + activity.getString(R.string.userImageURL) + userId + ".jpg");
        } else
            Log.e("error", "setImage Items is null");
    }

    /**
     * The context must be an Activity because of the cast. Nothing happens when the activity is
     * finishing or dlg is null, and an exception from dismiss is ignored.
     */
    public static void dismissDialog(Context context, Dialog dlg) {
        if (!((Activity) context).isFinishing() && dlg != null) {
            try {
                dlg.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public static void logMessage(Context context, String msg) {
    }

    /**
     * Walks the tree depth first. TextView children, including subclasses such as Button and
     * EditText, get iconFont for the tag icon, semiBoldFont for m, and lightFont for l, any other
     * tag or no tag. Tags are compared case-insensitively and must be Strings, since each tag is
     * cast.
     */
    public static void applyTypefaces(ViewGroup viewTree) {
        for (int i = 0; i < viewTree.getChildCount(); i++) {
            View child = viewTree.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyTypefaces((ViewGroup) child);
            } else if (child instanceof TextView) {
                String tag = (String) child.getTag();
                if (tag != null && tag.equalsIgnoreCase("icon")) {
                    ((TextView) child).setTypeface(G.iconFont);
                } else if (tag != null && tag.equalsIgnoreCase("m")) {
                    ((TextView) child).setTypeface(G.semiBoldFont);
                } else if (tag != null && tag.equalsIgnoreCase("l")) {
                    ((TextView) child).setTypeface(G.lightFont);
                } else {
                    ((TextView) child).setTypeface(G.lightFont);
                }
            }
        }
    }

    /**
     * Restyles the default toast view, so it expects toast.getView() to be a ViewGroup whose first
     * child is the message TextView.
     */
    public static void showToast(String msg) {
        Toast toast = Toast.makeText(G.getAppContext(), msg, Toast.LENGTH_SHORT);
        ViewGroup toastContainer = (ViewGroup) toast.getView();
        toastContainer.setBackgroundResource(R.drawable.toast_bg);
        TextView toastMessage = (TextView) toastContainer.getChildAt(0);
        toastMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, G.getAppContext().getResources().getDimension(R.dimen._12sdp));
        toastMessage.setTypeface(G.lightFont);
        toastMessage.setGravity(Gravity.CENTER);
        toastMessage.setTextColor(Color.parseColor("#eeeeee"));
        toast.show();
    }


    /**
     * Same styling as showToast. The duration goes straight to Toast.makeText, so it takes
     * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToastWithDuration(String msg, int duration) {
        Toast toast = Toast.makeText(G.getAppContext(), msg, duration);
        ViewGroup toastContainer = (ViewGroup) toast.getView();
        toastContainer.setBackgroundResource(R.drawable.toast_bg);
        TextView toastMessage = (TextView) toastContainer.getChildAt(0);
        toastMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, G.getAppContext().getResources().getDimension(R.dimen._12sdp));
        toastMessage.setTypeface(G.lightFont);
        toastMessage.setGravity(Gravity.CENTER);
        toastMessage.setTextColor(Color.parseColor("#eeeeee"));
        toast.show();
    }


    /**
     * Lets a row grow into place from slightly smaller.
     */
    public static void animateView(View view) {
        view.setScaleX(0.9f);
        view.setScaleY(0.9f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
    }

    /**
     * Returns false when the connectivity service or an active network is missing, and counts a
     * network that is still connecting as available.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) G.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * A non-empty LogedUserName preference counts as logged in. The default is empty, so a missing
     * key means logged out.
     */
    public static boolean isUserLoggedIn() {
        String logedUserName = G.getPreferences().getString("LogedUserName", "");
        if (logedUserName.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns the highest car_id in cars, or 0 when the table is empty. Because of LIMIT 1 the
     * loop runs at most once.
     */
    public static int getLastCarId() {
        int car_id = 0;
        Cursor readValue = G.getDatabase().rawQuery("SELECT * FROM cars ORDER BY car_id DESC LIMIT 1", null);
        while (readValue.moveToNext()) {
            car_id = readValue.getInt(readValue.getColumnIndex("car_id"));
        }
        readValue.close();
        return car_id;
    }
}
