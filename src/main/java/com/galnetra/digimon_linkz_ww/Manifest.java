/*
 * Exposes one permission name as a constant; other packages repeat the exact string.
 */
package com.galnetra.digimon_linkz_ww;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galnetra.digimon_linkz_ww.permission.C2D_MESSAGE";
    }
}
