/*
 * Sugar ORM record for one chat message, unique by muuid, created unread because readflag starts
 * false.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class DbChatHistory extends SugarRecord{
    @Unique
    public String muuid;
    public int direction;
    public String msg;
    public String jobref;
    public boolean readflag=false;
    public long mdate;
}
