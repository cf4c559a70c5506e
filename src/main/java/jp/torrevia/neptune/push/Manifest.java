/*
 * Gives this package its own constant for the shared permission name.
 */
package jp.torrevia.neptune.push;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galnetra.digimon_linkz_ww.permission.C2D_MESSAGE";
    }
}
