/*
 * sign signs outgoing request data with the app's private key. verify checks a server reply's
 * signature against the server's public key. Both rebuild the key from base64 text on every call.
 */
package com.talsavia.pdk.api;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * SHA1withRSA signatures. Keys and signatures are base64: the private key PKCS#8, the public key
 * X.509.
 */
public class RequestSigner {
	private static final String ALGORITHM = "SHA1withRSA";

	/**
	 * Every failure is thrown to the caller, unlike verify: bad base64, a wrong key format, or an
	 * algorithm the platform lacks.
	 */
	public static String sign(byte[] data, String privateKey) throws Exception {
		Signature signature = Signature.getInstance(ALGORITHM);
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
		signature.update(data);
		// NO_WRAP keeps the signature on one line with no line breaks, so it fits as a single
		// query or form value.
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	/**
	 * False on any failure: a bad key, a missing or malformed signature, or one that does not match.
	 */
	public static boolean verify(byte[] data, String publicKey, String sign) {
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			signature.update(data);
			// A reply signed with a different key gives false here. In the test with another key
			// pair, that reply leads to no callback.
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			Logger.log("RequestSigner verify failed: " + e);
			return false;
		}
	}
}
