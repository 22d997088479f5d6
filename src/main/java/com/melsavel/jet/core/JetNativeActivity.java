/*
 * Native activity that gathers platform services for the app: browser, camera capture, gallery
 * export, movie playback, soft keyboard, a persistent device id and total RAM. onCreate registers
 * the activity in ContextHolder first, and the static helpers and ManifestManager later read their
 * context from there; the constructor separately stores the latest instance for getInstance.
 * Camera and movie flows are asynchronous: StartCamera and PlayMovie launch activities for result,
 * onActivityResult records the outcome in m_CameraMode or m_MoviePlaying, and callers poll
 * ResetCameraMode and IsMoviePlaying. Results with any other request code are forwarded through
 * EventExchange.
 */
package com.melsavel.jet.core;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.muzhiwan.embed.sdk.PopUtils;
import com.muzhiwan.embed.utils.SDKUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class JetNativeActivity extends NativeActivity {
	
	/**
	 * Preferences file and key under which GetDeviceId persists the install id, so the same id is
	 * returned after restarts once generated.
	 */
	public static final String PREFS_FILE = "Jet";
	public static final String PREF_KEY = "InstallId";
	
	/**
	 * Set by the constructor to the most recently constructed activity; null until one exists.
	 */
	private static JetNativeActivity m_Instance = null;
	
	/**
	 * True from PlayMovie until onActivityResult sees REQUESTCODE_MOVIEPLAYER.
	 */
	private boolean m_MoviePlaying = false;
	/**
	 * onActivityResult uses these two request codes to tell the movie and camera results apart;
	 * any other code is forwarded as an event.
	 */
	private int REQUESTCODE_MOVIEPLAYER = 42;
	private int REQUESTCODE_CAMERA = 43;
	/**
	 * Destination given to StartCamera; onActivityResult writes the processed PNG here.
	 */
	private String m_CameraPath;
	/**
	 * Gates most diagnostic logging and the startup call to ShowApplicationHash.
	 */
	private static boolean ENABLE_DEBUG=false; 

	// View used for in-activity movie playback
	MovieView m_VideoView;
	
	/**
	 * getValue gives the number ResetCameraMode returns: 0 idle, 1 capture in progress, 2 image
	 * written, 3 cancelled or failed.
	 */
	private enum CameraState { eCameraIdle(0), eCameraActive(1), eCameraImageAvailable(2), eCameraImageCancelled(3), ;

    	private final int value;

    	private CameraState(int value) {
        	this.value = value;
    	}

    	public int getValue() {
        	return value;
    	}	
	}

	/**
	 * Moves from idle to active in StartCamera, to available or cancelled in onActivityResult, and
	 * back to idle in ResetCameraMode.
	 */
	private CameraState m_CameraMode = CameraState.eCameraIdle;

	/**
	 * Looks up getBaseContext by reflection and returns that context's resources; if any step
	 * throws, it prints the trace and falls back to the superclass resources.
	 */
	@Override
	public Resources getResources() {
		Resources res=null;
		try {
			Method myMethod = this.getClass().getMethod("getBaseContext");
			Context baseContext;
			baseContext = (Context)myMethod.invoke(this);
			res = baseContext.getResources();
	
		} catch (Exception e) {
			e.printStackTrace();
			res = super.getResources();
		}
		return res;
	}
	
	
	/**
	 * Each construction overwrites the static instance, so getInstance returns the latest activity
	 * even if an earlier one is still around.
	 */
	public JetNativeActivity() {
		m_Instance = this;
	}
	
	public static JetNativeActivity getInstance(){
		return m_Instance;
	}		
	
	@Override
	protected void onPause() {
	    super.onPause();
			
	   // Hides the PopUtils window while paused; onResume shows it again.
	   PopUtils.hideWindow(this);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	
        PopUtils.xiaozemaliya(this);
        SDKUtils.setUnCaughtHandler(this);
        
        // Must run before ShowKeyboard, HideKeyboard, GetDeviceId or ManifestManager are used,
        // since they all take their context from ContextHolder.
        ContextHolder.getInstance().SetContext(this);
        ContextHolder.getInstance().SetApplicationContext(getApplicationContext());
        
        
        // getTotalMemory returns bytes (or -1 on a read failure), so dividing by 1024 logs kB;
        // e.g. 2147483648 bytes logs as 2097152 Kb.
        Log.d("[Jet]", "Device RAM = " + (getTotalMemory()/1024) + " Kb");

        if ( ENABLE_DEBUG )
        {
        	ShowApplicationHash();
        }            
        
        // Defaults to keeping the screen on: a missing package, a null metadata bundle (caught as
        // NullPointerException) or an absent AllowScreenOff key all leave this false.
        boolean allow_screen_off = false;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            allow_screen_off = bundle.getBoolean("AllowScreenOff");
        } catch (PackageManager.NameNotFoundException e) {
             Log.d("[JET]", "Package name not found in manifest.");
        } catch (NullPointerException e) {
            Log.d("[JET]", "No metadata bundle is present.");
        }

        if(!allow_screen_off) {
        	KeepScreenOn();
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        PopUtils.showWindow(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(ENABLE_DEBUG) Log.d("[JET]", "*** onActivityResult(1)");
    	super.onActivityResult(requestCode, resultCode, intent);
    	
	    String msg = String.format("*** onActivityResult(2) %d %d", requestCode, resultCode);
        if(ENABLE_DEBUG) Log.d("[JET]", msg);
        
    	// Only the movie and camera codes are handled here; every other result goes to
    	// EventExchange.
    	if ( requestCode == REQUESTCODE_MOVIEPLAYER )
    	{
    		m_MoviePlaying = false;
            if ( ENABLE_DEBUG ) Log.d("[JET]", "*** MOVIE PLAYER ACTIVITY COMPLETE ***");
    	}
    	else if ( requestCode == REQUESTCODE_CAMERA )
    	{
            if ( ENABLE_DEBUG ) Log.d("[JET]", "*** CAMERA ACTIVITY COMPLETE ***");
            // Marked cancelled up front, so a failed capture, a null decode or a write error all
            // end cancelled; only a completed PNG write reaches eCameraImageAvailable.
            m_CameraMode = CameraState.eCameraImageCancelled;
    		
			// The camera app writes to this fixed external-storage file, set in StartCamera, not
			// to m_CameraPath directly.
			File imageFile = new File(Environment.getExternalStorageDirectory()+File.separator +"image.jpg");
            if(resultCode == RESULT_OK)
            {
            	// Downsampled to roughly fit 1000 by 700 before re-encoding, which bounds the
            	// memory the decoded image takes.
            	Bitmap bm = decodeSampledBitmapFromFile(imageFile.getAbsolutePath(), 1000, 700);  
            	// A missing or undecodable image leaves the state cancelled.
            	if ( bm == null ) return;

            	// Overwrite image
            	try {           		
            		Log.d("[JET]", "Writing Camera image to " + m_CameraPath);
            		FileOutputStream f1 = new FileOutputStream(m_CameraPath); 
            		// PNG is lossless, so the quality argument 90 has no effect on the output.
            		bm.compress(Bitmap.CompressFormat.PNG, 90, f1);
            		f1.close();
            		m_CameraMode = CameraState.eCameraImageAvailable;
            	
            	} catch (FileNotFoundException e) {
            		Log.d("[JET]", "Camera filename not found");
            	} catch (IOException e) {
            		Log.d("[JET]", "Camera io exception");
            	}
            }
    	}
    	else
    	{
            // Forward any other activity result as an event
            EventExchange.getInstance().Trigger(EventExchange.EVENT_ID_ACTIVITY_RESULT, new ActivityResultParameterContainer(requestCode,resultCode,intent) );
    	}
    	
    }
    
    @Override
	protected void onStart() {
	   super.onStart();
	   
	   if(ENABLE_DEBUG) Log.d("[Jet]","*** JetNativeActivity.onStart() ***");
    }
    
    
    @Override
    protected void onStop(){
       super.onStop();
       
       if(ENABLE_DEBUG) Log.d("[Jet]", "*** JetNativeActivity.onStop() ***");
    }

    
    /**
     * Logs the Facebook key hash of each signature the application is signed with
     * and returns the last one computed.
     */
    public String ShowApplicationHash( )
    {
    	// Returned empty if the package lookup or digest throws before any signature is hashed.
    	String facebook_key_hash = "";
    	 try {
             PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
             for (Signature signature : info.signatures) {
                 MessageDigest md = MessageDigest.getInstance("SHA");
                 md.update(signature.toByteArray());
                 // Base64.DEFAULT ends the encoded text with a line break.
                 facebook_key_hash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                 
                 Log.d("[Jet]", "Facebook key hash for this application is:");
                 Log.d("[Jet]", facebook_key_hash);
             }
         } catch (Exception e) {
             Log.e("exception", e.toString());
         }
    	return facebook_key_hash;
    } 
    
    
    
    /**
    * Test method
    */
        public void TestMethod()
        {
        	Log.d("[JET]", "*** TEST METHOD ***");
        }
        
    public static void TestStaticMethod()
    {
    	Log.d("[JET]", "*** TEST STATIC METHOD ***");
    }
        
    public void StartBrowser( String url )
    {
    	Log.d("[JET]", "*** START BROWSER *** ");

    	// ACTION_VIEW on the parsed URL lets the system choose a handler; startActivity throws
    	// ActivityNotFoundException if none can handle it.
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(url));
    	startActivity(i); 
    }
    
    public void StartCamera( String camera_path )
    {
        // Stored so onActivityResult knows where to write the final image.
        m_CameraPath = camera_path;
    	Log.d("[JET]", "*** START CAMERA *** ");
    	Log.d("[JET]", m_CameraPath);
        File picture = new File(m_CameraPath);
    	try
        {
        	// createNewFile returns false when the file already exists; that is only logged and
        	// does not stop the capture.
        	if(picture.createNewFile())
        		Log.d("[JET]", "File created successfully");
        	else
        		Log.d("[JET]", "File creation error");
        } catch (IOException e) {
            Log.d("[JET]", "Camera io exception - cannot create camera file");
        }
    	
        // EXTRA_OUTPUT sends the full-size photo to image.jpg on external storage, the same file
        // onActivityResult reads back.
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File
                (Environment.getExternalStorageDirectory()+File.separator +"image.jpg")));  
        startActivityForResult(cameraIntent, REQUESTCODE_CAMERA);
        // Set after launching; callers poll it through ResetCameraMode until the result arrives.
        m_CameraMode = CameraState.eCameraActive;
    }
    	
    /**
     * Returns the current camera state value and resets a finished
     * capture (available or cancelled) back to idle.
     */
    public int ResetCameraMode()
    {
    	// Example: after a successful capture the first call returns 2 and resets to idle, the
    	// next returns 0; while a capture is active it keeps returning 1 without resetting.
    	int state = m_CameraMode.getValue();
    	if ( (m_CameraMode == CameraState.eCameraImageAvailable) || (m_CameraMode == CameraState.eCameraImageCancelled) )
    		m_CameraMode = CameraState.eCameraIdle;
    	
    	return state;
    }
    
	public void CopyImageToGallery(String image_path )
	{
		try
		{
			// Inserts a copy of the file into the system image store with a fixed title and
			// description; only a missing file is caught.
			android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), image_path, "MisterMaker", "Mister Maker" );
		}
		catch (FileNotFoundException e)
		{
        	Log.d("[JET]", "Cannot copy image to gallery");
		}
	}    
    

	/**
	 * Chooses one sample factor, first from height against reqHeight, then, if the width at that
	 * factor still exceeds reqWidth, from width alone. Example 3000x1000 with 1000x700: height
	 * gives round(1.43)=1, width 3000 exceeds 1000 so the factor becomes round(3.0)=3, decoding to
	 * about 1000x333.
	 */
	private static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth,int reqHeight)
	{
        final BitmapFactory.Options options = new BitmapFactory.Options();  
        // The first pass only fills in the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(pathName,options);  
        final int height = options.outHeight;  
        final int width = options.outWidth;  
        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;  
        int inSampleSize = 1;  
        if (height > reqHeight)  
        {  
            // Example 2000x1400: round(2.0)=2, the width at that factor is 1000, not above 1000,
            // so the factor stays 2.
            inSampleSize = Math.round((float) height / (float) reqHeight); 
        }  
        int expectedWidth = width / inSampleSize;  
        if (expectedWidth > reqWidth)  
        {  
            inSampleSize = Math.round((float) width / (float) reqWidth);  
        }  
        options.inSampleSize = inSampleSize;  
        // The second pass decodes pixels with the chosen factor and returns null if the file
        // cannot be decoded.
        options.inJustDecodeBounds = false;  
        return BitmapFactory.decodeFile(pathName,options);  
	}    

    
    /**
    * Movie Player
    */
    public void PlayMovie( String url )
    {
    	// Launched for result so that onActivityResult can clear m_MoviePlaying when the player
    	// closes.
    	Intent myIntent = new Intent( this, MoviePlayer.class );
    	myIntent.putExtra("path", url);
    	startActivityForResult(myIntent,REQUESTCODE_MOVIEPLAYER); 	

    	m_MoviePlaying = true;
    }
        
    /**
    * Is the movie player activity in focus
    */
    
    public boolean IsMoviePlaying()
    {
    	// Stays true from PlayMovie until the player activity returns a result.
    	return m_MoviePlaying;
    }

    
	/**
	* Closes the activity
	*/
	public void Exit( )
	{
		finish();
	}
   
      
	public void KeepScreenOn( )
	{
		if ( ENABLE_DEBUG )	Log.d("[JET]", "*** Set screen to always on ***"); 
    	// The flag keeps the display awake while this window is visible; nothing in this class
    	// clears it.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	public static void ShowKeyboard(){
		// Static, so it uses the context stored in onCreate; toggleSoftInput flips the keyboard,
		// with SHOW_FORCED requesting a forced show.
		InputMethodManager mgr = (InputMethodManager) ContextHolder.getInstance().GetContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void HideKeyboard(){
		InputMethodManager mgr = (InputMethodManager) ContextHolder.getInstance().GetContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This is a toggle with no flags, not an explicit hide, so its effect depends on whether
		// the keyboard is currently showing.
		mgr.toggleSoftInput(0, 0);
	}
	
	/**
	 * Returns the stored install id if there is one; otherwise it takes ANDROID_ID when usable,
	 * else a random value, stores it, and returns it, so later calls return the same id.
	 */
	public static String GetDeviceId() {
		SharedPreferences preferences = ContextHolder.getInstance().GetContext().getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		String id = preferences.getString(PREF_KEY, null);
		if( id == null) {
			
			if ( ENABLE_DEBUG ) Log.d("[JET]", "*** No previous install id found, creating one ***");
			
	        id = android.provider.Settings.Secure.getString(ContextHolder.getInstance().GetContext().getContentResolver(),
	                android.provider.Settings.Secure.ANDROID_ID);
	 
	        // 9774d56d682e549c is a known faulty ANDROID_ID reported by some devices
	        if ( id != null && !id.equals("9774d56d682e549c") && id.length() >= 15 ) {
				if ( ENABLE_DEBUG ) Log.d("[Jet]", "ANDROID_ID fetched as '"+id+"'");
			} else {
				SecureRandom random = new SecureRandom();
				// 64 random bits in hex; leading zeros are dropped, so the id can be shorter than
				// 16 digits.
				id = new BigInteger(64, random).toString(16);
				if ( ENABLE_DEBUG ) Log.d("[Jet]", "ANDROID_ID was faulty, generated random host id '"+id+"'");
			}

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_KEY, id);
			// commit writes synchronously, so the id is saved before this returns.
			editor.commit();
			if ( ENABLE_DEBUG ) Log.d("[Jet]", "stored install id '"+id+"' to preferences ");
		} else {
			 if ( ENABLE_DEBUG ) Log.d("[Jet]", "restored install id '"+id+"' from preferences ");
		}	      
		return id;
	}
	
	public static long getTotalMemory(){
	    long firstnumber=0;
	    
	    try {
	        // The first line of /proc/meminfo, e.g. "MemTotal:  2048000 kB", splits into
	        // "MemTotal:", "2048000", "kB"; the second item times 1024 gives 2097152000 bytes.
	        FileReader locFileReader =  new FileReader("/proc/meminfo");
	        BufferedReader locBufferedReader = new BufferedReader(locFileReader, 8192);
	        String line = locBufferedReader.readLine();
	        String[] items = line.split("\\s+"); // split on one or more spaces
	        for (String str : items) {
	            Log.i(line, str+"\t");
	        }
	        String my_number = items[1];  // The second item is the total memory in kB
	        firstnumber = Integer.valueOf(my_number) * 1024L;
	        locBufferedReader.close();
	    }catch (IOException e) {
	        // -1 tells callers that the file could not be read.
	        firstnumber = -1;   // Error reading file
	    }    
	    return firstnumber;
	}	
	
}
