/*
 * Runnable that builds a MovieView, adds it over the activity's content filling the parent, and
 * starts playing the given path; because it adds views, it has to run on the activity's UI thread.
 */
package com.melsavel.jet.core;

import android.view.ViewGroup;

class MoviePlaybackTask implements Runnable {
    
    final JetNativeActivity activity;
    final String path;

	MoviePlaybackTask( JetNativeActivity activity, String     path) {
        this.activity = activity;
        this.path = path;
    }
    
    @Override
    public void run() {
    	activity.m_VideoView = new MovieView( JetNativeActivity.getInstance());
        
    	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT );
        activity.addContentView(activity.m_VideoView, layoutParams);

        activity.m_VideoView.playVideo(path);
    }
}
