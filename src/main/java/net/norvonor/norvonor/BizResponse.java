package net.norvonor.norvonor;

/**
 * Response for business details.
 */
public class BizResponse {
    /**
     * Saved on arrival by BizLinksFragment, so it must not be null.
     */
    public DbBizInfo biz;
}
