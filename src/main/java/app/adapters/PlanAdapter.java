/*
 * Shows purchase plans as item_plan rows in a RecyclerView. onCreateViewHolder inflates a row, and
 * the PlanViewHolder constructor finds its views, sets their fonts and registers itself as the
 * row's click listener. onBindViewHolder hands off to bind, which reads the plan at that position
 * from the shared list. A click passes the view and its adapter position to the listener given to
 * the constructor.
 */
package app.adapters;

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

import net.syverio.app.helper.RecyclerItemClickListener.OnItemClickListener;

import net.syverio.app.model.PlanItem;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

    /**
     * The list passed to the constructor is used as is; both getItemCount and bind read it
     * directly.
     */
    private ArrayList<PlanItem> plans;
    Context context;
    OnItemClickListener listener;

    public PlanAdapter(Context context, ArrayList<PlanItem> plans, OnItemClickListener listener) {
        this.plans = plans;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plan, parent, false);

        return new PlanViewHolder(view);
    }

    public class PlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        final TextView offer;
        final TextView description;
        final ImageView check;

        PlanViewHolder(View itemView) {
            super(itemView);
            // Fonts are set once per holder: Euclid for the title and offer, AvenirNext for the
            // description.
            Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Euclid-M.otf");
            title = itemView.findViewById(R.id.txtPlanTitle);
            title.setTypeface(myFont);
            offer = itemView.findViewById(R.id.txtPlanOffer);
            offer.setTypeface(myFont);
            Typeface myFont1 = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-M.ttf");
            description = itemView.findViewById(R.id.txtPlanDescription);
            description.setTypeface(myFont1);
            check = itemView.findViewById(R.id.imgCheck);
            itemView.setOnClickListener(this);
        }

        void bind(int pos) {
            PlanItem plan = plans.get(pos);
            title.setText(plan.getTitle());
            // The text is the price, a space, then the description.
            description.setText(plan.getSkuDetails().getPrice() + " " + plan.getDesc());
            // A plan that is already bought gets the checked radio icon, is marked selected and
            // shows " Current Plan" as its offer.
            if (plan.getBuyed()) {
                check.setImageDrawable(context.getResources().getDrawable(R.drawable.item_radio_checked));
                itemView.setSelected(true);
                offer.setText(" Current Plan");
                offer.setVisibility(View.VISIBLE);
            } else {
                // An offer appears only when its title is non-null, not empty and not the text
                // "null". Example: "Save 20%" is shown as "•   Save 20%" in colour FF8E61.
                if (plan.getOfferTitle() != null && !plan.getOfferTitle().equals("") && !plan.getOfferTitle().equals("null")) {
                    offer.setText("•   " + plan.getOfferTitle());
                    offer.setVisibility(View.VISIBLE);
                    offer.setTextColor(Color.parseColor("#FF8E61"));
                }
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position in the adapter, not the position
            // it had when it was bound.
            listener.onItemClick(view, getAdapterPosition());
        }
    }

}
