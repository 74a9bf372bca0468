/*
 * Describes a data source by its length and file name, and opens an InputStream over its data.
 */
package cn.sybedor.android.http.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * 数据源
 */
public interface PartSource {
	long getLength();
	
	String getFileName();
	
	InputStream createInputStream() throws IOException;
}
