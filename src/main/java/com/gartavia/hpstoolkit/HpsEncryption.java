/*
 * Encrypts and decrypts strings and ints with AES, using a 16-byte key picked out of a 512-byte
 * random file kept in the app's private storage. A caller must first pass a Context to setContext;
 * until then the four encrypt and decrypt methods return null or -1. The first encrypt or decrypt
 * loads the key, creating the file if it is absent, and caches the key in a static field for the
 * rest of the process. Encryption runs two rounds that each put a random salt, made once per call,
 * in front of the text and Base64-encode the cipher output. Decryption undoes the rounds and
 * strips the salt each time.
 */
package com.gartavia.hpstoolkit;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public enum HpsEncryption {
	INSTANCE;

	private final static int SALT_LENGTH = 16;
	private final static int N_ITERATIONS = 2;

	private final static String ALGORITHM = "AES";

	private final static String FILE_NAME = "binary.dat";

	private static Context appContext = null;
	private static byte[] keyValue = null;
	// Positions in the data file whose bytes make up the key
	private static final byte[] keyIndex = {  25, -73,   116,  -2,  3,  108,  121,  115,
											 -77,  25,  52,  74, -60, -104,  -45,  26 };

	/**
	 * Only the first non-null context is kept, and later calls are ignored.
	 */
	public void setContext(Context context) {
		if (HpsEncryption.appContext == null) {
			HpsEncryption.appContext = context;
		}
	}

	public String encryptString(String string) {
		if (HpsEncryption.appContext == null) {
			return null;
		}
		return encrypt(string, generateSalt(SALT_LENGTH));
	}

	public String decryptString(String string) {
		if (HpsEncryption.appContext == null) {
			return null;
		}
		return decrypt(string, SALT_LENGTH);
	}

	public String encryptInt(int number) {
		if (HpsEncryption.appContext == null) {
			return null;
		}
		return encrypt(Integer.toString(number), generateSalt(SALT_LENGTH));
	}

	/**
	 * Returns -1 both when no context is set and when decryption or parsing fails, so an encrypted
	 * -1 cannot be told apart from a failure.
	 */
	public int decryptInt(String string) {
		if (HpsEncryption.appContext == null) {
			return -1;
		}
		String number = decrypt(string, SALT_LENGTH);
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private String encrypt(String string, String salt) {
		if (string == null || salt == null) {
			return null;
		}

		if (HpsEncryption.keyValue == null)	{
			// The key is loaded lazily. If the data file is missing and cannot be created, the
			// whole call returns null.
			if (generateKeyValue() == false) {
				return null;
			}
		}

		Key key = generateKey();
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(HpsEncryption.ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		// Each round prepends the salt and encrypts the previous round's Base64 output
		String encrypted = null;
		byte[] encryptedBytes;
		// The same salt is used in both rounds, and decrypt removes exactly N_ITERATIONS layers,
		// so both methods depend on this one constant.
		for (int i = 0; i < N_ITERATIONS; i++) {
			String saltedString = salt + string;
			try {
				encryptedBytes = cipher.doFinal(saltedString.getBytes());
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return null;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return null;
			}
			try {
				encrypted = new String(Base64.encode(encryptedBytes,
						Base64.DEFAULT), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			string = encrypted;
		}

		return encrypted;
	}

	private String decrypt(String string, int saltLength) {
		String decrypted = null;

		if (string == null) {
			return decrypted;
		}

		if (HpsEncryption.keyValue == null) {
			if (generateKeyValue() == false) {
				return null;
			}
		}

		Key key = generateKey();
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(HpsEncryption.ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		byte[] encryptedBytes = null;
		byte[] decryptedBytes = null;
		// Each pass reverses one encrypt round: Base64-decode, decrypt, then drop the salt. The
		// result becomes the input of the next pass.
		for (int i = 0; i < N_ITERATIONS; i++) {
			try {
				encryptedBytes = Base64.decode(string, Base64.DEFAULT);
				decryptedBytes = cipher.doFinal(encryptedBytes);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return null;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return null;
			}
			// The first saltLength characters are the salt that encrypt put in front during the
			// matching round.
			decrypted = new String(decryptedBytes).substring(saltLength);
			string = decrypted;
		}

		return decrypted;
	}

	private Key generateKey() {
		return new SecretKeySpec(keyValue, ALGORITHM);
	}

	/**
	 * Negative bytes get 256 added, so each character lies in the range 0 to 255; for example, -1
	 * becomes 255. The array is always SALT_LENGTH long, so a length below that leaves trailing
	 * zero characters.
	 */
	private String generateSalt(int length) {
		char[] salt = new char[SALT_LENGTH];
		SecureRandom sr = new SecureRandom();
		byte[] bytes = new byte[salt.length];
		sr.nextBytes(bytes);
		for (int i = 0; (i < length) && (i < salt.length); i++) {
			if (bytes[i] < 0) {
				bytes[i] += 256;
			}
			salt[i] = (char)bytes[i];
		}

		return new String(salt);
	}

	private boolean generateKeyValue() {
		File file = HpsEncryption.appContext.getFileStreamPath(FILE_NAME);

		// A missing file is created with fresh random bytes. From then on, the key depends on that
		// file, so deleting it makes earlier ciphertext undecryptable.
		if (file.exists() == false) {
			if (generateNewDataFile() == false) {
				return false;
			}
		}
		// The buffer is sized to the whole file, which is 512 bytes when created here, so any
		// index from 0 to 255 falls inside it.
		byte[] data = new byte[(int) file.length()];

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			fis.read(data);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		 {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		HpsEncryption.keyValue = new byte[HpsEncryption.keyIndex.length];
		int value = 0;
		// Each signed keyIndex entry is mapped to the range 0 to 255 before indexing. The
		// resulting 16 bytes form an AES-128 key.
		for (int i = 0; i < HpsEncryption.keyIndex.length; i++) {
			value = HpsEncryption.keyIndex[i];
			if (value < 0) {
				value += 256;
			}
			HpsEncryption.keyValue[i] = data[value];
		}

		return true;
	}

	private boolean generateNewDataFile() {
		File file = HpsEncryption.appContext.getFileStreamPath(FILE_NAME);
		// An existing file is never overwritten, because replacing it would change the key.
		if (file.exists()) {
			return false;
		}

		byte[] bytes = new byte[512];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(bytes);

		FileOutputStream fos = null;
		try {
			fos = HpsEncryption.appContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			fos.write(bytes);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Success is confirmed by checking that the file now exists, not only that the write threw
		// no exception.
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}
}
