/*
 * Stand-in for the native game engine (not part of this project): NativeActivity.onCreate loads
 * the engine's library, which Robolectric can't. This shadow runs only Activity.onCreate there, so
 * JetNativeActivity runs as it is; the rest of NativeActivity's lifecycle runs unchanged.
 */
package com.melsavel.jet.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
   @RealObject private NativeActivity realActivity;

   @Implementation
   protected void onCreate(Bundle savedInstanceState) {
      // Unlike NativeActivity, this does not take the window's surface and input queue.
      reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
   }

   @ForType(Activity.class)
   interface ActivityReflector {
      @Direct
      void onCreate(Bundle savedInstanceState);
   }
}
