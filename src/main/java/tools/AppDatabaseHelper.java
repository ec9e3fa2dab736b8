package tools;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class AppDatabaseHelper extends SQLiteAssetHelper {

    /**
     * Passes null as the cursor factory, then calls setForcedUpgrade with the same version.
     */
    public AppDatabaseHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        setForcedUpgrade(version);

    }
}
