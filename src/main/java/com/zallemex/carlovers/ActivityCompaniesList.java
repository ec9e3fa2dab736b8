/*
 * Lists car companies read from the local SQLite database inside the shared root layout, which
 * also has a drawer, search, login and rewarded-video buttons. onCreate builds the adapter before
 * loadCompanies fills the shared companies list and notifies it. onResume shows the logged-in
 * user's name and avatar. Tapping a company opens ActivityCarList with its id and name, and one
 * onClick handles the header buttons by view id.
 */
package com.zallemex.carlovers;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import log_in.ActivityEditMyAccount;
import log_in.ActivityLogIn;
import log_in.ActivitySignIn;

import tools.AdManager;
import tools.AppUtils;
import tools.SideMenu;

public class ActivityCompaniesList extends AppCompatActivity implements View.OnClickListener {

    ListView companyList;
    TextView userNameText, backText, titleText;
    CircleImageView avatarImage;
    DrawerLayout drawerLayout;
    CompanyAdapter companyAdapter;
    AdManager adManager;
    private ArrayList<Company> companies = new ArrayList<>();

    /**
     * Offers sign-in or log-in in a dialog dismissed by an outside touch; either choice closes it
     * and starts that screen for result with request code 68.
     */
    public void showLoginPopup()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.login_or_signin_popup, null);
        builder.setView(view);
        final AlertDialog popup  = builder.create();
        popup.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            popup.show();

        AppUtils.applyTypefaces((ViewGroup) view);
        view.findViewById(R.id.lytSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                startActivityForResult((new Intent(ActivityCompaniesList.this, ActivitySignIn.class)), 68);
            }
        });

        view.findViewById(R.id.lytLogIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                startActivityForResult((new Intent(ActivityCompaniesList.this, ActivityLogIn.class)), 68);
            }
        });
    }

    /**
     * One company: the id used both for the image key and for the car-list extra, and the display
     * name.
     */
    class Company {
        int companyId;
        String name;
    }

    /**
     * Rebuilds companies from every row of the companies table, keeping only names longer than one
     * character: a row named "A" is dropped and "BMW" is kept. It clears first so a second call
     * does not duplicate rows. It needs companyAdapter to exist already because it ends by
     * notifying it.
     */
    void loadCompanies() {

        companies.clear();
        SQLiteDatabase database = G.getDatabase();
        Cursor cursor = database.rawQuery("select * from companies", null);
        while (cursor.moveToNext()) {
            Company company = new Company();
            company.companyId = AppUtils.getRowInt(cursor, "company_id");
            company.name = AppUtils.getRowString(cursor, "name");
            if (company.name.length() > 1)
                companies.add(company);
        }
        cursor.close();
        companyAdapter.notifyDataSetChanged();
    }

    /**
     * One handler for the four header controls registered in onCreate, chosen by the clicked
     * view's id.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.lytLogIn:
                // A logged-in user goes to the account editor; anyone else gets the login popup.
                if (AppUtils.isUserLoggedIn()) {
                    startActivity(new Intent(this, ActivityEditMyAccount.class));
                } else {
                    showLoginPopup();
                }
                break;
            case R.id.txtBack:
                // toggles the side drawer
                if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                    drawerLayout.closeDrawer(Gravity.LEFT);
                else
                    drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.btnSearch:
                startActivity(new Intent(this, ActivitySearch.class));
                break;
            case R.id.lytGift:
                adManager.showRewardedVideo(true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root);

        adManager = new AdManager(this);
        // The interstitial is requested as soon as the AdManager is built, before any views are
        // set up.
        adManager.showInterstitial(false);
        titleText = (TextView) findViewById(R.id.txtTitle);
        backText = (TextView) findViewById(R.id.txtBack);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        titleText.setText(getString(R.string.activity_list_company_title));
        findViewById(R.id.lytLogIn).setOnClickListener(this);
        findViewById(R.id.txtBack).setOnClickListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        findViewById(R.id.lytGift).setOnClickListener(this);
        // Created before loadCompanies runs at the end of onCreate, because loadCompanies notifies
        // this adapter.
        companyAdapter = new CompanyAdapter(companies);
        userNameText = (TextView) findViewById(R.id.txtUserName);
        avatarImage = (CircleImageView) findViewById(R.id.imgUser);
        companyList = (ListView) findViewById(R.id.listView);

        companyList.setAdapter(companyAdapter);

        Animation a = AnimationUtils.loadAnimation(this, R.anim.pulse);

        final View heartImage = findViewById(R.id.txtHeart);

        heartImage.startAnimation(a);

        TextView dbSizeText = (TextView) findViewById(R.id.txtDbSize);
        dbSizeText.setText("DB " + AppUtils.getLastCarId());

        // If the package info can't be read, the version label is hidden rather than left empty.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            findViewById(R.id.txtVersionCode).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtVersionCode)).setText(versionName + "");
        } catch (PackageManager.NameNotFoundException e) {

            findViewById(R.id.txtVersionCode).setVisibility(View.INVISIBLE);
        }

        SideMenu sideMenu = new SideMenu(this);
        sideMenu.refreshMenu();
        loadCompanies();
        // Fonts are applied to the whole window last, after the views above have been filled.
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Runs on every return to this screen, so a log-in finished elsewhere shows up here. Both the
     * stored name and the stored password must be longer than one character. Otherwise the header
     * keeps whatever it showed before.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String userName = G.getPreferences().getString("LogedUserName", "");
        String pass = G.getPreferences().getString("LogedPassword", "");

        if (userName.length() > 1 && pass.length() > 1) {

            userNameText.setText(userName);
            AppUtils.loadUserImage(this, userName, avatarImage);
        }
    }

    /**
     * Row adapter over the companies list; it recycles row views and keeps a CompanyViewHolder in
     * each view's tag.
     */
    public class CompanyAdapter extends ArrayAdapter<Company> {

        CompanyAdapter(ArrayList<Company> companies) {
            super(G.getAppContext(), R.layout.list_all_single, companies);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Company item = getItem(position);

            final CompanyViewHolder holder;
            if (convertView == null) {
                convertView = G.getInflater().inflate(R.layout.list_all_single, parent, false);
                holder = new CompanyViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CompanyViewHolder) convertView.getTag();
            }
            holder.bind(item);
            return convertView;
        }

        private class CompanyViewHolder {

            TextView nameText;
            CardView cardLayout;
            TextView priceText;
            ImageView companyImage;

            CompanyViewHolder(View v) {
                nameText = (TextView) v.findViewById(R.id.txtName);
                cardLayout = (CardView) v.findViewById(R.id.layoutRoot);
                companyImage = (ImageView) v.findViewById(R.id.img);
                priceText = (TextView) v.findViewById(R.id.txtPrice);
            }

            void bind(final Company company) {

                // The image key is "c" followed by the company id, so id 12 loads "c12".
                AppUtils.loadImage(ActivityCompaniesList.this, "c" + company.companyId, companyImage, false);
                nameText.setText(company.name);

                // Set on every bind so a recycled card opens the company it shows now; the car
                // list receives company_id as an int, plus company_name.
                cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityCompaniesList.this, ActivityCarList.class);
                        intent.putExtra("company_id", company.companyId);
                        intent.putExtra("company_name", company.name);
                        startActivity(intent);
                    }
                });
                AppUtils.applyTypefaces(cardLayout);
            }
        }
    }
}
