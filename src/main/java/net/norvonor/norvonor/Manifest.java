package net.norvonor.norvonor;

/**
 * Holds the app's own push-message permission name as a string constant.
 */
public final class Manifest {
    public static final class permission {
        /**
         * A permission to prevent other applications from seeing incoming push notifications
         */
        public static final String C2D_MESSAGE = "net.norvonor.norvonor.permission.C2D_MESSAGE";
    }
}
