/*
 * Checks the server certificate chain of an open HTTPS connection against two sets of Base64 SHA-1
 * pins. One set is compared with each certificate's full encoding, the other with its public key
 * encoding. Certificates are tried in the order the connection returns them, and the first match
 * in either set ends the check. If none match, a CertificateException is thrown.
 */
package app.http;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class CertificatePinner
{
    /**
     * Returns the digest as single-line Base64 (NO_WRAP, so no trailing newline); stored pins must
     * be in exactly that form to compare equal.
     */
    private static String hash(byte[] data, String algo) throws NoSuchAlgorithmException
    {
        MessageDigest xMd = MessageDigest.getInstance(algo);
        xMd.reset();

        return Base64.encodeToString(xMd.digest(data), Base64.NO_WRAP);
    }

    public static void verifyCertificatePins(
            HttpsURLConnection connection,
            Set<String> certificatePins,
            Set<String> publicKeyPins) throws Exception
    {
        // getServerCertificates needs an established connection, so callers must connect before
        // calling this; a null pin set is skipped rather than failing.
        for (Certificate c : connection.getServerCertificates())
        {
            X509Certificate xCert = (X509Certificate) c;

            // Certificate pinning
            String certPin = hash(xCert.getEncoded(), "SHA-1");
            if (certificatePins != null &&
                certificatePins.contains(certPin))
            {
                return;
            }

            String publicKeyPin = hash(xCert.getPublicKey().getEncoded(), "SHA-1");
            if (publicKeyPins != null &&
                publicKeyPins.contains(publicKeyPin))
            {
                return;
            }
        }

        throw new CertificateException("Unable to find valid certificate or public key.");
    }
}
