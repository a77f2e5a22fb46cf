// Stand-in for the host platform's request context (kd.bos); one process-wide context, for running this plug-in outside its host.
package kd.bos.context;

/**
 * The request context: one instance for the whole process, so pool threads see the same current user.
 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
