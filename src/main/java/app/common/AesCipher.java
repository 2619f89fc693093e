package app.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding: the key is the key text's UTF-8 bytes cut or zero-filled to 16 bytes, the
 * IV the same 16 bytes; the result is Base64 (DEFAULT, may hold line breaks).
 */
public class AesCipher {

	public static String encrypt(String text, String key) throws InvalidKeyException, UnsupportedEncodingException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		// copyOf cuts the key text or pads it with zero bytes. A 20-byte key keeps its first 16
		// bytes, and a 5-byte key gets 11 zero bytes added.
		byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV equals the key, so the same text and key always give the same output.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
		// DEFAULT wraps the output every 76 characters and ends it with a line break, so callers
		// strip the newlines.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
	}
}
