/*
 * Encrypts and decrypts byte buffers and strings with DES in CBC mode through one Bouncy Castle
 * cipher, and computes SHA-1 digests. encrypt and decrypt each reinitialise the shared cipher with
 * the stored key, then pass the data to callCipher, which runs it through and trims the output to
 * its real length. Null or empty input always yields an empty result without touching the cipher.
 * The string forms convert with the platform default charset.
 */
package com.selretro.filesync.messaging;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Encrypt data to send over the internet
 */
public class Encryptor {

    /**
     * One cipher object serves every call, so init and processing must not interleave between
     * threads; encrypt and decrypt are synchronized on the instance for this. The padded cipher
     * uses PKCS7 padding by default.
     */
    private BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
    private KeyParameter key = null;

    private String username;

    /**
     * Create a new encryptor with the given key
     * 
     * @param key
     */
    public Encryptor(byte[] key) {
        this.key = new KeyParameter(key);
    }

    public Encryptor(String key) {
        // The key string is turned into bytes with the platform default charset.
        this(key.getBytes());
    }

    /**
     * Create a SHA-1 digest
     * 
     * @param buf
     * @return byte[]
     */
    public byte[] digest(byte[] buf) {
        SHA1Digest digEng;
        byte[] code;

        // A fresh digest per call keeps this method independent of the shared cipher, so it needs
        // no lock.
        digEng = new SHA1Digest();
        digEng.update(buf, 0, buf.length);
        code = new byte[digEng.getDigestSize()];
        digEng.doFinal(code, 0);
        return code;
    }

    /**
     * Run the buffer through the cipher
     * 
     * @param data
     * @return byte[]
     * @throws EncryptorException
     */
    private byte[] callCipher(byte[] data) throws EncryptorException {
        int offset = 0;
        // getOutputSize is an upper bound: encrypting 10 bytes gives 16, and decrypting those 16
        // also reserves 16, while processBytes returns 8 and doFinal strips the padding and
        // returns 2, so the array is trimmed to 10.
        int len = cipher.getOutputSize(data.length);
        byte[] result = new byte[len];

        int olen = cipher.processBytes(data, 0, data.length, result, 0);
        offset += olen;

        try {
            offset += cipher.doFinal(result, offset);
        } catch (final Exception e) {
            // Any cipher failure, such as corrupt padding on decryption, becomes an
            // EncryptorException.
            throw new EncryptorException("Problem performing encryption", e);
        }

        // Truncate the result
        if (offset < len) {
            byte[] tmp = new byte[offset];
            System.arraycopy(result, 0, tmp, 0, offset);
            result = tmp;
        }
        return result;
    }

    /**
     * Encrypt a specified buffer
     * 
     * @param data
     * @return byte[]
     * @throws EncryptorException
     */
    public synchronized byte[] encrypt(byte[] data) throws EncryptorException {
        byte[] encrypted;

        if ((data != null) && (data.length != 0)) {
            // Reinitialising on each call resets the cipher so each message is processed on its
            // own.
            cipher.init(true, key);
            encrypted = callCipher(data);
        } else {
            // No data to encrypt
            encrypted = new byte[0];
        }

        return encrypted;
    }

    /**
     * Decrypt a specified buffer
     * 
     * @param data
     * @return byte[]
     * @throws EncryptorException
     */
    public synchronized byte[] decrypt(byte[] data) throws EncryptorException {
        byte[] decrypted;

        if ((data != null) && (data.length != 0)) {
            cipher.init(false, key);
            decrypted = callCipher(data);
        } else {
            // No data to decrypt
            decrypted = new byte[0];
        }

        return decrypted;
    }

    /**
     * Encrypt a specified String
     * 
     * @param data
     * @return byte[]
     * @throws EncryptorException
     */
    public byte[] encrypt(String data) throws EncryptorException {
        byte[] encrypted;

        if ((data != null) && (data.length() != 0)) {
            // Delegates to the synchronized byte form, so this overload needs no lock of its own.
            encrypted = encrypt(data.getBytes());
        } else {
            // No data to encrypt
            encrypted = new byte[0];
        }

        return encrypted;
    }

    /**
     * Decrypt a specified buffer into a String
     * 
     * @param data
     * @return String
     * @throws EncryptorException
     */
    public String decryptString(byte[] data) throws EncryptorException {
        String decrypted;

        if ((data != null) && (data.length != 0)) {
            // The decrypted bytes become a string with the platform default charset, the
            // counterpart of encrypt(String).
            decrypted = new String(decrypt(data));
        } else {
            // No data to decrypt
            decrypted = "";
        }

        return decrypted;
    }

    /**
     * Get the current user
     * 
     * @return String
     */
    public String getUsername() {
        return username;
    }

    /**
     * Set the current user
     * 
     * @param username
     */
    public void setUsername(String username) {
        // The cipher never reads username; it is only carried along with the encryptor.
        this.username = username;
    }
}
