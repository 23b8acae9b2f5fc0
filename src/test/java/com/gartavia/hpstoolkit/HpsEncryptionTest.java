/*
 * Robolectric tests drive the HpsEncryption singleton through its public calls and check the
 * results: null or -1 before a context is bound, round trips for text and ints after it, and a key
 * kept in a file. Each test first clears the appContext and keyValue statics by reflection, and
 * setContext comes before any encrypt or decrypt call. One test also reads the private keyIndex
 * table to rewrite the key file.
 */
package com.gartavia.hpstoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HpsEncryptionTest {

	private final HpsEncryption encryption = HpsEncryption.INSTANCE;
	private final Context app = RuntimeEnvironment.getApplication();

	// The context and key live in static fields: start each test as a fresh app
	@Before
	public void resetLibrary() throws Exception {
		setStatic("appContext", null);
		setStatic("keyValue", null);
	}

	/**
	 * Opens a private static of HpsEncryption; if the field is renamed, getDeclaredField throws
	 * NoSuchFieldException and the test fails.
	 */
	private static Field staticField(String name) throws Exception {
		Field field = HpsEncryption.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void setStatic(String name, Object value) throws Exception {
		// The target is null because every field touched here is static.
		staticField(name).set(null, value);
	}

	@Test
	public void bindsToTheFirstContextOnly() {
		// With no context bound, string calls give null and decryptInt gives -1.
		assertNull(encryption.encryptString("text"));
		assertNull(encryption.decryptString("text"));
		assertNull(encryption.encryptInt(7));
		assertEquals(-1, encryption.decryptInt("text"));

		encryption.setContext(app);
		// A context with no base would fail on first use if it replaced the app's
		encryption.setContext(new ContextWrapper(null));
		assertEquals("text", encryption.decryptString(encryption.encryptString("text")));
	}

	@Test
	public void encryptsTextAndDecryptsItBack() {
		encryption.setContext(app);
		String text = "Ünïcødé text, 日本語";

		String first = encryption.encryptString(text);
		String second = encryption.encryptString(text);

		// Equal input gives unequal output, so the result varies per call, yet both still decrypt.
		assertNotEquals(first, second);
		assertEquals(text, encryption.decryptString(first));
		assertEquals(text, encryption.decryptString(second));
	}

	@Test
	public void encryptsNumbersAndDecryptsThemBack() {
		encryption.setContext(app);

		// Negative and zero values must also survive the round trip.
		assertEquals(-12345, encryption.decryptInt(encryption.encryptInt(-12345)));
		assertEquals(0, encryption.decryptInt(encryption.encryptInt(0)));
	}

	@Test
	public void keepsTheKeyInBinaryDatAcrossRestarts() throws Exception {
		encryption.setContext(app);
		String stored = encryption.encryptString("kept");

		File data = app.getFileStreamPath("binary.dat");
		assertTrue(data.exists());
		assertEquals(512, data.length());

		// Dropping the cached key makes the next decrypt rebuild it from binary.dat, as after a
		// restart.
		setStatic("keyValue", null);
		assertEquals("kept", encryption.decryptString(stored));

		// Only the bytes at the keyIndex positions make the key: change every other byte
		byte[] bytes = Files.readAllBytes(data.toPath());
		byte[] changed = new byte[bytes.length];
		for (byte position : (byte[]) staticField("keyIndex").get(null)) {
			// The mask turns a signed byte into an index from 0 to 255, so -56 becomes 200; all
			// unlisted bytes stay zero.
			changed[position & 0xff] = bytes[position & 0xff];
		}
		Files.write(data.toPath(), changed);
		setStatic("keyValue", null);
		assertEquals("kept", encryption.decryptString(stored));
	}

	@Test
	public void givesNullForNullOrNonCiphertext() {
		encryption.setContext(app);

		assertNull(encryption.encryptString(null));
		assertNull(encryption.decryptString(null));
		// Well-formed Base64 that is no ciphertext also gives null.
		assertNull(encryption.decryptString("AAAAAAA="));
		// A cut-off ciphertext is no whole Base64 text
		assertNull(encryption.decryptString(encryption.encryptString("text").substring(0, 5)));
		assertEquals(-1, encryption.decryptInt(null));
		assertEquals(-1, encryption.decryptInt("AAAAAAA="));
	}
}
