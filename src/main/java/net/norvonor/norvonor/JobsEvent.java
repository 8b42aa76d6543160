/*
 * Holds a location plus an rnext value; onJobs sends the whole object as the jobs call's request
 * argument.
 */
package net.norvonor.norvonor;

public class JobsEvent {
    public double latitude;
    public double longitude;
    public long rnext;

    public JobsEvent(double latitude, double longitude, long rnext) {
        this.latitude=latitude;
        this.longitude=longitude;
        this.rnext=rnext;
    }
}
