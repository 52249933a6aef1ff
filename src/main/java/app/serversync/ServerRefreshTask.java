package app.serversync;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.syverio.app.data.Enums.ServerType;
import net.syverio.app.helper.ApiHelper;
import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.model.PostData;
import net.syverio.app.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

import app.text.EncryptedStrings;

/**
 * Posts every stored profile's UUID and ping to the server sync route (the request of
 * ServerListTask) and keeps the servers of the reply, with their live ping, fullness and
 * connection count, as MainActivity.profiles, from which "Fastest Server" picks. Without a reply
 * the profiles stay as they are.
 */
public class ServerRefreshTask extends AsyncTask<Void, Void, List<VpnProfile>> {
    private WeakReference<MainActivity> activityRef;

    public ServerRefreshTask(MainActivity context) {
        activityRef = new WeakReference<>(context);
    }

    @Override
    protected List<VpnProfile> doInBackground(Void... voids) {
        MainActivity activity = activityRef.get();
        if (activity == null) return null;
        VpnProfileDataSource dataSource = new VpnProfileDataSource(activity);
        dataSource.open();
        List<VpnProfile> servers = dataSource.getAllVpnProfiles();
        dataSource.close();
        boolean premium = new TodayPreferenceManager(activity).isPremium();

        PostData params = new PostData();
        JSONArray serverIds = new JSONArray();
        try {
            for (VpnProfile server : servers) {
                serverIds.put(new JSONObject().put(EncryptedStrings.profileIdKey(), server.getUUID())
                        .put(EncryptedStrings.profileValueKey(), server.getPingTime()));
            }
            params.put(EncryptedStrings.profilesKey(), serverIds);
            params.put(EncryptedStrings.premiumKey(), premium);
            params.put(EncryptedStrings.premiumFlagKey(), premium);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject result = new ApiHelper(activity).call(EncryptedStrings.syncEndpoint(), EncryptedStrings.syncAction(), params);
        if (result == null) return null;

        // Only the servers the reply names are kept; an entry that fails to parse ends the loop.
        List<VpnProfile> live = new ArrayList<>();
        try {
            JSONArray array = result.getJSONArray(EncryptedStrings.serversKey());
            for (int i = 0; i < array.length(); i++) {
                JSONObject info = array.getJSONObject(i);
                UUID uuid = UUID.fromString(info.getString(EncryptedStrings.serverIdKey()));
                for (VpnProfile server : servers) {
                    if (uuid.equals(server.getUUID())) {
                        server.connectionCount = info.getInt("ConnectionCount");
                        server.setPingTime((int) (server.getPingTime() * info.getDouble(EncryptedStrings.valueFactorKey())));
                        // A full server gets -99 as in ServerListTask: a free one always, any one
                        // for a premium account.
                        if (info.getBoolean(EncryptedStrings.disabledKey()) && (premium || server.getServerType() == ServerType.Free))
                            server.setPingTime(-99);
                        live.add(server);
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return live;
    }

    @Override
    protected void onPostExecute(List<VpnProfile> result) {
        super.onPostExecute(result);
        if (result != null && activityRef.get() != null)
            activityRef.get().profiles = result;
    }
}
