/*
 * Encrypts and decrypts strings with AES and Base64-encodes the ciphertext. The key is built once
 * in the constructor from the two stored parts, and the one shared Cipher is re-initialised for
 * the needed mode on every call, so an instance must not be used from two threads at once.
 * Encryption space-pads the text to whole blocks and decrypt trims the result.
 */
package quiz;

import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

  private static final String[] keyParts = {
    "qerz/Eugysvsh1Ju9jWZSQ==", "mdvBz3+V/PzUvjMMlVH8Lw=="
  };
  private Cipher cipher;
  private SecretKeySpec key;
  
  public AesCipher() {
    // The derived String is turned back into bytes with the platform charset, and that byte length
    // sets the AES key size.
    key = new SecretKeySpec(deriveKey().getBytes(), "AES");
    try {
      // If the transformation is unavailable, the error is only logged and cipher stays null;
      // later calls then fail inside their own try blocks and rethrow as Exception.
      cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
    } catch (NoSuchAlgorithmException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
    }
  }
  
  // the key is the XOR of the two decoded parts
  private String deriveKey() {
    byte[] key1 = Base64.decode(keyParts[0], Base64.DEFAULT);
    byte[] key2 = Base64.decode(keyParts[1], Base64.DEFAULT);

    byte[] result = new byte[key1.length];
    for (int i = 0; i < key2.length; i++) {
        result[i] = (byte) (key1[i] ^ key2[i]);
    }
    return new String(result);
  }
  
  /**
   * Accepts only whole 4-character groups, with one or two '=' allowed at the very end and no line
   * breaks; an empty string fails because the final group is required.
   */
  public static boolean isBase64(String base64) {
    String pattern;
    pattern = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$";
    Pattern p = Pattern.compile(pattern);
    Matcher m = p.matcher(base64);
    
    if (!m.matches())
      return false;
    else
      return true;
  }
  
  // pads with spaces up to the next 16-byte block; decrypt trims them off
  private static String padToBlock(String text) {
    int smallerBlock = 16;
    // Always adds 1 to 16 spaces: a 20-character text gets 12 (32 in total), and a 16-character
    // text gets a whole extra block of 16.
    int block = smallerBlock - (text.length() % smallerBlock);
    for(int a = 0; a < block; a++)
      text += " ";
    return text;
  }
  
  /**
   * Returns the raw plaintext bytes without charset decoding or trimming; unlike decrypt, a
   * failure here also logs the input to Crashlytics before rethrowing with a [decrypt] prefix.
   */
  public byte[] decryptBytes(String cryptedString) throws Exception {
    if (cryptedString == null || cryptedString.length() == 0) {
        throw new Exception("Empty string");
    }
    try {
      cipher.init(Cipher.DECRYPT_MODE, key);
      return cipher.doFinal(Base64.decode(cryptedString, Base64.DEFAULT));
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().log(cryptedString);
           throw new Exception("[decrypt] " + e.getMessage());
     }
  }
  
  public String decrypt(String cryptedString) throws Exception {
    if (cryptedString == null || cryptedString.length() == 0) {
      throw new Exception("Empty string");
    }
    String decryptedString = null;
    try {
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] decodedBytes  = cipher.doFinal(Base64.decode(cryptedString, Base64.DEFAULT));
      // The plaintext is read as UTF-8, and the trim below removes encrypt's space padding
      // together with any other leading or trailing whitespace.
      decryptedString = new String(decodedBytes, "UTF-8");
    } catch (Exception e) {
       throw new Exception("[decrypt] " + e.getMessage());
    }
    
    
    return decryptedString.trim();
  }

  public String encrypt(String text) throws Exception {

    if (text == null || text.length() == 0) {

      throw new Exception("Empty string");

    }

    

    byte[] encryptedBytes = null;

    try {

      cipher.init(Cipher.ENCRYPT_MODE, key);

      // The padded text is converted to bytes with the platform default charset.
      encryptedBytes = cipher.doFinal(padToBlock(text).getBytes());

    } catch (Exception e) {

      throw new Exception("[encrypt] " + e.getMessage());

    }

    

    // Base64.DEFAULT wraps long output across lines and ends it with a newline, so the stored
    // string contains line breaks.
    return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

  }
}
