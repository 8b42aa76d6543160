/*
 * Sugar ORM record that stores a single juuid string per row.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;

public class DbRejects extends SugarRecord{
    public String juuid;
}
