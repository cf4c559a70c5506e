/*
 * Holds the shared permission name, typed as String like the other copies.
 */
package jp.torrevia.neptune.googlegames;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galnetra.digimon_linkz_ww.permission.C2D_MESSAGE";
    }
}
