package net.syverio.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON body that always carries "Sign" before callers add their own fields.
 */
public class PostData extends JSONObject {

    public PostData(){
        // every payload starts with the current Unix time in seconds under "Sign"
        Long timestamp = System.currentTimeMillis()/1000;
        try {
            this.put("Sign",timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
