/*
 * Stand-in for the crypto helper of an outside framework that no registry serves: holds the
 * encryption in use and hands each call on to it.
 */
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

	private static EnDecryptAES256Impl instance = new EnDecryptAES256Impl();

	public static void setEnDecryptInstance(EnDecryptAES256Impl enDecrypt) {
		instance = enDecrypt;
	}

	public static String encrypt(String text, String cryptTag) throws Exception {
		return instance.encrypt(text, cryptTag);
	}

	public static String decrypt(String text, String cryptTag) throws Exception {
		return instance.decrypt(text, cryptTag);
	}
}
