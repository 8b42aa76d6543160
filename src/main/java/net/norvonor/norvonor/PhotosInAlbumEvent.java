/*
 * Carries an album id, which the constructor stores in albumId.
 */
package net.norvonor.norvonor;

public class PhotosInAlbumEvent {
    public String albumId;
    public PhotosInAlbumEvent(String id) {
        albumId = id;
    }
}
