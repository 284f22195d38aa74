/*
 * Exposes the C2D_MESSAGE permission name as a string constant grouped under permission.
 */
package dk.norvofen.shippingmanager3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="dk.norvofen.shippingmanager3.permission.C2D_MESSAGE";
    }
}
