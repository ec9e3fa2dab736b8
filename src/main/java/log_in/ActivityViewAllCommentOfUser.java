/*
 * Lists, page by page, the comments one user has written. Each row shows the commenter, the text,
 * a relative time and a car image that opens that car. loadComments POSTs action
 * viewOnUserComments with the user name and page index, then appends each parsed row to the
 * comments list that the adapter reads directly. onResume and the swipe listener reset paging and
 * reload from page 0. The scroll listener raises pageIndex and asks for the next page when the end
 * of the list comes within prefetchThreshold rows. The loading flag and previousTotalItemCount
 * stop repeated requests until the item count has grown.
 */
package log_in;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallemex.carlovers.ActivityViewCar;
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

public class ActivityViewAllCommentOfUser extends TitledActivity {

    /**
     * Set to true by onResume and onRefresh. The response handler then clears the list once and
     * sets it to false, so later pages append instead of replacing.
     */
    boolean firstPage = true;

    /**
     * Starts true, so no next page is requested before the first page has raised the item count
     * above previousTotalItemCount.
     */
    private boolean loading = true;
    /**
     * These are static, so every instance of this activity shares them; onResume and onRefresh set
     * them back to zero.
     */
    static int previousTotalItemCount = 0;
    static int pageIndex = 0;
    static int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * The number of rows from the end at which the next page is requested.
     */
    private int prefetchThreshold = 3;

    RecyclerView recyclerView;
    CommentAdapter commentAdapter;
    /**
     * The adapter gets this same list object, so changing it here and then calling
     * notifyDataSetChanged updates the rows.
     */
    ArrayList<Comment> comments = new ArrayList<>();
    SwipeRefreshLayout refreshLayout;
    String userName;

    void setupHeader() {
        TextView backText, titleText;
        backText = (TextView) findViewById(R.id.txtBack);
        backText.setText(getText(R.string.back));
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.txtTitle);
        // Uses userName, so onCreate must read the intent extra before calling this.
        titleText.setText(getString(R.string.Comment) + "'s of " + userName);
    }

    void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    }


    /**
     * Adds to the list rather than replacing it, except when firstPage is set. The page sent is
     * read from the static pageIndex when Volley builds the request body.
     */
    private void loadComments() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        final String url = getString(R.string.appURL) + "login.php";
        StringRequest r = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {
                Log.i("dsfsdfsdgg", "string = " + string);
                try {
                    if (firstPage) {
                        comments.clear();
                        firstPage = false;
                    }
                    JSONArray jsonArray = new JSONArray(string);
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Comment comment = new Comment();
                        comment.commentId = jsonObject.getInt("comment_id");
                        comment.userName = jsonObject.getString("userName");
                        comment.displayName = jsonObject.getString("name");
                        // The name is built from the id, so comment_id 42 gives "i42_1".
                        comment.imageName = "i" + comment.commentId + "_1";
                        comment.text = jsonObject.getString("comment");
                        comment.carId = jsonObject.getString("car_id");
                        // timeMilli arrives as a string and is parsed to a long before being
                        // turned into relative text.
                        comment.date = AppUtils.formatTimeAgo(ActivityViewAllCommentOfUser.this, Long.parseLong(jsonObject.getString("timeMilli")));
                        comments.add(comment);
                    }
                    // The toast appears only when the list is still empty after this page, which
                    // in practice means the first page had no rows.
                    if (comments.size() == 0) {
                        AppUtils.showToast(getString(R.string.no_post));
                    }
                    refreshLayout.setRefreshing(false);
                    // Redraws the whole list after appending, because the adapter is not told
                    // which rows are new.
                    commentAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                    refreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                refreshLayout.setRefreshing(false);
                AppUtils.showToast(getString(R.string.connectionError));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "viewOnUserComments");
                params.put("userName", userName);
                params.put("part", "" + pageIndex);
                return params;
            }
        };

        // Sets a 5000 ms timeout with one retry at multiplier 1.0, which gives 5 s and then 10 s,
        // so up to 15 s before the error toast.
        r.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        G.getInstance().addToRequestQueue(r, "");

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_comments);
        userName = getIntent().getStringExtra("userName");
        setupHeader();
        findViews();
        recyclerView.setHasFixedSize(true);
        commentAdapter = new CommentAdapter(comments);
        final WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(commentAdapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the list and refreshes the adapter before the reset and reload, so no
                // old rows stay on screen while page 0 loads.
                comments.clear();
                commentAdapter.notifyDataSetChanged();
                recyclerView.setClickable(false);
                firstPage = true;
                previousTotalItemCount = 0;
                pageIndex = 0;
                loadComments();
            }
        });
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), Color.RED, Color.GREEN);


        // loads the next page when the list is scrolled near its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Counts only the rows attached to the view, which are about the rows on screen.
                visibleItemCount = ActivityViewAllCommentOfUser.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // While loading is true, the listener waits for the item count to grow past
                // previousTotalItemCount. Once that happens, the flag is cleared and the new count
                // recorded, which arms the load check below.
                if (loading) {
                    // If a page returns no rows, the count never grows and loading stays true, so
                    // paging stops there until a reset.
                    if (previousTotalItemCount < totalItemCount) {
                        loading = false;
                        previousTotalItemCount = totalItemCount;
                    }

                }

                if (!loading) {
                    // Example: totalItemCount 15, 6 children and firstVisibleItem 10 give 9 <=
                    // 13. The next page is then requested and the first check is re-opened.
                    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + prefetchThreshold)) {
                        // The index is raised before the call, so the request asks for the next
                        // page.
                        pageIndex++;
                        loadComments();
                        loading = true;
                    }
                }
            }
        });
        AppUtils.applyTypefaces((ViewGroup) getWindow().getDecorView());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first load happens here, and every
        // return to the activity reloads from page 0.
        pageIndex = 0;
        previousTotalItemCount = 0;
        firstPage = true;
        comments.clear();
        commentAdapter.notifyDataSetChanged();
        loadComments();
    }

    /**
     * A plain holder for one parsed row; the adapter reads its fields directly.
     */
    public class Comment {

        int commentId;
        String userName;
        String displayName;
        String text;
        String date;
        String imageName;
        String carId;
    }

    class CommentAdapter extends RecyclerView.Adapter {

        /**
         * The constructor replaces this empty list with the activity's own list.
         */
        private ArrayList<Comment> items = new ArrayList<>();

        CommentAdapter(ArrayList<Comment> myDataset) {
            items = myDataset;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because every holder comes from inflateViewHolder.
            bindCommentToHolder((CommentViewHolder) holder, position);
        }


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public void bindCommentToHolder(CommentViewHolder holder, final int position) {
            final Comment item = items.get(position);
            Log.i("dsfsdfsdgggg", "item.userName = " + item.userName);
            holder.userNameText.setText(item.userName);
            holder.commentText.setText(item.text.trim());
            holder.dateText.setText(item.date);
            holder.nameText.setText(item.displayName);
            AppUtils.loadUserImage(ActivityViewAllCommentOfUser.this, item.userName, holder.userImage);

            // Loads the car image by car id; its click listener opens that car's screen.
            AppUtils.loadImage(ActivityViewAllCommentOfUser.this, "" + item.carId, holder.carImage, true);
            // The listener is set again on each bind, so a recycled row opens the car of the row
            // it now shows.
            holder.carImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(ActivityViewAllCommentOfUser.this, ActivityViewCar.class);
                    intent.putExtra("car_id", item.carId);
                    startActivity(intent);
                }
            });
            AppUtils.applyTypefaces(holder.rootLayout);
        }


        public CommentViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.last_comments_single, parent, false);

            return new CommentViewHolder(v);
        }

        class CommentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            CircleImageView userImage, carImage;
            RelativeLayout scoreLayout;
            TextView groupNameText, userNameText, dateText, commentText, iconText, nameText;

            CommentViewHolder(View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.layoutRoot);
                scoreLayout = (RelativeLayout) view.findViewById(R.id.lytScore);
                carImage = (CircleImageView) view.findViewById(R.id.img);
                userImage = (CircleImageView) view.findViewById(R.id.imgUser);
                groupNameText = (TextView) view.findViewById(R.id.txtGroupName);
                nameText = (TextView) view.findViewById(R.id.txtName);
                userNameText = (TextView) view.findViewById(R.id.txtUserName);
                commentText = (TextView) view.findViewById(R.id.txtComment);
                dateText = (TextView) view.findViewById(R.id.txtDate);
                iconText = (TextView) view.findViewById(R.id.txtIcon);

                // Typefaces are applied once when the row is created, and bindCommentToHolder
                // applies them again after the text is set.
                AppUtils.applyTypefaces(rootLayout);
            }


        }
    }


}
