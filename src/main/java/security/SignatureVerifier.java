/*
 * Verifies that signedData was signed with the private key matching a Base64 X.509 RSA public key,
 * using SHA1withRSA over the UTF-8 bytes. Empty input or a bad signature gives false, while a key
 * that cannot be read throws, so a caller can tell bad data from a bad key.
 */
package security;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature: the Base64 signature of the purchase JSON must verify under the
 * app's Base64 X.509 RSA public key (SHA1withRSA, as Play signs purchases).
 */
public class SignatureVerifier {

    /**
     * Private, so the class serves only its static method.
     */
    private SignatureVerifier() {
    }

    /**
     * True only when the signature verifies. A key that cannot be read throws IOException; empty
     * data or a malformed signature gives false.
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty treats null and "" alike, so any missing argument gives false before
        // any decoding is done.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key;
        try {
            // Base64.decode throws IllegalArgumentException on bad input; it is caught below and
            // turned into an IOException.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid public key", e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes checked are the UTF-8 encoding of the string, so it must be the exact text
            // that was signed.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // An undecodable signature and one that does not match both end as false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return false;
        }
    }
}
