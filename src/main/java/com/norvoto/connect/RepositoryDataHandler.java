/*
 * Stream contract fulfilled by AESEncrypterHandler: write encrypts input into output, and read
 * returns a decrypting stream.
 */
package com.norvoto.connect;

import java.io.InputStream;
import java.io.OutputStream;

public interface RepositoryDataHandler {
	public void write(InputStream is,OutputStream os) throws Exception;
	public InputStream read(InputStream is) throws Exception;
}
