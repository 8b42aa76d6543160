/*
 * Wrapper holding an array of FbAlbum entries, possibly null when unset.
 */
package net.norvonor.norvonor;

public class FbAlbums {
    public FbAlbum[] albums;
}
