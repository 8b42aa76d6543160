/*
 * Sugar ORM record for one job listing, unique by jobid, holding display text, business id,
 * timestamp, distance and juuid, with state starting at 0.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class DbJobs extends SugarRecord{
    public int state=0;
    @Unique
    public long jobid;
    public String category;
    public String salary;
    public String hours;
    public String title;
    public String startdate;
    public String name;
    public String pictureurl;
    public String longdesc;
    public Boolean fulltime;
    public String bizid;
    public long dtstamp;
    public double distance;
    public String juuid;
}
