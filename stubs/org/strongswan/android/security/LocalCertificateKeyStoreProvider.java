// Replacement for strongSwan's local certificate store: the "LocalCertificateStore" KeyStore, which
// keeps each CA certificate as a file in the app's private folder.
package org.strongswan.android.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.strongswan.android.logic.StrongSwanApplication;

public class LocalCertificateKeyStoreProvider extends Provider {
    public static final String NAME = "LocalCertificateKeyStoreProvider";
    public static final String KEYSTORE = "LocalCertificateStore";

    public LocalCertificateKeyStoreProvider() {
        super(NAME, 1.0, "KeyStore of CA certificates kept in the app's private folder");
        put("KeyStore." + KEYSTORE, Spi.class.getName());
    }

    /**
     * Each certificate is the file certificates/HASH (DER) in the app's files folder, where HASH is
     * the hex SHA-1 of its encoding; its alias is "local:HASH". The alias given to
     * setCertificateEntry is ignored, so null is fine.
     */
    public static class Spi extends KeyStoreSpi {
        private static final String PREFIX = "local:";

        private static File folder() {
            return new File(StrongSwanApplication.getContext().getFilesDir(), "certificates");
        }

        private static File file(String alias) {
            if (alias == null || !alias.startsWith(PREFIX) || !alias.substring(PREFIX.length()).matches("[0-9a-f]{40}")) {
                return null;
            }
            return new File(folder(), alias.substring(PREFIX.length()));
        }

        private static String aliasOf(Certificate cert) throws Exception {
            StringBuilder hex = new StringBuilder(PREFIX);
            for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            // Unlike the usual KeyStore.load, which reads the store's entries from the given
            // stream, this load ignores both the stream and the password and only makes sure the
            // certificates folder exists, because the entries are read straight from their files
            // when asked for.
            if (!folder().isDirectory() && !folder().mkdirs()) {
                throw new IOException("cannot create " + folder());
            }
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            try {
                File target = file(aliasOf(cert));
                folder().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(cert.getEncoded());
                }
            } catch (Exception e) {
                throw new KeyStoreException("cannot store certificate", e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            File f = file(alias);
            if (f == null || !f.isFile()) {
                return null;
            }
            try {
                byte[] data = Files.readAllBytes(f.toPath());
                return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            } catch (IOException | CertificateException e) {
                return null;
            }
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                String alias = aliasOf(cert);
                return engineContainsAlias(alias) ? alias : null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            List<String> aliases = new ArrayList<>();
            String[] names = folder().list();
            if (names != null) {
                for (String name : names) {
                    aliases.add(PREFIX + name);
                }
            }
            return Collections.enumeration(aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            File f = file(alias);
            return f != null && f.isFile();
        }

        @Override
        public int engineSize() {
            return Collections.list(engineAliases()).size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            File f = file(alias);
            if (f != null && f.isFile() && !f.delete()) {
                throw new KeyStoreException("cannot delete " + alias);
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return engineContainsAlias(alias) ? new Date(file(alias).lastModified()) : null;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("only certificates are stored");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("only certificates are stored");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            // Unlike the usual KeyStore.store, which writes the whole store to the given stream,
            // this always throws, because engineSetCertificateEntry has already written each
            // certificate to its own file.
            throw new IOException("entries are stored as they are set");
        }
    }
}
