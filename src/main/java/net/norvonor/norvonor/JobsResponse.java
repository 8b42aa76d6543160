/*
 * Reply of the jobs call, which onJobs posts unchanged on success.
 */
package net.norvonor.norvonor;

public class JobsResponse {
    public DbJobs[] jobs;
    public long next;
}
