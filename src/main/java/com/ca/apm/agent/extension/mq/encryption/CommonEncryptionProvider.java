/*
 * Turns the profile's key store password into Base64 text and back with AES-GCM. The key is
 * derived again on each call from a fixed phrase and salt with PBKDF2, so encrypt and decrypt
 * always use the same key. Each encrypt draws a fresh random IV, so one password gives a different
 * text each time, and every one of them decrypts to it.
 */
package com.ca.apm.agent.extension.mq.encryption;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Encrypts and decrypts the key store password of the profile with AES-GCM. The text is Base64
 * of the IV followed by the cipher text; a text it did not make fails its tag check and throws.
 */
public class CommonEncryptionProvider {

	/**
	 * The IV is 12 bytes and the cipher appends a 16-byte tag, so a 5-byte password gives 12 + 5 +
	 * 16 = 33 bytes, or 44 Base64 characters.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final char[] KEY_PHRASE = "introscope.agent.mq".toCharArray();
	private static final byte[] KEY_SALT = "MQ extension key store password".getBytes(StandardCharsets.UTF_8);

	private final SecureRandom random = new SecureRandom();

	public String encrypt(String plainText) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String encryptedText) throws Exception {
		byte[] in = Base64.getDecoder().decode(encryptedText.trim());
		// Twelve bytes or fewer leave no cipher text after the IV.
		if (in.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted text");
		}
		// The first 12 bytes are the IV; the rest is decrypted directly from the same array by
		// offset.
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		// The key is derived with 10000 iterations to 128 bits, so the cipher is AES-128.
		byte[] key = factory.generateSecret(new PBEKeySpec(KEY_PHRASE, KEY_SALT, 10000, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
}
