/*
 * Turns a key string into an AES key once per instance and uses it both to seal and to open
 * licence properties. encodeLicense writes the XML, encrypts it under a fresh IV and
 * Base64-encodes the IV followed by the sealed bytes. decodeLicense reverses these steps in the
 * opposite order. Every failure, from bad Base64 to a failed tag check or malformed XML, is
 * rethrown with the same user text.
 */
package com.wellarel.commons.license.xml;

import com.wellarel.commons.license.LicenseException;
import com.wellarel.commons.license.LicenseStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes licence data under a key and decodes it again. The data is written as a properties XML
 * document, encrypted with AES-GCM under the SHA-256 hash of the key (a random IV goes in front)
 * and given as Base64 text. Data changed or decoded with another key fails with LicenseException.
 */
public class LicenseEncoderDecoder {

    /**
     * Length of the GCM nonce; encode writes exactly this many bytes first and decode reads the
     * same count back.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Length of the authentication tag that GCM appends to the ciphertext and checks on
     * decryption.
     */
    private static final int TAG_BITS = 128;

    private final SecretKeySpec secretKey;

    public LicenseEncoderDecoder(String key) throws LicenseException {
        try {
            // SHA-256 always yields 32 bytes, so the cipher key is 256 bits long whatever the
            // length of the key string.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(hash, "AES");
        } catch (GeneralSecurityException e) {
            throw new LicenseException("Cannot derive license key", LicenseStrings.getString("internal.error.decoding.license"), e);
        }
    }

    public Properties decodeLicense(String licenseData) throws LicenseException {
        try {
            // trim drops surrounding whitespace, such as a trailing newline from pasted text,
            // before the Base64 decoding.
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(licenseData.trim()));
            byte[] iv = new byte[IV_LENGTH];
            // Input shorter than 12 bytes throws BufferUnderflowException here, and the catch
            // turns it into a LicenseException.
            data.get(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
            // Decrypts straight from the backing array just after the IV; remaining() counts the
            // ciphertext plus the tag. A changed byte or a different key makes doFinal throw.
            byte[] plain = cipher.doFinal(data.array(), IV_LENGTH, data.remaining());
            Properties license = new Properties();
            license.loadFromXML(new ByteArrayInputStream(plain));
            return license;
        } catch (Exception e) {
            throw new LicenseException("Cannot decode license data", LicenseStrings.getString("internal.error.decoding.license"), e);
        }
    }

    public String encodeLicense(Properties license) throws LicenseException {
        try {
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            license.storeToXML(xml, null, StandardCharsets.UTF_8);
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call means encoding the same properties twice gives
            // different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(xml.toByteArray());
            // The output is the IV followed by the ciphertext with its tag appended, the layout
            // decodeLicense reads.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array());
        } catch (Exception e) {
            throw new LicenseException("Cannot encode license data", LicenseStrings.getString("internal.error.decoding.license"), e);
        }
    }

}
