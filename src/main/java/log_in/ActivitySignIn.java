/*
 * Registers a new account. The form fields, an optional cropped avatar and a device id are posted
 * to the server's login.php, and the plain-text reply decides whether the screen shows an error or
 * finishes with RESULT_OK. The avatar goes through a chain: tapping the image checks storage
 * permission, a dialog offers camera or gallery, the picked picture is sent to uCrop, and the crop
 * result is kept in avatarBitmap for the request. Request codes 1 and 2 are reused for both
 * permissions and activity results, which Android delivers through separate callbacks. Phone-state
 * permission is asked for at creation, and refusing it closes the screen.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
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

import tools.AppUtils;
import tools.DeviceIdHelper;
import tools.GalleryUtil;
import tools.TitledActivity;

public class ActivitySignIn extends TitledActivity implements View.OnClickListener {

    /**
     * Form inputs read by attemptSignIn. Their values are copied into final locals when a sign-in
     * starts, so edits made while a request is in flight don't change what is sent.
     */
    TextView userNameView;
    TextView nameView;
    TextView countryView;
    TextView shoarView;
    TextView visionView;

    TextView passwordView;
    ActionProcessButton signInButton;
    CircleImageView userImageView;

    /**
     * Cropped avatar from the last successful uCrop result. It stays null until one arrives, and
     * while it is null no image parameter is sent.
     */
    Bitmap avatarBitmap;

    /**
     * Compresses the bitmap into memory and returns it as Base64 text. With Base64.DEFAULT the
     * output contains line breaks. attemptSignIn calls it with JPEG at quality 70.
     */
    public static String encodeBitmapToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Shows a two-choice dialog. The camera row and the gallery row each dismiss it and start an
     * activity for a result, the camera with request code 1 and the gallery with 2;
     * onActivityResult picks up both.
     */
    void showImagePickerDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(ActivitySignIn.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialog_layout = inflater.inflate(R.layout.import_image_popup, null);
        alert.setView(dialog_layout);
        final AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // Showing a dialog on an activity that is finishing throws a window-token error, so the
        // dialog is not shown then.
        if (!isFinishing())
            alertDialog.show();
        AppUtils.applyTypefaces((ViewGroup) dialog_layout);


        dialog_layout.findViewById(R.id.lytCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its picture to this fixed file. onActivityResult rebuilds the
                // same path and provider authority to find it, so both places must change
                // together.
                File file = new File(Environment.getExternalStorageDirectory(), "POST_IMAGE.jpg");
                Uri uri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, 1);
            }
        });
        dialog_layout.findViewById(R.id.lytGalery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Intent intent = new Intent(getApplicationContext(), GalleryUtil.class);
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Opens the picker at once where runtime permissions don't apply (below API 23) or are already
     * granted. Otherwise it requests write access with code 1 and leaves opening the dialog to
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                showImagePickerDialog();
            }
        } else {
            showImagePickerDialog();
        }
    }

    /**
     * Asks for phone-state access with code 2, only on API 23+ and only when it is missing.
     * Nothing here waits for the answer; a refusal is handled in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPhoneStatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
        }
    }

    /**
     * Validates the form in a fixed order and stops at the first failure, shaking that field and
     * setting its error. For example, name "Al" fails as too short before the username is looked
     * at. Username "user_1" fails the letters-and-digits pattern before its length is checked, and
     * "abc" passes the pattern but fails the five-character minimum. Country and vision are never
     * validated.
     */
    void attemptSignIn() {
        final String nameTxt = nameView.getText().toString();
        final String userNameTxt = userNameView.getText().toString();
        final String passTxt = passwordView.getText().toString();
        final String countryTxt = countryView.getText().toString();
        final String visionTxt = visionView.getText().toString();

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (nameTxt.length() < 1) {
            nameView.startAnimation(animation);
            nameView.setError(getString(R.string.name_empty));
        } else if (nameTxt.length() < 3) {
            nameView.startAnimation(animation);
            nameView.setError(getString(R.string.name_short));
        } else if (userNameTxt.length() < 1) {
            userNameView.startAnimation(animation);
            userNameView.setError(getString(R.string.username_empty));
        } else if (!userNameTxt.matches("[a-zA-Z0-9]+")) {
            userNameView.startAnimation(animation);
            userNameView.setError(getString(R.string.username_error));
        } else if (userNameTxt.length() < 5) {
            userNameView.startAnimation(animation);
            userNameView.setError(getString(R.string.username_short));
        } else if (passTxt.length() < 1) {
            passwordView.startAnimation(animation);
            passwordView.setError(getString(R.string.pass_empty));
        } else if (passTxt.length() < 5) {
            passwordView.startAnimation(animation);
            passwordView.setError(getString(R.string.pass_short));
        } else {
            // Detaching the click listener stops a second tap from queuing a duplicate request.
            // Every path that doesn't finish the activity puts the listener back.
            signInButton.setOnClickListener(null);
            // Progress 1 switches the button to its loading display.
            signInButton.setProgress(1);

            if (!AppUtils.isNetworkAvailable()) {
                signInButton.setError(getString(R.string.noInternet));
                signInButton.setProgress(-1);
                signInButton.setOnClickListener(ActivitySignIn.this);
                return;
            }

            // The device id is a required parameter, so nothing is sent without phone-state
            // access. Progress 0 returns the button to its normal look rather than the error look
            // used elsewhere.
            if (!DeviceIdHelper.checkPhoneStatePermission(ActivitySignIn.this)) {
                AppUtils.showToast(getString(R.string.need_phone_permission));
                signInButton.setProgress(0);
                signInButton.setOnClickListener(ActivitySignIn.this);
                return;
            }


            String connectURL = getString(R.string.appURL) + "login.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, connectURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The server answers with a bare status string that is compared
                            // exactly. The default label sits in the middle of the switch but only
                            // catches strings that match no case, and errorInServer falls into the
                            // same branch.
                            switch (response) {
                                case "userNameExist":
                                    AppUtils.showToast(getString(R.string.username_exist));
                                    userNameView.startAnimation(animation);
                                    signInButton.setProgress(-1);
                                    signInButton.setOnClickListener(ActivitySignIn.this);
                                    // Once the user edits the username, the button leaves its
                                    // error state so the next attempt starts from normal.
                                    userNameView.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            signInButton.setProgress(0);
                                        }
                                    });
                                    break;
                                case "errorInServer":
                                default:
                                    AppUtils.showToast(getString(R.string.server_error));
                                    signInButton.setProgress(-1);
                                    signInButton.setOnClickListener(ActivitySignIn.this);
                                    break;
                                // On success the entered username and password are saved in the
                                // shared preferences under these keys, and the caller receives
                                // RESULT_OK with an empty intent.
                                case "signInSuccessful":
                                    signInButton.setProgress(100);
                                    G.getPreferences().edit().putString("LogedUserName", userNameTxt).apply();
                                    G.getPreferences().edit().putString("LogedPassword", passTxt).apply();
                                    Intent in = new Intent();
                                    setResult(RESULT_OK, in);
                                    finish();
                                    break;

                                // Matched exactly as the server sends it; any other wording goes
                                // to the default branch.
                                case "ailed to connect to MySQL":
                                    AppUtils.showToast(getString(R.string.connectionError));
                                    signInButton.setProgress(-1);
                                    signInButton.setOnClickListener(ActivitySignIn.this);
                                    break;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("fsdfsdfsd", "error = " + error.getMessage());
                            AppUtils.showToast(getString(R.string.connectionError));
                            signInButton.setProgress(-1);
                            signInButton.setOnClickListener(ActivitySignIn.this);
                        }
                    }) {
                // Volley calls this when it builds the POST body, after the request is queued. It
                // reads the final locals captured above and avatarBitmap as it is at that moment.
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("charset", "utf-8");
                    params.put("action", "add_user");
                    params.put("name", "" + nameTxt);
                    params.put("userName", "" + userNameTxt);
                    params.put("pass", "" + passTxt);
                    params.put("vision", "" + visionTxt);
                    params.put("country", "" + countryTxt);
                    params.put("device_IMEI", DeviceIdHelper.getDeviceId(ActivitySignIn.this));
                    // The avatar is attached only after a crop has succeeded, as Base64 JPEG text
                    // under base64string.
                    if (avatarBitmap != null)
                        params.put("base64string", encodeBitmapToBase64(avatarBitmap, Bitmap.CompressFormat.JPEG, 70));
                    return params;
                }
            };
            // The first timeout is 7000 ms, with one retry and backoff 1.0. Volley adds timeout ×
            // multiplier on each retry, so the retry waits 14000 ms, about 21 s in the worst case
            // before the error listener runs.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1.0f));
            // Sent through the app-wide queue held by G, with an empty tag.
            G.getInstance().addToRequestQueue(stringRequest, "");
        }
    }

    /**
     * Drives the avatar chain. Camera (1) and gallery (2) results are each sent to a square uCrop
     * capped at 250×250 pixels and written to CROP_IMAGE.jpg in the cache directory. The crop
     * result is then decoded into avatarBitmap. Cancelled results match no branch and change
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File file = new File(Environment.getExternalStorageDirectory(), "POST_IMAGE.jpg");
            Uri sourceUri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", file);
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(sourceUri, destinationUri);
            uCrop.withAspectRatio(1.0f, 1.0f);
            uCrop.withMaxResultSize(250, 250);
            uCrop.getIntent(ActivitySignIn.this).putExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(ActivitySignIn.this, R.color.colorPrimary));
            uCrop.getIntent(ActivitySignIn.this).putExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(ActivitySignIn.this, R.color.colorPrimaryDark));
            uCrop.start(ActivitySignIn.this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // The gallery screen returns a file path, not a content URI, under the picturePath
            // extra.
            String picturePath = data.getStringExtra("picturePath");
            Uri sourceUri = Uri.fromFile(new File(picturePath));
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(sourceUri, destinationUri);
            uCrop.withAspectRatio(1.0f, 1.0f);
            uCrop.withMaxResultSize(250, 250);
            uCrop.getIntent(ActivitySignIn.this).putExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(ActivitySignIn.this, R.color.colorPrimary));
            uCrop.getIntent(ActivitySignIn.this).putExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(ActivitySignIn.this, R.color.colorPrimaryDark));
            uCrop.start(ActivitySignIn.this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri resultUri = UCrop.getOutput(data);
            try {
                // If decoding throws, the error is only logged and any earlier avatar is kept.
                avatarBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                userImageView.setImageBitmap(avatarBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes the two clickable views. The avatar image starts the permission-then-picker flow, and
     * the button starts validation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgUser:
                checkStoragePermission();
                break;
            case R.id.btnSignIn:
                attemptSignIn();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_activity);

        userNameView = (TextView) findViewById(R.id.txtUserName);
        nameView = (TextView) findViewById(R.id.txtName);
        countryView = (TextView) findViewById(R.id.txtCountry);
        shoarView = (TextView) findViewById(R.id.txtShoar);
        visionView = (TextView) findViewById(R.id.txtVision);
        passwordView = (TextView) findViewById(R.id.txtPass);
        signInButton = (ActionProcessButton) findViewById(R.id.btnSignIn);
        userImageView = (CircleImageView) findViewById(R.id.imgUser);

        signInButton.setOnClickListener(this);
        userImageView.setOnClickListener(this);

        // Asked for early because attemptSignIn refuses to send without this permission.
        requestPhoneStatePermission();

        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Request code 1 is storage for the avatar and code 2 is phone state. A storage refusal only
     * shows a toast, while a phone-state refusal closes the screen, since sign-in cannot go ahead
     * without it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // an interrupted request answers with no results: the user decided nothing
        if (grantResults.length == 0)
            return;
        if (requestCode == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                AppUtils.showToast(getString(R.string.need_storage_permission));
            else {
                showImagePickerDialog();
            }
        }
        if (requestCode == 2 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AppUtils.showToast(getString(R.string.need_phone_permission));
            finish();
        }
    }
}
