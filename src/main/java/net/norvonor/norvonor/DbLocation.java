/*
 * Plain holder for a location as float coordinates plus street-to-zip strings.
 */
package net.norvonor.norvonor;

public class DbLocation {
    public float longitude;
    public float latitude;
    public String street;
    public String city;
    public String state;
    public String country;
    public String zip;
}
