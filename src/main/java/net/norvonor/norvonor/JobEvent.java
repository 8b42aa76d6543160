/*
 * Request body for oneJobInfo: a job identifier together with latitude and longitude.
 */
package net.norvonor.norvonor;

public class JobEvent {
    public double latitude, longitude;
    public String juuid;
    public JobEvent(double latitude, double longitude, String juuid ){
        this.latitude = latitude;
        this.longitude = longitude;
        this.juuid = juuid;
    }
}
