package cn.sybedor.android.exception;

/**
 * Unchecked twin of KscException, thrown for bad arguments and illegal states.
 */
public class KscRuntimeException extends RuntimeException implements IKscError {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public KscRuntimeException(int errorCode, String detail) {
		super(detail);
		mErrorCode = errorCode;
	}

	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getSimpleMessage() {
		return getMessage();
	}
}
