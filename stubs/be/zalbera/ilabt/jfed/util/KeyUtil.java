// A small replacement for the maker's library, which can't be had: only what the origins service calls.
// The PEM parsing is BouncyCastle's.
package be.zalbera.ilabt.jfed.util;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class KeyUtil {
    /**
     * Every certificate in the PEM text, in the order they stand. Throws when there is none.
     */
    public static List<X509Certificate> pemToX509CertificateChain(String pem) throws IOException, GeneralSecurityException {
        List<X509Certificate> chain = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        for (Object pemObject : readPemObjects(pem)) {
            if (pemObject instanceof X509CertificateHolder) {
                chain.add(converter.getCertificate((X509CertificateHolder) pemObject));
            }
        }
        if (chain.isEmpty()) {
            throw new GeneralSecurityException("No certificate found in PEM");
        }
        return chain;
    }

    /**
     * The first unencrypted private key in the PEM text, PKCS#1 ("RSA PRIVATE KEY", "EC PRIVATE KEY")
     * or PKCS#8 ("PRIVATE KEY"). Throws when there is none.
     */
    public static PrivateKey pemToPrivateKey(String pem, char[] password) throws IOException, GeneralSecurityException {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        for (Object pemObject : readPemObjects(pem)) {
            if (pemObject instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) pemObject).getPrivate();
            }
            if (pemObject instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) pemObject);
            }
        }
        throw new GeneralSecurityException("No unencrypted private key found in PEM");
    }

    private static List<Object> readPemObjects(String pem) throws IOException {
        List<Object> pemObjects = new ArrayList<>();
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            for (Object pemObject = parser.readObject(); pemObject != null; pemObject = parser.readObject()) {
                pemObjects.add(pemObject);
            }
        }
        return pemObjects;
    }
}
