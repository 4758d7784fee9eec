/*
 * Turns strings into uppercase hex ciphertext and back with a javax.crypto Cipher whose algorithm
 * name is rebuilt at run time by XORing a short char array. encrypt always uses the key bytes held
 * in MainActivity.emptyBytes, and toHex writes each result byte as two hex digits. decrypt parses
 * that hex back to bytes and either reuses the same key or, when isAchievement is set, generates a
 * 128-bit key from a SecureRandom seeded with the seed string. decryptBytes performs the
 * decryption for both branches.
 */
package org.dk.blackjack;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {

    /**
     * Each call rebuilds the same three-character name by XORing every encoded char with 127.
     * encrypt and decryptBytes use it both as the key algorithm and as the Cipher transformation,
     * so they agree only while they share this method.
     */
    private static String decodeConstant() {
        char[] decodedChars = "   ".toCharArray();
        char[] encodedChars = ">:,".toCharArray();
        final int T = 127;
        String prefix = "";

        decodedChars[0] = (char) (encodedChars[0] ^ T);
        decodedChars[1] = (char) (encodedChars[1] ^ T);
        decodedChars[2] = (char) (encodedChars[2] ^ T);

        return prefix + Character.toString(decodedChars[0]) + Character.toString(decodedChars[1])
                + Character.toString(decodedChars[2]);
    }

    public static String encrypt(String toEncrypt)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] rawKey = MainActivity.emptyBytes;
        // getBytes here and new String in decrypt both use the platform default charset, so both
        // ends need the same charset for non-ASCII text to round-trip.
        byte[] result = toEncrypt.getBytes();

        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, decodeConstant());
        Cipher cipher = Cipher.getInstance(decodeConstant());

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(result);

        return toHex(encrypted);
    }

    public static String decrypt(String seed, String encrypted,
                                 boolean isAchievement) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Two hex digits make one byte, and an odd-length string drops its last character because
        // the length is halved with integer division. Integer.valueOf accepts either letter case
        // and byteValue wraps, so "FF" parses to 255 and becomes the byte -1; a non-hex character
        // throws NumberFormatException.
        byte[] decoded = new byte[encrypted.length() / 2];
        byte[] rawKey = MainActivity.emptyBytes;

        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = Integer.valueOf(
                    encrypted.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        byte[] result;

        /* Derive the key from the seed */
        if (isAchievement) {
            byte[] seedBytes = seed.getBytes();

            KeyGenerator keygen = KeyGenerator.getInstance(decodeConstant());

            char[] decodedChars = "        ".toCharArray();
            char[] encodedChars = "7,%U46*#".toCharArray();
            final int U = 100;

            decodedChars[0] = (char) (encodedChars[0] ^ U);
            decodedChars[1] = (char) (encodedChars[1] ^ U);
            decodedChars[2] = (char) (encodedChars[2] ^ U);
            decodedChars[3] = (char) (encodedChars[3] ^ U);
            decodedChars[4] = (char) (encodedChars[4] ^ U);
            decodedChars[5] = (char) (encodedChars[5] ^ U);
            decodedChars[6] = (char) (encodedChars[6] ^ U);
            decodedChars[7] = (char) (encodedChars[7] ^ U);
            String decodedName = "";

            for (int j = 0; j < decodedChars.length; j++) {
                decodedName = decodedName + Character.toString(decodedChars[j]);
            }

            // The SecureRandom algorithm name is rebuilt the same way as decodeConstant, but
            // XORing each char with 100.
            SecureRandom sr = SecureRandom.getInstance(decodedName);

            // The seed is set before keygen draws from sr, so the seed bytes feed the 128-bit key
            // generation.
            sr.setSeed(seedBytes);
            keygen.init(128, sr);
            byte[] skey = keygen.generateKey().getEncoded();
            result = decryptBytes(skey, decoded);
            return new String(result);
        } else {
            result = decryptBytes(rawKey, decoded);
            return new String(result);

        }
    }

    /**
     * The nibble masks undo sign extension: byte 0xA7 (-89) shifts to -6, masks to 10 for 'A', and
     * its low nibble gives '7', so the output is "A7". A null array yields "".
     */
    private static String toHex(byte[] buf) {
        final String HEX = "0123456789ABCDEF";
        if (buf == null) return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            result.append(HEX.charAt((buf[i] >> 4) & 0x0f)).append(
                    HEX.charAt(buf[i] & 0x0f));
        }
        return result.toString();
    }

    private static byte[] decryptBytes(final byte[] rawKey,
                                       final byte[] encrypted) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Uses the same decoded name as encrypt for both key and transformation. A wrong key or
        // damaged input can make doFinal throw one of the declared exceptions, which pass straight
        // to the caller.
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, decodeConstant());

        Cipher cipher = Cipher.getInstance(decodeConstant());

        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);

        return decrypted;
    }
}
