package cn.sybedor.android.exception;

/**
 * Checked error of the kss layer. The code is one of ErrorCode's, so its range tells the category.
 */
public class KscException extends Exception implements IKscError {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public KscException(int errorCode, String detail) {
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
