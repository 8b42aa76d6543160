/*
 * Empty class with no members; it can be used only as a type.
 */
package net.norvonor.norvonor;

public class ReRegister
{
}
