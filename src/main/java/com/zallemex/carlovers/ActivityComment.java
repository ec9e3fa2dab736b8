/*
 * Shows the comments for one car, named by the car_id and car_name extras of the starting intent,
 * and posts new ones; both go through Volley POST requests to the server's comment.php. onCreate
 * wires the input, voice and send controls and runs the first loadComments. Pull-to-refresh sets
 * refreshPending, so the next response replaces the shared comments list instead of adding to it.
 * Sending checks the text length and a stored user name before postComment, and otherwise offers a
 * sign-in or log-in popup. CommentAdapter's holder binds each row, copies its text on long press
 * and asks login.php whether the author exists before opening their profile.
 */
package com.zallemex.carlovers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import log_in.ActivityLogIn;
import log_in.ActivitySignIn;
import log_in.ActivityViewAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.AppUtils;
import tools.DeviceIdHelper;
import tools.TitledActivity;

public class ActivityComment extends TitledActivity {

    EditText commentInput;
    TextView voiceButton;
    Animation shakeAnimation;
    ListView commentList;
    SwipeRefreshLayout refreshLayout;
    /**
     * Holds the wait dialog opened most recently by postComment or loadComments; each response or
     * error handler dismisses whatever this field holds when it runs.
     */
    Dialog progressDialog;
    String carId;
    String carName;
    /**
     * Read from preferences in onCreate and read again on each send tap, so a log-in finished
     * after the screen opened is seen before posting.
     */
    String userName;
    /**
     * Backing list shared with every CommentAdapter made in loadComments; rows are added in the
     * order the server lists them.
     */
    ArrayList<Comment> comments = new ArrayList<>();
    LinearLayout emptyView;
    /**
     * Starts true so the first load begins from an empty list, and onRefresh sets it again. The
     * next successful read of posts clears comments once and resets it; without it a refresh would
     * add a second copy of every comment.
     */
    boolean refreshPending = true;

    /**
     * Sends one comment for the current car with action add_comment, the poster's user name, the
     * car name and the device id. Nothing is sent when the phone-state permission check returns
     * false. On success the input is cleared, which lets the TextWatcher hide the send button; on
     * a connection error the text stays and the input shakes.
     */
    private void postComment(final String comment) {

        if (DeviceIdHelper.checkPhoneStatePermission(this)) {
            progressDialog = AppUtils.showWaitDialog(this);
            String url = getString(R.string.appURL) + "comment.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String string) {
                            // The server's own error answer keeps the text, as a failed request does.
                            if (string.equals("errorInServer")) {
                                AppUtils.showToast(getString(R.string.server_error));
                                commentInput.startAnimation(shakeAnimation);
                                AppUtils.dismissDialog(ActivityComment.this, progressDialog);
                                return;
                            }
                            commentInput.getText().clear();
                            AppUtils.showToast(getString(R.string.your_comment_sent));
                            AppUtils.dismissDialog(ActivityComment.this, progressDialog);
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppUtils.showToast(getString(R.string.connectionError));
                            commentInput.startAnimation(shakeAnimation);
                            AppUtils.dismissDialog(ActivityComment.this, progressDialog);
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("charset", "utf-8");
                    // Concatenating with an empty string turns a null field into the text null
                    // rather than a null map value.
                    map.put("car_id", "" + carId);
                    map.put("userName", "" + userName);
                    map.put("name", "" + carName);
                    map.put("comment", comment);
                    map.put("action", "add_comment");
                    map.put("device_IMEI", DeviceIdHelper.getDeviceId(ActivityComment.this));
                    return map;
                }
            };

            // Sets a 10 second timeout with one retry; with a backoff multiplier of 1.0 Volley
            // doubles the timeout to 20 seconds for that retry. A silent server can therefore keep
            // the wait dialog up for about 30 seconds before the error listener runs.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
            G.getInstance().addToRequestQueue(stringRequest, "");
        }
    }

    /**
     * Fetches the car's comments with action read_comment and expects a JSON object whose posts
     * array holds objects with userName, comment, comment_id and timeMilli. Parsed rows are
     * appended to comments and a new CommentAdapter is set on the list. The empty view and the
     * list swap visibility depending on whether any rows arrived. A connection error only stops
     * the spinner, closes the dialog and shows a toast, so the rows and views stay as they were.
     */
    private void loadComments() {
        progressDialog = AppUtils.showWaitDialog(this);
        String url = getString(R.string.appURL) + "comment.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String string) {
                        Log.i("fsdfsdfbb2", "string = " + string);
                        try {
                            JSONObject jsonMainObject = new JSONObject(string);
                            JSONArray jsonArray = jsonMainObject.getJSONArray("posts");
                            // Clearing here, not before the request, keeps the old rows on screen
                            // until a new posts array has been read.
                            if (refreshPending) {
                                comments.clear();
                                refreshPending = false;
                            }

                            // An empty posts array shows the empty view. On a refresh the list was
                            // already cleared just above. The dialog is dismissed here because the
                            // return skips the dismiss at the end.
                            if (jsonArray.length() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                commentList.setVisibility(View.GONE);
                                AppUtils.dismissDialog(ActivityComment.this, progressDialog);
                                refreshLayout.setRefreshing(false);
                                return;
                            } else {
                                for (int index = 0; index < jsonArray.length(); index++) {
                                    JSONObject singleObject = jsonArray.getJSONObject(index);
                                    Comment comment = new Comment();
                                    comment.userName = singleObject.getString("userName");
                                    comment.text = singleObject.getString("comment");
                                    comment.id = singleObject.getString("comment_id");
                                    // timeMilli arrives as a string of milliseconds. It is parsed
                                    // to a long and stored already formatted by
                                    // AppUtils.formatTimeAgo, so the row shows text, not a number.
                                    comment.date = AppUtils.formatTimeAgo(ActivityComment.this, Long.parseLong(singleObject.getString("timeMilli")));
                                    comments.add(comment);
                                }
                            }
                            // A fresh adapter over the same list is set each time; ArrayAdapter
                            // keeps the list it is given, so the rows in comments are the rows it
                            // shows.
                            CommentAdapter commentAdapter = new CommentAdapter(comments);
                            commentList.setAdapter(commentAdapter);
                            commentAdapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);
                            emptyView.setVisibility(View.GONE);
                            commentList.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            refreshLayout.setRefreshing(false);
                            emptyView.setVisibility(View.VISIBLE);
                            commentList.setVisibility(View.GONE);
                        }
                        // Reached after success and after a parse failure; the empty-array branch
                        // returned earlier.
                        AppUtils.dismissDialog(ActivityComment.this, progressDialog);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshLayout.setRefreshing(false);
                        AppUtils.dismissDialog(ActivityComment.this, progressDialog);
                        AppUtils.showToast(getString(R.string.connectionError));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("charset", "utf-8");
                map.put("car_id", "" + carId);
                map.put("action", "read_comment");
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        G.getInstance().addToRequestQueue(stringRequest, "");
    }

    /**
     * Offers sign-in or log-in in a dialog that closes on an outside touch. Either choice
     * dismisses it and starts that screen for result with request code 68. The dialog is shown
     * only while the activity is not finishing, but the listeners are attached either way.
     */
    void showLoginPopup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.login_or_signin_popup, null);
        builder.setView(view);
        final AlertDialog popup = builder.create();
        popup.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            popup.show();

        AppUtils.applyTypefaces((ViewGroup) view);
        view.findViewById(R.id.lytSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                startActivityForResult((new Intent(ActivityComment.this, ActivitySignIn.class)), 68);
            }
        });

        view.findViewById(R.id.lytLogIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                startActivityForResult((new Intent(ActivityComment.this, ActivityLogIn.class)), 68);
            }
        });
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {

        // request code 1 is the speech recognizer started from the voice button
        if (req == 1) {
            // A cancelled or failed recognition leaves the input unchanged.
            if (result == RESULT_OK) {
                ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The first recognition result is appended right after the existing text with no
                // separator: "nice car" plus "great engine" gives "nice cargreat engine".
                commentInput.setText(commentInput.getText().toString() + thingsYouSaid.get(0));

            }
        }
    }

    /**
     * Reads the car from the intent extras, wires the voice, text and send controls and
     * pull-to-refresh, and starts the first loadComments. Every view the response handlers touch
     * is found before that call, which is why loadComments comes after the findViewById lookups.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        setHeaderTitle(getString(R.string.activity_comment_title));
        carId = getIntent().getStringExtra("car_id");
        carName = getIntent().getStringExtra("car_name");
        // An empty default stands for no stored login; the send button needs more than one
        // character to treat a name as logged in.
        userName = G.getPreferences().getString("LogedUserName", "");
        emptyView = (LinearLayout) findViewById(R.id.txtNoComment);
        voiceButton = (TextView) findViewById(R.id.txtVoice);
        final TextView sendButton = (TextView) findViewById(R.id.btnSendComment);
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On a device with no speech recognizer, startActivityForResult throws, so the
                // catch shows the no-handler toast instead.
                try {
                    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // The recognizer is asked for US English whatever the device locale is.
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                    i.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.please_speak));
                    startActivityForResult(i, 1);
                } catch (Exception e) {
                    AppUtils.showToast(getString(R.string.no_handler));
                }
            }
        });

        commentInput = (EditText) findViewById(R.id.edtComment);

        // the send button is shown while there is text and hidden once the input is empty
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Checked before the change, so the button appears when the first character is
                // typed into an empty box.
                if (commentInput.getText().length() == 0) {
                    Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
                    sendButton.setAnimation(a);
                    sendButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checked after the change, so deleting the last character, or the clear after a
                // successful post, hides the button.
                if (commentInput.getText().length() == 0) {
                    Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
                    sendButton.setAnimation(a);
                    sendButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        commentList = (ListView) findViewById(R.id.lst);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                Color.YELLOW, Color.BLUE);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Makes the next response replace the list rather than add to it.
                refreshPending = true;
                commentList.setClickable(false);
                loadComments();
            }
        });
        loadComments();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String comment = commentInput.getText().toString();
                // Fewer than five characters is refused: "good" (4) shakes the input, while
                // "great" (5) goes on to the login check.
                if (comment.length() < 5) {
                    AppUtils.showToast(getString(R.string.text_short));
                    commentInput.startAnimation(shakeAnimation);
                } else if (comment.length() == 0) {
                    AppUtils.showToast(getString(R.string.no_text));
                    commentInput.startAnimation(shakeAnimation);
                } else {
                    userName = G.getPreferences().getString("LogedUserName", "");
                    // A stored name longer than one character counts as logged in; otherwise the
                    // user is told to log in and offered the popup.
                    if (userName.length() > 1)
                        postComment(comment);
                    else {
                        AppUtils.showToast(getString(R.string.please_login));
                        showLoginPopup();
                    }
                }
            }
        });
    }

    /**
     * Row adapter over the activity's comments list; it recycles row views and keeps a
     * CommentViewHolder in each view's tag.
     */
    public class CommentAdapter extends ArrayAdapter<Comment> {
        CommentAdapter(ArrayList<Comment> comments) {
            super(ActivityComment.this, R.layout.product_comment_single, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Comment item = getItem(position);
            final CommentViewHolder holder;
            // A row is inflated only when no recycled view is offered. A recycled view already
            // carries its holder in the tag, so the child lookups run once per row view.
            if (convertView == null) {
                convertView = G.getInflater().inflate(R.layout.product_comment_single, parent, false);
                holder = new CommentViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }
            holder.bind(item);
            return convertView;
        }

        private class CommentViewHolder {

            LinearLayout rootLayout;
            TextView dateText, scoreText, shareText, iconText;
            TextView userNameText;
            CircleImageView userImage;
            RelativeLayout scoreLayout;
            AutoLinkTextView commentText;

            CommentViewHolder(View v) {
                rootLayout = (LinearLayout) v.findViewById(R.id.layoutRoot);
                scoreLayout = (RelativeLayout) v.findViewById(R.id.lytScore);
                userNameText = (TextView) v.findViewById(R.id.txtUserName);
                commentText = (AutoLinkTextView) v.findViewById(R.id.txtComment);
                dateText = (TextView) v.findViewById(R.id.txtDate);
                scoreText = (TextView) v.findViewById(R.id.txtScore);
                shareText = (TextView) v.findViewById(R.id.txtShare);
                iconText = (TextView) v.findViewById(R.id.txtIcon);
                userImage = (CircleImageView) v.findViewById(R.id.imgUser);

            }

            /**
             * Fills a row for one comment and attaches its listeners. Row views are reused, so
             * every listener is set again here to refer to the comment now shown rather than an
             * earlier one.
             */
            void bind(final Comment comment) {

                commentText.addAutoLinkMode(AutoLinkMode.MODE_URL);
                commentText.setUrlModeColor(ContextCompat.getColor(ActivityComment.this, R.color.blue_pressed));

                userNameText.setText(comment.userName);

                // The comment is trimmed before display. URLs in it are coloured and clickable,
                // and a tapped one is passed to AppUtils.logMessage.
                commentText.setAutoLinkText(comment.text.trim());
                commentText.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                    @Override
                    public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                        AppUtils.logMessage(ActivityComment.this, matchedText);
                    }
                });

                // long press copies the comment text to the clipboard
                commentText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // The clip label is the car name and the copied text is the trimmed
                        // comment.
                        ClipData clip = ClipData.newPlainText("" + carName, comment.text.trim());
                        // getSystemService can return null; then nothing is copied and no toast
                        // appears. Returning true consumes the long press either way.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            AppUtils.showToast(getString(R.string.textCopied));
                        }
                        return true;
                    }
                });

                dateText.setText(comment.date);

                // The avatar is looked up by the author's user name.
                AppUtils.loadUserImage(ActivityComment.this, comment.userName, userImage);

                // checks on the server that the user exists before opening the profile
                userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("fsdfsdfsd", "userName check = " + comment.userName);

                        // Without a network no request is made.
                        if (!AppUtils.isNetworkAvailable()) {
                            AppUtils.showToast(getString(R.string.noInternet));
                        } else {
                            String url = getString(R.string.appURL) + "login.php";
                            StringRequest request = new StringRequest(Request.Method.POST, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                            // The check asks with action userExist. Any answer
                                            // other than the three listed cases does nothing.
                                            switch (response) {

                                                case "exist":
                                                    Intent intent = new Intent(ActivityComment.this, ActivityViewAccount.class);
                                                    intent.putExtra("userName", "" + comment.userName);
                                                    startActivity(intent);

                                                    break;
                                                case "notExist":
                                                    AppUtils.showToast(getString(R.string.user_not_found));
                                                    break;
                                                case "errorInServer":
                                                    AppUtils.showToast(getString(R.string.connectionError));
                                                    break;
                                            }

                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            AppUtils.showToast(getString(R.string.connectionError));
                                        }
                                    }) {

                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("charset", "utf-8");
                                    map.put("action", "userExist");
                                    map.put("userName", "" + comment.userName);
                                    return map;
                                }
                            };
                            // Same 10 second timeout with one retry as the comment requests.
                            request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
                            G.getInstance().addToRequestQueue(request, "");
                        }
                    }
                });

                // Fonts are applied to the row's root layout after its texts are set.
                AppUtils.applyTypefaces(rootLayout);
            }
        }
    }

    /**
     * One parsed comment. date holds the already formatted relative time, not raw milliseconds,
     * and id keeps the server's comment_id.
     */
    class Comment {
        String id;
        String userName;
        String text;
        String date;
    }
}
