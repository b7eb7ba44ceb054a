package tmax.webt.transaction;

public abstract class Status {

	public static final int STATUS_NOT_ACTIVE = 0;			/* no local transaction is in progress */
	public static final int STATUS_READY = 1;				/* ready for accepting new transaction */
	public static final int STATUS_ACTIVE = 2;				/* local transaction beginned */
	public static final int STATUS_ROLLBACK_ONLY = 3;		/* local transaction is marked for rollback only */
	public static final int STATUS_ROLLING_BACK = 4;		/* local transaction rollback is in progress */
	public static final int STATUS_COMMITTING = 5;			/* local transaction commit is in progress */
	public static final int STATUS_COMMIT_TO_ROLLING_BACK = 6;	/* local transaction commit going to rollback is in progress */

	public static final int RESULT_UNKNOWN = 0;
	public static final int RESULT_COMMITTED = 1;
	public static final int RESULT_ROLLEDBACK = 2;

	private int status;

	public Status(int status) {
		this.status = status;
	}

	public int value() {
		return status;
	}

	public boolean isBeginnable() {
		return false;
	}

	public boolean isServiceCallable() {
		return false;
	}

	public boolean isRollbackable()	{
		return false;
	}

	public boolean isRollbackMarkable() {
		return false;
	}

	public boolean isCommittable()	{
		return false;
	}

	public boolean isChangeableTo(Status status)	{
		return false;
	}

	public String toString() {
		return getStatus( status );
	}

	public static String getStatus( int status ) {
		switch ( status ) {
				case STATUS_NOT_ACTIVE: return "STATUS_NOT_ACTIVE";
				case STATUS_READY: return "STATUS_READY";
				case STATUS_ACTIVE: return "STATUS_ACTIVE";
				case STATUS_ROLLBACK_ONLY: return "STATUS_ROLLBACK_ONLY";
				case STATUS_ROLLING_BACK: return "STATUS_ROLLING_BACK";
				case STATUS_COMMITTING: return "STATUS_COMMITTING";
				case STATUS_COMMIT_TO_ROLLING_BACK: return "STATUS_COMMIT_TO_ROLLING_BACK";
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("invalid transaction status ");
		buffer.append(status);

		return buffer.toString();
	}

}
