/*
 * Wraps one server entry from a JSON response and reads each field from the wrapped object on
 * demand by key. Nothing is checked or cached at construction, so each getter throws JSONException
 * when its key is missing or holds the wrong type.
 */
package net.syverio.app.response;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonServer {

    JSONObject obj;

    public JsonServer(JSONObject obj) {
        this.obj = obj;
    }


    public boolean IsActive()  throws JSONException{
        return  obj.getBoolean("IsActive");
    }

    public String getAddress() throws JSONException{
        return obj.getString("Address");
    }

    public String getFlagFileName() throws JSONException {
        // The flag file name is the last segment of the FlagUrl path, e.g. a URL whose path is
        // /img/fr.png gives fr.png.
        try{
            URI uri = new URI(getFlagUrl());
            File file = new File(uri.getPath());
            return file.getName();
        }catch (URISyntaxException e){
            e.printStackTrace();
        }
        // Fallback for a string that is not a valid URI: keep what follows the last '/', or the
        // whole string when there is none, since lastIndexOf then returns -1 and substring starts
        // at 0.
        String flagurl = getFlagUrl();
        return flagurl.substring(flagurl.lastIndexOf('/') + 1);
    }

    public String getFlagUrl() throws JSONException {
        return obj.getString("FlagUrl");
    }

    public long getId() throws JSONException{
        return obj.getLong("Id");
    }

    public String getLocation() throws JSONException {
        return obj.getString("Location");
    }

    public int getServerSettingId()  throws JSONException{
        return obj.getInt("ServerSettingId");
    }

    public String getServerType() throws JSONException {
        return  obj.getString("ServerType");
    }

    public String getUUId() throws JSONException {
        return obj.getString("UuId");
    }
}
