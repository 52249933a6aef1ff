/*
 * Renders VPN server profiles as location rows, each with a flag, a name, a signal-strength icon
 * and a status icon. getView reads the flag from the app's private flags directory. If that file
 * does not exist, it starts a DownloadImageTask that fetches the flag from the profile's image
 * URL; a profile with no image file name gets a built-in automatic flag. The selected id given at
 * construction decides which row shows a checked radio. Rows whose ping time is -99 are disabled
 * for clicks.
 */
package net.syverio.app.adapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import net.syverio.app.R;
import net.syverio.app.data.Enums;

import org.strongswan.android.data.VpnProfile;

public class VpnProfileAdapter extends ArrayAdapter<VpnProfile>
{
    private final List<VpnProfile> items;
    /**
     * Id of the chosen profile; it is fixed for the adapter's lifetime, so showing another
     * selection means building a new adapter.
     */
    private final long selected;

    public VpnProfileAdapter(Context context, List<VpnProfile> items, long selected)
    {
        // Resource 0 is passed because getView inflates item_location itself and never uses the
        // ArrayAdapter default view.
        super(context, 0, items);
        this.items = items;
        this.selected = selected;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Makes the list view ask isEnabled for each row, so rows with ping time -99 can be
        // non-clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (getItem(position).getPingTime() == -99) {
            return false;
        } else {
            return true;
        }
    }

    @Override public View getView(int position, View convertView,
                                  ViewGroup parent)
    {
        VpnProfile item = getItem(position);
        View view = convertView;

        // The flag is loaded on every call, because a recycled row view still holds the flag of
        // the profile it showed before.
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with a null parent, so the root layout parameters from the XML are not
            // resolved against the list view.
            view = inflater.inflate(R.layout.item_location, null);
        }
        ImageView imgFlag = view.findViewById(R.id.imgFlag);

        try {
            if (item.getImageFileName() != null) {

                ContextWrapper cw = new ContextWrapper(getContext().getApplicationContext());
                // getDir creates the private flags directory if needed; the file inside it is
                // named by the profile's image file name.
                File directory = cw.getDir("flags", Context.MODE_PRIVATE);
                File f = new File(directory, item.getImageFileName());
                try (FileInputStream in = new FileInputStream(f)) {
                    imgFlag.setImageBitmap(BitmapFactory.decodeStream(in));
                }
            } else {
                imgFlag.setImageDrawable(getContext().getResources().getDrawable(R.drawable.flag_auto));
            }
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The flag is cleared before the background download starts, so a recycled row does
            // not show another profile's flag while the new one loads.
            imgFlag.setImageDrawable(null);
            new DownloadImageTask(imgFlag).execute(item.getImageUrl());
        } catch (IOException e) {
            e.printStackTrace();
        }

        TextView txtLocation = view.findViewById(R.id.txtLocation);
        txtLocation.setText(item.getName());
        txtLocation.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Euclid-M.otf"));
        ImageView imgSignal = view.findViewById(R.id.imgSignal);

        // Only ping times under 1000 set a signal icon: up to 300 gives signal_3, 301 to 400 gives
        // signal_2, and 401 to 999 gives signal_1. For example, 350 selects signal_2 and 500
        // selects signal_1. A -99 ping lands in the first branch, but its signal is hidden further
        // down.
        if (item.getPingTime() < 1000) {
            if (item.getPingTime() <= 300) {
                imgSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.signal_3));
            } else if (item.getPingTime() > 300 && item.getPingTime() <= 400) {
                imgSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.signal_2));
            } else {
                imgSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.signal_1));
            }
        }


        ImageView imgCheck = view.findViewById(R.id.imgCheck);

        // The -99 rows and premium servers replace the radio with their own icon and hide the
        // signal. Only the remaining rows show the signal and the selection state.
        if (item.getPingTime() == -99) {
            imgCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.item_radio_full));
            imgSignal.setVisibility(View.GONE);
        } else if (item.getServerType() == Enums.ServerType.Premium) {
            imgCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_premium));
            imgSignal.setVisibility(View.GONE);
        } else {
            imgSignal.setVisibility(View.VISIBLE);
            // Matching is by profile id, so only the profile whose id equals the one given at
            // construction shows a checked radio.
            if (selected == item.getId()) {
                imgCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.item_radio_checked));
            } else {
                imgCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.item_radio));
            }
        }

        return view;
    }

    /**
     * Declared static, so it holds only the target ImageView and not the adapter.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; a failed download is logged and the task returns null.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after the download; a null result clears the image view.
            bmImage.setImageBitmap(result);
        }
    }
}
