/*
 * Response type of the selects endpoint, holding a JSelect under jobs.
 */
package net.norvonor.norvonor;

public class JSelectSuccess {
    public JSelect jobs;
    public JSelectSuccess(JSelect jobs){
        this.jobs = jobs;
    }
}
