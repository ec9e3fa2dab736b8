package tools;

import android.content.Context;

public class AppDatabaseHelper extends com.e.a.a_2 {

    /**
     * Passes null as the cursor factory, then calls a with the same version.
     */
    public AppDatabaseHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        a(version);

    }
}
