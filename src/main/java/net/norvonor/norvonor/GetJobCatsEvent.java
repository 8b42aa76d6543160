/*
 * Empty class with no fields; only its type carries meaning.
 */
package net.norvonor.norvonor;

public class GetJobCatsEvent {
}
