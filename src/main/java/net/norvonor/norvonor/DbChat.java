/*
 * Sugar ORM record for one chat thread, unique by juuid, whose hasnew flag starts true for every
 * new instance.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class DbChat extends SugarRecord{
    public boolean hasnew = true;
    @Unique
    public String juuid;
    public String bizname;
    public String bizid;
    public String title;
    public String pictureurl;
    public long replydate;
    public boolean archive;

}
