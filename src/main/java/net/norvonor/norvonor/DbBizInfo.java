/*
 * Sugar ORM record holding one business's descriptive text, with bizid unique so each business is
 * stored only once.
 */
package net.norvonor.norvonor;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class DbBizInfo extends SugarRecord {
    public String website;
    public String link;
    public String location;
    public String general_info;
    @Unique
    public String bizid;
    public String name;
    public String about;
    public String description;

}
