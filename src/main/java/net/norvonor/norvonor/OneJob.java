/*
 * Holds a single DbJobs value in a public field and has no logic.
 */
package net.norvonor.norvonor;

public class OneJob {
    public DbJobs job;
}
