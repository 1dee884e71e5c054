/*
 * Wraps AES in CBC mode with PKCS5 padding, where cipher derives both key and IV from one SHA-256
 * digest of a text label, and adds SHA-256 and ROT13 helpers. With the IV fixed per label, callers
 * can use a ciphertext as a lookup key and rebuild it later from the same inputs. Encryption and
 * decryption failures come back as null rather than exceptions.
 */
package jp.valdelix.sdk.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDKが保存するデータの暗号化。鍵は任意の長さのラベルから SHA-256 で作り（前半が AES-128 の鍵、
 * 後半が IV）、同じラベルと平文からはいつも同じ暗号文（Base64）になります。暗号文は設定のキーにも使われます。
 */
public class EncryptionUtils {

    public static String sha256(String text) {
        return Utils.getHashSHA256(text);
    }

    public static String encryptAES128(String keyText, String plain) {
        try {
            // Any exception, including one from a null plain, is logged and turned into null;
            // NO_WRAP keeps the Base64 on one line, which matters when it becomes a preferences
            // key.
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, keyText).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * 復号できなければ null。
     */
    public static String decryptAES128(String keyText, String encrypted) {
        try {
            // Bad Base64, a wrong label or corrupted data all end in null, without logging.
            byte[] dec = cipher(Cipher.DECRYPT_MODE, keyText).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ログイン署名の隠された値を解く呼び出し口。この値はソース上で隠されたままにするため、ここでは
     * 何も復号せず null を返します（署名は UA パラメータだけから作られ、スタンドインはどの署名も受け付けます）。
     */
    public static String decryptAES128ECB(String keyText, String encryptedHex) {
        return null;
    }

    /**
     * 英字を13文字ずらします。null は "" になります。
     */
    public static String rot13(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Letters rotate within their own case: "Ab!" becomes "No!", and applying it twice
            // restores the input; other characters pass through unchanged.
            if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + (c - 'a' + 13) % 26);
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + (c - 'A' + 13) % 26);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static Cipher cipher(int mode, String keyText) throws Exception {
        byte[] digest = Utils.getHashByteSHA256(keyText);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 32-byte digest is split: bytes 0 to 15 are the AES-128 key and bytes 16 to 31 the
        // IV.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
        return cipher;
    }
}
