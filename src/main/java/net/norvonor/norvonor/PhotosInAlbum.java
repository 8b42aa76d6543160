/*
 * Carries one id string in a public field and does nothing else.
 */
package net.norvonor.norvonor;

public class PhotosInAlbum {
    public String id;
}
