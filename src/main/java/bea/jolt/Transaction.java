package bea.jolt;

/**
 * An object of type <code>Transaction</code> enables you to commit
 * or rollback transactions.
 */

abstract class Transaction {

	/**
	 * Commits the transaction.
	 * <p>
	 * @throws TransactionException if the commit fails.
	 */
	public abstract void commit() throws TransactionException;

	/**
	 * Rolls back the transaction.
	 * <p>
	 * @throws TransactionException if the rollback fails.
	 */
	public abstract void rollback() throws TransactionException;

}
