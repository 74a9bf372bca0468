package cn.sybedor.android.http;

import java.util.zip.DataFormatException;

/**
 * 解码器，用于对传递过来的数据进行解码
 * 
 * 一般步骤：
 * {@link #init()} -> {@link #needFill()} -> {@link #fillData(byte[], int, int)} ... ->
 * ... -> {@link #canEnd()} -> {@link #readDecodeData(byte[], int, int)}
 *
 */
public interface IKscDecoder extends Cloneable {
	/**
	 * 进行内部初始化
	 */
	void init();
	
	/**
	 * 说明本类是否支持重头读取
	 */
	boolean supportRepeat();
	/**
	 * 死读取，这个只是为了在支持拷贝时可以减少重复解码的功能
	 * 
	 * @param count
	 */
	void skip(long count);
	
	/** 释放数据 **/
	void end();
	
	/**
	 * @return 需要添加的数据的个数，为0说明不需要继续添加数据了
	 */
	int needFill();
	
	/**
	 * 填充数据
	 * 
	 * @param buffer
	 * @param offset
	 * @param count
	 */
	void fillData(byte[] buffer, int offset, int count);
	/**
	 * 读取解码后的数据
	 * 
	 * @param buffer
	 * @param offset
	 * @param count
	 * @return 实际读取到的长度
	 * @throws DataFormatException
	 */
	int readDecodeData(byte[] buffer, int offset, int count) throws DataFormatException;

	
	/**
	 * Checked once filling stops, before readDecodeData, following the order in the type comment.
	 */
	boolean canEnd();
	
	/**
	 * Redeclared because Object.clone is protected and returns Object. This makes clone public and
	 * typed, so callers need no cast.
	 */
	IKscDecoder clone();
}
