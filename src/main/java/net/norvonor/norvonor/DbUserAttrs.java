/*
 * Sugar ORM record of the user's profile and discovery preferences. DiscoSettings loads the first
 * stored row, edits sradius and jobcat, saves it, then posts a UserAttrs built from it, so both
 * types must carry the same fields.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;

public class DbUserAttrs extends SugarRecord{
    public String fname;
    public String lname;
    public String about;
    public String edu;
    public String work;
    public String photo;
    public String pic2;
    public String pic3;
    public String location;
    public String jobcat;
    /**
     * A stored 0 is treated as unset by DiscoSettings, which shows Constants.DEFAULT_RADIUS
     * instead.
     */
    public int sradius;
    public boolean jobsNotif;
    public boolean msgsNotif;
    public String radiusu;
    public boolean archivedChats;
    public boolean male;
    public DbUserAttrs(){

    }
    /**
     * Copies all sixteen fields; a field added to the class but not here would be saved with its
     * default value.
     */
    public DbUserAttrs(UserAttrs userAttrs){
        edu=userAttrs.edu;
        work=userAttrs.work;
        male=userAttrs.male;
        about=userAttrs.about;
        pic2=userAttrs.pic2;
        pic3=userAttrs.pic3;
        photo=userAttrs.photo;
        fname=userAttrs.fname;
        lname=userAttrs.lname;
        jobcat=userAttrs.jobcat;
        sradius=userAttrs.sradius;
        location=userAttrs.location;
        jobsNotif=userAttrs.jobsNotif;
        msgsNotif=userAttrs.msgsNotif;
        archivedChats=userAttrs.archivedChats;
        radiusu=userAttrs.radiusu;
    }
}
