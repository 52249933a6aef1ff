package net.syverio.app.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.syverio.app.helper.TodayPreferenceManager;
import net.syverio.app.model.PostData;

import org.json.JSONException;

/**
 * Signs a request: "Signature" is the hex HMAC-SHA256 of the request's fields (the "Sign" time
 * included), as "key=value" pairs sorted by key and joined by "&". The key is the package name,
 * ":" and the DeviceGuid the backend gave this device (empty before that), so the backend can
 * check it.
 */
public class RequestSigner {

    public PostData sign(PostData params, Context context) throws JSONException {
        List<String> keys = new ArrayList<>();
        params.keys().forEachRemaining(keys::add);
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (text.length() > 0)
                text.append('&');
            text.append(key).append('=').append(params.get(key));
        }
        String guid = new TodayPreferenceManager(context).getDeviceGUID();
        String secret = context.getPackageName() + ":" + (guid == null ? "" : guid);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            params.put("Signature", hex.toString());
        } catch (GeneralSecurityException e) {
            throw new JSONException("Signing failed: " + e.getMessage());
        }
        return params;
    }
}
