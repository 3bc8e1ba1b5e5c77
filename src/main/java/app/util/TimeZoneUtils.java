/*
 * Formats times shifted between zones and maps arbitrary zone ids onto a bundled list of zones.
 * loadZones parses a bundled JSON asset once into two parallel static lists, and every lookup
 * calls it first. findZoneId tries, in turn, the exact name, the last path segment and then the
 * zone rules; getDefaultZoneId and fetchZoneIdAsync build on it. The formatting methods shift a
 * timestamp by the zones' raw offset difference plus a one-hour daylight correction, then format
 * it with DateUtils in the device zone.
 */
package app.util;

import app.agenda.ui.TimeZoneItem;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.AppExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.DateTimeUtils;
import app.interactor.AppContext;

public class TimeZoneUtils {
  /**
   * Parallel to zoneInfos, so entry i is the name of zoneInfos entry i. Both lists are filled only
   * inside loadZones.
   */
  private static ArrayList<String> zoneIds = new ArrayList<>();
  private static ArrayList<TimeZoneItem> zoneInfos = new ArrayList<>();

  public static String formatDateTimeInZone(Context context, long d, TimeZone sourceZone, TimeZone targetZone) {
    if (sourceZone != null && targetZone != null) {
      // Example: a source at UTC+2 and a target at UTC-5 give an offset of 7 hours, so d moves
      // back 7 hours. Formatted on a device set to the source zone, the result then reads as the
      // target's wall time.
      int offset = sourceZone.getRawOffset() - targetZone.getRawOffset();
      d -= (long) offset;
      // Daylight time is checked at the shifted instant, and an hour is added or removed only when
      // exactly one of the two zones is in daylight time there.
      if (!sourceZone.inDaylightTime(new Date(d)) && targetZone.inDaylightTime(new Date(d))) {
        d += 3600000L;
      } else if (sourceZone.inDaylightTime(new Date(d))
          && !targetZone.inDaylightTime(new Date(d))) {
        d -= 3600000L;
      }
    }

    return DateUtils.formatDateTime(context, d, 65556);
  }

  /**
   * Applies the same shift as formatDateTimeInZone; only the format flags differ, combined here
   * with the flag from DialogUtils.getTimeFormatFlag.
   */
  public static String formatDateTimeInZoneWithFlags(
      Context context, long d, TimeZone sourceZone, TimeZone targetZone) {
    if (sourceZone != null && targetZone != null) {
      int offset = sourceZone.getRawOffset() - targetZone.getRawOffset();
      d -= (long) offset;
      if (!sourceZone.inDaylightTime(new Date(d)) && targetZone.inDaylightTime(new Date(d))) {
        d += 3600000L;
      } else if (sourceZone.inDaylightTime(new Date(d))
          && !targetZone.inDaylightTime(new Date(d))) {
        d -= 3600000L;
      }
    }

    return DateUtils.formatDateTime(
        context, d, 0x10015 | DialogUtils.getTimeFormatFlag(context));
  }

  public static String getDefaultZoneId() {
    // Tries the device zone first, then the current user's profile zone, then the fixed
    // America/Los_Angeles default, so the result is never empty.
    String zoneId = findZoneId(TimeZone.getDefault().getID());
    if (TextUtils.isEmpty(zoneId)) {
      String timezone = MyProfileInteractorImpl.getInstance().getCurrentUser().getTimezone();
      if (timezone != null && !TextUtils.isEmpty(timezone)) {
        // fall back to the profile's time zone.
        zoneId = findZoneId(timezone);
      }
    }
    return TextUtils.isEmpty(zoneId) ? "America/Los_Angeles" : zoneId;
  }

  public static void fillZoneInfo(TimeZoneItem info) {
    // TimeZone.getTimeZone returns GMT for an unknown name, so such items get GMT's data.
    TimeZone zone = TimeZone.getTimeZone(info.getName());
    info.setTimeZone(zone);
    // The display name depends on whether the zone is in daylight time right now, so the same
    // zone's text changes with the season. The stored zone id is the formatted GMT offset, not the
    // name.
    if (zone.inDaylightTime(Calendar.getInstance().getTime())) {
      info.setDisplay(zone.getDisplayName(true, 1, Locale.ENGLISH));
    } else {
      info.setDisplay(zone.getDisplayName(Locale.ENGLISH));
    }

    info.setZoneId(DateTimeUtils.formatGmtOffset(zone));
  }

  /**
   * Util method which is used to create time zone info for the specific id.
   *
   * @param id time zone id
   */
  public static TimeZoneItem createZoneInfo(String id) {
    TimeZoneItem info = new TimeZoneItem();
    info.setName(id);
    fillZoneInfo(info);
    return info;
  }

  /**
   * Synchronized so that concurrent first callers, including the disk-IO thread used by
   * fetchZoneIdAsync, fill the lists only once. The emptiness check makes later calls do nothing.
   */
  private static synchronized void loadZones() {
    if (zoneIds.isEmpty()) {
      String ids = AssetUtils.readAssetText(AppContext.getAppContext(), "time_zone_data.json");
      JsonArray array = new JsonParser().parse(ids).getAsJsonArray();
      Gson gson = new Gson();
      for (JsonElement elem : array) {
        TimeZoneItem info = gson.fromJson(elem, TimeZoneItem.class);
        fillZoneInfo(info);
        zoneIds.add(info.getName());
        zoneInfos.add(info);
      }
    }
  }

  /** The bundled zones, in the list's order. */
  public static List<TimeZoneItem> getZoneInfos() {
    loadZones();
    // Returns the shared static list itself, so any change a caller makes is seen by every later
    // lookup.
    return zoneInfos;
  }

  public static String findZoneId(String id) {
    loadZones();
    if (zoneIds.contains(id)) {
      return id;
    }
    // Matches the id's last path segment anywhere inside a bundled name. For example,
    // Asia/Calcutta picks the first bundled name, in list order, that contains Calcutta.
    for (String zoneId : zoneIds) {
      String[] ids = id.split("/");
      if (ids.length > 0 && zoneId.contains(ids[ids.length - 1])) {
        return zoneId;
      }
    }

    // As a last resort, takes the first bundled zone whose offset and daylight rules match the
    // id's zone.
    TimeZone zone = TimeZone.getTimeZone(id);
    for (TimeZoneItem info : zoneInfos) {
      if (zone.hasSameRules(info.getTimeZone())) {
        return info.getName();
      }
    }

    // An empty string means no match, and getDefaultZoneId relies on this to fall through to its
    // next source.
    return "";
  }

  /**
   * The lookup runs on the disk-IO executor because it may read the asset. Its result is posted to
   * the main handler, so the callback runs there.
   */
  public static void fetchZoneIdAsync(String id, ResultCallback<String> callback) {
    AppExecutors.diskIO().execute(() -> resolveAndDeliver(id, callback));
  }

  private static void resolveAndDeliver(String id, ResultCallback<String> callback) {
    String resolved = findZoneId(id);
    AppExecutors.mainHandler().post(() -> deliverZoneId(callback, resolved));
  }

  private static void deliverZoneId(ResultCallback<String> callback, String result) {
    callback.onSuccess(result);
  }

  /**
   * Two zones count as the same when the shifted times format to identical strings, not when their
   * offsets are equal.
   */
  public static boolean isSameDisplayedTime(Context context, long timeMillis, TimeZone originalZone, TimeZone zoneA, TimeZone zoneB) {
    String displayTimeA = formatAdjustedDateTime(context, timeMillis, originalZone, zoneA);
    String displayTimeB = formatAdjustedDateTime(context, timeMillis, originalZone, zoneB);
    return TextUtils.equals(displayTimeA, displayTimeB);
  }

  private static String formatAdjustedDateTime(Context context, long timeMillis, TimeZone originalZone, TimeZone targetZone) {
    if (originalZone != null && targetZone != null) {
      int offset = originalZone.getRawOffset() - targetZone.getRawOffset();
      timeMillis -= offset;
      if (!originalZone.inDaylightTime(new Date(timeMillis)) && targetZone.inDaylightTime(new Date(timeMillis))) {
        timeMillis += 3600000L;
      } else if (originalZone.inDaylightTime(new Date(timeMillis))
          && !targetZone.inDaylightTime(new Date(timeMillis))) {
        timeMillis -= 3600000L;
      }
    }

    return DateUtils.formatDateTime(context, timeMillis, 65556);
  }
}
