package app.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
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

import org.strongswan.android.data.VpnProfile;

import net.syverio.app.data.Enums.ServerType;

/**
 * List of VPN profiles, each row showing a flag, a signal icon, a server count and a check mark.
 */
public class LocationAdapter extends ArrayAdapter<VpnProfile> {
    private final List<VpnProfile> locations;
    private final long selectedId;

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public LocationAdapter(Context context, List<VpnProfile> vpnlocationList, long currentProfileId) {
        super(context, 0, vpnlocationList);
        this.locations = vpnlocationList;
        selectedId = currentProfileId;
    }

    /**
     * Profiles whose getPingTime() is -99 are shown but cannot be picked. getView gives them the full radio
     * icon and hides their signal icon.
     */
    @Override
    public boolean isEnabled(int position) {
        VpnProfile profile = getItem(position);
        return !(profile.getPingTime() == -99);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnProfile vpnlocation = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_location, null);
        }
        // A recycled row view still holds the flag of the location it showed before, so the flag is
        // set on every call.
        ImageView imgFlag = convertView.findViewById(R.id.imgFlag);
        try {
            // A non-null getImageFileName() names a file in the app-private "flags" directory; otherwise the
            // generic auto flag is used.
            if (vpnlocation.getImageFileName() != null) {
                ContextWrapper cw = new ContextWrapper(getContext().getApplicationContext());
                File dir = cw.getDir("flags", Context.MODE_PRIVATE);
                File mypath = new File(dir, vpnlocation.getImageFileName());
                try (FileInputStream in = new FileInputStream(mypath)) {
                    imgFlag.setImageBitmap(BitmapFactory.decodeStream(in));
                }
            } else {
                imgFlag.setImageDrawable(getContext().getResources().getDrawable(R.drawable.flag_auto));
            }
        } catch (FileNotFoundException e) {
            // When the stored file is missing, the flag is downloaded from getImageUrl() in the
            // background, and the row has no flag until it arrives.
            e.printStackTrace();
            imgFlag.setImageDrawable(null);
            new FlagLoader(imgFlag).execute(vpnlocation.getImageUrl());
        } catch (IOException e) {
            e.printStackTrace();
        }

        TextView txtLocation = convertView.findViewById(R.id.txtLocation);
        txtLocation.setText(vpnlocation.getName());
        Typeface myFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Euclid-M.otf");
        txtLocation.setTypeface(myFont);

        ImageView imgSignal = convertView.findViewById(R.id.imgSignal);
        // Example: getPingTime() 250 gives signal_3, 350 gives signal_2 and 700 gives signal_1. A value of
        // 1000 or more leaves the signal icon untouched.
        if (vpnlocation.getPingTime() < 1000) {
            if (vpnlocation.getPingTime() <= 300) {
                imgSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.signal_3));
            } else if (vpnlocation.getPingTime() <= 400) {
                imgSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.signal_2));
            } else {
                imgSignal.setImageDrawable(getContext().getResources().getDrawable(R.drawable.signal_1));
            }
        }
        TextView txtServerCount = convertView.findViewById(R.id.serverCount);
        // The layout may not contain serverCount. The count is shown only when mergedCount is
        // above 1, so a single server shows no number.
        if (txtServerCount != null) {
            if (vpnlocation.mergedCount > 1) {
                txtServerCount.setTypeface(myFont);
                txtServerCount.setVisibility(View.VISIBLE);
                // Appending "" turns the int into text; passing a bare int to setText would be
                // read as a resource id.
                txtServerCount.setText(vpnlocation.mergedCount + "");
            } else {
                txtServerCount.setVisibility(View.GONE);
            }
        }
        ImageView imgCheck = convertView.findViewById(R.id.imgCheck);
        // The check icon is chosen in order: -99 rows first, then premium rows, then the radio.
        // The first two cases also hide the signal icon.
        if (vpnlocation.getPingTime() == -99) {
            imgCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.item_radio_full));
            imgSignal.setVisibility(View.GONE);
        } else if (vpnlocation.getServerType() == ServerType.Premium) {
            imgCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_premium));
            imgSignal.setVisibility(View.GONE);
        } else {
            imgSignal.setVisibility(View.VISIBLE);
            // The selected row is found by comparing getId() with the profile id passed to the
            // constructor.
            if (selectedId == vpnlocation.getId())
                imgCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.item_radio_checked));
            else
                imgCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.item_radio));
        }
        return convertView;
    }

    /**
     * Downloads a flag image from a URL. Any failure gives a null bitmap, which clears the image
     * view on the UI thread.
     */
    public static class FlagLoader extends AsyncTask<String, Void, Bitmap> {
        ImageView flagView;

        public FlagLoader(ImageView flagView) {
            this.flagView = flagView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String pathFlag = params[0];
            Bitmap bmp = null;
            try (InputStream in = new URL(pathFlag).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap res) {
            flagView.setImageBitmap(res);
        }
    }
}
