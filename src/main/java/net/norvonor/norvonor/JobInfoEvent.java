/*
 * Event carrying a single job identifier, juuid.
 */
package net.norvonor.norvonor;

public class JobInfoEvent {
    public String juuid;
    public JobInfoEvent(String juuid){
        this.juuid = juuid;
    }
}
