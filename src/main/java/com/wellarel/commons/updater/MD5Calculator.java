package com.wellarel.commons.updater;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.logging.Level;

/**
 * Computes the MD5 checksum of a file as a hex string.
 */
public class MD5Calculator {

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Returns the hex digest of the file, in upper case if asked, or an empty string if the file
	 * cannot be read.
	 */
	public String getMD5CheckSum(String fileName, boolean upperCase) {
		// Read in 4096-byte blocks. The stream is closed on every exit.
		try (InputStream in = new FileInputStream(fileName)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Two zero-padded hex digits per byte, so the 16-byte digest always gives 32
				// characters. A negative byte is formatted as its unsigned value.
				hex.append(String.format(upperCase ? "%02X" : "%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			FastLogger.getLogger().log(Level.WARNING, "Could not compute the MD5 checksum of " + fileName, e);
			return "";
		}
	}

}
