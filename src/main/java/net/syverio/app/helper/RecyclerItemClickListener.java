package net.syverio.app.helper;

import android.view.View;

/**
 * Click callbacks for RecyclerView rows.
 */
public class RecyclerItemClickListener {

    /**
     * Receives the clicked row's view and its position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
