/*
 * Wraps a connection's request body stream. Each call is forwarded, bytes are counted after each
 * write returns, and an IOException is passed to the owning MIHttpConnection or MIHttpsConnection
 * before it is rethrown. Unlike the input wrapper, closing does not call finishIO, so it records
 * no event of its own.
 */
package com.xiaomi.mistatistic.sdk.network;

import java.io.IOException;
import java.io.OutputStream;

final class MIOutputStream extends OutputStream {
	private OutputStream os;
	private MIHttpConnection conn;
	private MIHttpsConnection sconn;
	/**
	 * Counted only after the underlying write returns, so a write that throws adds nothing.
	 */
	private int outBytes = 0;

	public MIOutputStream(MIHttpConnection conn, OutputStream os) {
		this.os = os;
		this.conn = conn;
	}

	public MIOutputStream(MIHttpsConnection sconn, OutputStream os) {
	    this.os = os;
	    this.sconn = sconn;
	
	}

	@Override
	public void close() throws IOException {
		try { 
			os.close();
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void flush() throws IOException {
		try {
		os.flush();
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		try {
	    os.write(buffer);
	    this.outBytes += buffer.length;
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		try {
	    os.write(buffer, offset, count);
	    // The count argument is added, not the buffer length; for example, write(buf, 10, 100) on
	    // a 4096-byte buffer adds 100.
	    this.outBytes += count;
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void write(int oneByte) throws IOException {
		try {
	    os.write(oneByte);
	    this.outBytes++;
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

	public int getOutBytes() {
		return this.outBytes;
	}
}
