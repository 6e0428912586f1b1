package com.evnevo.Tools.encrypt;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode with PKCS5 padding over the text's UTF-8 bytes.
 * Output: standard Base64 with padding and no line breaks.
 */
public class AesEcbEncrypt {

	protected byte[] key;

	/** @param key 16, 24 or 32 bytes */
	public void setKey(byte[] key) {
		this.key = key;
	}

	public String encrypt(String strText) throws ExcryptException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Base64.encodeToString(cipher.doFinal(strText.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new ExcryptException(e);
		}
	}
}
