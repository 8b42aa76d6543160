package net.norvonor.norvonor;

/**
 * Request for business details.
 */
public class BizEvent {
    public String  bizid;
    /**
     * Answered by a BizResponse, which BizLinksFragment waits for.
     */
    public BizEvent(String bizid) {
        this.bizid = bizid;
    }
}
