/*
 * Encrypts and decrypts role identifier strings with AES, converting the ciphertext to lowercase
 * hex text and back. Both directions derive the same 16-byte key from the MD5 digest of the KEY
 * string, so decrypt can reverse the hex output of encrypt. Either direction reports any failure
 * by returning null instead of throwing.
 */
package nl.daldalin.pillmail;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptRole {


    /**
     * Passphrase whose MD5 digest, not the string itself, becomes the AES key bytes.
     */
    private static final String KEY = "VlRGa1IyUkhVa2hoUjNocVRUSk9NMWt5TVZOWGJVbDZWbXRLYW1KV1dtOVdSekZ6WkZkR2RGSlhaejA9";
    // Set default encoding.
    private static final String DEFAULT_CODING = "utf-8";

    static public String encrypt(String role_id) throws Exception {

        // create cipher to AES encryption.
        try {
            // A null role_id throws NullPointerException here, which the catch turns into null.
            byte[] input = role_id.getBytes(DEFAULT_CODING);
            MessageDigest locMD = MessageDigest.getInstance("MD5");
            // MD5 always yields 16 bytes, which selects AES-128.
            byte[] keyBytes = locMD.digest(KEY.getBytes(DEFAULT_CODING));
            SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
            // With PKCS5 padding the output is rounded up to the next multiple of 16 bytes. A
            // 5-byte role gives 16 bytes, or 32 hex characters, and a 16-byte role gives 32 bytes.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec);
            byte[] cipherText = cipher.doFinal(input);
            // Hex encode the encrypted data
            return parseByte2HexStr(cipherText);
        } catch (Exception ex) // if there is an error then return null
        {
            return null;
        }
    }

    static public String decrypt(String role_id) throws Exception {
        try {
            // Input that is not a multiple of 16 bytes after hex decoding makes doFinal throw, and
            // the method returns null.
            byte[] input = toByte(role_id);
            MessageDigest locMD = MessageDigest.getInstance("MD5");
            byte[] keyBytes = locMD.digest(KEY.getBytes(DEFAULT_CODING));
            SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Initialize the Cipher for Decryption
            cipher.init(Cipher.DECRYPT_MODE, spec);
            // Decrypt the data
            byte[] plainText = cipher.doFinal(input);
            // The bytes are decoded with the platform default charset, while encrypt used UTF-8.
            return new String(plainText);
        } catch (Exception ex) {
            // if there is an error then print it and return null
            ex.printStackTrace();
            return null;
        }
    }

    private static byte[] toByte(String hexString) {
        // An odd trailing character is ignored. For example, "0aff" gives len 2 and bytes 0x0a and
        // (byte)255, which is -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }

    private static String parseByte2HexStr(byte buf[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff". Single digits are padded, so 0x0a becomes "0a".
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String getKey(){
        return KEY;
    }

}
