/*
 * Application subclass that holds shared objects for the whole process: fonts, resources, a
 * Handler, and lazily created preferences, SQLite database and Volley request queue. onCreate
 * stores the instance that the static getters reach through getInstance, so they depend on the
 * application having been created. The database version comes from versionCode, which onCreate
 * replaces with the installed package's version code when the lookup succeeds.
 */
package com.zallemex.carlovers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import tools.AppDatabaseHelper;

public class G extends Application {
    public static final String tag = G.class
            .getSimpleName();

    private static G instance;
    public static Typeface semiBoldFont,lightFont,iconFont;
    /**
     * Evaluated once, when the class loads.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static Resources resources;
    public static String packageName;
    public static Handler handler;
    private static SharedPreferences preferences;
    private static LayoutInflater inflater;
    protected static Context appContext;

    public static RequestQueue requestQueue;
    public static SQLiteDatabase database;
    public static boolean initialized=false;
    /**
     * Stays 4 if the package lookup in onCreate fails.
     */
    public static int versionCode = 4;

    public static LayoutInflater getInflater(){
        // Returns the cached inflater if set, otherwise fetches the system inflater on each call.
        if (inflater != null)
            return inflater;
        else
            return (LayoutInflater) getInstance().getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    public static SQLiteDatabase getDatabase() {

        if(database != null)
            return database;

        // Opened once under the name "db.db" at version versionCode and cached, so later calls
        // share the same handle.
        database = new AppDatabaseHelper(getAppContext(), "db.db", versionCode).getReadableDatabase();

        return database;
    }

    public static SharedPreferences getPreferences() {

        if (preferences != null)
            return preferences;
        else {
            preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());

            return preferences;
        }
    }

    public static Context getAppContext() {
        if (G.appContext != null)
            return G.appContext;
        else {
            G.appContext = G.getInstance().getApplicationContext();
            return G.appContext;
        }
    }

    public static synchronized G getInstance() {
        return instance;
    }


    public static String getLastSyncDate(){
        // Fallback when no sync time has been stored; ActivitySetting shows its first 10
        // characters as the date.
        return getPreferences().getString("lastSyncDate", "2018-09-26 22:00:00");
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? G.tag : tag);
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        // Created on first use and reused for every later request.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        // Set first, so the static getters can reach the application from here on.
        instance = this;

        super.onCreate();

        semiBoldFont=Typeface.createFromAsset(getAssets(), "fonts/WorkSans-SemiBold.ttf");
        lightFont = Typeface.createFromAsset(getAssets(), "fonts/WorkSans-Light.ttf");
        iconFont = Typeface.createFromAsset(getAssets(), "fonts/Linearicons.ttf");

        resources = getResources();
        packageName = getPackageName();
        handler = new Handler();

        try {
            // Overrides the default with the installed package's version code, which also becomes
            // the database version.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
