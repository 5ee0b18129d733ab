/*
 * Reads every stored BigDataEntity from the "bigdata" entry, then clears the table before sending
 * anything, so an entity that never gets sent is not kept. Each entity is rebuilt as a TrackEvent
 * and passed through a sliding-window rate limit. The limit records the request time in the
 * firewall's LRU cache under an appId_logTag_eventId key and drops times older than the period.
 * Allowed events are scheduled for upload; blocked ones go to the chatty tracker. An unsent event
 * waits one minute and is retried, with at most three attempts.
 */
package app.sandbox;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import com.google.gson.internal.LogUtil;
import com.google.gson.internal.PaZipParser;
import com.oplus.privacysandbox.CallbackTask;
import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import csv.BaseEntityDao;
import pa.storage.query.PaEntityDao;
import track.ErrorDescriber;
import track.FirewallHolder;
import track.EventTask;
import track.event.TrackEvent;
import track.runtime.ChattyEventTracker;
import track.runtime.ChattyTrackerHolder;
import track.runtime.EventFirewall;
import track.runtime.TrackExecutor;
import app.logging.ErrorLogger;

public final class BigDataUploadTask implements Runnable {
  @Override
  public final void run() {
    // A null selection reads every BigDataEntity row.
    List list =
        new PaEntityDao(((PaZipParser) LogUtil.bigdataHolder.value).findEntry("bigdata"))
            .table.query(null, BigDataEntity.class);
    LogUtil.debug("TrackUtil", "onCommonData entity size=" + list.size());
    com.google.gson.ContextHolder holder = LogUtil.bigdataHolder;
    BaseEntityDao dao = new PaEntityDao(((PaZipParser) holder.value).findEntry("bigdata"));
    LogUtil.debug("BigDataDaoImpl", "deleteBigData()");
    // A second DAO on the same entry clears every row, again with a null selection.
    dao.table.delete(null, BigDataEntity.class);
    for (BigDataEntity entity : (List<BigDataEntity>) list) {
      // With 3, the do-while makes at most three attempts, because --retries reaches 0 after the
      // third failure.
      int retries = 3;
      boolean sent;
      do {
        Context appContext = LogUtil.appContext;
        String logTag = entity.mLogTag;
        String eventId = entity.mEventId;
        Map<String, String> customData = entity.mCustomData;
        EventFirewall defaultFirewall = FirewallHolder.firewall;
        TrackEvent event = new TrackEvent(appContext);
        event.label = "";
        event.eventId = "";
        event.logTag = logTag;
        event.addProperty("logTag", logTag);
        event.eventId = eventId;
        event.addProperty("eventID", eventId);
        event.addProperties(customData);
        // For example, appId "x", logTag "Error" and eventId "AVFException" give
        // "x_Error_AVFException", so every event sharing those three values shares one window.
        String key = event.appId + "_" + event.logTag + "_" + event.eventId;
        EventFirewall firewall = FirewallHolder.firewall;
        LruCache requestCache = firewall.requestCache;
        Queue queue = (Queue) requestCache.get(key);
        // The first request for a key creates its queue; a key evicted from the LruCache starts
        // over with an empty history.
        if (queue == null) {
          queue = new LinkedList<>();
          requestCache.put(key, queue);
        }
        // Keep only the request times that fall inside the firewall's period.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The current time is added before trimming, so requestCount includes this request.
        queue.add(elapsedRealtime);
        Long oldest = (Long) queue.peek();
        long periodMs;
        while (true) {
          periodMs = firewall.periodMs;
          // For example, with a period of 60000 ms and now at 100000, a time of 30000 is below
          // 40000 and is removed, while 50000 stays.
          if (oldest == null || oldest >= elapsedRealtime - periodMs) {
            break;
          }
          queue.poll();
          oldest = (Long) queue.peek();
        }
        long requestCount = queue.size();
        int maxRequests = firewall.maxRequests;
        sent = false;
        // With maxRequests 10, the 10th request in the window is allowed and the 11th is blocked.
        boolean allowed = requestCount <= maxRequests;
        // The warning fires only at counts 11, 21, 31 and so on, so a sustained burst logs once
        // per ten blocked requests.
        if (!allowed && requestCount % 10 == 1L) {
          Log.w(
              "OplusTrack-".concat("FireWall"),
              "Chatty!!! Allow " + maxRequests + "/" + periodMs + "ms, but " + key + " request "
                  + requestCount + " in the recent period.");
        }
        // A blocked event leaves sent false, so it is retried after the pause, and each retry adds
        // another time to the same window.
        if (!allowed) {
          ChattyEventTracker tracker = ChattyTrackerHolder.tracker;
          Context applicationContext = event.context.getApplicationContext();
          if (applicationContext == null) {
            Log.e("OplusTrack-ChattyEventTracker", "context is empty.");
          } else {
            TrackExecutor.execute(new CallbackTask(tracker, applicationContext, event, 4));
          }
        } else {
          try {
            // sent becomes true only if execute returns without throwing; a failed submission is
            // logged and retried.
            TrackExecutor.execute(new EventTask(event, 0));
            sent = true;
          } catch (Exception e) {
            ErrorLogger.logError("OplusTrack", new ErrorDescriber(e, 0));
          }
        }
        if (!sent) {
          LogUtil.error("TrackUtil", "onCommonData() pause and retry.");
          try {
            // The pause blocks this thread for 60 s; an interruption ends it early and the loop
            // moves on to the next attempt.
            Thread.sleep(60000L);
          } catch (InterruptedException e) {
          }
        }
      } while (!sent && --retries > 0);
    }
  }
}
