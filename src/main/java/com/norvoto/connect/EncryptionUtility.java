package com.norvoto.connect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Command-line tool that encrypts or decrypts, in place, every file under
 * encryption.repository.path. Each file is written to a temporary copy first and then copied back
 * over the original.
 */
public class EncryptionUtility {

	/**
	 * This path is relative to the working directory. It is created once the key is loaded and
	 * deleted, with its contents, at the end.
	 */
	private static String TEMPORARY_DIRECTORY = "TEMPORARY_DIRECTORY";// Directory to store encrypted or decrypted file temporarily
	private static boolean IS_RECURSIVE = true;// To read files recursively
	private static String[] EXTENSIONS = null;// null means no filter
	private static Logger log = Logger.getLogger(EncryptionUtility.class);

	/**
	 * This function is the entry point of Encryption utility to start encryption or decryption process
	 */
	public static void main(String[] args) {
		Collection files = null;
		try {
			// Both resources must be on the classpath. Their entries are merged into the system
			// properties, which then act as the configuration passed to AESEncrypterHandler.
			System.getProperties().load(
					EncryptionUtility.class.getClassLoader().getResourceAsStream("log4j.properties"));
			System.getProperties().load(
					EncryptionUtility.class.getClassLoader().getResourceAsStream("encryption-info.properties"));
		} catch (IOException e) {
			System.out.println(
					"Unable to load etc/encryption-info.properties. Please refer logs/encryptionUtils.log for details.");
			log.error("Unable to load logs/encryptionUtils.properties", e);
			System.exit(0);
		}
		try {
			File dir = new File(System.getProperty("encryption.repository.path"));// repository directory to process
			// To read the files from directory (including it's sub-directories)
			files = FileUtils.listFiles(dir, EXTENSIONS, IS_RECURSIVE);
			System.out.println("Encryption Utility started : " + new Date());
			System.out.println("Directory path : " + dir.getAbsolutePath());
			log.info("Directory path : " + dir.getAbsolutePath());
		} catch (Exception e) {
			log.error("unable to read the directory :" + System.getProperty("encryption.repository.path"), e);
			System.out.println("Error while reading the directory. Please refer logs/encryptionUtils.log for details.");
			System.exit(0);
		}
		// Take user input on what he wants to do - encrypt or decrypt
		System.out.println("Press 1 to encrypt \nPress 2 to decrypt \n");
		String input = "";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			input = br.readLine();
			input = input.trim();
		} catch (IOException e) {
			log.error("Unable to read user input", e);
			System.out.println("Unable to read user input. Please refer logs/encryptionUtils.log for details.");
			System.exit(0);
		}
		// check the user input and call appropriate method

		if (input.equals("1")) {
			System.out.println(
					"This  may take some time to complete, depending upon the repository size. Please refer logs/encryptionUtils.log for details.");
			System.out.println("Encryption  is in progress ...");
			try {
				encryptFiles(System.getProperties(), files);
			} catch (Exception e) {
				log.error("Error in encryption ", e);
				System.out.println("Error in encryption Please refer logs/encryptionUtils.log for details.");
			}

		} else if (input.equals("2")) {
			System.out.println(
					"This  may take some time to complete, depending upon the repository size. Please refer logs/encryptionUtils.log for details.");
			System.out.println("Decryption  is in progress ...");
			try {
				decryptFiles(System.getProperties(), files);
			} catch (Exception e) {
				log.error("Error in decryption ", e);
				System.out.println("Error in decryption Please refer logs/encryptionUtils.log for details.");
			}

		} else {
			log.error("Invalid input :: " + input);
			System.out.println("Invalid input :: " + input);
		}

		System.exit(0); // exit from the utilty after completion of encryption or decryption process.
	}

	/**
	 * function to encrypt files
	 * @param pro : System properties
	 * @param files: Collection of all files
	 * @throws Exception
	 */
	private static void encryptFiles(Properties pro, Collection files) throws Exception {
		File tempDirectory = new File(TEMPORARY_DIRECTORY);

		Integer failureFiles = 0;
		Integer successfulFiles = 0;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		File tempFile = null;
		// The same property is read for decryption, so files skipped here are also skipped there.
		String fileNotTobeEncrypted = pro.getProperty("encryption.excluded.file.pattern");
		// object to call encrypt  method of AESEncrypterHandler class
		AESEncrypterHandler aesEncrypt = new AESEncrypterHandler(pro);
		tempDirectory.mkdir();

		/*
		 * read all files present in repository, skip the files matching the excluded
		 * pattern and encrypt the rest in place through a temporary file
		 */

		for (Object fileObject : files) {

			File file = (File) fileObject;
			if (isExculdedFile(fileNotTobeEncrypted, file.getName())) {
				log.info("File name matched with the given pattern, so skipping this file to encrypt. File :: "
						+ file.getAbsolutePath());
				continue;
			}
			/*
			 * inputstream and outputstream objects will get closed in finally
			 * block, which got intialized in this try block
			 */
			try {
				log.info("Encrypting File " + file.getAbsolutePath() + "...");
				// The temporary path uses only the file name, so same-named files from different
				// subdirectories share it. Files are handled one at a time and the temporary file
				// is deleted in finally.
				tempFile = new File(TEMPORARY_DIRECTORY + File.separator + file.getName());
				inputStream = new FileInputStream(file);
				outputStream = new FileOutputStream(tempFile);
				// write closes outputStream itself, so the temporary file is complete before it is
				// copied back.
				aesEncrypt.write(inputStream, outputStream);
				// This overwrites the original file, since the copy keeps the same name in the
				// same directory.
				FileUtils.copyFileToDirectory(tempFile, new File(file.getParent()));
				log.info("File Encrypted successfully");
				successfulFiles++;
			} catch (Exception e) {
				log.error("Error while encrypting file \"" + file.getAbsolutePath() + "\" ", e);
				failureFiles++;
			} finally {

				try {
					if (tempFile.exists()) {
						tempFile.delete();
					}
				} catch (Exception e) {

				}

				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {

				}
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {

				}
			}

		}

		// Removes the temporary directory together with anything left inside it.
		FileUtils.deleteDirectory(tempDirectory);
		if (!failureFiles.equals(0)) {
			System.out.println("Number of file(s) failed: " + failureFiles);
			System.out.println("Number of file(s) successful: " + successfulFiles);
			System.out.println("Please refer to logs/encryptionUtils.log for details.");
		} else {
			System.out.println("Encryption has successfully completed");
		}

	}

	/**
	 * function to decrypt files
	 * @param pro : System properties
	 * @param files: Collection of all files
	 * @throws Exception
	 */
	private static void decryptFiles(Properties pro, Collection files) throws Exception {
		File tempDirectory = new File(TEMPORARY_DIRECTORY);
		// object to call decrypt method of AESEncrypterHandler class
		AESEncrypterHandler aesEncrypt = new AESEncrypterHandler(pro);
		tempDirectory.mkdir();
		Integer failureFiles = 0;
		Integer successfulFiles = 0;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		File tempFile = null;
		String fileNotTobeEncrypted = pro.getProperty("encryption.excluded.file.pattern");
		/*
		 * read all files present in repository, skip the files matching the excluded
		 * pattern and decrypt the rest in place through a temporary file
		 */
		for (Object fileObject : files) {
			File file = (File) fileObject;

			// Files excluded from encryption stayed plain, so they must not be fed to decryption.
			if (isExculdedFile(fileNotTobeEncrypted, file.getName())) {
				log.info("File name matched with the given pattern, so skipping this file to decrypt. File :: "
						+ file.getAbsolutePath());
				continue;
			}
			/*
			 * inputstream and outputstream objects will get closed in finally
			 * block, which got intialized in this try block
			 */
			try {
				tempFile = new File(TEMPORARY_DIRECTORY + File.separator + file.getName());
				inputStream = new FileInputStream(file);
				outputStream = new FileOutputStream(tempFile);
				log.info("Decrypting  File " + file.getAbsolutePath() + "...");
				// decrypt the input stream of a file
				InputStream inputStreamdecrypt = aesEncrypt.read(inputStream);
				IOUtils.copy(inputStreamdecrypt, outputStream);
				FileUtils.copyFileToDirectory(tempFile, new File(file.getParent()));
				successfulFiles++;
				log.info("File decrypted successfully");

				if (tempFile.exists()) {
					tempFile.delete();
				}

			} catch (Exception e) {
				failureFiles++;
				log.error("Error while decrypting file \"" + file.getAbsolutePath() + "\" ", e);
			} finally {
				
				try {
					if (tempFile.exists()) {
						tempFile.delete();
					}
				} catch (Exception e) {

				}
				
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {

				}
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {

				}
			}
		}

		FileUtils.deleteDirectory(tempDirectory);
		if (!failureFiles.equals(0)) {
			System.out.println("Number of file(s) failed: " + failureFiles);
			System.out.println("Number of file(s) successful: " + successfulFiles);
			System.out.println("Please refer to logs/encryptionUtils.log for details.");
		} else {
			System.out.println("Decryption has successfully completed");
		}

	}

	/**
	 * This method checks whether the file should be skipped, i.e. whether the regex
	 * is found in the file name. An empty or missing regex excludes nothing.
	 * @param regex: pattern
	 * @param fileName : file name
	 * @return boolean 
	 */
	static boolean isExculdedFile(String regex, String fileName) {
		// A null or blank pattern excludes nothing. find matches anywhere in the name, so "\.log"
		// excludes both "app.log" and "app.log.1".
		if (regex == null || regex.trim().isEmpty()) {
			return false;
		}
		return Pattern.compile(regex).matcher(fileName).find();
	}
}
