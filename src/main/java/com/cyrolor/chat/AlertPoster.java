/*
 * Turns server notification events into Android notifications, with one notification per
 * conversation or announcement stream. Channel and permission checks decide which event kinds
 * AlertSync asks for and whether post may notify. post runs under AlertStore.LOCK, so the session
 * check, the duplicate check, notify and recording the event id happen together against the store.
 * Each notification opens MainActivity through an intent that carries the event's routing fields.
 */
package com.cyrolor.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

final class AlertPoster {
  static final String MESSAGES = "character_messages";
  static final String ANNOUNCEMENTS = "banban_announcements";
  static final String ACTION = "com.cyrolor.chat.OPEN_ALERT";

  /**
   * Channels exist only on API 26+. Re-creating an existing channel on each call leaves the user's
   * channel settings in place.
   */
  static void channels(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      manager.createNotificationChannel(
          new NotificationChannel(MESSAGES, "聊天消息", NotificationManager.IMPORTANCE_HIGH));
      manager.createNotificationChannel(
          new NotificationChannel(ANNOUNCEMENTS, "项目公告", NotificationManager.IMPORTANCE_HIGH));
    }
  }

  /**
   * False if the user turned notifications off for the app, or if on API 33+ the runtime
   * notification permission is not granted.
   */
  static boolean permission(Context context) {
    return NotificationManagerCompat.from(context).areNotificationsEnabled()
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
          || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
              == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * A channel that does not exist yet counts as usable; only a channel the user set to importance
   * none is treated as blocked.
   */
  static boolean channel(Context context, String id) {
    if (!permission(context)) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel channel =
        context.getSystemService(NotificationManager.class).getNotificationChannel(id);
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Builds the kinds query for the events request. Social events share the message channel, so
   * they are requested only together with messages; with both channels blocked, the empty string
   * makes AlertSync stop.
   */
  static String kinds(Context context) {
    boolean messages = channel(context, MESSAGES);
    boolean announcements = channel(context, ANNOUNCEMENTS);
    if (messages && announcements) return "message,social,announcement";
    if (messages) return "message,social";
    return announcements ? "announcement" : "";
  }

  /**
   * An explicit JSON null maps to an empty string, the same as a missing key.
   */
  static String value(JSONObject event, String key) {
    return event.isNull(key) ? "" : event.optString(key, "");
  }

  /**
   * The data URI includes user and event id, so intents for different events stay distinct even
   * though every PendingIntent uses request code 0. Test events open with kind settings.
   */
  static Intent openIntent(Context context, AlertStore.Session session, JSONObject event) {
    return new Intent(context, MainActivity.class)
        .setAction(ACTION)
        .setData(Uri.parse("banban://notification/" + Uri.encode(session.userId)
            + "/" + event.optString("id")))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("userId", session.userId)
        .putExtra("eventId", event.optString("id"))
        .putExtra("kind", event.optBoolean("test") ? "settings" : event.optString("kind"))
        .putExtra("characterId", value(event, "characterId"))
        .putExtra("sessionId", value(event, "sessionId"))
        .putExtra("roomId", value(event, "roomId"))
        .putExtra("socialTab", value(event, "socialTab"))
        .putExtra("messageId", value(event, "messageId"))
        .putExtra("announcementId", value(event, "announcementId"));
  }

  static boolean post(
      Context context, AlertStore store, AlertStore.Session session, JSONObject event) {
    synchronized (AlertStore.LOCK) {
      // An outdated or disabled session posts nothing; returning false leaves the event
      // unacknowledged.
      if (!store.active(session)) return false;
      String id = event.optString("id");
      String kind = event.optString("kind");
      // Accepts ids of 1 to 19 digits and the kinds message, announcement or social. Anything else
      // returns false, which AlertSync counts as blocked.
      if (!id.matches("[0-9]{1,19}")
          || !(kind.equals("message") || kind.equals("announcement"))
            && !kind.equals("social")) return false;
      // An event already shown returns true, so it is acknowledged again without a second
      // notification.
      if (store.posted(id)) return true;
      String channel = kind.equals("announcement") ? ANNOUNCEMENTS : MESSAGES;
      if (!channel(context, channel)) return false;
      PendingIntent intent = PendingIntent.getActivity(context, 0,
          openIntent(context, session, event),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Shown in place of the full notification wherever private content is hidden, such as a
      // secure lock screen.
      Notification summary = new NotificationCompat.Builder(context, channel)
          .setSmallIcon(R.drawable.ic_stat_banban)
          .setContentTitle("伴伴")
          .setContentText(kind.equals("announcement") ? "你收到一条项目公告" : "你收到一条新消息")
          .build();
      Notification notification = new NotificationCompat.Builder(context, channel)
          .setSmallIcon(R.drawable.ic_stat_banban)
          .setContentTitle(event.optString("title", "伴伴"))
          .setContentText(event.optString("body"))
          .setStyle(new NotificationCompat.BigTextStyle().bigText(event.optString("body")))
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setDefaults(NotificationCompat.DEFAULT_ALL)
          .setCategory(kind.equals("announcement")
            ? NotificationCompat.CATEGORY_STATUS : NotificationCompat.CATEGORY_MESSAGE)
          .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
          .setPublicVersion(summary)
          .setAutoCancel(true)
          .setGroup("banban:" + kind + ":" + session.userId)
          .setContentIntent(intent)
          .build();
      try {
        // The tag depends on the conversation and the id is fixed at 0, so a newer event in the
        // same place replaces the older notification. For example, a chat event for user u,
        // character 7 and session 3 gets the tag banban:u:chat:7:3.
        NotificationManagerCompat.from(context).notify(
            "banban:" + session.userId + ":" + (kind.equals("announcement") ? "announcements"
              : kind.equals("social")
                ? "social:" + value(event, "roomId") + ":" + value(event, "socialTab")
                : "chat:" + value(event, "characterId") + ":" + value(event, "sessionId")),
            0, notification);
        // The id is recorded only after notify succeeds, so a SecurityException leaves the event
        // eligible for a later run.
        store.remember(id);
        return true;
      } catch (SecurityException error) {
        return false;
      }
    }
  }
}
