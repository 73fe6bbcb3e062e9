/*
 * Host platform stand-in: who is working; the runner sets it.
 */
package kd.bos.context;

public class RequestContext {

    /**
     * One static context serves all threads here, whereas the platform keeps a context per thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
