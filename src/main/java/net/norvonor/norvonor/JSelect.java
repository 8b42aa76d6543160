/*
 * Request body for the selects endpoint: a type string and an array of ids.
 */
package net.norvonor.norvonor;

public class JSelect {
    public String type;
    public String[] ids;
    public JSelect(String type, String[] ids){
        this.type = type;
        this.ids = ids;
    }
}
