/*
 * Tests the KeyHandler plugin end to end through CordovaHost: storing, reading and removing the
 * secret key, with and without a PIN, and the lock after wrong PINs. Each test starts a fresh host
 * app and runs several actions in sequence, so later assertions depend on the state earlier calls
 * left behind. Some checks go past the plugin's answers and read the files it writes in the app's
 * private "sec" directory directly. The lock test edits the stored bad-try record on disk to
 * simulate time passing.
 */
package com.melterio.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melterio.CordovaHost;
import com.melterio.mobileWebDav.mobileWebDav;
import com.melterio.utils.HexDecoder;
import com.melterio.utils.SecretKeyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyHandlerTest {

	/**
	 * Hex key passed to setSecretKey and expected back from getSecretKey. Tests compare its
	 * HexDecoder.decode form with the stored bytes. FileTransferTest reuses it and expects it as
	 * the login password.
	 */
	public static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";

	private mobileWebDav mApp;

	@Before
	public void startApp() {
		mApp = CordovaHost.start();
	}

	/** The result Cordova hands to the page: the one that ended the call. */
	private PluginResult call(String action, Object... args) throws Exception {
		// One action can send several results, such as keep-callback updates. Taking the last one
		// gives the answer that ended the call, whether OK or ERROR.
		List<PluginResult> results = CordovaHost.execute(new KeyHandler(), mApp, action, args).getResults();
		return results.get(results.size() - 1);
	}

	private JSONObject message(String action, Object... args) throws Exception {
		return (JSONObject) call(action, args).getMessage();
	}

	private byte[] stored(String name) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, so this reads the plugin's own file without going
		// through the plugin.
		return Files.readAllBytes(new File(mApp.getDir("sec", 0), name).toPath());
	}

	@Test
	public void secretKeyWithoutPinIsKeptInClearAndGivenBack() throws Exception {
		JSONObject status = message("keysStatus");
		assertFalse(status.getBoolean("isSecret"));
		assertFalse(status.getBoolean("isPin"));

		assertEquals(1007, message("setSecretKey", "", KEY, "device-7", "https://server.example/login").getInt("code"));
		// Without a PIN the file holds exactly the decoded key bytes, with no wrapping.
		assertArrayEquals(HexDecoder.decode(KEY), stored("encSecret.bin"));
		assertEquals(KEY, message("getSecretKey", "").getString("secretKey"));
		assertTrue(message("keysStatus").getBoolean("isSecret"));
		// setSecretKey also keeps the device uid and login URL in static state, readable without a
		// Cordova call.
		assertEquals("device-7", KeyHandler.getDeviceUid());
		assertEquals("https://server.example/login", KeyHandler.getLoginURL());

		assertEquals(1010, message("removeSecretKey").getInt("code"));
		// Removing twice gives a different code each time: 1010 when a key was removed, 1009 when
		// there was none.
		assertEquals(1009, message("removeSecretKey").getInt("code"));
		PluginResult missing = call("getSecretKey", "");
		assertEquals(PluginResult.Status.ERROR, missing.getStatus());
		assertEquals(2004, ((JSONObject) missing.getMessage()).getInt("code"));
	}

	@Test
	public void pinWrapsTheKeyAndCanBeChangedRemovedOrDestroyed() throws Exception {
		assertEquals(1008, message("setSecretKey", "1234", KEY, "device-7", "https://server.example").getInt("code"));
		// With a PIN the stored form is 40 bytes, not the 32 the clear key decodes to, and the
		// key's hex does not appear in it.
		assertEquals(40, stored("encSecret.bin").length);
		assertFalse(HexDecoder.encode(stored("encSecret.bin")).contains(KEY));
		assertTrue(message("keysStatus").getBoolean("isPin"));
		assertEquals(KEY, message("getSecretKey", "1234").getString("secretKey"));

		PluginResult wrong = call("getSecretKey", "9999");
		assertEquals(PluginResult.Status.ERROR, wrong.getStatus());
		assertEquals("wrongPinCode", ((JSONObject) wrong.getMessage()).getString("status"));
		assertEquals(2000, ((JSONObject) wrong.getMessage()).getInt("code"));

		// The arguments are the old PIN then the new one; the answer is not checked, only its
		// effect on the next two reads.
		call("setPinCode", "1234", "5678");
		assertEquals(2000, message("getSecretKey", "1234").getInt("code"));
		assertEquals(KEY, message("getSecretKey", "5678").getString("secretKey"));

		call("removePinCode", "5678");
		assertFalse(message("keysStatus").getBoolean("isPin"));
		assertArrayEquals(HexDecoder.decode(KEY), stored("encSecret.bin"));
		assertEquals(KEY, message("getSecretKey", "").getString("secretKey"));

		assertEquals(1005, message("destroyPinCode").getInt("code"));
		call("setSecretKey", "1234", KEY, "device-7", "https://server.example");
		assertEquals(1006, message("destroyPinCode").getInt("code"));
		assertFalse(message("keysStatus").getBoolean("isPin"));
		// The wrapped key went with its PIN: it is not given back as if it were the key
		assertEquals(2004, message("getSecretKey", "").getInt("code"));
	}

	@Test
	public void fiveWrongPinsLockForFiveMinutes() throws Exception {
		call("setSecretKey", "1234", KEY, "device-7", "https://server.example");
		for (int i = 0; i < 5; i++) {
			// Each of the five wrong tries still answers 2000; the lock only shows on the
			// following call.
			assertEquals(2000, message("getSecretKey", "0000").getInt("code"));
		}
		JSONObject locked = message("getSecretKey", "1234");
		// While locked, even the right PIN is refused with 2009, and lockedSecond is positive.
		assertEquals(2009, locked.getInt("code"));
		assertTrue(locked.getLong("lockedSecond") > 0);
		assertTrue(message("keysStatus").getBoolean("isLocked"));

		// Five minutes after the last wrong PIN
		SecretKeyUtils.BadTry badTry = new SecretKeyUtils(mApp).getBadTry();
		// 300000 ms is five minutes. The record goes back to badTry.bin by Java serialization, and
		// this test relies on that being where and how the lock state is read.
		badTry.time -= 300000;
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(new File(mApp.getDir("sec", 0), "badTry.bin")))) {
			out.writeObject(badTry);
		}
		assertEquals(KEY, message("getSecretKey", "1234").getString("secretKey"));
	}
}
