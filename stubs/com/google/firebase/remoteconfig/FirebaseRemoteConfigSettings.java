// Stand-in for Firebase Remote Config: its settings.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    final long mMinimumFetchInterval;

    private FirebaseRemoteConfigSettings(long minimumFetchInterval) {
        mMinimumFetchInterval = minimumFetchInterval;
    }

    public static class Builder {
        private long mMinimumFetchInterval = 43200;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            mMinimumFetchInterval = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(mMinimumFetchInterval);
        }
    }
}
