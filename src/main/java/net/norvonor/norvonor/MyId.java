/*
 * Holds one id string in a public field and has no logic.
 */
package net.norvonor.norvonor;

public class MyId {
    public String id;
}
