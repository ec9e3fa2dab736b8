/*
 * Robolectric tests for log-in, sign-up, account editing and viewing, a user's comment pages and
 * the top-users ranking, all run against the server from startServer. seedUser places users and
 * comments through server.answer, using the same script and action names the app sends, so the
 * screens load data the test chose. Field validation is read through TextView.getError. Log-in
 * outcomes are read from the ActionProcessButton label, and sign-up outcomes from toasts and the
 * button's progress.
 */
package log_in;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.yalantis.ucrop.UCrop;
import com.zallemex.carlovers.ActivityViewCar;
import com.zallemex.carlovers.AppRun;
import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import tools.GalleryUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppRun {

    /**
     * Every seeded user has the password "secret". Comments are spread over cars 1 to 5 by i % 5 +
     * 1: comment 0 lands on car 1 and comment 7 on car 3.
     */
    private void seedUser(String userName, String country, int comments) {
        server.answer("login.php", "add_user", form("userName", userName, "name", "Name of " + userName, "pass", "secret", "vision", "Drive far", "country", country));
        for (int i = 0; i < comments; i++)
            server.answer("comment.php", "add_comment", form("car_id", "" + (i % 5 + 1), "userName", userName, "name", "a car", "comment", "comment " + i));
    }

    /**
     * Goes through TextView, so it serves any text field, including EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the button's label, which the log-in screen rewrites to report the outcome of the last
     * try.
     */
    private static String button(Activity activity, int id) {
        return ((ActionProcessButton) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void logInStoresTheUserAndReturnsOk() throws Exception {
        startServer();
        seedUser("driver1", "NL", 0);
        ActivityLogIn logIn = open(ActivityLogIn.class, new Intent());
        type(logIn, R.id.txtUserName, "driver1");
        type(logIn, R.id.txtPass, "wrong");
        logIn.findViewById(R.id.btnLogIn).performClick();
        waitUntil(() -> button(logIn, R.id.btnLogIn).equals(logIn.getString(R.string.username_or_pass_incorrect)));

        // an answer of the server's that the screen has no case for leaves the button ready again
        server.failing = true;
        server.failure = "Failed to connect to MySQL: Too many connections";
        logIn.findViewById(R.id.btnLogIn).performClick();
        waitUntil(() -> button(logIn, R.id.btnLogIn).equals(logIn.getString(R.string.server_error)));
        server.failing = false;

        type(logIn, R.id.txtPass, "secret");
        logIn.findViewById(R.id.btnLogIn).performClick();
        // Success ends with the screen finishing with RESULT_OK, and the user name and password
        // kept in the preferences.
        waitUntil(logIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(logIn).getResultCode());
        assertEquals("driver1", G.getPreferences().getString("LogedUserName", ""));
        assertEquals("secret", G.getPreferences().getString("LogedPassword", ""));
    }

    @Test
    public void logInLinksToSignUp() {
        ActivityLogIn logIn = open(ActivityLogIn.class, new Intent());
        // Moving to sign-up also finishes the log-in screen.
        logIn.findViewById(R.id.lytSignIn).performClick();
        nextStarted(logIn, ActivitySignIn.class);
        assertTrue(logIn.isFinishing());
    }

    @Test
    public void refusedFields() {
        ActivityLogIn logIn = open(ActivityLogIn.class, new Intent());
        // Each case gives a user name, a password and the resource name of the expected error,
        // which also picks the field. Names starting with "user" go to the user name field and the
        // rest to the password. For example, {"abc", "secret", "username_short"} expects
        // username_short on txtUserName, and a name with a space gives username_error.
        String[][] cases = {{"", "secret", "username_empty"}, {"bad name", "secret", "username_error"}, {"abc", "secret", "username_short"},
                {"driver1", "", "pass_empty"}, {"driver1", "abc", "pass_short"}};
        for (String[] refused : cases) {
            type(logIn, R.id.txtUserName, refused[0]);
            type(logIn, R.id.txtPass, refused[1]);
            logIn.findViewById(R.id.btnLogIn).performClick();
            int field = refused[2].startsWith("user") ? R.id.txtUserName : R.id.txtPass;
            // getIdentifier turns the resource name into its string id at run time, so the cases
            // can be listed as plain text.
            int message = logIn.getResources().getIdentifier(refused[2], "string", logIn.getPackageName());
            assertEquals(logIn.getString(message), ((TextView) logIn.findViewById(field)).getError().toString());
        }

        ActivitySignIn signIn = open(ActivitySignIn.class, new Intent());
        // An empty name gives name_empty, and a two-letter name gives name_short.
        type(signIn, R.id.txtName, "");
        signIn.findViewById(R.id.btnSignIn).performClick();
        assertEquals(signIn.getString(R.string.name_empty), ((TextView) signIn.findViewById(R.id.txtName)).getError().toString());
        type(signIn, R.id.txtName, "Al");
        signIn.findViewById(R.id.btnSignIn).performClick();
        assertEquals(signIn.getString(R.string.name_short), ((TextView) signIn.findViewById(R.id.txtName)).getError().toString());
    }

    /**
     * Fills all four fields with valid values except the user name the caller passes. No avatar is
     * set.
     */
    private ActivitySignIn fillSignUp(String userName) {
        ActivitySignIn signIn = open(ActivitySignIn.class, new Intent());
        type(signIn, R.id.txtName, "Dana");
        type(signIn, R.id.txtUserName, userName);
        type(signIn, R.id.txtPass, "secret");
        type(signIn, R.id.txtCountry, "NL");
        return signIn;
    }

    @Test
    public void signUpWithAnAvatarFromTheGallery() throws Exception {
        startServer();
        // The permission is granted before the screen opens, since sign-up asks for it when it
        // opens, as signUpWithATakenNameOrWithoutPhonePermission shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // no telephony id here, and Wi-Fi answers every app the same placeholder address
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2b7e4a11");
        ActivitySignIn signIn = fillSignUp("dana1");

        signIn.findViewById(R.id.imgUser).performClick();
        // The avatar click first asks for storage permission. Answering request code 1 with result
        // 0 (PERMISSION_GRANTED) opens the picker dialog, and the gallery choice then starts an
        // activity for result with request code 2.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(signIn).getLastRequestedPermission().requestedPermissions[0]);
        signIn.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        ShadowDialog.getLatestDialog().findViewById(R.id.lytGalery).performClick();
        assertEquals(2, shadowOf(signIn).getNextStartedActivityForResult().requestCode);

        File picture = new File(signIn.getCacheDir(), "picked.jpg");
        Files.copy(Paths.get("stubs/server/images/i1_1.jpg"), picture.toPath());
        // The copied picture's path is handed back under "picturePath", the extra GalleryUtil
        // returns. The screen then starts the crop with that file as its input URI.
        signIn.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("picturePath", picture.getPath()));
        Intent crop = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // the crop screen (native code) hands back its output as it would
        signIn.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picture)));
        assertNotNull(((android.widget.ImageView) signIn.findViewById(R.id.imgUser)).getDrawable());

        signIn.findViewById(R.id.btnSignIn).performClick();
        waitUntil(signIn::isFinishing);
        assertEquals("dana1", G.getPreferences().getString("LogedUserName", ""));
        // The IMEI preference holds the ANDROID_ID value written above.
        assertEquals("5f3a9c0d2b7e4a11", G.getPreferences().getString("IMEI", ""));
        HttpURLConnection avatar = (HttpURLConnection) new URL(signIn.getString(R.string.userImageURL) + "dana1.jpg").openConnection();
        // After sign-up, the avatar is served at the user image URL plus the user name and ".jpg",
        // so the picture was uploaded under that name.
        assertEquals(200, avatar.getResponseCode());
    }

    @Test
    public void signUpWithATakenNameOrWithoutPhonePermission() throws Exception {
        startServer();
        seedUser("taken1", "NL", 0);
        ActivitySignIn refused = fillSignUp("taken1");
        // Without the phone permission, the screen requests it as soon as it opens.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        refused.findViewById(R.id.btnSignIn).performClick();
        waitForToast(refused.getString(R.string.need_phone_permission));
        // an interrupted permission request answers with no results
        refused.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertFalse(refused.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivitySignIn signIn = fillSignUp("taken1");
        signIn.findViewById(R.id.btnSignIn).performClick();
        waitForToast(signIn.getString(R.string.username_exist));
        ActionProcessButton button = signIn.findViewById(R.id.btnSignIn);
        // A taken name leaves the button at progress -1. Editing the user name resets it to 0,
        // ready for another try.
        assertEquals(-1, button.getProgress());
        type(signIn, R.id.txtUserName, "taken2");
        assertEquals(0, button.getProgress());

        server.failing = true;
        server.failure = "Failed to connect to MySQL: Too many connections";
        signIn.findViewById(R.id.btnSignIn).performClick();
        waitForToast(signIn.getString(R.string.server_error));
        // After the server's error answer the button still has its click listener, so the user can
        // send again.
        assertTrue(button.hasOnClickListeners());
    }

    @Test
    public void galleryReturnsThePicturePath() {
        GalleryUtil gallery = open(GalleryUtil.class, new Intent());
        // GalleryUtil starts ACTION_PICK as soon as it opens. The test answers with the URI of a
        // row it inserts into the media store itself.
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "car.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = gallery.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // GalleryUtil turns the picked URI into a file path and finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // the media store's own file for the picked picture
        assertTrue(shadowOf(gallery).getResultIntent().getStringExtra("picturePath").matches(".*/Pictures/car.*\\.jpg"));
    }

    @Test
    public void editMyAccountLoadsAndSaves() throws Exception {
        startServer();
        seedUser("driver1", "NL", 0);
        G.getPreferences().edit().putString("LogedUserName", "driver1").putString("LogedPassword", "secret").apply();
        ActivityEditMyAccount edit = open(ActivityEditMyAccount.class, new Intent());
        // The account is read for the logged-in user. Waiting for the country also shows that the
        // name was filled from the same answer.
        waitUntil(() -> text(edit.getWindow().getDecorView(), R.id.txtCountry).equals("NL"));
        assertEquals("Name of driver1", text(edit.getWindow().getDecorView(), R.id.txtName));

        type(edit, R.id.txtPass, "abc");
        edit.findViewById(R.id.btnSignIn).performClick();
        // A short new password is refused with a toast and is not sent.
        waitForToast(edit.getString(R.string.pass_short));

        type(edit, R.id.txtPass, "secret2");
        type(edit, R.id.txtCountry, "BE");
        edit.findViewById(R.id.btnSignIn).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("secret2", G.getPreferences().getString("LogedPassword", ""));
        // The server's read succeeds only with the new password and returns the new country, so
        // both changes reached it.
        assertTrue(server.answer("login.php", "readMyAccount", form("userName", "driver1", "pass", "secret2")).contains("\"country\":\"BE\""));
    }

    @Test
    public void editOfAnUnknownUserIsNotFound() throws Exception {
        startServer();
        G.getPreferences().edit().putString("LogedUserName", "nobody1").putString("LogedPassword", "secret").apply();
        ActivityEditMyAccount edit = open(ActivityEditMyAccount.class, new Intent());
        // For a user the server does not know, the screen shows the toast and finishes itself.
        waitForToast(edit.getString(R.string.user_not_found));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void viewAccountShowsTheProfileAndOpensTheComments() throws Exception {
        startServer();
        seedUser("driver1", "NL", 0);
        ActivityViewAccount account = open(ActivityViewAccount.class, new Intent().putExtra("userName", "driver1"));
        waitUntil(() -> text(account.getWindow().getDecorView(), R.id.txtCountry).equals("NL"));
        assertEquals("Drive far", text(account.getWindow().getDecorView(), R.id.txtVision));
        account.findViewById(R.id.btnComments).performClick();
        // The comments button starts the comment list with the same userName extra the account
        // screen got.
        assertEquals("driver1", nextStarted(account, ActivityViewAllCommentOfUser.class).getStringExtra("userName"));
    }

    @Test
    public void viewAccountOfflineOrOnAServerError() throws Exception {
        startServer().failing = true;
        ActivityViewAccount account = open(ActivityViewAccount.class, new Intent().putExtra("userName", "driver1"));
        waitForToast(account.getString(R.string.server_error));

        goOffline();
        // The first activity's getString is used only for the expected text, since both screens
        // share the same resources.
        open(ActivityViewAccount.class, new Intent().putExtra("userName", "driver1"));
        waitForToast(account.getString(R.string.noInternet));
    }

    @Test
    public void usersCommentsPageByPage() throws Exception {
        startServer();
        seedUser("driver1", "NL", 12);
        ActivityViewAllCommentOfUser comments = open(ActivityViewAllCommentOfUser.class, new Intent().putExtra("userName", "driver1"));
        RecyclerView list = comments.findViewById(R.id.recycleView);
        // With 12 comments, the first page holds 10.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);

        list.scrollToPosition(9);
        // Scrolling to position 9, the last loaded row, loads the remaining 2, for a total of 12.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);

        // onResume is called by hand and reloads from the first page, so the count drops back to
        // 10.
        comments.onResume();
        // the list is scrolled before the first page comes again
        list.scrollBy(0, -400);
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(0);
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so main-looper
        // time is given first.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
        // Comments come newest first, so comment 11 is at position 0.
        assertEquals("comment 11", text(newest.itemView, R.id.txtComment));
        newest.itemView.findViewById(R.id.img).performClick();
        // comment 11 is on car 11 % 5 + 1
        assertEquals("2", nextStarted(comments, ActivityViewCar.class).getStringExtra("car_id"));
    }

    @Test
    public void userWithoutComments() throws Exception {
        startServer();
        open(ActivityViewAllCommentOfUser.class, new Intent().putExtra("userName", "quiet1"));
        // No activity reference is kept here, so the expected text comes from the application's
        // resources.
        waitForToast(RuntimeEnvironment.getApplication().getString(R.string.no_post));
    }

    @Test
    public void topUsersRankedByComments() throws Exception {
        startServer();
        // Users are seeded out of rank order. Ranking by comment count gives gold1 (3), silver1
        // (2), bronze1 (1) and fourth1 (0).
        seedUser("bronze1", "BE", 1);
        seedUser("gold1", "NL", 3);
        seedUser("fourth1", "FR", 0);
        seedUser("silver1", "DE", 2);
        ActivityTopUsers top = open(ActivityTopUsers.class, new Intent());
        RecyclerView list = top.findViewById(R.id.recycleView);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        String[] users = {"gold1", "silver1", "bronze1", "fourth1"};
        int[] ranks = {R.string.rank1, R.string.rank2, R.string.rank3};
        int[] colors = {R.color.GOLD, R.color.SILVER, R.color.BRONZE};
        for (int i = 0; i < 4; i++) {
            // Each row is scrolled into view and laid out before its holder is read.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(users[i], text(row, R.id.txtUserName));
            TextView rank = row.findViewById(R.id.txtRank);
            // Only the first three rows get a rank text and its colour; the fourth row's rank is
            // empty.
            assertEquals(i < 3 ? top.getString(ranks[i]) : "", rank.getText().toString());
            if (i < 3)
                assertEquals(top.getResources().getColor(colors[i]), rank.getCurrentTextColor());
        }
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The team column shows the user's country: the row at position 1 is silver1, seeded with
        // DE.
        assertEquals("DE", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.txtTeam));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutRoot).performClick();
        assertEquals("gold1", nextStarted(top, ActivityViewAccount.class).getStringExtra("userName"));
    }
}
