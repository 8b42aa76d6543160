/*
 * Checks where the app takes its location from. Without permission it uses fallback coordinates
 * with a geocoded state and city. After the permission is granted it takes the first fix only.
 * Granted at start, it takes the last known fix. With every provider off, it again uses the
 * fallback. All tests share one ShadowLocationManager to feed fixes, and fix builds a GPS location
 * stamped with the current wall and elapsed clocks.
 */
package net.norvonor.norvonor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

public class LocationTest extends AppTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void fallbackUntilPermittedThenTheFirstFixAndTheGeocodedState() {
        NorvonorActivity main = signIn();
        // Signing in asks for fine location first.
        assertEquals(FINE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // With no permission yet, the fallback coordinates are stored along with the state and
        // city geocoded from them.
        assertEquals("30.263939", NorvonorUtils.getSP("latitude"));
        assertEquals("-97.760749", NorvonorUtils.getSP("longitude"));
        assertEquals("TX", NorvonorUtils.getSP("state"));
        assertEquals("Austin", NorvonorUtils.getSP("city"));
        // The promo end arrives from the backend for the stored state, so the test waits for it.
        await("the state's promo", () -> NorvonorUtils.getI("promoEnd") == 2145916800);

        // the person allows it in the system's dialog
        shadowOf(app).grantPermissions(FINE);
        // The system dialog's answer is delivered by calling the callback directly, with request
        // code 12 and a granted result.
        main.onRequestPermissionsResult(12, new String[] {FINE}, new int[] {PackageManager.PERMISSION_GRANTED});
        locations.simulateLocation(fix(30.36, -97.74));
        host.pump();
        assertEquals("30.36", NorvonorUtils.getSP("latitude"));
        // only the first fix is taken
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        locations.simulateLocation(fix(30.44, -97.62));
        host.pump();
        assertEquals("30.36", NorvonorUtils.getSP("latitude"));
    }

    @Test
    public void permittedAtStartTheLastKnownFix() {
        shadowOf(app).grantPermissions(FINE);
        // Fed before sign-in, this fix is the last known one when the app starts.
        locations.simulateLocation(fix(30.2544, -97.7637));
        signIn();
        assertEquals("30.2544", NorvonorUtils.getSP("latitude"));
        assertEquals("-97.7637", NorvonorUtils.getSP("longitude"));
    }

    @Test
    public void permittedWithEveryProviderOffTheFallback() {
        shadowOf(app).grantPermissions(FINE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            // All three providers are turned off, so no fix can come even with the permission
            // granted.
            locations.setProviderEnabled(provider, false);
        }
        signIn();
        assertEquals("30.263939", NorvonorUtils.getSP("latitude"));
    }

    private static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
