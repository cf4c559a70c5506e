/*
 * Same permission string, kept here so this package's code can reference it.
 */
package com.galnetra.digimon_linkz_ww.resources;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galnetra.digimon_linkz_ww.permission.C2D_MESSAGE";
    }
}
