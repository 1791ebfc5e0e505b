/*
 * Tests EncryptionUtility end to end by launching it in a separate JVM, with a generated settings
 * file and log4j.properties placed first on its classpath and the menu choice written to its
 * standard input. Each test gets its own temporary folder, so it gets a new keystore; calls to run
 * within one test reuse that keystore, which lets a decryption run undo an earlier encryption run.
 * The assertions check the combined console output and the file sizes under the repository folder
 * before and after each run.
 */
package com.norvoto.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs EncryptionUtility as a user does: a new java process with the settings on its classpath and
 * the choice typed on its standard input.
 */
public class EncryptionUtilityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns everything the child process printed, with standard error merged in, so callers can
	 * search it for the utility's messages.
	 */
	private String run(File repository, String keystorePassword, String choice) throws Exception {
		File etc = tmp.newFolder();
		Files.copy(Paths.get("etc", "log4j.properties"), new File(etc, "log4j.properties").toPath());
		// The keystore sits in the folder root, outside etc, so it outlives the new etc folder
		// made on each call.
		Properties prop = AESEncrypterHandlerTest.keystoreProperties(tmp.getRoot(), keystorePassword);
		prop.setProperty("encryption.repository.path", repository.getAbsolutePath());
		// Properties.store escapes the backslash, so the child reads back the regex \.log.
		prop.setProperty("encryption.excluded.file.pattern", "\\.log");
		try (OutputStream os = new FileOutputStream(new File(etc, "encryption-info.properties"))) {
			prop.store(os, null);
		}
		// The working directory is the temporary root, which is where the assertions look for
		// logs/encryptionUtils.log and TEMPORARY_DIRECTORY.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				etc + File.pathSeparator + System.getProperty("java.class.path"),
				EncryptionUtility.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).start();
		process.getOutputStream().write((choice + "\n").getBytes(StandardCharsets.UTF_8));
		// Closing standard input ends the input after the single choice line.
		process.getOutputStream().close();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The output is drained before waitFor, so the child cannot block on a full output pipe.
		AESEncrypterHandler.copyInputStreamToOutputStream(process.getInputStream(), output);
		process.waitFor();
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	private File file(File dir, String name, int size) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		Arrays.fill(data, (byte) 'x');
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void encryptsThenDecryptsEveryFileInPlaceSkippingExcludedNames() throws Exception {
		File repository = tmp.newFolder("repository");
		File top = file(repository, "a.txt", 100);
		File nested = file(repository, "sub/b.bin", 96);
		File excluded = file(repository, "app.log.1", 20);
		byte[] plain = Files.readAllBytes(top.toPath());

		String output = run(repository, "storepass", "1");
		assertTrue(output, output.contains("Encryption has successfully completed"));
		// 100 and 96 bytes both encrypt to 128 bytes, that is a 16-byte IV plus 112 bytes of
		// padded ciphertext.
		assertEquals(128, top.length());
		assertEquals(128, nested.length());
		// app.log.1 keeps its 20 bytes because its name contains a match for \.log.
		assertEquals(20, excluded.length());
		assertFalse(new File(tmp.getRoot(), "TEMPORARY_DIRECTORY").exists());
		assertTrue(new File(tmp.getRoot(), "logs/encryptionUtils.log").length() > 0);

		output = run(repository, "storepass", "2");
		assertTrue(output, output.contains("Decryption has successfully completed"));
		assertArrayEquals(plain, Files.readAllBytes(top.toPath()));
		assertArrayEquals(Arrays.copyOf(plain, 96), Files.readAllBytes(nested.toPath()));
	}

	@Test
	public void reportsBadInputKeystoreAndFilesWithoutChangingThem() throws Exception {
		File repository = tmp.newFolder("repository");
		File plain = file(repository, "never-encrypted.txt", 27);

		assertTrue(run(repository, "storepass", "3").contains("Invalid input :: 3"));
		// Opening the keystore with the wrong password must report an error and leave the file at
		// 27 bytes.
		String output = run(repository, "wrong", "1");
		assertTrue(output, output.contains("Error while getting key from keystore"));
		assertEquals(27, plain.length());
		output = run(repository, "storepass", "2");
		// A file that was never encrypted is counted as a failure when decrypted, and it keeps its
		// size.
		assertTrue(output, output.contains("Number of file(s) failed: 1"));
		assertEquals(27, plain.length());
		output = run(new File(tmp.getRoot(), "missing"), "storepass", "1");
		assertTrue(output, output.contains("Error while reading the directory"));
	}

	@Test
	public void excludedFileIsOneWhoseNameContainsAMatch() {
		// A null or blank pattern excludes nothing, and a match anywhere in the name, such as
		// ".log" inside "app.log.1", excludes the file.
		assertFalse(EncryptionUtility.isExculdedFile(null, "app.log"));
		assertFalse(EncryptionUtility.isExculdedFile(" ", "app.log"));
		assertTrue(EncryptionUtility.isExculdedFile("\\.log", "app.log.1"));
		assertFalse(EncryptionUtility.isExculdedFile("\\.log", "app.txt"));
	}
}
