package jp.torrevia.neptune.Movie;

public final class Manifest {
    public static final class permission {
        /**
         * The name follows the application package rather than jp.torrevia.neptune.Movie; any change
         * in spelling gives a different permission.
         */
        public static final java.lang.String C2D_MESSAGE = "com.galnetra.digimon_linkz_ww.permission.C2D_MESSAGE";
    }
}
