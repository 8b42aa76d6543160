/*
 * Plain holder for one work-history entry: dates, description, and position and employer as string
 * maps.
 */
package net.norvonor.norvonor;

import java.util.HashMap;

public class DbWork {
    public String start_date;
    public HashMap<String,String> position;
    public String end_date;
    public HashMap<String,String> employer;
    public String description;
}
