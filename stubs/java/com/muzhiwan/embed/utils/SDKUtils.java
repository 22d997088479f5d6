/*
 * Stand-in for the embedded SDK's crash handler (not part of this project): does nothing here.
 */
package com.muzhiwan.embed.utils;

import android.app.Activity;

public class SDKUtils {
   public static void setUnCaughtHandler(Activity activity) {
   }
}
