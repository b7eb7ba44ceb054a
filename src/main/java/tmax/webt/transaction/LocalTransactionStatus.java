/*
 * Defines the seven shared Status singletons of a local transaction as anonymous subclasses. Each
 * overrides only the capability checks it allows, and its isChangeableTo lists the states it may
 * move to. Transitions are compared by identity, so only these instances match. The usual path is
 * NOT_ACTIVE to READY to ACTIVE, then COMMITTING or ROLLING_BACK, and back to NOT_ACTIVE.
 */
package tmax.webt.transaction;

public interface LocalTransactionStatus {

	Status NOT_ACTIVE = new Status(Status.STATUS_NOT_ACTIVE)
	{

		public boolean isBeginnable() {
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			if ( status == READY ) return true;
			else return false;
		}
	};

	Status READY = new Status(Status.STATUS_READY)
	{

		public boolean isServiceCallable() {
			return true;
		}

		public boolean isRollbackMarkable() {
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			// READY may fall back to NOT_ACTIVE, which the handler does when a commit or rollback
			// arrives before any service call.
			if ( status == NOT_ACTIVE || status == ACTIVE || status == ROLLBACK_ONLY )
				return true;
			else return false;
		}
	};

	Status ACTIVE = new Status(Status.STATUS_ACTIVE)
	{

		public boolean isCommittable() {
			return true;
		}

		public boolean isRollbackable() {
			return true;
		}

		public boolean isRollbackMarkable() {
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			if ( status == COMMITTING || status == ROLLING_BACK || status == ROLLBACK_ONLY )
				return true;
			else return false;
		}
	};

	Status ROLLBACK_ONLY = new Status(Status.STATUS_ROLLBACK_ONLY)
	{

		public boolean isRollbackable() {
			return true;
		}

		public boolean isRollbackMarkable() {
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			// A commit tried on a rollback-only transaction is diverted to COMMIT_TO_ROLLING_BACK,
			// which can then only go on to ROLLING_BACK.
			if ( status == ROLLING_BACK || status == COMMIT_TO_ROLLING_BACK )
				return true;
			else return false;
		}
	};

	Status COMMITTING = new Status(Status.STATUS_COMMITTING)
	{

		public boolean isChangeableTo(Status status)
		{
			if ( status == NOT_ACTIVE )
				return true;
			else return false;
		}
	};

	Status ROLLING_BACK = new Status(Status.STATUS_ROLLING_BACK)
	{

		public boolean isChangeableTo(Status status)
		{
			if ( status == NOT_ACTIVE )
				return true;
			else return false;
		}
	};

	Status COMMIT_TO_ROLLING_BACK = new Status(Status.STATUS_COMMIT_TO_ROLLING_BACK)
	{

		public boolean isRollbackable() {
			return true;
		}

		public boolean isChangeableTo(Status status)
		{
			if ( status == ROLLING_BACK )
				return true;
			else return false;
		}
	};

}
