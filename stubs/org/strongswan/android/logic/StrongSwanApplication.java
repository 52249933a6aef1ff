// Replacement for strongSwan's application class: keeps the app context and registers the
// LocalCertificateStore KeyStore.
package org.strongswan.android.logic;

import android.app.Application;
import android.content.Context;

import java.security.Security;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

public class StrongSwanApplication extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Replaces a provider left by an earlier application instance in this process.
        Security.removeProvider(LocalCertificateKeyStoreProvider.NAME);
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    public static Context getContext() {
        return mContext;
    }
}
