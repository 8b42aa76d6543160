// Stand-in for Google Play services' maps, which cannot be had here: the placeholder map takes no
// gestures, so the setting is only kept.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
