/*
 * Checks under Robolectric that the five C2D_MESSAGE constants, taken from five different Manifest
 * classes, each name a permission that the package manager reports as declared.
 */
package com.galnetra.digimon_linkz_ww;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    // Push permission: each constant names the permission that the app's manifest declares.
    @Test
    public void pushPermissionNamesTheDeclaredPermission () throws PackageManager.NameNotFoundException {
        String[] names = {
            com.galnetra.digimon_linkz_ww.Manifest.permission.C2D_MESSAGE,
            com.galnetra.digimon_linkz_ww.resources.Manifest.permission.C2D_MESSAGE,
            jp.torrevia.neptune.Movie.Manifest.permission.C2D_MESSAGE,
            jp.torrevia.neptune.googlegames.Manifest.permission.C2D_MESSAGE,
            jp.torrevia.neptune.push.Manifest.permission.C2D_MESSAGE,
        };
        PackageManager packageManager = RuntimeEnvironment.getApplication ().getPackageManager ();
        for (String name : names) {
            // getPermissionInfo throws NameNotFoundException for an undeclared name, which fails
            // the test; assertEquals then checks that the returned info carries the same name.
            assertEquals (name, packageManager.getPermissionInfo (name, 0).name);
        }
    }
}
