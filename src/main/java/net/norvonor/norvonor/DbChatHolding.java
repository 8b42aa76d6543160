/*
 * Sugar ORM record holding a message with its message and chat ids; the three-argument constructor
 * stamps msgdate with the current time in milliseconds, while the empty constructor sets nothing.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;

public class DbChatHolding extends SugarRecord{
    public String msg;
    public String muuid;
    public String juuid;
    public long msgdate;

    public DbChatHolding(String muuid,String juuid,String msg){
        this.muuid=muuid;
        this.juuid=juuid;
        this.msg=msg;
        msgdate=System.currentTimeMillis();
    }
    public DbChatHolding(){
        ;
    }
}
