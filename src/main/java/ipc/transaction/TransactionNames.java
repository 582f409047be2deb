/*
 * Contract for resolving binder transaction codes to names for one interface.
 */
package ipc.transaction;

public interface TransactionNames {
    String getDescriptor();

    String getTransactionName(int txnCode);
}
