/*
 * Plain holder of profile text fields. The DbUInfo constructor copies each of the eight field
 * references, so a later reassignment of a DbUInfo field does not reach this object. The no-arg
 * constructor leaves every field null.
 */
package net.norvonor.norvonor;

public class UInfo
{
    public String firstname;
    public String lastname;
    public String email;
    public String photofile;
    public String usertype;
    public String workhistory;
    public String eduhistory;
    public String about;

    public UInfo(){}
    
    public UInfo(DbUInfo dbUInfo)
    {
        firstname = dbUInfo.firstname;
        lastname = dbUInfo.lastname;
        email = dbUInfo.email;
        photofile = dbUInfo.photofile;
        usertype = dbUInfo.usertype;
        workhistory = dbUInfo.workhistory;
        eduhistory = dbUInfo.eduhistory;
        about = dbUInfo.about;
    }
}
