/*
 * Carries no data; an instance conveys nothing beyond its type.
 */
package net.norvonor.norvonor;

public class PromoStoredEvent {
}
