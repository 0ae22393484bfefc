/*
 * Owns a native engine instance whose handle lives in tts_instancePtr. The no-argument constructor
 * creates it natively, and the other constructors then load a first certificate, either from bytes
 * or from a file read fully into memory. Further certificates can be added with loadCertificate.
 * The native handle is released through destroy, which finalize invokes while the handle is
 * non-zero.
 */
package com.talrevio.jivonatts;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A JIvonaInstance is required for creation of voices. A certificate
 * is loaded into the instance.
 */
public class JIvonaInstance {


	static {
		// Native methods below need this library loaded first.
		System.loadLibrary("jivonatts_native");
	}

	private long tts_instancePtr;


	private native void create() throws InternalException;

	public static native String vendorTag();

	public native JIvonaCertificate loadCertificate(byte [] certificateData)
	throws CertificateExpiredException, InternalException,
	InvalidCertificateException, RangeException, SystemException;

	public native String certificateGet(String key);

	public native void destroy() throws SystemException;


	/** Create instance without loading a certificate. */
	public JIvonaInstance() throws InternalException {
		super();
		tts_instancePtr = 0;
		create();
	}

	/** Create instance by loading the specified certificate. */
	public JIvonaInstance(byte[] certificateData)
	throws InternalException, InvalidCertificateException, CertificateExpiredException, SystemException {
		this();
		try {
			loadCertificate(certificateData);
		} catch (RangeException e) {
			throw new InternalException(
					"First load returned range error: " + e.getMessage());
		}
	}

	/** Create instance by loading certificate from the specified file. */
	public JIvonaInstance(String filename)
	throws IOException, CertificateExpiredException, InternalException,
	InvalidCertificateException, SystemException {
		this(readEntireFile(filename));
	}

	/** Loads an additional certificate and returns loaded certificate. */
	public JIvonaCertificate loadCertificate(String filename)
	throws IOException, CertificateExpiredException, InternalException,
	InvalidCertificateException, RangeException, SystemException {
		return loadCertificate(readEntireFile(filename));
	}



	@Override
	protected void finalize() throws SystemException {
		if (0 != tts_instancePtr) {
			destroy();
		}
	}


	private static byte [] readEntireFile(String filename) throws IOException {
		FileInputStream in = new FileInputStream(filename);
		Vector<byte[]> vec = new Vector<byte[]>();
		int total = 0;
		// Reads in 1024-byte chunks and trims any short read to its count, then concatenates the
		// chunks; a 2500-byte file read in full blocks gives chunks of 1024, 1024 and 452.
		while (true) {
			byte buf[] = new byte[1024];
			int count = in.read(buf);
			if (count < 0) {
				break;
			}
			total += count;
			if (buf.length != count) {
				byte[] newBuf = new byte[count];
				for (int c = 0; c < count; ++c) {
					newBuf[c] = buf[c];
				}
				buf = newBuf;
			}
			vec.add(buf);
		}

		byte[] res = new byte[total];
		int count = 0;
		for (byte[] buf : vec) {
			for (int b = 0; b < buf.length; ++b) {
				res[count++] = buf[b];
			}
		}
		// Holds because each stored chunk's length equals the count that was added to total.
		assert count == total;
		return res;
	}


}
