// Stand-in for the host platform's transaction entry (kd.bos); no real transaction, for running this plug-in outside its host.
package kd.bos.db.tx;

/**
 * Opens a transaction scope (plain: see TXHandle).
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
