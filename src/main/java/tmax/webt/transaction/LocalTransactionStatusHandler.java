/*
 * Guards the state of one connection's local transaction. Each check method moves the status to
 * the requested Status when the current state allows both the operation and the transition;
 * otherwise it returns false or throws a WebtTXException coded by the current state. All methods
 * synchronize on this handler, and the inner result handler waits on the same monitor. A commit or
 * rollback caller arriving mid-completion therefore blocks until committed, rolledback or failed
 * records the outcome and resets the status to NOT_ACTIVE.
 */
package tmax.webt.transaction;

import tmax.webt.WebtTXException;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

public class LocalTransactionStatusHandler
	implements LocalTransactionStatus {

	/**
	 * Current state, compared by identity against the interface constants; it starts at
	 * NOT_ACTIVE.
	 */
	private Status status;
	private ResultHandler handler;
	private WebtConnectionID connectionID;

	public LocalTransactionStatusHandler( WebtConnectionID connectionID ) {
		this.connectionID = connectionID;
		handler = new ResultHandler();
		status = NOT_ACTIVE;
	}

	public synchronized int getStatus() {
		return status.value();
	}

	public synchronized boolean checkBeginnable( Status change )
		throws WebtTXException {

		if ( status.isBeginnable() && status.isChangeableTo( change )) {
			status = change;
			// Clears the previous outcome so that a later waitResult cannot match a result left by
			// an earlier transaction.
			handler.reset();
			return true;
		}

		switch ( status.value() ) {
			case Status.STATUS_READY:
				// Already begun with no service call yet, so the caller gets false rather than an
				// error.
				return false;
			case Status.STATUS_ACTIVE:
			case Status.STATUS_ROLLBACK_ONLY:
			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMITTING:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				// previous transaction doesn't terminated.
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7010, status ), TransactionResult.TX_PROTOCOL_ERROR );
			default:
				// invalid transaction status.
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7011, status ), TransactionResult.TX_EINVAL );
		}
	}

	public synchronized boolean checkServiceCallable( Status change )
		throws WebtTXException {

		if ( status.isServiceCallable() && status.isChangeableTo( change )) {
			status = change;
			return true;
		}

		switch ( status.value() ) {
			case Status.STATUS_NOT_ACTIVE:
			case Status.STATUS_ACTIVE:
				return false;
			case Status.STATUS_ROLLBACK_ONLY:
			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMITTING:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7012, status ), TransactionResult.TX_PROTOCOL_ERROR );
			default:
				// invalid transaction status.
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7011, status ), TransactionResult.TX_EINVAL );
		}
	}

	/**
	 * remain is passed to Object.wait as milliseconds, where 0 means wait until notified.
	 */
	public synchronized boolean checkCommittable( Status change, long remain )
		throws WebtTXException {

		if ( status.isCommittable() && status.isChangeableTo( change )) {
			status = change;
			return true;
		}

		switch ( status.value() ) {
			case Status.STATUS_NOT_ACTIVE:
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7017 ), TransactionResult.TX_PROTOCOL_ERROR );
			case Status.STATUS_READY:
				// Begun but nothing was sent, so the transaction is just closed and false is
				// returned.
				status = NOT_ACTIVE;
				return false;
			case Status.STATUS_ROLLBACK_ONLY:
				// Records the attempted commit before throwing, so the only follow-up allowed is a
				// rollback to ROLLING_BACK.
				status = COMMIT_TO_ROLLING_BACK;

				// rollback required
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7018 ), TransactionResult.TX_PROTOCOL_ERROR );
			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMITTING:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				// Another completion is in progress. This returns normally only if it ends
				// COMMITTED; otherwise waitResult throws, describing the actual outcome.
				handler.waitResult( ResultHandler.COMMITTED, remain );
				return false;
			default:
				// invalid transaction status.
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7011, status ), TransactionResult.TX_EINVAL );
		}
	}

	public synchronized boolean checkRollbackable( Status change, long remain )
		throws WebtTXException {

		if ( status.isRollbackable() && status.isChangeableTo( change )) {
			status = change;
			return true;
		}

		switch ( status.value() ) {
			case Status.STATUS_NOT_ACTIVE:
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7017 ), TransactionResult.TX_PROTOCOL_ERROR );
			case Status.STATUS_READY:
				// already completed or fail...
				status = NOT_ACTIVE;
				return false;
			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMITTING:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				// Same wait as in checkCommittable but expecting ROLLEDBACK, so a rollback
				// arriving while a commit finishes throws the committed error.
				handler.waitResult( ResultHandler.ROLLEDBACK, remain );
				return false;
			default:
				// invalid transaction status.
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7011, status ), TransactionResult.TX_EINVAL );
		}
	}

	public synchronized boolean checkRollbackMarkable( Status change )
		throws WebtTXException {

		if ( status.isRollbackMarkable() && status.isChangeableTo( change )) {
			status = change;
			return true;
		}

		switch ( status.value() ) {
			case Status.STATUS_NOT_ACTIVE:
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7017 ), TransactionResult.TX_PROTOCOL_ERROR );
			case Status.STATUS_ROLLING_BACK:
			case Status.STATUS_COMMIT_TO_ROLLING_BACK:
				// already rollback or trying...
				return false;
			case Status.STATUS_COMMITTING:
				// rollback is not allowed
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7019 ), TransactionResult.TX_PROTOCOL_ERROR );
			default:
				// invalid transaction status.
				throw new WebtTXException(
					MessageUtil.getText( connectionID, 7011, status ), TransactionResult.TX_EINVAL );
		}
	}

	public synchronized boolean changeStatus( Status change ) {
		if ( status.isChangeableTo( change )) {
			status = change;
			return true;
		}

		return false;
	}

	/**
	 * Each completion callback stores the outcome and wakes all waiters, then resets to
	 * NOT_ACTIVE. Waiters resume only after this synchronized method returns and releases the
	 * monitor.
	 */
	public synchronized void failed() {
		handler.notifyResult( TransactionResult.TX_FAIL );
		status = NOT_ACTIVE;
	}

	public synchronized void committed() {
		handler.notifyResult( ResultHandler.COMMITTED );
		status = NOT_ACTIVE;
	}

	public synchronized void rolledback() {
		handler.notifyResult( ResultHandler.ROLLEDBACK );
		status = NOT_ACTIVE;
	}

	public synchronized boolean isTransacted() {
		if ( status != NOT_ACTIVE ) {
			return true;
		}
		return false;
	}

	public synchronized boolean isCleared() {
		if ( status == NOT_ACTIVE ) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the outcome of the last completion and lets check methods block for it on the outer
	 * handler's monitor, which those callers already hold.
	 */
	private class ResultHandler {

		static final int FAILED = Status.RESULT_UNKNOWN;
		static final int COMMITTED = Status.RESULT_COMMITTED;
		static final int ROLLEDBACK = Status.RESULT_ROLLEDBACK;

		private int result;

		private void waitResult( int expect, long timeout )
			throws WebtTXException
		{

			try {
				// Runs only inside the synchronized check methods; wait releases the monitor so a
				// completion callback can run. Only one wait is made, so a timeout, interrupt or
				// spurious wakeup falls straight through to the result check.
				LocalTransactionStatusHandler.this.wait( timeout );
			} catch (InterruptedException e) {
				// Due to checking the result later, just ignore.
			}

			// Example: checkCommittable expects COMMITTED; if rolledback() ran instead, result is
			// ROLLEDBACK and the rolled-back exception is thrown.
			if ( result == expect )
				return;

			switch (result) {
				case FAILED:
					// abnormally terminated
					throw new WebtTXException(
						MessageUtil.getText( connectionID, 7013 ), TransactionResult.TX_FAIL );
				case ROLLEDBACK:
					// operation is rolledback
					throw new WebtTXException(
						MessageUtil.getText( connectionID, 7014 ), TransactionResult.TX_ROLLBACK );
				case COMMITTED:
					// operation is already committed
					throw new WebtTXException(
						MessageUtil.getText( connectionID, 7015 ), TransactionResult.TX_COMMITTED );
				default:
					// invalid handler status.
					throw new WebtTXException(
						MessageUtil.getText( connectionID, 7016, String.valueOf(result)),
						TransactionResult.TX_EINVAL );
			}
		}

		private void notifyResult( int result )
		{
			this.result = result;
			LocalTransactionStatusHandler.this.notifyAll();
		}

		private void reset() {
			result = FAILED;
		}
	}
}
