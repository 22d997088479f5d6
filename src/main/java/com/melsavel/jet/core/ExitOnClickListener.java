/*
 * Dialog button handler that cancels the dialog and then finishes the activity it was given,
 * closing that screen.
 */
package com.melsavel.jet.core;

import android.content.DialogInterface;

class ExitOnClickListener implements DialogInterface.OnClickListener {

    final JetNativeActivity activity;
    
    ExitOnClickListener( JetNativeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.finish();
        
    }

}
