/*
 * Runnable that PostingTimerTask hands to its handler, holding that task; its run does nothing.
 */
package com.melsavel.jet.core;

class PostedRunnable implements Runnable {
  final PostingTimerTask timerTask;

  PostedRunnable(final PostingTimerTask inTimerTask) {
    timerTask = inTimerTask;
  }

  @Override
  public void run() {
  }
}
