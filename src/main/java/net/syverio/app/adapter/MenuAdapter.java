/*
 * Binds a list of MenuItem objects to menu rows for a list view, choosing a header, footer or
 * regular row layout per item. The list view calls areAllItemsEnabled and isEnabled to learn that
 * header and footer rows cannot be clicked. getView builds each row, sets the title font, fills in
 * the title, icon and arrow, and starts a staggered slide-in animation. The row's child views are
 * cached in a ViewHolder stored as the row's tag.
 */
package net.syverio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.syverio.app.R;
import net.syverio.app.model.MenuItem;

public class MenuAdapter extends ArrayAdapter<MenuItem> {
    Context context;
    private ArrayList<MenuItem> list;

    public MenuAdapter(Context context, ArrayList<MenuItem> list) {
        super(context, R.layout.item_location, list);
        this.list = list;
        this.context = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list view ask isEnabled for each row, so header and footer
        // rows can be made non-clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header and footer rows are disabled, so they ignore taps and selection; every other item
        // is enabled.
        MenuItem item = getItem(position);
        if (item.isHeader() || item.isFooter()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Holds a row's child views so they are looked up once, when the row is inflated.
     */
    private static class ViewHolder {
        TextView txtTitle;
        TextView txtType;
        ImageView imgIcon;
        ImageView imgArrow;
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        MenuItem item = getItem(position);

        if (convertView == null && convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            // Inflate a brand new view for the row
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());

            convertView = inflater.inflate(R.layout.item_menu, parent, false);

            // A regular item keeps item_menu and a header switches to item_header. A footer also
            // uses item_header, but with 12sp title text, a visible divider and no focus.
            if (item.isHeader()) {
                convertView = inflater.inflate(R.layout.item_header, parent, false);
            }

            if (item.isFooter()) {
                convertView = inflater.inflate(R.layout.item_header, parent, false);
                ((TextView) convertView.findViewById(R.id.menuTitle)).setTextSize(12);
                convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                convertView.setFocusable(false);
            }

            // findViewById returns null when the inflated layout lacks an id, which is why the
            // icon and arrow are null-checked further down.
            viewHolder.txtTitle = convertView.findViewById(R.id.menuTitle);
            viewHolder.imgIcon = convertView.findViewById(R.id.menuIcon);
            viewHolder.imgArrow = convertView.findViewById(R.id.menuArrow);

            // Headers get the AvenirNext font and all other rows Euclid; both are read from the
            // app's assets on each inflation.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Euclid-M.otf");

            if (item.isHeader()) {
                tf = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-M.ttf");
            }
            viewHolder.txtTitle.setTypeface(tf);

            convertView.setTag(viewHolder);
        }

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        // Each row's animation is delayed by 100 ms per position, so row 0 starts at once and row
        // 3 after 300 ms, giving a cascade down the list.
        animation.setStartOffset(position * 100);
        convertView.startAnimation(animation);
        lastPosition = position;

        viewHolder.txtTitle.setText(item.getTitle());

        if (viewHolder.imgIcon != null) {
            // item.getIcon() is used as a drawable resource id.
            viewHolder.imgIcon.setImageDrawable(context.getResources().getDrawable(item.getIcon()));
        }

        // The arrow keeps the visibility its layout defines unless the item turns it off.
        if (viewHolder.imgArrow != null && !item.isShowarrow()) {
            viewHolder.imgArrow.setVisibility(View.GONE);
        }

        return convertView;
    }
}
