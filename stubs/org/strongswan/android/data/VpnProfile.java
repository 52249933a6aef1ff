// Replacement for strongSwan's VpnProfile: one VPN server as stored by VpnProfileDataSource.
package org.strongswan.android.data;

import android.net.Uri;

import java.util.UUID;

import net.syverio.app.data.Enums.ServerType;

public class VpnProfile {
    /** Servers merged into this list row (1 for a row of its own). */
    public int mergedCount = 1;
    /** The server's connection count from the last server sync. */
    public int connectionCount;

    private long mId = -1;
    private UUID mUUID;
    private String mName, mGateway, mUsername, mPassword, mCertificateAlias, mImageUrl;
    private VpnType mVpnType;
    private ServerType mServerType = ServerType.Free;
    private Integer mPingTime = 0;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String alias) {
        mCertificateAlias = alias;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    public ServerType getServerType() {
        return mServerType;
    }

    public void setServerType(ServerType type) {
        mServerType = type;
    }

    public Integer getPingTime() {
        return mPingTime;
    }

    public void setPingTime(Integer pingTime) {
        mPingTime = pingTime;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setmImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * The last path segment of the image URL, e.g. "de.png" for "http://host/flags/de.png": the
     * name the flag is saved under. Null without an image URL.
     */
    public String getImageFileName() {
        return mImageUrl == null ? null : Uri.parse(mImageUrl).getLastPathSegment();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VpnProfile && mUUID != null && mUUID.equals(((VpnProfile) o).mUUID);
    }

    @Override
    public int hashCode() {
        return mUUID == null ? 0 : mUUID.hashCode();
    }
}
