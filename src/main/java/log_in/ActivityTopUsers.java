/*
 * Shows a ranked list of users fetched from the server. loadTopUsers posts a readTopUsers action,
 * parses the JSON array reply into TopUser objects and refills topUsers, which the adapter shows
 * in the order the server sent. onCreate hands that same list object to the adapter, so clearing
 * and refilling it and then calling notifyDataSetChanged is what updates the screen. Loading runs
 * once at creation and again on each swipe-to-refresh, and every path stops the refresh spinner.
 * Tapping a row opens ActivityViewAccount for that user.
 */
package log_in;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.AppUtils;
import tools.TitledActivity;
import tools.WrapContentLinearLayoutManager;

public class ActivityTopUsers extends TitledActivity {

    RecyclerView recyclerView;
    TopUsersAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Owned by the activity and shared by reference with the adapter. Volley delivers responses on
     * the main thread, so the refill below runs there as well.
     */
    ArrayList<TopUser> topUsers = new ArrayList<>();

    /**
     * With no network, the spinner is stopped and no request is made. Otherwise the reply must be
     * a JSON array of objects, each with userName, name, score and team fields. A missing key
     * throws JSONException, which is only logged.
     */
    private void loadTopUsers() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            swipeRefreshLayout.setRefreshing(false);
        } else {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/service/login/action.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                // Stopped first, so that a parse failure below still ends the
                                // refresh animation.
                                swipeRefreshLayout.setRefreshing(false);
                                JSONArray jsnArr = new JSONArray(s);
                                // a refresh loads the whole list again
                                topUsers.clear();
                                for (int i = 0; i < jsnArr.length(); i++) {
                                    JSONObject item = jsnArr.getJSONObject(i);
                                    TopUser topUser = new TopUser();
                                    topUser.userName = item.getString("userName");
                                    topUser.fullName = item.getString("name");
                                    topUser.score = item.getString("score");
                                    topUser.team = item.getString("team");
                                    topUsers.add(topUser);
                                }
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppUtils.showToast(getString(R.string.connectionError));
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("charset", "utf-8");
                    params.put("action", "readTopUsers");
                    return params;
                }
            };
            // The first timeout is 10000 ms with one retry. Backoff 1.0 doubles it to 20000 ms for
            // the retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            G.getInstance().addToRequestQueue(stringRequest, "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_user);

        setHeaderTitle(getString(R.string.activity_top_users_activity));
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // Content changes don't alter the RecyclerView's own size, so updates need no relayout of
        // the list itself.
        recyclerView.setHasFixedSize(true);
        adapter = new TopUsersAdapter(topUsers);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        // Shows the spinner for the first load, which otherwise only the swipe gesture would
        // start.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopUsers();
            }

        });
        // the views used by the request callbacks must exist before loading
        loadTopUsers();
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Plain data for one row. The score is kept as the text received, so no ordering is applied on
     * this side.
     */
    public class TopUser {
        String userName;
        String fullName;
        String score;
        String team;
    }

    /**
     * Binds TopUser entries to rows of top_user_single. It holds the same list instance that the
     * activity refills.
     */
    class TopUsersAdapter extends RecyclerView.Adapter<TopUsersAdapter.UserViewHolder> {
        private ArrayList<TopUser> users = new ArrayList<>();

        TopUsersAdapter(ArrayList<TopUser> users) {
            this.users = users;
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            bindUserToHolder(holder, position);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * The first three positions get a rank label in gold, silver and bronze. Every other
         * position gets empty text, which also clears a label left on a recycled holder that once
         * showed a top-three row.
         */
        public void bindUserToHolder(UserViewHolder holder, int position) {
            final TopUser topUser = users.get(position);

            if (position == 0) {
                holder.rankView.setText(getString(R.string.rank1));
                holder.rankView.setTextColor(ContextCompat.getColor(ActivityTopUsers.this, R.color.GOLD));
            } else if (position == 1) {
                holder.rankView.setText(getString(R.string.rank2));
                holder.rankView.setTextColor(ContextCompat.getColor(ActivityTopUsers.this, R.color.SILVER));
            } else if (position == 2) {
                holder.rankView.setText(getString(R.string.rank3));
                holder.rankView.setTextColor(ContextCompat.getColor(ActivityTopUsers.this, R.color.BRONZE));
            } else {
                holder.rankView.setText("");
            }

            holder.userNameView.setText(topUser.userName);
            holder.nameView.setText(topUser.fullName);
            holder.teamView.setText(topUser.team);
            holder.scoreView.setText(topUser.score);
            // The avatar is fetched by username, so TopUser needs no image field.
            AppUtils.loadUserImage(ActivityTopUsers.this, topUser.userName, holder.avatarView);

            // topUser is final, so the listener keeps this row's user. The listener is replaced on
            // every bind, so a recycled row opens the right account.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(ActivityTopUsers.this, ActivityViewAccount.class);
                    in.putExtra("userName", "" + topUser.userName);
                    startActivity(in);

                }
            });
            AppUtils.applyTypefaces(holder.rootLayout);
        }

        /**
         * Inflated with attachToRoot false, because RecyclerView adds the row to the parent
         * itself.
         */
        public UserViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_user_single, parent, false);
            return new UserViewHolder(view);
        }

        class UserViewHolder extends RecyclerView.ViewHolder {
            TextView userNameView;
            TextView rankView;
            TextView nameView;
            TextView teamView;
            TextView scoreView;
            LinearLayout rootLayout;
            CircleImageView avatarView;

            /**
             * Looks up each child view once per inflated row, so binding does not search the
             * layout again.
             */
            UserViewHolder(View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.layoutRoot);
                userNameView = (TextView) view.findViewById(R.id.txtUserName);
                nameView = (TextView) view.findViewById(R.id.txtName);
                scoreView = (TextView) view.findViewById(R.id.txtScore);
                teamView = (TextView) view.findViewById(R.id.txtTeam);
                avatarView = (CircleImageView) view.findViewById(R.id.imgUser);
                rankView = (TextView) view.findViewById(R.id.txtRank);
                AppUtils.applyTypefaces(rootLayout);
            }

        }
    }

}
