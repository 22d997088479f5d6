/*
 * Replacement for the expansion-file library's helpers (the library is not served): where the
 * app's OBB expansion files lie and what they are called.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
   /** The app's OBB folder: external storage/Android/obb/package. */
   public static String getSaveFilePath(Context c) {
      return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
            + File.separator + c.getPackageName();
   }

   /** main.version.package.obb, or patch.version.package.obb for the patch file. */
   public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
      return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
   }
}
