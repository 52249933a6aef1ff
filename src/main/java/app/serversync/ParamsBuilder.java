/*
 * Adds device-check and app-version fields to a JsonParams request body. It has one overload for
 * each calling screen. Every value except the raw device check is passed through CryptoUtil.encode
 * first. The MainActivity overload prefixes every key with an underscore, and the SplashActivity
 * overload uses the keys as they are.
 */
package app.serversync;

import json.JsonParams;
import net.syverio.app.ui.MainActivity;
import net.syverio.app.ui.SplashActivity;
import app.text.EncryptedStrings;
import net.syverio.app.util.CryptoUtil;
import net.syverio.app.util.DeviceUtils;

import org.json.JSONException;

class ParamsBuilder {
    /**
     * Calls checkDevice three times and uses each result on its own. If it returns true, the hash
     * field encodes the string "true>>false" and the plain field holds true.
     */
    JsonParams addParams(JsonParams params, MainActivity activity) throws JSONException {
        params.put("_" + EncryptedStrings.deviceCheckKey(), DeviceUtils.checkDevice(activity));
        params.put("_" + EncryptedStrings.deviceCheckHashKey(), CryptoUtil.encode(DeviceUtils.checkDevice(activity) + ">>" + !DeviceUtils.checkDevice(activity)));
        // The version name literal and the version code 38 go through the same replace call before
        // encoding, so both depend on the same target and replacement pair.
        params.put("_" + EncryptedStrings.versionNameKey(), CryptoUtil.encode("1.7.6".replace(EncryptedStrings.versionReplaceTarget(), EncryptedStrings.versionReplacement())));
        params.put("_" + EncryptedStrings.versionCodeKey(), CryptoUtil.encode(String.valueOf(38).replace(EncryptedStrings.versionReplaceTarget(), EncryptedStrings.versionReplacement())));
        return params;
    }

    /**
     * Writes the same four values as the MainActivity overload, but with keys that have no leading
     * underscore.
     */
    JsonParams addParams(JsonParams params, SplashActivity activity) throws JSONException {
        params.put(EncryptedStrings.deviceCheckKey(), DeviceUtils.checkDevice(activity));
        params.put(EncryptedStrings.deviceCheckHashKey(), CryptoUtil.encode(DeviceUtils.checkDevice(activity) + ">>" + !DeviceUtils.checkDevice(activity)));
        params.put(EncryptedStrings.versionNameKey(), CryptoUtil.encode("1.7.6".replace(EncryptedStrings.versionReplaceTarget(), EncryptedStrings.versionReplacement())));
        params.put(EncryptedStrings.versionCodeKey(), CryptoUtil.encode(String.valueOf(38).replace(EncryptedStrings.versionReplaceTarget(), EncryptedStrings.versionReplacement())));
        return params;
    }
}
