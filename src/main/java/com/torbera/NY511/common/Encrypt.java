/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using either a key
 * derived from the device or a fixed key held in a static field. The single shared instance is
 * built lazily by getInstance. On first use it runs init once to compute the device key from the
 * Android ID and Build fields. That must happen before any cipher work, because getSecretKey and
 * getIVSpec both read the chosen key string. encrypt and decrypt build a key, an IV and a fresh
 * Cipher on every call, and they report failures by printing the stack trace rather than throwing.
 */
package com.torbera.NY511.common;

import android.os.Build;
import android.provider.Settings;

import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.util.Utilities;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Encrypt {
	private static Encrypt _instance;
	private static String deviceSpecificKey;
	private static String pyxisKey;
	
	static {
		pyxisKey = "CHANGEME";
	}
	
	private Encrypt() {
		
	}
	
	private void init() {
		// Int arithmetic wraps on overflow, so the sum can be any int, including a negative one;
		// the Android ID term is skipped when that ID is null.
		int deviceSpecificHashcode = 0;
		String androidID = Settings.Secure.getString(AppController.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidID != null) {
			deviceSpecificHashcode += (androidID.hashCode() * 31);
		}
		deviceSpecificHashcode += (Build.MODEL.hashCode() * 31);
		deviceSpecificHashcode += (Build.PRODUCT.hashCode() * 31);
		deviceSpecificHashcode += (Build.BRAND.hashCode() * 31);
		deviceSpecificHashcode += (Build.DEVICE.hashCode() * 31);
		
		// Example: a sum of -1234567890 gives "1234567890", which is cut to "12345678"; a number
		// with fewer digits keeps all of them.
		String keyString = Integer.toString(Math.abs(deviceSpecificHashcode));
		if(keyString.length() > 8) {
			keyString = keyString.substring(0,8);
		}
		deviceSpecificKey = keyString;
	}
	
	/**
	 * AppController's context must be ready on the first call, since init reads the Android ID
	 * through it; later calls reuse the same instance and key.
	 */
	public static Encrypt getInstance() {
		if(_instance == null) {
			_instance = new Encrypt();
			_instance.init();
		}
		return _instance;
	}
	
	public String encrypt(String stringTobeEncrypted) {
		return encrypt(stringTobeEncrypted, false);
	}
	
	public String encrypt(String stringTobeEncrypted, boolean usePyxisKey) {
		String result = stringTobeEncrypted;
		try  {
			SecretKey secretkey = getSecretKey(usePyxisKey);
			IvParameterSpec ivSpec = getIVSpec(usePyxisKey);
			Cipher ecipher = getCipher(Cipher.ENCRYPT_MODE, secretkey, ivSpec);
			byte[] resultBytes = ecipher.doFinal(stringTobeEncrypted.getBytes());
			result = Utilities.toBase64String(resultBytes);
			// Every '=' padding character in the Base64 text becomes '~'.
			if (result != null)
				result = result.replace('=', '~');
		}
		catch(Exception e) {
			// Any failure ends here and yields null, including a null key or cipher passed on from
			// the helpers, which makes doFinal fail.
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Always uses the device key; on any failure the input string is returned unchanged instead of
	 * null.
	 */
	public String decrypt(String stringTobeDecrypted) {
		String result = stringTobeDecrypted;
		byte[] input = Utilities.fromBase64String(stringTobeDecrypted);
		try {
			SecretKey secretkey = getSecretKey(false);
			IvParameterSpec ivSpec = getIVSpec(false);
			Cipher dcipher = getCipher(Cipher.DECRYPT_MODE, secretkey, ivSpec);
			byte[] resultBytes = dcipher.doFinal(input);
			result = new String(resultBytes);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private SecretKey getSecretKey(boolean usePyxisKey) {
		SecretKey secretkey = null;
		try {
			byte[] keyBytes;
			if (usePyxisKey) {
				keyBytes = pyxisKey.getBytes();
			}
			else {
				keyBytes = deviceSpecificKey.getBytes();
			}
			DESKeySpec pass = new DESKeySpec(keyBytes);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            secretkey = skf.generateSecret(pass);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return secretkey;
	}
	
	private Cipher getCipher(int mode, SecretKey secretkey, IvParameterSpec ivSpec) {
		Cipher cipher = null;
    	try {
	    	cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(mode, secretkey, ivSpec);
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return cipher;
	}
	
	private IvParameterSpec getIVSpec(boolean usePyxisKey) {
		byte[] keyBytes;
		if (usePyxisKey) {
			keyBytes = pyxisKey.getBytes();
		}
		else {
			keyBytes = deviceSpecificKey.getBytes();
		}
		// The IV has one byte per key byte, with byte i set to (i+1)*10 wrapped to a byte; an
		// 8-byte key gives 10, 20, ..., 80.
		byte[] ivBytes = new byte[keyBytes.length];
		for (int i = 0; i < keyBytes.length; i++) {
			ivBytes[i] = (byte)((i+1) * 10);
			//a zero byte in the IV is replaced with 80
			if (ivBytes[i] == 0)
				ivBytes[i] = 80;
		}
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		return ivSpec;
	}
	
}
