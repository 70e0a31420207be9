/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package kr.co.alririo.qrpass;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kr.co.alririo.qrpass.permission.C2D_MESSAGE";
    }

}
