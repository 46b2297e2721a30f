/*
 * Decrypts a Base64 AES blob with a key derived from two strings, and holds a plain password that
 * isPending reports while it is non-empty.
 */
package core;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The saved one-time password, encrypted with the chip's keys.
 */
public class Crypto
{
	private static String password;

	public static String decrypt(String blob, String keyA, String keyB)
	{
		try
		{
			// The key is the first 16 bytes of SHA-256 over keyA followed by keyB, so AES runs
			// with a 128-bit key.
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(
				(keyA + keyB).getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(cipher.doFinal(Base64.decode(blob, Base64.DEFAULT)),
				"UTF-8");
		}
		catch (Exception e)
		{
			// Bad Base64, a wrong key or a padding error all give null instead of an exception.
			return null;
		}
	}

	public static void store(String p)
	{
		password = p;
	}

	public static boolean isPending()
	{
		return password != null && password.length() > 0;
	}
}
