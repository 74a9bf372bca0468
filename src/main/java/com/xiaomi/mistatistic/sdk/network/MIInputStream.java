/*
 * Wraps the response stream of an MIHttpConnection or MIHttpsConnection. Each call is forwarded,
 * the bytes returned by reads are counted, and an IOException is passed to the owning connection's
 * recordError before it is rethrown. Only one of conn and sconn is set, depending on which
 * constructor was used, and every callback checks both for null.
 */
package com.xiaomi.mistatistic.sdk.network;

import java.io.IOException;
import java.io.InputStream;

final class MIInputStream extends InputStream {
	private InputStream is;
	private MIHttpConnection conn;
	private MIHttpsConnection sconn;
	/**
	 * Sums the counts returned by the read methods, leaving out the -1 end-of-stream result; for
	 * example, reads of 512, 512 and then -1 give 1024. Skipped bytes are not counted.
	 */
	private int inBytes = 0;

	public MIInputStream(MIHttpConnection conn, InputStream is) {
		this.conn = conn;
		this.is = is;
	}

	public MIInputStream(MIHttpsConnection sconn, InputStream is) {
		this.sconn = sconn;
		this.is = is;
	}

	@Override
	public int available() throws IOException {
		try {
		return is.available();
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		if (conn != null) {
			// finishIO runs before the underlying close, so the success event is already recorded;
			// if close then throws, the owner's recordError finds eventRecord set and adds
			// nothing.
			conn.finishIO();
		}
		if (sconn != null) {
			sconn.finishIO();
		}
		try {
		   is.close();
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void mark(int readlimit) {
		is.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return is.markSupported();
	}

	@Override
	public int read() throws IOException {
		try {
		int ret = is.read();
		if (ret != -1)
		    inBytes++;
		return ret;	
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		try {
		int ret = is.read(buffer);
		if (ret != -1)
		    inBytes += ret;
		return ret; 
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		try {
		int ret = is.read(buffer, byteOffset, byteCount);
		if (ret != -1)
		    inBytes += ret;
		return ret;	
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		try {
		is.reset();
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		try {
		return is.skip(byteCount);
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}
	
	private void recordError(Exception e) {
		if (conn != null) {
			conn.recordError(e);
		}
		if (sconn != null) {
			sconn.recordError(e);
		}		
	}
	
	public int getInputBytes() {
		return this.inBytes;
	}
}
