/*
 * Runs one sync round. A POST carries the last sync date, and the JSON answer holds changed
 * company rows, changed car rows and a new date. Rows are upserted inside one transaction,
 * companies before cars, and the date is saved only after that transaction has ended, so the next
 * round asks from it. A failed request reaches the empty error listener and leaves the stored date
 * unchanged.
 */
package tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Brings the companies and cars that changed on the server since "lastSyncDate" into the local
 * database, then stores the server's date as the new "lastSyncDate".
 */
public class SyncManager {

    public static void startSync(Context context) {
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.appURL) + "sync.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            SQLiteDatabase database = G.getDatabase();
                            // Either both tables change or neither does. A JSONException from a
                            // missing array skips setTransactionSuccessful, so endTransaction
                            // rolls the writes back, and the catch below also skips saving the
                            // date.
                            database.beginTransaction();
                            try {
                                saveRows(database, "companies", "company_id", json.getJSONArray("companies"));
                                // The server sends no "fav", so an updated car keeps the local one.
                                saveRows(database, "cars", "car_id", json.getJSONArray("cars"));
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                            // Written only after the rows are in. If "date" is missing, the rows
                            // stay but the old date is kept, so the same changes arrive again next
                            // round and simply update the same rows.
                            G.getPreferences().edit().putString("lastSyncDate", json.getString("date")).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "sync");
                // Read when Volley builds the request body, not when startSync is called.
                params.put("lastSyncDate", G.getLastSyncDate());
                return params;
            }
        };
        // Ten-second timeout with one retry. Volley grows the timeout by itself times the
        // multiplier, so with 1.0 the retry waits 20 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        G.getInstance().addToRequestQueue(request, "");
    }

    /**
     * Updates each row by its id, or inserts it when no row has that id yet.
     */
    private static void saveRows(SQLiteDatabase database, String table, String idColumn, JSONArray rows) throws JSONException {
        // An empty array writes nothing. If the same id appears twice in one array, the later
        // entry updates the row the earlier one wrote.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is stored as text, since getString converts numbers too. Each JSON
                // key must name a column of the target table.
                values.put(key, row.getString(key));
            }
            // Updates first and inserts only when no row matched the id. Local columns that the
            // JSON lacks are therefore kept on rows that already exist.
            if (database.update(table, values, idColumn + " = ?", new String[]{row.getString(idColumn)}) == 0)
                database.insert(table, null, values);
        }
    }
}
