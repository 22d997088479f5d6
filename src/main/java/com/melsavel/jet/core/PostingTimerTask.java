/*
 * Timer task that, on every timer tick, posts a PostedRunnable holding itself to the given
 * handler, so the work runs on the handler's thread.
 */
package com.melsavel.jet.core;

import android.os.Handler;

import java.util.TimerTask;

class PostingTimerTask extends TimerTask {

  final MovieView movieView;
  final Handler handler;

  PostingTimerTask(final MovieView inMovieView, final Handler inHandler) {
    movieView = inMovieView;
    handler = inHandler;
  }

  @Override
  public void run() {
    handler.post(new PostedRunnable(this));
  }
}
