/*
 * Sugar ORM record of user profile strings; the no-argument constructor sets nothing, while the
 * UInfo constructor copies the eight matching fields without saving, so a row is written only when
 * save() is called.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;

public class DbUInfo extends SugarRecord{
    public String email;
    public String firstname;
    public String lastname;
    public String eduhistory;
    public String workhistory;
    public String photofile;
    public String usertype;
    public String about;

    public DbUInfo(){
        ;
    }
    public DbUInfo(UInfo uinfo){
        firstname=uinfo.firstname;
        lastname=uinfo.lastname;
        email=uinfo.email;
        photofile=uinfo.photofile;
        usertype=uinfo.usertype;
        workhistory=uinfo.workhistory;
        eduhistory=uinfo.eduhistory;
        about=uinfo.about;
    }
}
