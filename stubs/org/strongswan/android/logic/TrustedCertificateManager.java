// Replacement for strongSwan's TrustedCertificateManager: the CA certificates of the
// LocalCertificateStore, loaded once until reset.
package org.strongswan.android.logic;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

public class TrustedCertificateManager {
    private static final String TAG = TrustedCertificateManager.class.getSimpleName();
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();
    private Map<String, X509Certificate> mCACerts = null;

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the loaded certificates, so the next load() reads the store again.
     */
    public synchronized void reset() {
        mCACerts = null;
    }

    public synchronized TrustedCertificateManager load() {
        if (mCACerts == null) {
            Map<String, X509Certificate> certs = new HashMap<>();
            try {
                KeyStore store = KeyStore.getInstance(LocalCertificateKeyStoreProvider.KEYSTORE);
                store.load(null, null);
                for (String alias : Collections.list(store.aliases())) {
                    Certificate cert = store.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        certs.put(alias, (X509Certificate) cert);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "loading certificates failed", e);
            }
            mCACerts = certs;
        }
        return this;
    }

    public synchronized X509Certificate getCACertificateFromAlias(String alias) {
        return mCACerts == null ? null : mCACerts.get(alias);
    }
}
