/*
 * Stand-in for the AES-256 encryption of an outside framework that no registry serves.
 * AES/GCM under a 256-bit key, the SHA-256 of the crypt tag (of a fixed default key when the tag
 * is null); the result is base64 text of the random IV followed by the cipher text, and
 * decrypting with another key fails the GCM tag check.
 */
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {

	private static final String DEFAULT_KEY = "integration-framework-default-key";

	public String encrypt(String text, String cryptTag) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, cryptTag, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	public String decrypt(String text, String cryptTag) throws Exception {
		byte[] bytes = Base64.getDecoder().decode(text);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, cryptTag, java.util.Arrays.copyOf(bytes, 12));
		return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String cryptTag, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest((cryptTag == null ? DEFAULT_KEY : cryptTag).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
