package com.melterio.crypto;

import com.melterio.plugins.KeyHandler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A class that knows to initialize AES crypto.
 */
public class Crypto {
    /**
     * Must equal the AES block size (16 bytes), because CBC needs an IV of one block. initEnc
     * writes exactly this many bytes and initDec reads exactly this many, so the two must stay in
     * step.
     */
    private static int IV_LEN = 16;
    
    /**
     * Initialize a crypto mechanism for encryption. The io object passed will be used as a base stream for the output stream.
     * Will initialize the crypto mechanism with a randomly selected IV.
     * @param io Underlying stream.
     * @return An OutputStream object that encrypts any data written to it and writes it out to the given stream.
     */
    public OutputStream initEnc(OutputStream io) {
    	// Stays null, and is returned as null, when there is no key or any setup step fails.
    	// Callers must check for null.
    	CipherOutputStream encOS = null;
        Key cryptKey = KeyHandler.getStaticSecretKey();
        if (cryptKey != null) {
        	Cipher cipher;
			try {
				cipher = Cipher.getInstance(CIPHER_ALG);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				return encOS;
			}
    		SecureRandom randomSeed = new SecureRandom();
    		// A fresh random IV on every call means the same plaintext encrypts to different
    		// ciphertext each time.
    		byte[] iv = randomSeed.generateSeed(IV_LEN);
    		IvParameterSpec ivspec = new IvParameterSpec(iv);
    		try {
				cipher.init(Cipher.ENCRYPT_MODE, cryptKey, ivspec);
			} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
				return encOS;
			}
    		try {
				// The IV goes out unencrypted ahead of the ciphertext, so the stream layout is IV
				// followed by CBC data. initDec depends on this order.
				io.write(iv, 0, iv.length);
			} catch (IOException e) {
				return encOS;
			}
    		// Only data written through the returned stream is encrypted. The IV bytes were
    		// already written directly to io.
    		encOS = new CipherOutputStream(io, cipher);
        }
		return encOS;
    }
    

    /**
     * Initialize a crypto mechanism for decryption. The io object passed will be used as a base stream for the input stream.
     * Will take the first 16 bytes from the input stream as the IV to use.
     * @param io Underlying stream
     * @return An InputStream object that the data read from which is decrypted from the given stream.
     */
    public InputStream initDec(InputStream io) {
    	// Stays null, and is returned as null, when there is no key or any setup step fails.
    	CipherInputStream decIS = null;
        Key cryptKey = KeyHandler.getStaticSecretKey();
        if (cryptKey != null) {
        	Cipher decryptCipher;
			try {
				decryptCipher = Cipher.getInstance(CIPHER_ALG);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				return decIS;
			}
    		byte[] iv = new byte[IV_LEN];
    		try {
				// Takes the leading IV_LEN bytes that initEnc wrote in the clear. This must run
				// before the CipherInputStream wraps io, so that those bytes are not decrypted.
				new DataInputStream(io).readFully(iv, 0, IV_LEN);
			} catch (IOException e) {
				return decIS;
			}
    		IvParameterSpec ivspec = new IvParameterSpec(iv);
    		try {
				decryptCipher.init(Cipher.DECRYPT_MODE, cryptKey, ivspec);
			} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
				return decIS;
			}
    		decIS = new CipherInputStream(io, decryptCipher);
        }
		return decIS;
    }


 
	private static final String CIPHER_ALG = "AES/CBC/PKCS5Padding";
}
