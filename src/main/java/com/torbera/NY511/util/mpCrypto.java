/*
 * Supplies an AES/CBC/PKCS5Padding cipher with a 128-bit key derived from a password. The password
 * bytes are joined with a built-in byte string, hashed with SHA-1, and the first 16 bytes of the
 * hash become the key. Each instance holds a single Cipher object, which getEncryptor and
 * getDecryptor re-initialize on every call with the same key and the IV constant shared by all
 * instances.
 */
package com.torbera.NY511.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class mpCrypto
{
	private static final byte[] myKeyVal = "KEY_PLACEHOLDER_".getBytes();
	private static final byte[] iv = new byte[] {0x68,(byte)0xd3,(byte)0xcf,(byte)0x83,0x1d,(byte)0xd2,(byte)0xd5,0x37,(byte)0xaa, 0x0a, (byte)0xcf, 0x7b, (byte)0xb9, (byte)0xe9, 0x1e, 0x41};
    /**
     * AES-128 key length in bytes. SHA-1 output is 20 bytes, so the key takes its first 16.
     */
    private final int KEYSIZE = 16;
    private final Cipher myCipher;
    private final IvParameterSpec mySpec;
    SecretKey myKey;
	
    /**
     * MobileProject Crypto
     * 
     * This class handles AES128 encryption (including generation of key) as well as SHA hashing. 
     * 
     * @param password The password (needed to generate a key); null is treated as empty. Actual key is
     *                 taken from the SHA1 hash of password + built-in key value.
     */
    
    public mpCrypto(String password) {
    	
    	// As a result, a null password and an empty password derive the same key.
    	if (password ==null) password = "";
    	
    	Cipher toAssign = null;
		try {
			toAssign = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			 PyxisLog.e("Pyxis", "Cannot create encryption cipher:"+e.toString());
		} catch (NoSuchPaddingException e) {
			 PyxisLog.e("Pyxis", "Cannot create encryption cipher:"+e.toString());
		}
		myCipher = toAssign;
    	mySpec=new IvParameterSpec(iv);
    	
    	// Create key value.
    	byte[] keyBytes = password.getBytes();
    	// Password bytes come first and the built-in bytes second; changing that order, or either
    	// part, changes every derived key and leaves earlier ciphertext unreadable.
    	byte [] comboKey = new byte[keyBytes.length+ myKeyVal.length];
    	System.arraycopy(keyBytes, 0, comboKey, 0, keyBytes.length);
    	System.arraycopy(myKeyVal, 0, comboKey, keyBytes.length, myKeyVal.length);
    	
    	byte[] digest = getDigest(comboKey);
    	byte[] rawkey = new byte[KEYSIZE];
    	System.arraycopy(digest, 0, rawkey, 0, KEYSIZE);
    	myKey =  new SecretKeySpec(rawkey,"AES");
    	    	
    }
    
    public byte[] getDigest(byte[] in) {
    	MessageDigest md ;
    	byte[] toReturn;
		try {
			md = MessageDigest.getInstance("SHA-1");
			toReturn = md.digest(in);
		} catch (NoSuchAlgorithmException e) {
				PyxisLog.e("Pyxis", "Cannot create encryption hash: Falling back to hashcode: "+e.toString());
				toReturn = Integer.toString(in.hashCode()).getBytes();
		}
		return toReturn;
    }
   
 /**
  * Re-initializes the single shared cipher in the given mode. Because both getters return this
  * same object, requesting a decryptor resets an encryptor obtained earlier, so finish one
  * operation before asking for the other. Init errors are only logged, and the cipher is returned
  * as it is.
  */
 private Cipher initCipher(int mode) {
	 try {
			myCipher.init(mode, myKey, mySpec);
		} catch (InvalidKeyException e) {
			PyxisLog.e("Pyxis", "Cannot initialize encryption cipher:"+e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			PyxisLog.e("Pyxis", "Cannot initialize encryption cipher:"+e.toString());
		}
		  return myCipher; 
 }
 
	public Cipher getDecryptor() {
		return initCipher(Cipher.DECRYPT_MODE);
	}

	public Cipher getEncryptor() {
		return initCipher(Cipher.ENCRYPT_MODE);
	}
 
}
