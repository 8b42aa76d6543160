package net.norvonor.norvonor;

/**
 * Event carrying one juuid, set once in the constructor.
 */
public class GetOneJobInfoEvent {
    public String juuid;
    public GetOneJobInfoEvent(String juuid){
        this.juuid=juuid;
    }
}
