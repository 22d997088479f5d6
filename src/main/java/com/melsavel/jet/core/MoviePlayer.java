package com.melsavel.jet.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.Helpers;
import com.muzhiwan.embed.sdk.PopUtils;
import com.muzhiwan.embed.utils.SDKUtils;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Plays one video on a full-screen surface, optionally paired with a second player for a separate
 * audio track. Playback starts only once the video is prepared, its size is known and, when
 * present, the audio player is prepared. Any click on the surface, the end of the video or a
 * failure to set it up closes the activity.
 */
public class MoviePlayer extends Activity implements OnBufferingUpdateListener, OnCompletionListener, OnClickListener,
    OnPreparedListener, OnVideoSizeChangedListener, SurfaceHolder.Callback {
  /** Log tag. */
  private static final String TAG = "MoviePlayer";

  /** Underlying video surface. */
  private SurfaceView mPreview;
  /** Primary video player. */
  private MediaPlayer mMediaPlayer;
  /** Secondary (optional) audio player. */
  private MediaPlayer mAudioPlayer;
  /** Current video width. */
  private int mVideoWidth;
  /** Current video height. */
  private int mVideoHeight;
  /** Current surface width. */
  private int mSurfaceWidth;
  /** Current surface height. */
  private int mSurfaceHeight;
  /** Optional extras specifying which video to play. */
  private Bundle extras;
  private SurfaceHolder holder;
  /** Current API verion. */
  private final int sdkVersion = android.os.Build.VERSION.SDK_INT;
  /** Current video source. */
  private String path;
  /** Layout parameters, built upon default parameters. */
  private LayoutParams mLayoutParams;

  /** Whether current video and dimensions are known. */
  private boolean mIsVideoSizeKnown = false;
  /** Whether primary video is ready. */
  private boolean mIsVideoReadyToBePlayed = false;
  /** Whether the layout is configured. */
  private boolean mIsLayoutConfigured = false;
  /** Whether audio is ready. */
  private boolean mIsAudioReadyToBePlayed = false;

  /**
   * Resources come from the base context, looked up by reflection; if the lookup or the call
   * throws, the activity's own resources are used instead.
   */
  @Override
  public Resources getResources() {
    Resources r;
    try {
      // reflection access to the 'getBaseContext' method
      Method getBaseContext = this.getClass().getMethod("getBaseContext");
      Context baseContext = (Context) getBaseContext.invoke(this);
      r = baseContext.getResources();
    } catch (Exception e) {
      e.printStackTrace();
      // fallback to the standard android resources
      r = super.getResources();
    }
    return r;
  }

  /**
   * Initializes the video player.
   * 
   * <p>
   * This creates the surface view in which the video is played and registers this activity for its click and
   * surface callbacks.
   */
  @Override
  public void onCreate(final Bundle icicle) {
    super.onCreate(icicle);
    PopUtils.xiaozemaliya(this);
    SDKUtils.setUnCaughtHandler(this);

    // The surface is added on top of the existing content rather than replacing it, centered and
    // filling the parent until the video aspect is known.
    mPreview = new SurfaceView(this);
    mPreview.setOnClickListener(this);
    mLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, //
        LayoutParams.FILL_PARENT, Gravity.CENTER);
    this.addContentView(mPreview, mLayoutParams);

    holder = mPreview.getHolder();
    holder.addCallback(this);
    // Push buffers are the surface type MediaPlayer needs to render into on older API levels.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    // These sizes are read before layout has run, so they are normally 0 here;
    // configurePreviewLayout reads the view size again later.
    mSurfaceWidth = mPreview.getWidth();
    mSurfaceHeight = mPreview.getHeight();
    Log.e(TAG, " - preview width(" + mPreview.getWidth() + ") height(" + mPreview.getHeight() + ")");

    // The "path" extra is read only when the surface is created, because the player needs a valid
    // display.
    extras = getIntent().getExtras();
  }

  @Override
  protected void onResume() {
    super.onResume();
    PopUtils.showWindow(this);
  }

  /**
   * Starts playing the video with the specified source.
   * 
   * @param source
   *          Media source. Can be an asset, a file on the SDcard or a URI to streaming content, optionally followed
   *          by '>' and a separate audio track.
   */
  private void playVideo(final String source) {
    // Resetting the flags first keeps readiness from an earlier source from starting playback of
    // this one.
    doCleanUp();
    Log.v(TAG, "playVideo called");

    String video = source;
    String audio = "";

    try {
      if ("".equals(video)) {
        Toast.makeText(this, "Please "
            + "edit jet.media.MoviePlayer Activity, "
            + "and set the path variable to your media file path." + " Your media file must be stored on sdcard, "
            + "http, or APK", Toast.LENGTH_LONG).show();

      }

      // "video>audio" splits at the first '>'. For example, "a.mp4>b.ogg" gives video "a.mp4" and
      // audio "b.ogg". Without a '>', audio stays empty and no audio player is created.
      if (video.contains(">")) {
        Log.e(TAG, " - separate audio track detected: '" + video + "'");
        int i = video.indexOf(">");
        audio = video.substring(i + 1);
        video = video.substring(0, i);
        Log.e(TAG, " - video track parsed: '" + video + "'");
        Log.e(TAG, " - audio track parsed: '" + audio + "'");
      }

      mMediaPlayer = new MediaPlayer();
      if (audio.length() > 0) {
        mAudioPlayer = new MediaPlayer();
      } else {
        mAudioPlayer = null;
      }

      float volume = 0.6f;
      Log.e(TAG, " - video '" + video + "' volume set " + volume);
      // With a separate track, the video player is muted so only the audio player is heard, at 0.6
      // on both channels.
      if (mAudioPlayer != null) {
        mMediaPlayer.setVolume(0.0f, 0.0f);
        mAudioPlayer.setVolume(volume, volume);
      } else {
        mMediaPlayer.setVolume(volume, volume);
      }

      // sdcard or http, do file:
      if (video.toLowerCase().contains("sdcard") || video.toLowerCase().contains("http")) {
        mMediaPlayer.setDataSource(video);
        if (mAudioPlayer != null) {
          mAudioPlayer.setDataSource(audio);
        }
      } else {
        // try to find it on apk filesystem
        // reads file from assets in apk
        try {
          AssetFileDescriptor afd = getAssets().openFd(video);
          mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          afd.close();
          if (mAudioPlayer != null) {
            AssetFileDescriptor afda = getAssets().openFd(audio);
            mAudioPlayer.setDataSource(afda.getFileDescriptor(), afda.getStartOffset(), afda.getLength());
            afda.close();
          }

        } catch (IOException ex) {
          // no luck, try load from obb:
          try {
            Log.e("", "checking for obb version");
            // The expansion file is tried only when the manifest defines "obb_version". Its name
            // is built from that version code and it is opened from the standard save path.
            if (ManifestManager.getInstance().containsKey("obb_version")) {
              int version_code = ManifestManager.getInstance().getInt("obb_version");
              Context context = ContextHolder.getInstance().GetContext();
              String mainPath = Helpers.getSaveFilePath(context);
              String MAIN_FILE_NAME = Helpers.getExpansionAPKFileName(context, true, version_code);
              Log.e("", "obb found, mounting " + mainPath + " " + MAIN_FILE_NAME + " ");
              ZipResourceFile zf = new ZipResourceFile(mainPath + "/" + MAIN_FILE_NAME);
              Log.e("", "loading file from obb " + video);
              AssetFileDescriptor afd = zf.getAssetFileDescriptor(video);
              mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
              afd.close();
              if (mAudioPlayer != null) {
                AssetFileDescriptor afda = zf.getAssetFileDescriptor(audio);
                mAudioPlayer.setDataSource(afda.getFileDescriptor(), afda.getStartOffset(), afda.getLength());
                afda.close();
              }
            }
          } catch (IOException e) {
            // didnt find it in obb for some reason.
            Log.e("", "could not find media file in OBB expansion file");
            e.printStackTrace();
          }
        }
      }

      // The display must be attached before prepare so the first frames have a surface to draw on.
      mMediaPlayer.setDisplay(holder);
      mMediaPlayer.prepare();
      mMediaPlayer.setOnBufferingUpdateListener(this);
      mMediaPlayer.setOnCompletionListener(this);
      mMediaPlayer.setOnPreparedListener(this);
      mMediaPlayer.setOnVideoSizeChangedListener(this);
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

      if (mAudioPlayer != null) {
        mAudioPlayer.prepare();
        mAudioPlayer.setOnPreparedListener(this);
      }

      // This may run before the video size is known; in that case it does nothing and
      // onVideoSizeChanged retries it.
      configurePreviewLayout();
    } catch (Exception e) {
      Log.e(TAG, "error: " + e.getMessage(), e);
      // Nothing can be shown, so close as at the end of a video.
      finish();
    }
  }

  /**
   * Fits the video inside the view while keeping its aspect ratio, and runs at most once per
   * source. For example, a 1280x720 view showing 640x480 video gives scales 2.0 and 1.5. Height is
   * then the limit, so the size becomes 960x720. Nothing changes while both video dimensions are
   * 0.
   */
  private void configurePreviewLayout() {
    // adjust surface to maintain aspect
    if (!mIsLayoutConfigured) {
      int w = mPreview.getWidth();
      int h = mPreview.getHeight();
      float pvw = mMediaPlayer.getVideoWidth();
      float pvh = mMediaPlayer.getVideoHeight();
      if (pvw != 0 || pvh != 0) {
        Log.e(TAG, " - preview width(" + mPreview.getWidth() + ") height(" + mPreview.getHeight() + ")");
        Log.e(TAG, " - surface width(" + w + ") height(" + h + ")");
        Log.e(TAG, " - video width(" + pvw + ") height(" + pvh + ")");

        float vaspect = pvw / pvh;

        LayoutParams params = mLayoutParams;
        float ww = w / pvw;
        float wh = h / pvh;
        // The larger scale means height is the tighter limit, so height fills the view and width
        // follows the aspect.
        if (ww > wh) {
          params.width = (int) (h * vaspect);
          params.height = h;
          Log.e(TAG, " - w>h ");
        } else {
          params.width = w;
          params.height = (int) (w / vaspect);
          Log.e(TAG, " - w<=h ");
        }
        Log.e(TAG, " - aspect width(" + params.width + ") height(" + params.height + ")");

        mPreview.setLayoutParams(params);
        mIsLayoutConfigured = true;
      }
    }
  }

  @Override
  public void onBufferingUpdate(final MediaPlayer arg0, final int percent) {
    Log.d(TAG, "onBufferingUpdate percent:" + percent);
  }

  @Override
  public void onCompletion(final MediaPlayer arg0) {
    Log.d(TAG, "onCompletion called");
    finish();
  }

  @Override
  public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
    Log.v(TAG, "onVideoSizeChanged called");
    Log.e(TAG, " - video width(" + width + ") height(" + height + ")");
    // A zero dimension means the size is not yet known, so the layout and the playback gate wait
    // for a later callback.
    if (width == 0 || height == 0) {
      Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
      return;
    } else {
      configurePreviewLayout();
    }
    mIsVideoSizeKnown = true;
    mVideoWidth = width;
    mVideoHeight = height;
    if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && (mAudioPlayer == null || mIsAudioReadyToBePlayed)) {
      startVideoPlayback();
    }

  }

  @Override
  public void onPrepared(final MediaPlayer mediaplayer) {
    Log.d(TAG, "onPrepared called");

    // Both players share this listener, so the instance tells which one became ready.
    if (mediaplayer == mMediaPlayer) {
      mIsVideoReadyToBePlayed = true;
    }

    if (mediaplayer == mAudioPlayer) {
      mIsAudioReadyToBePlayed = true;
    }

    // Playback waits for the video to be ready and its size known. It also waits for the audio
    // player, unless there is no separate track.
    if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && (mAudioPlayer == null || mIsAudioReadyToBePlayed)) {
      startVideoPlayback();
    }

  }

  @Override
  public void surfaceChanged(final SurfaceHolder surfaceholder, final int i, final int j, final int k) {
    Log.d(TAG, "surfaceChanged called");

  }

  @Override
  public void surfaceDestroyed(final SurfaceHolder surfaceholder) {
    Log.d(TAG, "surfaceDestroyed called");
  }

  @Override
  public void surfaceCreated(final SurfaceHolder holder) {
    Log.d(TAG, "surfaceCreated called");
    // extras must be non-null here, so the activity has to be started with extras that include
    // "path".
    playVideo(extras.getString("path"));
  }

  @Override
  public void onClick(final View v) {
    finish();
  }

  @Override
  protected void onPause() {
    super.onPause();
    PopUtils.hideWindow(this);
    // Players are released on pause, not just on destroy, so a resumed activity replays only when
    // the surface is created again.
    releaseMediaPlayer();
    doCleanUp();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    releaseMediaPlayer();
    doCleanUp();
  }

  /**
   * Frees both media players.
   */
  private void releaseMediaPlayer() {
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    if (mAudioPlayer != null) {
      mAudioPlayer.release();
      mAudioPlayer = null;
    }
  }

  /** Resets all player state. */
  private void doCleanUp() {
    mVideoWidth = 0;
    mVideoHeight = 0;
    mIsVideoReadyToBePlayed = false;
    mIsAudioReadyToBePlayed = false;
    mIsVideoSizeKnown = false;
    mIsLayoutConfigured = false;
  }

  /** Begins video playback. */
  private void startVideoPlayback() {
    Log.v(TAG, "startVideoPlayback");
    mMediaPlayer.start();
    if (mAudioPlayer != null) {
      mAudioPlayer.start();
    }
  }
}
