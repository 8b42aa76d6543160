package net.norvonor.norvonor;

/**
 *  Request for chat initiations.
 */
public class AllAcceptsEvent {
    /**
     * Null by default; the request then carries no date.
     */
    public Long   mdate = null;
}
