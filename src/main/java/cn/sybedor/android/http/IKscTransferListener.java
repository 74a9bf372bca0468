package cn.sybedor.android.http;

/**
 * Progress of one transfer in bytes. The total is reported before the positions.
 */
public interface IKscTransferListener {
	void setSendTotal(long total);

	void setSendPos(long pos);

	void setReceiveTotal(long total);

	void setReceivePos(long pos);
}
