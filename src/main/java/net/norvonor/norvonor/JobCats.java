/*
 * Response of the jobcats endpoint: the list of category names.
 */
package net.norvonor.norvonor;

public class JobCats {
    public String[] cats;
}
