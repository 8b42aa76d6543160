/*
 * Plain holder for work and education history and current entries, plus a result flag and error
 * text.
 */
package net.norvonor.norvonor;

import java.util.ArrayList;

public class DbEduWorkHist {
    public ArrayList<DbWork> workhist;
    public ArrayList<DbEdu> eduhist;
    public String curWork;
    public String curEdu;
    public boolean result;
    public String error;
}
