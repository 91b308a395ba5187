/*
 * Runs a background alert sync and returns without syncing when alerts are disabled, need
 * re-authentication or notifications are not allowed. It asks for a retry whenever the sync
 * returns false.
 */
package com.cyrolor.chat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AlertWorker extends Worker {
  public AlertWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override public Result doWork() {
    AlertStore store = new AlertStore(getApplicationContext());
    if (!store.enabled() || store.authRequired()
        || !AlertPoster.permission(getApplicationContext())) return Result.success();
    return AlertSync.run(getApplicationContext()) ? Result.success() : Result.retry();
  }
}
