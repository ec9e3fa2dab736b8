/*
 * Loads the logged-in user's account from the server into editable fields, lets the user pick a
 * new square profile picture, and posts the edited values back. Stored credentials are read in
 * onCreate and sent with a "readMyAccount" POST; only after that answer fills the fields does the
 * submit button get its click listener, so an edit can't be sent over empty fields. Tapping the
 * picture checks the storage permission, offers camera or gallery, crops the result to at most
 * 250x250 and keeps it in selectedBitmap. attemptAccountEdit validates, disables the button while
 * the "edit" POST is in flight, and finishes with RESULT_OK on success.
 */
package log_in;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.GalleryUtil;
import tools.AppUtils;
import tools.TitledActivity;

public class ActivityEditMyAccount extends TitledActivity implements View.OnClickListener {
    /**
     * passView is filled from the server's "pass" field and its text is what gets validated and
     * sent as the new password.
     */
    TextView userNameView, nameView, countryView, visionView, passView;
    ActionProcessButton signInButton;
    SwipeRefreshLayout swipeRefreshLayout;
    CircleImageView userImageView;
    /**
     * Set once in onCreate from preferences and never from userNameView, so every request names
     * the account that was logged in, not whatever the view shows.
     */
    String userName;
    /**
     * Stays null until a crop succeeds; while null, the edit request carries no image parameter
     * and the picture is left as it was.
     */
    Bitmap selectedBitmap;

    /**
     * Compresses into memory and Base64-encodes the bytes; with quality 70 and a 250x250 crop the
     * payload stays small. DEFAULT flags insert line breaks into the output, so the receiver must
     * tolerate them.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_account_activity);
        userNameView = (TextView) findViewById(R.id.txtUserName);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        nameView = (TextView) findViewById(R.id.txtName);
        countryView = (TextView) findViewById(R.id.txtCountry);
        visionView = (TextView) findViewById(R.id.txtVision);
        passView = (TextView) findViewById(R.id.txtPass);
        signInButton = (ActionProcessButton) findViewById(R.id.btnSignIn);
        userImageView = (CircleImageView) findViewById(R.id.imgUser);
        userImageView.setOnClickListener(this);
        // Empty defaults mean that with no saved login the request still goes out with blank
        // values, and an empty answer array closes the activity.
        userName = G.getPreferences().getString("LogedUserName", "");
        String password = G.getPreferences().getString("LogedPassword", "");
        // The spinner is shown before the request starts; every exit path of loadAccountDetails
        // turns it off again.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        loadAccountDetails(userName, password);
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Asynchronous: this returns at once, and the Volley callbacks later update the views on the
     * main thread. The error display uses progress -1, which ActionProcessButton shows as its
     * error state.
     */
    private void loadAccountDetails(final String userName, final String password) {
        if (!AppUtils.isNetworkAvailable()) {
            signInButton.setErrorText(getString(R.string.noInternet));
            signInButton.setProgress(-1);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            String url = getString(R.string.appURL) + "login.php";
            StringRequest signInRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("ssdfsdfsd", "account response received");
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                // The server answers with a JSON array of account rows; an empty
                                // array means no matching account, so the screen is closed rather
                                // than left blank.
                                JSONArray jsonArray = new JSONArray(response);
                                if (jsonArray.length() == 0) {
                                    AppUtils.showToast(getString(R.string.user_not_found));
                                    finish();
                                } else {
                                    // Each row overwrites the same views, so if several rows came
                                    // back the last one would be what the user sees and edits.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        String name = object.getString("name");
                                        String userName = object.getString("userName");
                                        String pass = object.getString("pass");
                                        String vision = object.getString("vision");
                                        String country = object.getString("country");
                                        userNameView.setText(userName);
                                        nameView.setText(name);
                                        countryView.setText(country);
                                        visionView.setText(vision);
                                        passView.setText(pass);
                                    }
                                    // The loop's local userName is scoped to the loop body, so
                                    // here the name refers to the method parameter, the stored
                                    // login name.
                                    AppUtils.loadUserImage(ActivityEditMyAccount.this, userName, userImageView);
                                    // Progress 0 returns the button to its normal state, and
                                    // attaching the listener only now is what enables submitting.
                                    signInButton.setProgress(0);
                                    signInButton.setOnClickListener(ActivityEditMyAccount.this);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                signInButton.setErrorText(getString(R.string.connectionError));
                                swipeRefreshLayout.setRefreshing(false);
                                signInButton.setProgress(-1);
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            signInButton.setErrorText(getString(R.string.connectionError));
                            swipeRefreshLayout.setRefreshing(false);
                            signInButton.setProgress(-1);
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("charset", "utf-8");
                    params.put("action", "readMyAccount");
                    params.put("userName", "" + userName);
                    params.put("pass", "" + password);
                    return params;
                }


            };
            // A 10 s timeout with one retry; Volley grows the timeout by timeout × multiplier, so
            // the retry waits 20 s, about 30 s at worst.
            signInRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            G.getInstance().addToRequestQueue(signInRequest, "");
        }
    }

    /**
     * The dialog is built once per tap; each option dismisses it before starting its own activity,
     * so returning from the camera or gallery finds no dialog left open.
     */
    void showImagePickerDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View popupView = getLayoutInflater().inflate(R.layout.import_image_popup, null);
        builder.setView(popupView);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Showing a dialog on a finishing activity would throw a window-leak error, so it is only
        // shown while the activity is alive.
        if (!ActivityEditMyAccount.this.isFinishing())
            dialog.show();
        AppUtils.applyTypefaces((ViewGroup) popupView);

        View cameraLayout = popupView.findViewById(R.id.lytCamera);
        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its photo to this fixed external path; onActivityResult
                // rebuilds the same file and URI for request code 1, so both must change together.
                File imageFile = new File(Environment.getExternalStorageDirectory(), "POST_IMAGE.jpg");
                // The authority must match a FileProvider declared in the manifest as package name
                // plus ".provider", or getUriForFile throws.
                Uri selectedUri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", imageFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedUri);
                startActivityForResult(cameraIntent, 1);
            }
        });

        View galeryLayout = popupView.findViewById(R.id.lytGalery);
        galeryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Request code 2; the result is expected to carry the chosen file's path in the
                // "picturePath" extra.
                Intent intent = new Intent(ActivityEditMyAccount.this.getApplicationContext(), GalleryUtil.class);
                startActivityForResult(intent, 2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestImagePick() {
        // Runtime permissions exist only from Android M on; older versions grant storage at
        // install time, so the dialog opens directly there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 routes the answer to onRequestPermissionsResult, which opens the
                // dialog once permission is granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                showImagePickerDialog();
            }
        } else {
            showImagePickerDialog();
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one message shows; for example
     * "ab_c" fails the character check before the length check, while "abc" passes it and fails
     * the five-character minimum.
     */
    void attemptAccountEdit() {
        final String name = nameView.getText().toString();
        final String password = passView.getText().toString();
        final String country = countryView.getText().toString();
        final String vision = visionView.getText().toString();
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (name.length() < 1) {
            AppUtils.showToast(getString(R.string.name_empty));
            nameView.startAnimation(shake);
            return;
        }
        // These checks use the field loaded at startup, not the view text, since the stored login
        // name is what identifies the account on the server.
        if (userName.length() < 1) {
            AppUtils.showToast(getString(R.string.username_empty));
            userNameView.startAnimation(shake);
            return;
        }
        if (!userName.matches("[a-zA-Z0-9]+")) {
            userNameView.startAnimation(shake);
            AppUtils.showToast(getString(R.string.username_error));
            return;
        }
        if (userName.length() < 5) {
            AppUtils.showToast(getString(R.string.username_short));
            userNameView.startAnimation(shake);
            return;
        }
        if (password.length() < 1) {
            AppUtils.showToast(getString(R.string.pass_empty));
            passView.startAnimation(shake);
            return;
        }
        if (password.length() < 5) {
            AppUtils.showToast(getString(R.string.pass_short));
            passView.startAnimation(shake);
            return;
        }
        // Removing the listener blocks a second tap from sending a duplicate request; every
        // failure path below puts it back, and success finishes the activity.
        signInButton.setOnClickListener(null);
        signInButton.setProgress(1);
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.connectionError));
            signInButton.setProgress(-1);
            signInButton.setOnClickListener(this);
            return;
        }
        String url = getString(R.string.appURL) + "login.php";
        StringRequest signInRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server replies with plain status words, not JSON, and matching is
                        // exact and case-sensitive.
                        switch (response) {
                            case "editSuccessful":
                                signInButton.setProgress(100);
                                // Only the password is saved again, so later screens log in with
                                // the new one; the user name never changes here.
                                G.getPreferences().edit().putString("LogedPassword", password).apply();
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            case "userNotExist":
                                signInButton.setErrorText(getString(R.string.user_name_not_found));
                                signInButton.setProgress(-1);
                                signInButton.setOnClickListener(ActivityEditMyAccount.this);
                                break;
                            case "errorInServer":
                            // Any unrecognised reply falls through to this shared branch and is
                            // reported as a server error with the button re-enabled.
                            default:
                                signInButton.setErrorText(getString(R.string.server_error));
                                signInButton.setProgress(-1);
                                signInButton.setOnClickListener(ActivityEditMyAccount.this);
                                break;
                            case "ailed to connect to MySQL":
                                signInButton.setErrorText(getString(R.string.server_error));
                                signInButton.setProgress(-1);
                                signInButton.setOnClickListener(ActivityEditMyAccount.this);
                                break;
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        signInButton.setErrorText(getString(R.string.connectionError));
                        signInButton.setProgress(-1);
                        signInButton.setOnClickListener(ActivityEditMyAccount.this);
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("charset", "utf-8");
                params.put("action", "edit");
                params.put("name", "" + name);
                params.put("userName", "" + userName);
                params.put("pass", "" + password);
                params.put("vision", "" + vision);
                params.put("country", "" + country);
                // getParams runs when Volley builds the body, so the bitmap is encoded then, on
                // each attempt including the retry.
                if (selectedBitmap != null)
                    params.put("base64string", encodeBitmapToBase64(selectedBitmap, Bitmap.CompressFormat.JPEG, 70));
                return params;
            }


        };
        signInRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        G.getInstance().addToRequestQueue(signInRequest, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the camera: the photo already sits in the fixed external file, so no data
        // from the intent is needed.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File imageFile = new File(Environment.getExternalStorageDirectory(), "POST_IMAGE.jpg");
            // The crop writes into the app's cache directory, so a new crop replaces the previous
            // one.
            UCrop cropImage = UCrop.of(FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", imageFile), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            cropImage.withAspectRatio(1f, 1f);
            // With a 1:1 ratio, a 250 cap means at most 250x250, which keeps the Base64 upload
            // small.
            cropImage.withMaxResultSize(250, 250);
            cropImage.getIntent(ActivityEditMyAccount.this).putExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(ActivityEditMyAccount.this, R.color.colorPrimary));
            cropImage.getIntent(ActivityEditMyAccount.this).putExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(ActivityEditMyAccount.this, R.color.colorPrimaryDark));
            cropImage.start(ActivityEditMyAccount.this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Gallery results give a filesystem path, not a URI, so it is wrapped with
            // Uri.fromFile.
            String selectedFile = data.getStringExtra("picturePath");
            UCrop cropImage = UCrop.of(Uri.fromFile(new File(selectedFile)), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            cropImage.withAspectRatio(1f, 1f);
            cropImage.withMaxResultSize(250, 250);
            cropImage.getIntent(ActivityEditMyAccount.this).putExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(ActivityEditMyAccount.this, R.color.colorPrimary));
            cropImage.getIntent(ActivityEditMyAccount.this).putExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(ActivityEditMyAccount.this, R.color.colorPrimaryDark));
            cropImage.start(ActivityEditMyAccount.this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri croppedImageUri = UCrop.getOutput(data);
            try {
                // If decoding fails the exception is only logged and selectedBitmap keeps its old
                // value.
                selectedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), croppedImageUri);
                userImageView.setImageBitmap(selectedBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is shared by the button and the picture; the button only reaches here after
        // account details have loaded.
        switch (v.getId()) {
            case R.id.btnSignIn:
                attemptAccountEdit();
                break;
            case R.id.imgUser:
                requestImagePick();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // an interrupted request answers with no results: the user decided nothing
        if (grantResults.length == 0)
            return;
        // Request code 1 is the storage request made by requestImagePick, so a grant continues
        // straight into the picker dialog.
        if (requestCode == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(getString(R.string.need_storage_permission));
            } else {
                showImagePickerDialog();
            }
        }
        if (requestCode == 2) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(getString(R.string.need_storage_permission));
                finish();
            }
        }
    }
}
