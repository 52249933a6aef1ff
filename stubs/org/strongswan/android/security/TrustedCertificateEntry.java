// Replacement for strongSwan's TrustedCertificateEntry: the store alias of a CA certificate.
package org.strongswan.android.security;

import java.security.cert.X509Certificate;

public class TrustedCertificateEntry {
    private final String mAlias;

    public TrustedCertificateEntry(String alias, X509Certificate cert) {
        mAlias = alias;
    }

    public String getAlias() {
        return mAlias;
    }
}
