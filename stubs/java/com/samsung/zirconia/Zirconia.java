/*
 * Stand-in for the licence service's client (the service is not part of this project). It always
 * refuses: each checkLicense is answered licenseCheckedAsInvalid, later on the main thread, as a
 * network answer would come.
 */
package com.samsung.zirconia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Zirconia {
   private LicenseCheckListener listener;

   public Zirconia(Context context) {
   }

   public void setLicenseCheckListener(LicenseCheckListener listener) {
      this.listener = listener;
   }

   public void checkLicense(boolean checkAlways, boolean checkOnlyLocal) {
      final LicenseCheckListener l = listener;
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         public void run() {
            if (l != null) {
               l.licenseCheckedAsInvalid();
            }
         }
      });
   }
}
