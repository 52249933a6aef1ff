/*
 * Turns a list of MenuItem objects into rows for a list, using item_menu for ordinary items and
 * item_header for headers and footers. isEnabled keeps header and footer rows from being clicked.
 * getView builds a new view and MenuViewHolder for each row, fills in the title, icon and arrow,
 * and starts a slide-in animation that is delayed more for rows further down.
 */
package app.adapters;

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

/**
 * Menu list in which header and footer rows are shown but cannot be clicked.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {
    /**
     * Used for fonts, drawables and the animation, so it must stay valid while the list is shown.
     */
    Context context;
    private ArrayList<MenuItem> items;
    private int selectedPosition = -1;

    /**
     * Returning false makes the list ask isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public MenuAdapter(Context context, ArrayList<MenuItem> additionalMenuItems) {
        super(context, R.layout.item_location, additionalMenuItems);
        this.items = additionalMenuItems;
        this.context = context;
    }

    /**
     * Only header and footer rows are disabled; every other item can be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        MenuItem item = getItem(position);
        return !item.isHeader() && !item.isFooter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem menuitem = getItem(position);
        MenuViewHolder menuViewHolder;
        // A new row view is always inflated; the recycled view is never reused
        if (convertView != null || convertView == null) {
            // Each call builds its own holder and stores it on the new view through setTag.
            menuViewHolder = new MenuViewHolder();
            LayoutInflater menuInflater = LayoutInflater.from(getContext());
            // The item_menu view is thrown away when the item is a header or footer. The footer
            // check runs second, so an item that is both ends up with the footer settings.
            convertView = menuInflater.inflate(R.layout.item_menu, parent, false);

            if (menuitem.isHeader()) {
                convertView = menuInflater.inflate(R.layout.item_header, parent, false);
            }

            // Headers and footers share item_header. A footer also shows its divider view, uses
            // a 12sp title and is not focusable.
            if (menuitem.isFooter()) {
                convertView = menuInflater.inflate(R.layout.item_header, parent, false);
                TextView txtTitle = convertView.findViewById(R.id.menuTitle);
                txtTitle.setTextSize(12);
                convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                convertView.setFocusable(false);
            }

            menuViewHolder.title = convertView.findViewById(R.id.menuTitle);
            menuViewHolder.icon = convertView.findViewById(R.id.menuIcon);
            menuViewHolder.arrow = convertView.findViewById(R.id.menuArrow);

            // A typeface is loaded from assets on every call. Headers use AvenirNext and all other
            // rows use Euclid.
            Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Euclid-M.otf");
            if (menuitem.isHeader()) {
                myFont = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-M.ttf");
            }
            menuViewHolder.title.setTypeface(myFont);

            convertView.setTag(menuViewHolder);
        } else {
            menuViewHolder = (MenuViewHolder) convertView.getTag();
        }

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        // The delay is 100 ms times the position, so row 0 starts at once and row 3 starts 300 ms
        // later.
        animation.setStartOffset(100 * position);
        convertView.startAnimation(animation);
        selectedPosition = position;

        menuViewHolder.title.setText(menuitem.getTitle());
        // A layout without a menuIcon view gives null here, so the icon is set only where that
        // view exists.
        if (menuViewHolder.icon != null)
            menuViewHolder.icon.setImageDrawable(context.getResources().getDrawable(menuitem.getIcon()));
        // The arrow is only ever hidden here. Rows that show it rely on the layout's default
        // visibility of a freshly inflated view.
        if (menuViewHolder.arrow != null && !menuitem.isShowarrow())
            menuViewHolder.arrow.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Holds the views looked up once per row, so they are not searched for again while binding.
     */
    private static class MenuViewHolder {
        TextView title;
        ImageView icon;
        ImageView arrow;
    }
}
