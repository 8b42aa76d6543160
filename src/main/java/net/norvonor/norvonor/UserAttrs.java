/*
 * Serializable holder of a user's profile and search settings. The DbUserAttrs constructor copies
 * all sixteen fields one by one. The no-arg constructor leaves strings null, booleans false and
 * sradius 0; QuickPrefsFragment then fills in jobcat, radiusu and sradius.
 */
package net.norvonor.norvonor;

import java.io.Serializable;

public class UserAttrs implements Serializable
{
	public String edu;
	public String work;
	public boolean male;
	public String about;
	public String pic2;
	public String pic3;
	public String photo;
	public String fname;
	public String lname;
	public String jobcat;
	public int sradius;
	public String location;
	public boolean jobsNotif;
	public boolean msgsNotif;
	public boolean archivedChats;
	/**
	 * QuickPrefsFragment sets this only to "mi" or "km".
	 */
	public String radiusu;
	
	public UserAttrs(){}
	
	public UserAttrs(DbUserAttrs attrs)
	{
		edu = attrs.edu;
		work = attrs.work;
		male = attrs.male;
		about = attrs.about;
		pic2 = attrs.pic2;
		pic3 = attrs.pic3;
		photo = attrs.photo;
		fname = attrs.fname;
		lname = attrs.lname;
		jobcat = attrs.jobcat;
		sradius = attrs.sradius;
		location = attrs.location;
		jobsNotif = attrs.jobsNotif;
		msgsNotif = attrs.msgsNotif;
		archivedChats = attrs.archivedChats;
		radiusu = attrs.radiusu;
	}
}
