/*
 * Builds the rows of a side menu inside the activity's lytAll layout and handles touches on them.
 * The constructor fills menuItems. refreshMenu must run once the layout holds lytAll; it inflates
 * one row per item, gives the row the item's id as its view id and makes this object its touch
 * listener. On release, onTouch passes the row's view id to handleMenuAction, which switches on
 * the same constants, so the view id alone picks the action.
 */
package tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallemex.carlovers.ActivitySetting;
import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;

import java.util.ArrayList;

import log_in.ActivityEditMyAccount;
import log_in.ActivityLogIn;
import log_in.ActivitySignIn;

public class SideMenu implements View.OnTouchListener {

	private Activity activity;
	private long touchStartTime;
	private ArrayList<MenuItem> menuItems = new ArrayList<>();

	/**
	 * These serve both as row view ids and as case labels in handleMenuAction; final fields with
	 * constant values are allowed as labels.
	 */
	private final int otherAppsId = 1;
	private final int settingsId = 2;
	private final int commentsId = 3;
	private final int loginId = 4;
	private final int contactUsId = 5;

	/**
	 * One menu row: id becomes the row's view id, and title and icon are the texts put in txtTitle
	 * and txtIcon.
	 */
	class MenuItem {
		int id;
		String title;
		String icon;
	}

	public SideMenu(Activity activity) {
		this.activity = activity;
		buildMenuItems();
	}

	private void buildMenuItems() {
		MenuItem menuItem;

		// Rows appear in the order they are added: contact us, other apps, then settings.
		menuItem = new MenuItem();
		menuItem.id = contactUsId;
		menuItem.title = activity.getString(R.string.contact_us);
		menuItem.icon = activity.getString(R.string.contactUs);
		menuItems.add(menuItem);

		menuItem = new MenuItem();
		menuItem.id = otherAppsId;
		menuItem.title = activity.getString(R.string.other_apps);
		menuItem.icon = activity.getString(R.string.mobile);
		menuItems.add(menuItem);

		menuItem = new MenuItem();
		menuItem.id = settingsId;
		menuItem.title = activity.getString(R.string.settings);
		menuItem.icon = activity.getString(R.string.setting);
		menuItems.add(menuItem);

		// built but not shown in the menu
		menuItem = new MenuItem();
		menuItem.id = commentsId;
		menuItem.title = activity.getString(R.string.last_comments);
		menuItem.icon = activity.getString(R.string.comment);
	}

	public void refreshMenu() {
		LinearLayout lytAll = (LinearLayout) activity.findViewById(R.id.lytAll);
		// Cleared first so that a second call replaces the rows instead of adding another set.
		lytAll.removeAllViews();

		for (MenuItem menuItem : menuItems) {
			View view = G.getInflater().inflate(R.layout.sliding_menu_single, null);
			TextView txtIcon = (TextView) view.findViewById(R.id.txtIcon);
			TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);

			view.setId(menuItem.id);
			txtTitle.setText(menuItem.title);
			txtIcon.setText(menuItem.icon);

			view.setOnTouchListener(this);

			lytAll.addView(view);
		}

		// the login row takes the login action id so touches on it are routed to handleMenuAction
		// On a later call the row already holds that id and listener.
		if (!AppUtils.isUserLoggedIn() && activity.findViewById(R.id.lytLogIn) != null) {
			activity.findViewById(R.id.lytLogIn).setId(loginId);
			// Looked up by loginId, which none of the rows added above uses (they take 5, 1 and
			// 2), so this reaches the login row.
			activity.findViewById(loginId).setOnTouchListener(this);
		}
	}

	/**
	 * Walks the view tree depth first and colors each TextView at any depth; restoreTextViews
	 * below does the same walk back to white.
	 */
	private void highlightTextViews(ViewGroup viewGroup) {
		for (int index = 0; index < viewGroup.getChildCount(); index++) {
			View content = viewGroup.getChildAt(index);

			if (content instanceof ViewGroup) {
				highlightTextViews((ViewGroup)content);
			} else if (content instanceof TextView) {
				((TextView)content).setTextColor(ContextCompat.getColor(activity, R.color.colorAttention));
			}
		}
	}

	private void restoreTextViews(ViewGroup viewGroup) {
		for (int index = 0; index < viewGroup.getChildCount(); index++) {
			View content = viewGroup.getChildAt(index);

			if (content instanceof ViewGroup) {
				restoreTextViews((ViewGroup)content);
			} else if (content instanceof TextView) {
				((TextView)content).setTextColor(ContextCompat.getColor(activity, R.color.white));
			}
		}
	}

	/**
	 * The touched view must be a ViewGroup, as every case casts it. Returning true for every event
	 * keeps this listener receiving the rest of the gesture, which is what lets ACTION_UP arrive
	 * after ACTION_DOWN.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				highlightTextViews((ViewGroup) view);
				view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));

				touchStartTime = System.currentTimeMillis();

				break;
			}
			case MotionEvent.ACTION_UP: {
				restoreTextViews((ViewGroup) view);
				view.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));

				// only a short press triggers the action
				if (System.currentTimeMillis() - touchStartTime < 2000L) {
					handleMenuAction(view.getId());
				}

				break;
			}
			// A cancelled gesture only clears the highlight and runs no action.
			case MotionEvent.ACTION_CANCEL: {
				restoreTextViews((ViewGroup) view);
				view.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));

				break;
			}
		}

		return true;
	}

	/**
	 * Picks the action by view id; an id outside these cases does nothing.
	 */
	private void handleMenuAction(int actionId) {
		switch (actionId) {
			case contactUsId: {
				showContactPopup();
				break;
			}
			case commentsId: {
				break;
			}
			case otherAppsId: {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
					activity.startActivity(intent);
				} catch (Exception e) {
					AppUtils.showToast(activity.getString(R.string.no_handler));
				}
				break;
			}
			case settingsId: {
				Intent i = new Intent(activity, ActivitySetting.class);
				activity.startActivity(i);
				break;
			}
			case loginId: {
				// Login state is read again here, so a row wired while logged out opens account
				// editing if the user has since logged in.
				if (AppUtils.isUserLoggedIn()) {
					Intent intent = new Intent(activity, ActivityEditMyAccount.class);
					activity.startActivity(intent);
				} else {
					showLoginPopup();
				}
				break;
			}
		}
	}

	private void showContactPopup() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(R.layout.contact_us_popup, null);
		builder.setView(view);

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		if (!activity.isFinishing()) dialog.show();
		AppUtils.applyTypefaces((ViewGroup) view);

		view.findViewById(R.id.lytEmail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice dismisses the dialog before leaving, so it is not still open when
				// the user comes back.
				dialog.dismiss();

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "send from car lovers v:" + G.versionCode);

				activity.startActivity(Intent.createChooser(emailIntent, "Email via..."));
			}
		});

		view.findViewById(R.id.lytInstagram).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Uri uri = Uri.parse("http://instagram.com/_u/example_account");
				Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

				// Pinning the Instagram package opens the link in that app; if it is not
				// installed, startActivity throws ActivityNotFoundException and the catch opens
				// the web profile with no package set.
				likeIng.setPackage("com.instagram.android");

				try {
					activity.startActivity(likeIng);
				} catch (ActivityNotFoundException e) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/example_account")));
				}
			}
		});
	}

	private void showLoginPopup() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View view = activity.getLayoutInflater().inflate(R.layout.login_or_signin_popup, null);
		builder.setView(view);

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		if (!activity.isFinishing()) dialog.show();
		AppUtils.applyTypefaces((ViewGroup) view);

		view.findViewById(R.id.lytSignIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent i = new Intent(activity, ActivitySignIn.class);
				// Both buttons use request code 68, so the host activity's onActivityResult sees
				// the same code whichever screen returns.
				activity.startActivityForResult(i, 68);
			}
		});

		view.findViewById(R.id.lytLogIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent i = new Intent(activity, ActivityLogIn.class);
				activity.startActivityForResult(i, 68);
			}
		});
	}
}
