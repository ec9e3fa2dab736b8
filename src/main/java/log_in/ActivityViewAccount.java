/*
 * Shows one user's account: the user name comes from the launching intent, and a POST to login.php
 * with action readAccount returns the name, country and vision that fill the text views and the
 * round user image. The swipe spinner is switched on before the first load. Each outcome turns it
 * off again: a parsed reply, bad JSON, a network error, or no network at all. Every swipe repeats
 * the same request. A button opens the list of that user's comments, and onActivityResult sends
 * images from request codes 1 and 2 through a square crop into the avatar view.
 */
package log_in;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;
import com.dd.processbutton.iml.ActionProcessButton;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.AppUtils;
import tools.TitledActivity;

public class ActivityViewAccount extends TitledActivity {
    TextView userNameText, nameText, countryText, shoarText, visionText;
    CircleImageView userImage;
    /**
     * Holds the last cropped bitmap shown in userImage; it stays null until a crop result is read.
     */
    Bitmap photo;
    ActionProcessButton commentsButton;
    SwipeRefreshLayout refreshLayout;

    /**
     * Returns as soon as the request is queued, and the views change later in the listeners. With
     * no network it only shows a toast and stops the spinner, so the views keep what they showed
     * before.
     */
    private void loadAccount(final String userName) {
        Log.i("fsdfsdfsd", "readAccount = " + userName);
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            refreshLayout.setRefreshing(false);
        } else {
            final String url = getString(R.string.appURL) + "login.php";
            StringRequest r = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String string) {
                    Log.i("fsdfsdfsd", "string = " + string);
                    refreshLayout.setRefreshing(false);
                    try {

                        JSONArray jsonArray = new JSONArray(string);
                        // Every element writes to the same views, so with several rows the last
                        // one wins. An empty array leaves the text as it was but still loads the
                        // image. A missing key throws JSONException, which ends in the
                        // server-error toast.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String name = jsonObject.getString("name");
                            String vision = jsonObject.getString("vision");
                            String country = jsonObject.getString("country");
                            // The user name shown is the argument passed in, not a field of the
                            // reply.
                            userNameText.setText(userName);
                            nameText.setText(name);
                            countryText.setText(country);
                            visionText.setText(vision);
                        }
                        AppUtils.loadUserImage(ActivityViewAccount.this, userName, userImage);
                        refreshLayout.setRefreshing(false);
                    } catch (JSONException e) {
                        Log.i("fsdfsdfsd", "e = " + e.getMessage());
                        e.printStackTrace();
                        AppUtils.showToast(getString(R.string.server_error));
                        refreshLayout.setRefreshing(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.i("fsdfsdfsd", "volleyError = " + volleyError.getMessage());
                    AppUtils.showToast(getString(R.string.connectionError));
                    refreshLayout.setRefreshing(false);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("charset", "utf-8");
                    params.put("action", "readAccount");
                    // Concatenating with "" turns a null extra into the text "null" instead of a
                    // null value.
                    params.put("userName", "" + userName);
                    return params;
                }
            };

            // Sets a 7000 ms timeout with one retry and multiplier 1.0, so the retry waits 7000 +
            // 7000 × 1 = 14000 ms. That is up to 21 s before the error listener runs.
            r.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
            G.getInstance().addToRequestQueue(r, "");
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 crops a fixed file, POST_IMAGE.jpg, in the external storage root, and code 2
        // crops a path passed back in the result. Both write to the same cache file, so each crop
        // overwrites the last one.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File f = new File(Environment.getExternalStorageDirectory(), "POST_IMAGE.jpg");
            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared for that name, or getUriForFile throws IllegalArgumentException.
            Uri sourceUrl = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", f);
            Uri destinationUrl = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(sourceUrl, destinationUrl);
            uCrop.withAspectRatio(1.0f, 1.0f);
            // Forces a square crop of at most 250 × 250 pixels, which suits the circular avatar
            // view.
            uCrop.withMaxResultSize(250, 250);
            // Colours the crop screen's toolbar and status bar with the app's primary colours.
            uCrop.getIntent(this).putExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(this, R.color.colorPrimary));
            uCrop.getIntent(this).putExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(this, R.color.colorPrimaryDark));
            uCrop.start(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {

            // The result must carry a "picturePath" extra; a null path makes new File throw
            // NullPointerException.
            String picturePath = data.getStringExtra("picturePath");
            Uri sourceUrl = Uri.fromFile(new File(picturePath));
            Uri destinationUrl = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop uCrop = UCrop.of(sourceUrl, destinationUrl);
            uCrop.withAspectRatio(1.0f, 1.0f);
            uCrop.withMaxResultSize(250, 250);

            uCrop.getIntent(this).putExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(this, R.color.colorPrimary));
            uCrop.getIntent(this).putExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(this, R.color.colorPrimaryDark));
            uCrop.start(this);

        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // result of the crop screen

            Uri resultUri = UCrop.getOutput(data);
            try {
                // Reads the cropped file back through the content resolver. On IOException, both
                // photo and the avatar keep their previous value.
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                userImage.setImageBitmap(photo);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_account);

        setHeaderTitle(getString(R.string.view_account_activity));

        userNameText = (TextView) findViewById(R.id.txtUserName);
        nameText = (TextView) findViewById(R.id.txtName);
        countryText = (TextView) findViewById(R.id.txtCountry);
        shoarText = (TextView) findViewById(R.id.txtShoar);
        visionText = (TextView) findViewById(R.id.txtVision);
        userImage = (CircleImageView) findViewById(R.id.imgUser);
        commentsButton = (ActionProcessButton) findViewById(R.id.btnComments);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);


        // Passing the same colour three times keeps the spinner from cycling through colours.
        int color = getResources().getColor(R.color.colorPrimary);
        refreshLayout.setColorSchemeColors(color, color, color);

        // The account is loaded from onCreate, and again on each swipe.
        final String userName = getIntent().getStringExtra("userName");

        if (refreshLayout != null) {
            // The first load is not started by a swipe, so the spinner is turned on by hand here;
            // loadAccount turns it off.
            refreshLayout.setRefreshing(true);
        }
        loadAccount(userName);

        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityViewAccount.this, ActivityViewAllCommentOfUser.class);
                // Passes the same user name on, so the comment list is filtered to this account.
                intent.putExtra("userName", "" + userName);
                startActivity(intent);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe turns the spinner on by itself, and every path in loadAccount turns it
                // off.
                loadAccount(userName);
            }
        });
        // Runs after all views are inflated, so the typefaces reach every text view in the window.
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }
}
