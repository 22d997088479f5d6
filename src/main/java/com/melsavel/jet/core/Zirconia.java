/*
 * Wraps the Samsung Zirconia license checker in a lazily created singleton that tracks whether a
 * check is pending, finished and valid. CheckLicense starts a check only when none is pending and
 * the device is connected and not roaming. ZirconiaLicenseCheckListener reports the result back
 * through SetLicenseValid or SetLicenseInvalid. After a rejection, the next CheckLicense call
 * shows a dialog on the UI thread whose only button exits the app.
 */
package com.melsavel.jet.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Simple wrapper around the option Samsung Zirconia library.
 * 
 */
public class Zirconia
{
   private static final boolean DEBUGLOG = false;

   /**
    * Built in the constructor from JetNativeActivity.getInstance(), so that activity must exist
    * before getInstance here is first called.
    */
   private com.samsung.zirconia.Zirconia m_Zirconia = null;
   /**
    * Keeps CheckLicense from starting a second check while one is outstanding; either result
    * setter clears it.
    */
   private boolean m_LicensePending = false;
   private boolean m_LicenseChecked = false;
   private boolean m_LicenseValid   = false;
   
   // singleton
   private static Zirconia m_Instance = null;
   public static Zirconia getInstance() { 
      if ( m_Instance == null ) {
         m_Instance = new Zirconia();
      }
      return m_Instance; 
   }
   
   
   public Zirconia() {
      m_Zirconia = new com.samsung.zirconia.Zirconia(JetNativeActivity.getInstance());
      m_Zirconia.setLicenseCheckListener(new ZirconiaLicenseCheckListener());
   }
   
   public void SetLicenseValid() {
      m_LicenseChecked = true;
      m_LicenseValid   = true;
      m_LicensePending = false;
   }
   public void SetLicenseInvalid() {
      m_LicenseChecked = true;
      m_LicenseValid = false;
      m_LicensePending = false;
   }
   
   public void CheckLicense() {
      if ( m_LicenseChecked == true && m_LicenseValid == false ) {
         // license was rejected
         Fatal();
      }
      // With no usable connection nothing starts and the pending flag stays false, so a later call
      // tries again.
      if ( !m_LicensePending
       &&  haveInternet( JetNativeActivity.getInstance() ) ) {
         m_Zirconia.checkLicense(false,false);
         m_LicensePending = true;
      }
   }
   
   public boolean IsLicenseChecked() {
      return m_LicenseChecked;
   }
   
   public boolean IsLicenseValid() {
      return m_LicenseValid;
   }
   
   /**
    * The dialog is built inside runOnUiThread, and setCancelable(false) leaves OK as the only way
    * to dismiss it, which calls Exit.
    */
   public void Fatal() {
      JetNativeActivity.getInstance().runOnUiThread(new Runnable() {
         public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(JetNativeActivity.getInstance());
            builder.setTitle("Error");
            builder.setMessage("The license for this application could not be validated. The application will now exit.\n");                        
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                  JetNativeActivity.getInstance().Exit();
               }
            });
            builder.show();
         }
      });
   }
   
   /**
    * Convenience method to check the state of internet on the Android device.
    * This requires a permission in your AndroidManifest.xml of:
    * ACCESS_NETWORK_STATE
    * 
    * @param cntx
    *           The current application context to query the network state at.
    * @return <code>true</code> if connected and not roaming, otherwise <code>false</code>.
    */
   public static boolean haveInternet(Context cntx){
     NetworkInfo info = ((ConnectivityManager) cntx
         .getSystemService(Context.CONNECTIVITY_SERVICE))
         .getActiveNetworkInfo();
     
     // A null network info (no active network) and an unconnected network are both treated as
     // offline.
     if (info == null || !info.isConnected()) {
       return false;
     }
     if (info.isRoaming()) {
       // no internet use while roaming
       return false;
     }
     return true;
   }
}
