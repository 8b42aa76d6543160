/*
 * Plain holder for one education entry: a school string map and type.
 */
package net.norvonor.norvonor;

import java.util.HashMap;

public class DbEdu {
    public HashMap<String,String> school;
    public String type;
}
