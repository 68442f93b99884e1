/*
 * Stores a hex-encoded secret key on the device, either in clear or wrapped with a key derived
 * from a PIN and a random salt, and unwraps it on request. execute builds a fresh SecretKeyUtils
 * on each call. Except for keysStatus, it refuses every action while five or more wrong PINs were
 * entered within the last five minutes. Whenever a key is saved or read successfully, its bytes
 * and hex text are cached in static fields exposed through public static getters, and a wrong PIN
 * clears that cache. Results go back as JSON with a status, a numeric code and a message;
 * setPluginStatus sends codes of 2000 and above as errors.
 */
package com.melterio.plugins;

import com.melterio.utils.HexDecoder;
import com.melterio.utils.SecretKeyUtils;

import java.io.FileNotFoundException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Security;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class KeyHandler extends CordovaPlugin {

	
	public CallbackContext callbackContext;
	/**
	 * Five wrong PINs within MAX_BAD_TRY_TIME lock the plugin; see isLocked.
	 */
	private final int MAX_BAD_TRY_COUNT = 5;
	private final long MAX_BAD_TRY_TIME = 300000; // milliseconds. 300 seconds == 5 minutes
	
	static {
		// Adds the Spongy Castle provider once, when the class loads, before any key operation in
		// this class.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Process-wide cache of the current key. It is null until a key is saved or read, and again
	 * after a wrong PIN.
	 */
	private static Key mStaticSecretKey = null;
	public static Key getStaticSecretKey() {
		return mStaticSecretKey;
	}
	private void setStaticSecretKey(Key k) {
		mStaticSecretKey = k;
	}
	private static String mStaticSecretKeyHex = null;
	public static String getStaticSecretKeyHex() {
		return mStaticSecretKeyHex;
	}

	/**
	 * Returns the stored device UID as text, or an empty string when none is stored or the file is
	 * missing. It needs mSecretKeyUtils, which is set only by an earlier execute call.
	 */
	public static String getDeviceUid() {
		String str_deviceID;
		try {
			byte uid[] = mSecretKeyUtils.getStoredDeviceUID();
			if (uid == null) {
				str_deviceID="";
			}
			else {
				// new String(byte[]) decodes with the platform default charset, the same one
				// getBytes() used when execute stored the value.
				str_deviceID=new String(uid);
			}
		} catch (FileNotFoundException fnf) {
			str_deviceID = "";
		}
		return str_deviceID;
	}

	/**
	 * Follows the same pattern as getDeviceUid, for the stored login URL.
	 */
	public static String getLoginURL() {
		String str_getLoginURL;
		try {
			byte uid[] = mSecretKeyUtils.getStoredLoginUrl();
			if (uid == null) {
				str_getLoginURL="";
			}
			else {
				str_getLoginURL=new String(uid);
			}
		} catch (FileNotFoundException fnf) {
			str_getLoginURL = "";
		}
		return str_getLoginURL;
	}

	private void setStaticSecretKeyHex(String k) {
		mStaticSecretKeyHex = k;
	}
	private void setStaticSecretKey(byte[] k) {
		// Wraps all the decoded bytes as an AES key spec, so the key length is whatever the hex
		// text decodes to.
		mStaticSecretKey = new SecretKeySpec(k, 0, k.length, "AES");
	}
	private void resetStaticSecretKey() {
		// static secret key was changed. It is not valid anymore
		mStaticSecretKey = null;
		mStaticSecretKeyHex = null;
	}
	
	/**
	 * Reassigned on every execute, so the static getters use the instance built for the most
	 * recent call's activity.
	 */
	private static SecretKeyUtils mSecretKeyUtils;	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext theCallbackContext)  throws JSONException {
		boolean isValidAction = false;
		this.callbackContext = theCallbackContext;
		mSecretKeyUtils = new SecretKeyUtils(cordova.getActivity());
		if (action.equals("keysStatus")) {
			keysStatus();
		}
		else if ( isLocked() ) {
			// Code 2009 is at least 2000, so the locked status goes out as an error carrying the
			// remaining seconds.
			setPluginStatus("locked", 2009, "", lockedSeconds());
		} else if (action.equals("setPinCode")) {
			String currentPinCode = args.getString(0);
			String newPinCode = args.getString(1);
			setPinCode(currentPinCode, newPinCode);
		} else if (action.equals("removeSecretKey")) {
			removeSecretKey();
		} else if (action.equals("removePinCode")) {
			String currentPinCode = args.getString(0);
			removePinCode(currentPinCode);
		} else if (action.equals("destroyPinCode")) {
			destroyPinCode();
		} else if (action.equals("setSecretKey")) {
			String currentPinCode = args.getString(0);
			String newSecretKey = args.getString(1);
			String deviceUid = args.getString(2);
			String serverUrl = args.getString(3);
			// The login URL and device UID are stored before setSecretKey runs, so they are kept
			// whatever the key-storage outcome is.
			mSecretKeyUtils.storeLoginURL(serverUrl.getBytes());
			mSecretKeyUtils.storeDeviceUID(deviceUid.getBytes());
			setSecretKey(currentPinCode, newSecretKey);
		} else if (action.equals("getSecretKey")) {
			String currentPinCode = args.getString(0);
			getSecretKey(currentPinCode);
		}
		else {
			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			isValidAction = false;
			return isValidAction;
		}
		// Every matched action returns true, and results travel only through the callback.
		return true;
	}
	
	private void keysStatus() {
		JSONObject rcStatus = new JSONObject();
		try {
		    rcStatus.put("isPin", isPin());
		    rcStatus.put("isSecret", isSecret());
		    rcStatus.put("isLocked", isLocked());
		    rcStatus.put("lockedSeconds", lockedSeconds());
		}
		catch (JSONException e) {
		    e.printStackTrace();
		}
		callbackContext.success(rcStatus);
	}
	
	/**
	 * A PIN counts as set when a stored salt can be read. Only FileNotFoundException is treated as
	 * absence.
	 */
	private boolean isPin() {
		boolean ret_value = false;
		try {
			@SuppressWarnings("unused")
			byte[] salt = mSecretKeyUtils.getStoredSalt();
			ret_value = true;
		} catch (FileNotFoundException fnf) {
			ret_value = false;
		}
		return ret_value;
	}
	
	/**
	 * Applies the same existence test to the stored secret key.
	 */
	private boolean isSecret() {
		boolean ret_value = false;
		try {
			@SuppressWarnings("unused")
			byte[] secretKey = mSecretKeyUtils.getStoredSecretKey();
			ret_value = true;
		} catch (FileNotFoundException fnf) {
			ret_value = false;
		}
		return ret_value;
	}
	
	private boolean isLocked() {
		boolean ret_value = false;
		SecretKeyUtils.BadTry bt = mSecretKeyUtils.getBadTry();
		Date now = new Date();
		// time passed since last bad try
		long passed =  now.getTime() - bt.time;
		// Once 300000 ms have passed, the record is reset and the plugin unlocks whatever the
		// count. For example, a count of 5 with 120000 ms passed stays locked, while a count of 5
		// with 300000 ms passed is reset.
		if ( passed >= MAX_BAD_TRY_TIME) {
			// time is pass for bad try
			mSecretKeyUtils.badTryReset();
		} else if (bt.count >= MAX_BAD_TRY_COUNT) {
			// too many bad tries
			ret_value = true;
		}
		return ret_value;
	}
	
	
	private long lockedSeconds() {
		long ret_value = 0;
		SecretKeyUtils.BadTry bt = mSecretKeyUtils.getBadTry();
		Date now = new Date();
		// time passed since last bad try
		long passed =  now.getTime() - bt.time;
		// Integer division truncates: 120500 ms passed gives (300000-120500)/1000 = 179. The value
		// depends only on the last bad-try time, so it can be nonzero even when the count is under
		// the limit.
		ret_value = (MAX_BAD_TRY_TIME - passed)/1000;
		if (ret_value < 0) {
			// time is pass for bad try
			ret_value = 0;
		}
		return ret_value;
	}
	
	private void setPluginStatus(String status, int code, String msg, long lockedSecond) {
		JSONObject rcStatus = new JSONObject();
		try {
		    rcStatus.put("status", status);
		    rcStatus.put("code", code);
		    rcStatus.put("msg", msg);
		    rcStatus.put("lockedSecond", lockedSecond);
		}
		catch (JSONException e) {
		    e.printStackTrace();
		}
		// For example, 2000 wrongPinCode is sent as an error, while 1008 secretKeySavedEncrypted
		// is sent as success.
		if (code >= 2000) { callbackContext.error(rcStatus); }
		else { callbackContext.success(rcStatus); }
	}
	 
	/**
	 * Reads the key with the current PIN and rewrites it under the new one. If the read fails,
	 * getSecretKey has already sent its error, so this returns without another reply.
	 */
	private void setPinCode(String currentPinCode, String newPinCode) {
		byte[] secKey = getSecretKey(currentPinCode);
		if (secKey == null) { return; }
		// HexDecoder.encode turns the raw bytes back into the hex form that setSecretKey decodes.
		if (setSecretKey(newPinCode, HexDecoder.encode(secKey)) >= 0) {
			setPluginStatus("OK",1000,"",0);
		}
	}
	
	private void removeSecretKey() {
		if (!isSecret()) {
			setPluginStatus("notExistSecretKey",1009,"",0);
		} else {
    		mSecretKeyUtils.deleteSecretKey();
        	setPluginStatus("removeSecretKey",1010,"",0);
		}
	}
	private void removePinCode(String currentPinCode) {
		// An empty new PIN makes setSecretKey take its clear-storage branch.
		setPinCode(currentPinCode, "");
		setPluginStatus("OK",1000,"",0);
	}
	private void destroyPinCode() {
		if (!isPin()) {
			setPluginStatus("notExistPinCode",1005,"",0);
		} else {
    		mSecretKeyUtils.deleteSalt();
    		// the key is wrapped by the PIN; without the salt it can't be unwrapped any more
    		mSecretKeyUtils.deleteSecretKey();
        	setPluginStatus("removePinCode",1006,"",0);
		}
	}
	
	private int setSecretKey(String currentPinCode, String newSecretKey) {
		// With an empty PIN the salt is deleted, so isPin then reports false and later reads take
		// the clear path.
		if (currentPinCode.length() == 0) {
			mSecretKeyUtils.deleteSalt();
			setStaticSecretKeyHex(newSecretKey);
			setStaticSecretKey(HexDecoder.decode(newSecretKey));
			mSecretKeyUtils.storeSecretKey(HexDecoder.decode(newSecretKey));
			setPluginStatus("secretKeySavedUnsafe",1007,"noPinCode",0);
		} else {			
			// A fresh 8-byte salt is made on every save, so the derived wrapping key differs even
			// when the PIN is the same.
			byte[] salt = SecretKeyUtils.genSalt(8);
			Key PDK = SecretKeyUtils.pinCodeToPDK(currentPinCode.toCharArray(), salt);
			byte[] secret = HexDecoder.decode(newSecretKey);
			byte[] wrappedSecret = SecretKeyUtils.encryptSecretKey(secret, PDK);
			// Both the wrapped key and the salt are written, and getSecretKey needs both to
			// unwrap.
			mSecretKeyUtils.storeSecretKey(wrappedSecret);
			mSecretKeyUtils.storeSalt(salt);
			setStaticSecretKeyHex(newSecretKey);
			setStaticSecretKey(secret);
			setPluginStatus("secretKeySavedEncrypted",1008,"secretKeySavedEncrypted",0);
		}
		return 0;
	}
	
	/**
	 * With no PIN set, this returns the key stored in clear. Otherwise it derives the wrapping key
	 * from the PIN and the stored salt. A failed unwrap counts a bad try and clears the cached
	 * key. On success it resets the bad-try record, caches the key, sends its hex and returns the
	 * raw bytes.
	 */
	private byte[] getSecretKey(String currentPinCode) {
		byte[] wrappedSecret = null;
		Key secretKey = null;
		// check PIN exists
		if ( !isPin() ) {
			// we do not have PIN so secret key was saved in clear
			return getSecretKeyClear();
		}
		try {
			wrappedSecret = mSecretKeyUtils.getStoredSecretKey();
		} catch (FileNotFoundException e) {
			setPluginStatus("secretKeyDoesNotExist",2001,"secretKeyDoesNotExist",0);
			return null;
		}
		// check secret key exists
		if (wrappedSecret == null) {
			setPluginStatus("error",2002,"Illegal Secret",0);
			return null;				
		}
		// check salt exists
		byte[] salt = null;
		try {
			salt = mSecretKeyUtils.getStoredSalt();
			if (salt == null) {
				setPluginStatus("error",2003,"Illegal salt",0);
				return null;				
			}
		} catch (FileNotFoundException e) {
			setPluginStatus("saltDoesNotExist",2001,"saltDoesNotExist",0);
		}
		Key PDK = SecretKeyUtils.pinCodeToPDK(currentPinCode.toCharArray(), salt);
		try {
			// A null result and an InvalidKeyException are both treated as a wrong PIN with code
			// 2000.
			secretKey = SecretKeyUtils.decryptSecretKey(wrappedSecret, PDK);
			if (secretKey == null) { 
				mSecretKeyUtils.badTryInc();
				setPluginStatus("wrongPinCode",2000,"wrongPinCode",0);
				// bad key destroy static secret key
				resetStaticSecretKey();
				return null; 
			}
		} catch (InvalidKeyException e) {
			mSecretKeyUtils.badTryInc();
			setPluginStatus("wrongPinCode",2000,"InvalidKeyException",0);
			// bad key destroy static secret key
			resetStaticSecretKey();
			return null;		
		}
		//PIN code is correct
		mSecretKeyUtils.badTryReset();
		// return secret key
		JSONObject rcStatus = new JSONObject();
		try {
			rcStatus.put("secretKey", HexDecoder.encode(secretKey.getEncoded()));
		}
		catch (JSONException e) {
		    e.printStackTrace();
		}
		setStaticSecretKeyHex(HexDecoder.encode(secretKey.getEncoded()));
		// The Key overload caches the unwrapped key object directly, while the byte[] overload
		// builds an AES spec.
		setStaticSecretKey(secretKey);
		callbackContext.success(rcStatus);
		return secretKey.getEncoded();
	}

	/**
	 * Used when no PIN is set: the stored bytes are the key itself and are sent back hex-encoded.
	 * A missing file gives error 2004.
	 */
	private byte[] getSecretKeyClear() {
		byte[] savedKey = null;
		try {
			savedKey = mSecretKeyUtils.getStoredSecretKey();
		} catch (FileNotFoundException e) {
			setPluginStatus("error",2004,"secretKeyDoesNotExist",0);
			return null;
		}
		JSONObject rcStatus = new JSONObject();
		try {
		    rcStatus.put("secretKey", HexDecoder.encode(savedKey));
		}
		catch (JSONException e) {
		    e.printStackTrace();
		}
		setStaticSecretKeyHex(HexDecoder.encode(savedKey));
		setStaticSecretKey(savedKey);
		callbackContext.success(rcStatus);
		return savedKey;	
	}
}
