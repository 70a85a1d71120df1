/*
 * Offers string decryption and encryption helpers built on AES. decryptHex parses a hex string
 * into bytes and decrypts them with a fixed key. encryptBase64 and decryptBase64 use AES-GCM with
 * a key kept in private SharedPreferences, created on first use as a random character permutation
 * of that fixed key. Both Base64 methods derive the same 16-byte key, so their output round-trips
 * only while the stored key stays unchanged. Every public method catches its exceptions: the
 * decrypt methods return an empty string and encryption returns null.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belsano.main.BELSANOApplication;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherUtils {
    private static final String PREFS_KEY_NAME = "NB_ASE_PREFS_KEY_NAME";
    private static final String PREFS_KEY = "";
    private static final String DECODE_KEY = "";

    public static final String decryptHex(String sSrc) {
        try {
            // Hex digits are ASCII, so the platform-charset bytes of sSrc are the digit
            // characters; odd length or non-hex input throws, and the result is then "".
            return new String(aesDecrypt(hexToBytes(sSrc.getBytes()), DECODE_KEY), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Input is Base64 of the 12-byte IV followed by the GCM ciphertext
    public static String decryptBase64(String encryptedData) {
        try {
            String key = getOrCreateKey();
            Charset charset = StandardCharsets.UTF_8;
            // copyOf truncates or zero-pads to exactly 16 bytes for AES-128: a 20-byte key keeps
            // its first 16 bytes, and a 10-byte key gains 6 zero bytes.
            byte[] keyBytes = Arrays.copyOf(key.getBytes(charset), 16);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            byte[] cipherTextWithIv = Base64.decode(encryptedData, Base64.DEFAULT);
            byte[] iv = new byte[12];
            // Input shorter than 12 bytes makes this copy throw, which yields "".
            System.arraycopy(cipherTextWithIv, 0, iv, 0, iv.length);

            // doFinal checks the 128-bit tag and throws on a wrong key or altered data, so
            // tampering returns "" rather than garbage.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);

            byte[] decryptedBytes = cipher.doFinal(cipherTextWithIv, iv.length, cipherTextWithIv.length - iv.length);
            return new String(decryptedBytes, charset);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String encryptBase64(String plainText) {
        try {
            String key = getOrCreateKey();
            Charset charset = StandardCharsets.UTF_8;
            byte[] keyBytes = Arrays.copyOf(key.getBytes(charset), 16);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            // A fresh random IV per call means the same plaintext encrypts to different output
            // each time.
            byte[] iv = new byte[12];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);

            byte[] cipherText = cipher.doFinal(plainText.getBytes(charset));

            // Same layout that decryptBase64 expects: IV in bytes 0–11, then ciphertext and tag.
            byte[] cipherTextWithIv = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, cipherTextWithIv, 0, iv.length);
            System.arraycopy(cipherText, 0, cipherTextWithIv, iv.length, cipherText.length);

            return Base64.encodeToString(cipherTextWithIv, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void storeShuffledKey(String key) {

        String shuffledKey = shuffleChars(key);

        Context context = BELSANOApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_KEY, shuffledKey);
        // commit writes synchronously, so the read that immediately follows in getOrCreateKey sees
        // the new value.
        editor.commit();
    }

    // Fisher-Yates shuffle of the characters
    private static String shuffleChars(String input) {
        char[] journal = input.toCharArray();
        Random random = new SecureRandom();
        // Each position i, from last to second, swaps with a random index in [0, i]; for length 3,
        // i=2 picks from 0..2 and i=1 from 0..1.
        for (int i = journal.length - 1; i > 0; i--) {
            int index = random.nextInt(i + 1);
            char c = journal[i];
            journal[i] = journal[index];
            journal[index] = c;
        }
        return new String(journal);
    }

    private static byte[] aesDecrypt(byte[] contentBytes, String keyStr) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES");
        // Raw key bytes are used directly; AES accepts only 16, 24 or 32 bytes, otherwise init
        // throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyStr.getBytes(), "AES"));
        return cipher.doFinal(contentBytes);
    }

    private static String readStoredKey() {
        Context context = BELSANOApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY_NAME, Context.MODE_PRIVATE);
        // null means no key has been stored yet, which getOrCreateKey uses as its signal to create
        // one.
        String shuffledKey = prefs.getString(PREFS_KEY, null);
        return shuffledKey;
    }

    /**
     * The shuffle happens once; later calls reuse the stored permutation. If the preferences are
     * cleared, a new permutation is made and earlier ciphertexts then decrypt to "".
     */
    private static String getOrCreateKey() {
        String key = readStoredKey();
        if (key == null) {
            storeShuffledKey(DECODE_KEY);
            key = readStoredKey();
        }
        return key;
    }

    private static byte[] hexToBytes(byte[] hexString) {
        if (hexString.length % 2 != 0) {
            throw new IllegalArgumentException("长度不是偶数");
        } else {
            byte[] result = new byte[hexString.length / 2];
            // Each pair of ASCII hex digits becomes one byte: "0aff" gives 0x0a then 0xff, which
            // the mask and cast store as -1.
            for (int i = 0; i < hexString.length; i += 2) {
                String item = new String(hexString, i, 2);
                byte b = (byte) (Integer.parseInt(item, 16) & 255);
                result[i / 2] = b;
            }
            return result;
        }

    }
}
