/*
 * Sugar ORM record storing one juuid per table row.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;

public class DbAccepts extends SugarRecord {
public String juuid;
}
