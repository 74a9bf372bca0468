package cn.sybedor.android.exception;

import java.io.Serializable;

/**
 * Extends ErrorCode so its constants are in scope for every implementer.
 */
public interface IKscError extends ErrorCode, Serializable {
	/**
	 * 获取本身错误码，用于存储
	 * @see #getSimpleMessage()
	 */
	int getErrorCode();
	
	/**
	 * 获取一句话的错误信息，提示用户使用
	 * @see ErrorCode
	 */
	String getSimpleMessage();
}
