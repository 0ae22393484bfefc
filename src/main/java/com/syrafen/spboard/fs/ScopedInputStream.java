/*
 * The constructor skips to the offset once. After that, left counts down the bytes still allowed:
 * every read is capped by it, and a read returns -1 once it reaches zero. close also closes the
 * wrapped stream.
 */
package com.syrafen.spboard.fs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the size bytes that start at offset in the wrapped stream, then ends.
 */
public class ScopedInputStream extends InputStream {

	private final InputStream in;
	private int left;

	public ScopedInputStream(InputStream in, int offset, int size) throws IOException {
		this.in = in;
		this.left = size;
		long skip = offset;
		while (skip > 0) {
			long n = in.skip(skip);
			// skip may move fewer bytes than asked, hence the loop; a step of zero or less means
			// the stream ended before the offset.
			if (n <= 0)
				throw new IOException("offset " + offset + " is past the end");
			skip -= n;
		}
	}

	@Override
	public int read() throws IOException {
		if (left <= 0)
			return -1;
		int b = in.read();
		if (b >= 0)
			left--;
		return b;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		if (left <= 0)
			return -1;
		// For example, 64 bytes asked for with 5 left reads at most 5.
		int n = in.read(buf, off, Math.min(len, left));
		if (n > 0)
			left -= n;
		return n;
	}

	@Override
	public int available() throws IOException {
		return Math.min(in.available(), left);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
