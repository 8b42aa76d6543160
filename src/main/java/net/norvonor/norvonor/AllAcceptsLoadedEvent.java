package net.norvonor.norvonor;

/**
 *  Event to indicate the fetching of all past chat initiations is complete.
 */
public class AllAcceptsLoadedEvent {
}
