/*
 * Wraps an array of DbChat accept records; the array starts null.
 */
package net.norvonor.norvonor;

/**
 *  Chat accepts
 */
public class Accepts {
    public DbChat[]  accepts;
}
