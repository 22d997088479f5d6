/*
 * Stand-in for the licence service's listener interface (the service is not part of this
 * project): told the answer to Zirconia.checkLicense.
 */
package com.samsung.zirconia;

public interface LicenseCheckListener {
   void licenseCheckedAsValid();

   void licenseCheckedAsInvalid();
}
