// Stand-in for the host platform's transaction handle (kd.bos); no real rollback, for running this plug-in outside its host.
package kd.bos.db.tx;

/**
 * A transaction scope. The in-memory store has no rollback, so marking one undoes nothing.
 */
public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // Nothing to undo.
    }

    @Override
    public void close() {
        // Nothing to commit.
    }
}
