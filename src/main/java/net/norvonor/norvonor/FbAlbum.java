/*
 * Plain holder for one album: name, id, count, type, cover photo map.
 */
package net.norvonor.norvonor;

import java.util.HashMap;

public class FbAlbum {
    public String name;
    public String id;
    public int count;
    public String type;
    public HashMap<String,String> cover_photo;
}
