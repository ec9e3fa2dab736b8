/*
 * Robolectric tests drive the car screen and the comments screen against the server that
 * startServer starts, and check both what the screens show and what the server and shared
 * preferences keep afterwards. Helpers open a screen and return only once its first reads are
 * answered: openCar waits for the counter switchers and openComments for refreshPending to clear.
 * Tests then press views, set ratings or feed activity results, and wait for the resulting text or
 * toast. Server state is read back through server.answer with the same script and action names the
 * app posts, so each effect is checked from the server side too. server.failing and goOffline are
 * set before a screen opens when its first request must take the error path.
 */
package com.zallemex.carlovers;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;

import log_in.ActivityViewAccount;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarServerTest extends AppRun {

    /**
     * Reads the text of the child that the TextSwitcher currently displays, because a switcher
     * holds two TextViews and switches between them. The cast to TextView holds only while every
     * child of the switcher is a TextView.
     */
    private static String shown(Activity activity, int switcher) {
        return ((TextView) ((TextSwitcher) activity.findViewById(switcher)).getCurrentView()).getText().toString();
    }

    /**
     * Returns only once both the votes switcher and the have switcher show non-empty text, so
     * assertions on the counters see answered values. Empty text is what an unanswered or failed
     * read leaves, as serverErrorAnswerLeavesTheCounters shows.
     */
    private ActivityViewCar openCar() {
        ActivityViewCar car = open(ActivityViewCar.class, new Intent().putExtra("car_id", "1"));
        waitUntil(() -> shown(car, R.id.txtAllVotes).length() > 0 && shown(car, R.id.txtHave).length() > 0);
        return car;
    }

    /**
     * A first rating of 4 makes one voter with score 4.0 and switches the prompt to the thanks
     * text. A later change to 2 still counts one voter.
     */
    @Test
    public void ratingFirstThenChanged() throws Exception {
        startServer();
        ActivityViewCar car = openCar();
        assertEquals("0 Score (0 Voters)", shown(car, R.id.txtAllVotes));
        assertEquals(car.getString(R.string.rate_this_car), shown(car, R.id.txtRate));
        MaterialRatingBar stars = car.findViewById(R.id.ratingBar);

        stars.setRating(4);
        waitUntil(() -> shown(car, R.id.txtAllVotes).equals("4.0 Score (1 Voters)"));
        // The rating is stored under "car" plus the car id. The default 0 is returned when the key
        // is absent, so reading 4 shows that the server's answer was received and kept.
        assertEquals(4, G.getPreferences().getInt("car1", 0));
        assertEquals(car.getString(R.string.tanx_for_rating), shown(car, R.id.txtRate));

        // a change sends only the difference: one voter still, with 2 stars
        stars.setRating(2);
        // Worked through: the score starts at 4 with 1 voter, and the change adds 2 - 4 = -2,
        // giving 2.0 over the same single voter.
        waitUntil(() -> shown(car, R.id.txtAllVotes).equals("2.0 Score (1 Voters)"));
        assertEquals(2, G.getPreferences().getInt("car1", 0));
    }

    /**
     * No server is started here, so the rating request gets no successful answer, and the
     * preference key must stay absent.
     */
    @Test
    public void ratingIsNotKeptWithoutAnAnswer() {
        ActivityViewCar car = open(ActivityViewCar.class, new Intent().putExtra("car_id", "1"));
        // The first wait lets the screen's opening reads end before the stars are set. The second
        // wait lets the rating request end, so the assertion sees its outcome and not a request
        // still in flight.
        waitUntil(() -> car.findViewById(R.id.progressBar3).getVisibility() == View.INVISIBLE);
        ((MaterialRatingBar) car.findViewById(R.id.ratingBar)).setRating(3);
        waitUntil(() -> car.findViewById(R.id.progressBar3).getVisibility() == View.INVISIBLE);
        assertFalse(G.getPreferences().contains("car1"));
    }

    @Test
    public void haveHadWantSendsTheChangeOfChoice() throws Exception {
        startServer();
        ActivityViewCar car = openCar();
        car.findViewById(R.id.cardHave).performClick();
        waitUntil(() -> shown(car, R.id.txtHave).equals("1"));
        // have_car1 holds the chosen card: 1 after Have and 2 after Had.
        assertEquals(1, G.getPreferences().getInt("have_car1", 0));

        car.findViewById(R.id.cardHad).performClick();
        // Switching from Have to Had moves the single count: have goes from 1 to 0 and had from 0
        // to 1.
        waitUntil(() -> shown(car, R.id.txtHad).equals("1") && shown(car, R.id.txtHave).equals("0"));
        assertEquals(2, G.getPreferences().getInt("have_car1", 0));

        car.findViewById(R.id.cardHad).performClick();
        // This is read right after pressing the already chosen Had card. The server still holds
        // exactly one had and nothing else, so repeating the current choice adds no count.
        assertEquals("{\"have\":\"0\",\"had\":\"1\",\"want\":\"0\"}", server.answer("have_car.php", "read_have", form("car_id", "1")));
    }

    @Test
    public void serverErrorAnswerLeavesTheCounters() throws Exception {
        // failing is set before the screen opens, so even its first reads get the error answer,
        // and both counters keep their empty text.
        startServer().failing = true;
        ActivityViewCar car = open(ActivityViewCar.class, new Intent().putExtra("car_id", "1"));
        waitUntil(() -> car.findViewById(R.id.progressBar3).getVisibility() == View.INVISIBLE);
        assertEquals("", shown(car, R.id.txtHave));
        assertEquals("", shown(car, R.id.txtAllVotes));
    }

    @Test
    public void offlineCarScreenSendsNothing() throws Exception {
        startServer();
        goOffline();
        ActivityViewCar car = open(ActivityViewCar.class, new Intent().putExtra("car_id", "1"));
        waitForToast(car.getString(R.string.noInternet));
        // Both the want card and a 5-star rating are tried while offline. The server's counters
        // for car 1 must still read all zero, which proves neither action was sent.
        car.findViewById(R.id.cardWant).performClick();
        ((MaterialRatingBar) car.findViewById(R.id.ratingBar)).setRating(5);
        ShadowLooper.idleMainLooper();
        assertEquals("{\"have\":\"0\",\"had\":\"0\",\"want\":\"0\"}", server.answer("have_car.php", "read_have", form("car_id", "1")));
        assertEquals("{\"voters\":\"0\",\"rate\":\"0\"}", server.answer("rate.php", "read_rate", form("car_id", "1")));
    }

    private ActivityComment openComments() {
        ActivityComment comments = open(ActivityComment.class, new Intent().putExtra("car_id", "1").putExtra("car_name", "Ford Mustang GT"));
        // refreshPending is read straight from the activity. Waiting for it to clear means the
        // first comment load has ended before any row is read.
        waitUntil(() -> !comments.refreshPending);
        return comments;
    }

    /**
     * Only types and presses send, without waiting. Callers wait for the toast that reports the
     * outcome.
     */
    private static void send(ActivityComment comments, String text) {
        ((EditText) comments.findViewById(R.id.edtComment)).setText(text);
        comments.findViewById(R.id.btnSendComment).performClick();
    }

    @Test
    public void commentsPostedAndListed() throws Exception {
        startServer();
        // A logged-in user name in the preferences and the READ_PHONE_STATE grant are both needed
        // to post; commentsRefusedWhenShortNotLoggedInOrNotPermitted shows the refusals when
        // either is missing.
        G.getPreferences().edit().putString("LogedUserName", "driver1").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityComment comments = openComments();
        // Car 1 has no comments yet, so the empty-list text is visible.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.txtNoComment).getVisibility());

        // the server's error answer is no success: the text stays for another try
        server.failing = true;
        send(comments, "Look at http://cars.example/mustang");
        waitForToast(comments.getString(R.string.server_error));
        assertEquals("Look at http://cars.example/mustang", ((EditText) comments.findViewById(R.id.edtComment)).getText().toString());
        server.failing = false;

        send(comments, "Look at http://cars.example/mustang");
        waitForToast(comments.getString(R.string.your_comment_sent));
        // Only a successful post clears the input, unlike the failed attempt above.
        assertEquals("", ((EditText) comments.findViewById(R.id.edtComment)).getText().toString());

        // The test has no swipe gesture, so it reads the private listener field mListener of
        // SwipeRefreshLayout by reflection. It then calls onRefresh just as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(comments.refreshLayout)).onRefresh();
        ListView list = comments.findViewById(R.id.lst);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Passing null as convertView makes the adapter build row 0 afresh from its data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("driver1", text(row, R.id.txtUserName));
        assertEquals(comments.getString(R.string.a_moment_ago), text(row, R.id.txtDate));
        TextView comment = row.findViewById(R.id.txtComment);
        // The comment text gets exactly one ClickableSpan. That span starts at the link and runs
        // to the end of the text, so it covers only the link and not the words before it.
        ClickableSpan[] links = ((Spanned) comment.getText()).getSpans(0, comment.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://cars.example/mustang", comment.getText().subSequence(((Spanned) comment.getText()).getSpanStart(links[0]), comment.length()).toString());

        // A long click copies the whole comment text to the clipboard, not only its link.
        comment.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) comments.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Look at http://cars.example/mustang", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the avatar opens the account of a user the server knows
        server.answer("login.php", "add_user", form("userName", "driver1", "name", "Dan", "pass", "secret", "vision", "", "country", "NL"));
        row.findViewById(R.id.imgUser).performClick();
        // The avatar click first asks the server for the user and starts the account screen only
        // after it answers, so the test waits for a started activity.
        waitUntil(() -> shadowOf(comments).peekNextStartedActivity() != null);
        assertEquals("driver1", nextStarted(comments, ActivityViewAccount.class).getStringExtra("userName"));
    }

    @Test
    public void unknownUsersAvatarIsNotFound() throws Exception {
        startServer();
        // The comment is added straight on the server under a user name that was never added with
        // add_user, so the avatar lookup finds no such user.
        server.answer("comment.php", "add_comment", form("car_id", "1", "userName", "ghost", "name", "Ford Mustang GT", "comment", "Who am I?"));
        ActivityComment comments = openComments();
        ListView list = comments.findViewById(R.id.lst);
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgUser).performClick();
        waitForToast(comments.getString(R.string.user_not_found));

        goOffline();
        // The row is rebuilt from the adapter after going offline, and the same avatar click now
        // gives the no-internet toast instead.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgUser).performClick();
        waitForToast(comments.getString(R.string.noInternet));
    }

    @Test
    public void commentsRefusedWhenShortNotLoggedInOrNotPermitted() throws Exception {
        startServer();
        ActivityComment comments = openComments();
        // A four-character text is refused for length before the login state is even checked.
        send(comments, "abcd");
        waitForToast(comments.getString(R.string.text_short));

        send(comments, "Long enough");
        waitForToast(comments.getString(R.string.please_login));
        // With no logged-in user, the screen shows a toast and also a dialog that holds the log-in
        // layout.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.lytLogIn));

        G.getPreferences().edit().putString("LogedUserName", "driver1").apply();
        send(comments, "Long enough");
        waitForToast(comments.getString(R.string.access_denied));
        // With a user set but READ_PHONE_STATE not granted, access is denied and the permission is
        // requested.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(comments).getLastRequestedPermission().requestedPermissions[0]);
        // The server holds no posts, so none of the three refused sends reached it.
        assertEquals("{\"posts\":[]}", server.answer("comment.php", "read_comment", form("car_id", "1")));
    }

    @Test
    public void voiceResultIsAppended() throws Exception {
        startServer();
        ActivityComment comments = openComments();
        ((EditText) comments.findViewById(R.id.edtComment)).setText("Fast ");
        ArrayList<String> said = new ArrayList<>();
        said.add("and loud");
        // Request code 1 with RESULT_OK delivers the recognizer's results. The first entry is
        // appended to the text already typed: "Fast " plus "and loud" gives "Fast and loud".
        comments.onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        assertEquals("Fast and loud", ((EditText) comments.findViewById(R.id.edtComment)).getText().toString());
        assertTrue(comments.findViewById(R.id.btnSendComment).getVisibility() == View.VISIBLE);
    }
}
