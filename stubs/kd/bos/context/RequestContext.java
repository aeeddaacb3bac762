// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.context;

/** The current request: user and org. One context for the process, settable by the host. */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext();
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
