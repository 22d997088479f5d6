/*
 * Stand-in for the embedded ad/pop-up SDK (not part of this project): attaching, showing and
 * hiding its window do nothing here.
 */
package com.muzhiwan.embed.sdk;

import android.app.Activity;

public class PopUtils {
   public static void xiaozemaliya(Activity activity) {
   }

   public static void showWindow(Activity activity) {
   }

   public static void hideWindow(Activity activity) {
   }
}
