/*
 * Forwards Zirconia license results to the Zirconia singleton, which marks the check done and no
 * longer pending.
 */
package com.melsavel.jet.core;

import com.samsung.zirconia.LicenseCheckListener;

class ZirconiaLicenseCheckListener implements LicenseCheckListener {
   public void licenseCheckedAsValid() {
      Zirconia.getInstance().SetLicenseValid();
   }

   public void licenseCheckedAsInvalid() {
      Zirconia.getInstance().SetLicenseInvalid();
   }
}
