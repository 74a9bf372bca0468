package cn.sybedor.android.exception;

/**
 * A failure the server explained in words. The code is the unknown code of the status group,
 * ERR_MIN_SERV_MSG + status * 100, so status 200 gives 220000.
 */
public class ServerMsgException extends KscException {
	private static final long serialVersionUID = 1L;

	private final String mServerMessage;

	public ServerMsgException(int status, String serverMessage, String detail) {
		super(ERR_MIN_SERV_MSG + status * 100, detail);
		mServerMessage = serverMessage;
	}

	@Override
	public String getSimpleMessage() {
		return mServerMessage;
	}
}
