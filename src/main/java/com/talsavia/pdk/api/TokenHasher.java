/*
 * Hashes text into the request token.
 */
package com.talsavia.pdk.api;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * The request token: the CRC32 of the text's UTF-8 bytes, in lower-case hex.
 */
public class TokenHasher {
	public static String hash(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(Charset.forName("UTF-8")));
		// toHexString drops leading zeros, so a CRC of 0x0000abcd gives "abcd"; the token is 1 to
		// 8 hex digits. A null text throws NullPointerException.
		return Long.toHexString(crc.getValue());
	}
}
