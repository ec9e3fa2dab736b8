/*
 * LinearLayoutManager whose layout pass catches any exception from the superclass and only logs
 * it, so a failing layout ends early instead of propagating out of RecyclerView.
 */
package tools;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }


    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            Log.i("probe", "meet a IOOBE in RecyclerView" + e.getMessage());
        }
    }
}
