package com.norvoto.connect;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * class AESEncrypterHandler responsible to encrypt and decrypt the files
 */

public class AESEncrypterHandler implements RepositoryDataHandler {
    /**
     * CBC needs a fresh IV for every stream, and padding rounds the ciphertext up to whole 16-byte
     * AES blocks. For example, a 100-byte file is stored as a 16-byte IV plus 112 bytes of
     * ciphertext, and a 96-byte file also becomes 16 + 112.
     */
    private String algorithm = "AES/CBC/PKCS5Padding";
    private Key key = null;
    /**
     * This names the BouncyCastle provider. Cipher.getInstance fails for it until the provider is
     * registered, which the constructor does as its last step.
     */
    private String provider = "BC";
    private static Logger log = Logger.getLogger(AESEncrypterHandler.class);

    /**
     * If the key cannot be loaded from the keystore, the constructor ends the whole process with
     * exit status 1 instead of throwing.
     */
    public AESEncrypterHandler (Properties prop) throws Exception {
        String alias = prop.getProperty("encryption.keystore.alias");
        log.info("Alias : " + alias);
        String keyPass = prop.getProperty("encryption.key.password");
        String keyStorePass = prop.getProperty("encryption.keystore.password");
        String keystoreLocation = prop.getProperty("encryption.keystore.location");
        log.info("Keystore Location : " + keystoreLocation);

        try {
            /* Get key from keystore to encrypt files */
            key = getKeyFromKeyStore(keystoreLocation, keyStorePass, alias, keyPass);
        } catch (Exception e) {
            System.out.println("Error while getting key from keystore Please refer encryptionUtils.log for details.");
            log.error("Error while getting key from keystore ", e);
            System.exit(1);
        }
        /*
         * Register the BouncyCastle provider so that the "BC" provider used for the
         * ciphers is available.
         */
        Security.addProvider(new BouncyCastleProvider());

    }

    /**
     * The output holds the IV followed by the ciphertext, which is the layout read expects. Closes
     * os when it finishes.
     */
    public void write(InputStream is, OutputStream os) throws Exception {
        try {
            encrypt(is, os);
        } catch (Exception e) {
            log.error("Error while encrypting data using AES-256 encrypter", e);
            throw new Exception();
        }
    }

    /**
     * Failures are only logged here, so the caller is not told whether the file was written.
     */
    public void write(InputStream is, String file) {
        try {
            log.debug("File to encrypt :: "+ file);
            write(is, new BufferedOutputStream(new FileOutputStream(file), 4096));
        } catch (Exception e) {
            log.error("Error while encrypting data using AES-256 encrypter", e);
        }
    }

    public InputStream read(InputStream is) throws Exception {
        try {
            return decrypt(is);
        } catch (Exception e) {
            log.error("Error while decrypting data using AES-256 encrypter", e);
            throw e;
        }

    }

    /**
     * Decrypt data
     * 
     * @param is
     *            InputStream
     * @return InputStream
     * @throws Exception
     */
    private InputStream decrypt(InputStream is) throws Exception {
        log.debug("Decrypting data using AES-256 encrypter...");
        Cipher decrypter = Cipher.getInstance(algorithm, provider);
        // This consumes the first block-size bytes of is as the IV before init, so
        // CipherInputStream sees only ciphertext.
        IvParameterSpec ivSpec = readIvParamSpec(decrypter.getBlockSize(), is);
        decrypter.init(Cipher.DECRYPT_MODE, key, ivSpec);
        // Decryption runs lazily, so a wrong key or damaged data only shows up while the returned
        // stream is being read.
        return new CipherInputStream(is, decrypter);
    }

    /**
     * Encrypt data
     * 
     * @param is
     *            InputStream
     * @param os
     *            OutputStream
     * @throws Exception
     */
    private void encrypt(InputStream is, OutputStream os) throws Exception {
        log.debug("Encrypting data using AES-256 encrypter...");
        // Closing cos completes the cipher and writes the final padded block, and it also closes
        // os. Without the close, the last block would be lost.
        try (OutputStream cos = this.encrypt(os)) {
            copyInputStreamToOutputStream(is, cos);
        }
    }

    /**
     * Returns the number of bytes copied. Both streams must be non-null. This method flushes the
     * output but never closes either stream.
     */
    public static long copyInputStreamToOutputStream(InputStream inputStream, OutputStream outputStream)
            throws Exception {
        long bytesWritten = 0L;
        if (outputStream == null) {
            throw new Exception("Null output stream");
        }

        if (inputStream == null) {
            throw new Exception("Null input stream");
        }

        byte[] b = new byte[4096];
        int i = 0;

        while ((i = inputStream.read(b)) != -1) {
            // Writes len bytes from the specified byte array starting at offset off to
            // this file output stream
            outputStream.write(b, 0, i);
            bytesWritten += i;
        }
        // Forces any buffered output bytes to be written out.
        outputStream.flush();
        return bytesWritten;
    }

    /**
     * Encrypt data
     * 
     * @param os
     *            OutputStream
     * @throws Exception
     * @return CipherOutputStream
     */
    private OutputStream encrypt(OutputStream os) throws Exception {
        log.debug("Encrypting data using AES-256 encrypter...");
        Cipher encrypter = Cipher.getInstance(algorithm, provider);
        IvParameterSpec ivSpec = getIvParamSpec(encrypter.getBlockSize());
        encrypter.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        // The IV is written in the clear and before the cipher wrapper exists, so decrypt can read
        // it back unencrypted.
        os.write(ivSpec.getIV());
        return new CipherOutputStream(os, encrypter);
    }

    /**
     * Generate the IvParameterSpec
     * 
     * @param ivSizeBytes
     *            int
     * @return IvParameterSpec
     * @throws Exception
     */
    private IvParameterSpec getIvParamSpec(int ivSizeBytes) throws Exception {
        // A new random IV on every call means the same file encrypts to different bytes on each
        // run.
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[ivSizeBytes];
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    /**
     * get the IvParameterSpec
     * 
     * @param ivSizeBytes
     *            int
     * @param is
     *            InputStream
     * @return IvParameterSpec
     * @throws IOException
     */
    private IvParameterSpec readIvParamSpec(int ivSizeBytes, InputStream is) throws IOException {
        byte[] iv = new byte[ivSizeBytes];
        int read;
        // A read may return fewer bytes than asked, so the loop repeats until the block is full.
        // Input shorter than one block, such as an empty file, ends in IOException.
        for (int offset = 0; offset < ivSizeBytes; offset += read) {
            read = is.read(iv, offset, ivSizeBytes - offset);
            if (read == -1)
                throw new IOException("Too few bytes for IV in input stream");
        }
        return new IvParameterSpec(iv);
    }

    /**
     * Get key from Keystore
     * 
     * @param keystoreLocation
     *            String
     * @param keystorePass
     *            String
     * @param alias
     *            String
     * @param keyPass
     *            String
     * @return Key
     * @throws Exception
     */
    private static Key getKeyFromKeyStore(String keystoreLocation, String keystorePass, String alias, String keyPass)
            throws Exception {
        InputStream keystoreStream = null;
        try {
            log.debug("Getting key from Keystore for alias " + alias);

            keystoreStream = new FileInputStream(keystoreLocation);
            // A JCEKS keystore can hold secret keys. A missing alias and every other failure are
            // rethrown as a bare Exception, and the details go only to the log.
            KeyStore keystore = KeyStore.getInstance("JCEKS");
            keystore.load(keystoreStream, keystorePass.toCharArray());
            if (!keystore.containsAlias(alias)) {
                throw new Exception();
            }
            return keystore.getKey(alias, keyPass.toCharArray());
        } catch (Exception e) {
            log.error("Error while getting key from keystore", e);
            throw new Exception();
        } finally {
            if (keystoreStream != null) {
                try {
                    keystoreStream.close();
                } catch (Exception e) {
                    log.error("Error while closing Input stream", e);
                }
            }
        }
    }
}
