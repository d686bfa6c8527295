/*
 * Encrypts and decrypts with AES in CBC mode, both through one helper that builds a new Cipher on
 * each call from the given key and IV.
 */
package com.garrobex.sionfclib;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-128 in CBC mode without padding: output length equals input length. */
public final class AESCrypt {
	public static final byte[] DEFAULT_IV = new byte[16];

	private AESCrypt() {
	}

	public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
		return run(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
		return run(Cipher.DECRYPT_MODE, key, iv, data);
	}

	/**
	 * Without padding, the data length must be a multiple of 16 bytes and the IV must be 16 bytes.
	 * A wrong length or key fails with a GeneralSecurityException, which is rethrown unchecked as
	 * IllegalStateException.
	 */
	private static byte[] run(int mode, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
