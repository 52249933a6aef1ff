/*
 * Shows purchasable plans in a RecyclerView, one item_plan row per PlanItem. onCreateViewHolder
 * inflates a row, and the PlanAdapterItemView constructor looks up its views, sets fonts and
 * registers itself as the click handler. onBindViewHolder then calls bind to fill the row from the
 * list entry at that position. Taps are forwarded, with the row's layout position, to the listener
 * passed to the adapter's constructor.
 */
package net.syverio.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.syverio.app.R;
import net.syverio.app.helper.RecyclerItemClickListener;
import net.syverio.app.model.PlanItem;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanAdapterItemView> {

    private ArrayList<PlanItem> list;
    Context context;
    /**
     * Receives every row tap; it is supplied by the caller and used without a null check.
     */
    RecyclerItemClickListener.OnItemClickListener itemClickListener;

    public PlanAdapter(Context context, ArrayList<PlanItem> list, RecyclerItemClickListener.OnItemClickListener itemClickListener) {
        this.list = list;
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(PlanAdapterItemView holder, int position) {
        holder.bind(position);
    }

    @Override
    public PlanAdapterItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plan, parent, false);
        return new PlanAdapterItemView(view);
    }

    /**
     * Declared as an inner class rather than static, so it can read the adapter's context, list
     * and listener.
     */
    public class PlanAdapterItemView extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView txtTitle;
        final TextView txtDescription;
        final TextView txtPlanOffer;
        final ImageView imgCheck;

        PlanAdapterItemView(View itemView) {
            super(itemView);

            // Title and offer use the Euclid font and the description uses AvenirNext; fonts are
            // loaded once per created holder, not on every bind.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Euclid-M.otf");
            txtTitle = itemView.findViewById(R.id.txtPlanTitle);
            txtTitle.setTypeface(tf);

            txtPlanOffer = itemView.findViewById(R.id.txtPlanOffer);
            txtPlanOffer.setTypeface(tf);

            tf = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-M.ttf");
            txtDescription = itemView.findViewById(R.id.txtPlanDescription);
            txtDescription.setTypeface(tf);

            imgCheck = itemView.findViewById(R.id.imgCheck);
            itemView.setOnClickListener(this);
        }

        void bind(int position) {
            PlanItem item = list.get(position);
            txtTitle.setText(item.getTitle());
            // The description is the store price followed by the plan text; for example, price
            // "4.99" and desc "per month" give "4.99 per month". getSkuDetails() must not return
            // null here.
            txtDescription.setText(item.getSkuDetails().getPrice() + " " + item.getDesc());

            // A bought plan takes priority: it shows a checked radio, marks the row selected and
            // labels it Current Plan. Otherwise an offer title is shown in orange after a bullet,
            // but only when it is non-null and not the literal text "null".
            if(item.getBuyed()) {
                imgCheck.setImageDrawable(context.getResources().getDrawable(R.drawable.item_radio_checked));
                itemView.setSelected(true);
                txtPlanOffer.setText(" Current Plan");
                txtPlanOffer.setVisibility(View.VISIBLE);
            } else if(item.getOfferTitle() != null && !item.getOfferTitle().equals("null")) {
                txtPlanOffer.setText("\u2022   " + item.getOfferTitle());
                txtPlanOffer.setVisibility(View.VISIBLE);
                txtPlanOffer.setTextColor(Color.parseColor("#FF8E61"));
            }
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the position as currently laid out, which the listener uses
            // as the index of the tapped plan.
            itemClickListener.onItemClick(v, getLayoutPosition());
        }
    }
}
