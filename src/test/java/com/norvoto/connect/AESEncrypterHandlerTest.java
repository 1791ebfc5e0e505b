/*
 * Tests AESEncrypterHandler by round-tripping bytes through its write and read methods with one
 * AES-256 key held in a JCEKS keystore. The keystore is built once per class in a class-level
 * temporary folder, and a single handler made from it is shared by every test. The tests pin the
 * encrypted format to a 16-byte IV followed by padded ciphertext, and show that a fresh IV is used
 * on each write.
 */
package com.norvoto.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.KeyGenerator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AESEncrypterHandlerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static RepositoryDataHandler handler;

	/**
	 * Makes a JCEKS keystore holding a new AES-256 key in dir and returns the four keystore
	 * settings that AESEncrypterHandler reads, with the given keystore password.
	 */
	static Properties keystoreProperties(File dir, String keystorePassword) throws Exception {
		// The keystore is created only when the file is absent, so later calls reuse the same key,
		// and a keystorePassword other than "storepass" yields settings that cannot open it.
		File location = new File(dir, "test.jceks");
		if (!location.exists()) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			KeyStore keystore = KeyStore.getInstance("JCEKS");
			// Loading with nulls starts an empty keystore, which KeyStore requires before entries
			// can be set.
			keystore.load(null, null);
			keystore.setEntry("testkey", new KeyStore.SecretKeyEntry(generator.generateKey()),
					new KeyStore.PasswordProtection("keypass".toCharArray()));
			try (OutputStream os = new FileOutputStream(location)) {
				keystore.store(os, "storepass".toCharArray());
			}
		}
		Properties prop = new Properties();
		prop.setProperty("encryption.keystore.location", location.getAbsolutePath());
		prop.setProperty("encryption.keystore.password", keystorePassword);
		prop.setProperty("encryption.keystore.alias", "testkey");
		prop.setProperty("encryption.key.password", "keypass");
		return prop;
	}

	@BeforeClass
	public static void createHandler() throws Exception {
		// Runs once, so all tests encrypt and decrypt with the same key.
		handler = new AESEncrypterHandler(keystoreProperties(tmp.getRoot(), "storepass"));
	}

	private static byte[] encrypt(byte[] data) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		handler.write(new ByteArrayInputStream(data), os);
		return os.toByteArray();
	}

	private static byte[] decrypt(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// read returns a decrypting stream over is, which is drained into memory here.
		AESEncrypterHandler.copyInputStreamToOutputStream(handler.read(is), os);
		return os.toByteArray();
	}

	@Test
	public void writeThenReadGivesTheDataBackWithIvAndPadding() throws Exception {
		byte[] data = new byte[100];
		Arrays.fill(data, (byte) 7);
		byte[] encrypted = encrypt(data);
		// 100 bytes become a 16-byte IV plus 112 bytes of ciphertext, because the data is padded
		// up to seven 16-byte blocks.
		assertEquals(16 + 112, encrypted.length);
		// 96 bytes already fill six blocks, yet the result is still 112 bytes, since a whole block
		// of padding is added.
		assertEquals(16 + 112, encrypt(Arrays.copyOf(data, 96)).length);
		assertFalse("a fresh IV each time", Arrays.equals(encrypted, encrypt(data)));
		assertArrayEquals(data, decrypt(new ByteArrayInputStream(encrypted)));
	}

	@Test
	public void writeToFileNameThenRead() throws Exception {
		byte[] data = "stored in a file".getBytes("UTF-8");
		File file = tmp.newFile();
		((AESEncrypterHandler) handler).write(new ByteArrayInputStream(data), file.getPath());
		// Reading the file with the stream-based decrypt shows that the file-name overload writes
		// the same format.
		try (InputStream is = new FileInputStream(file)) {
			assertArrayEquals(data, decrypt(is));
		}
	}

	@Test
	public void readOfInputShorterThanAnIvFails() throws Exception {
		try {
			// Fifteen bytes is one short of the 16-byte IV that read needs.
			handler.read(new ByteArrayInputStream(new byte[15]));
			fail();
		} catch (IOException expected) {
		}
	}
}
