/*
 * Converts repeat rules between RRULE text and RepeatEntity objects through the nested
 * RepeatParser, a single instance the factory holds and returns from both getters. parse splits
 * the rule on semicolons into KEY=VALUE parts and fills a fresh entity. serialize rebuilds the
 * rule from the entity's freqType, which indexes FREQS. Both directions handle end dates in UTC
 * through parseDate and utcFormat, which make a new formatter on each call.
 */
package app.core;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar helpers of the meet screens: the repeat parser turns an RRULE string (RFC 5545,
 * FREQ/INTERVAL/BYDAY/BYMONTHDAY/UNTIL/COUNT) into a RepeatEntity and back.
 */
public class ICalFactory {

    /**
     * Index 0 is null, so freqType 0 means no repeat; indices 1 to 4 are DAILY, WEEKLY, MONTHLY
     * and YEARLY.
     */
    private static final String[] FREQS = {null, "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};

    private final RepeatParser repeatParser = new RepeatParser();

    public RepeatParser getRepeatParser() {
        return repeatParser;
    }

    public static class RepeatParser {

        /** An empty or null rule gives an entity with freqType 0 (no repeat). */
        public RepeatEntity parse(String rrule) {
            RepeatEntity entity = new RepeatEntity();
            if (rrule == null || rrule.trim().isEmpty()) {
                return entity;
            }
            String rule = rrule.trim();
            // The prefix match ignores case, and substring(6) drops the six characters of
            // "RRULE:".
            if (rule.toUpperCase(Locale.US).startsWith("RRULE:")) {
                rule = rule.substring(6);
            }
            for (String part : rule.split(";")) {
                int eq = part.indexOf('=');
                // Parts with no '=' or with an empty key are skipped.
                if (eq <= 0) {
                    continue;
                }
                String key = part.substring(0, eq).trim().toUpperCase(Locale.US);
                String value = part.substring(eq + 1).trim();
                switch (key) {
                    case "FREQ":
                        // An unknown frequency gives indexOf -1, which max turns into 0 (no
                        // repeat); "weekly" gives 2.
                        entity.setFreqType(Math.max(0, Arrays.asList(FREQS).indexOf(value.toUpperCase(Locale.US))));
                        break;
                    case "INTERVAL":
                        // A non-numeric, zero or negative interval becomes 1.
                        entity.setInterval(Math.max(1, toInt(value, 1)));
                        break;
                    case "UNTIL":
                        // A malformed date leaves the end date null but still sets the end type to
                        // by-date.
                        entity.setEndDate(parseDate(value));
                        entity.setEndType(RepeatEntity.END_BY_DATE);
                        break;
                    case "COUNT":
                        // A non-numeric count becomes 0.
                        entity.setCount(toInt(value, 0));
                        entity.setEndType(RepeatEntity.END_BY_COUNT);
                        break;
                    case "BYDAY":
                    case "BYMONTHDAY":
                        // BYDAY and BYMONTHDAY fill the same list, so whichever comes later in the
                        // rule wins.
                        entity.setSelectDays(new ArrayList<>(Arrays.asList(value.split(","))));
                        break;
                    default:
                        break;
                }
            }
            return entity;
        }

        /** A null entity or freqType 0 gives an empty rule. */
        public String serialize(RepeatEntity entity) {
            // A freqType outside 1 to 4 gives an empty rule, the same as no repeat.
            if (entity == null || entity.getFreqType() <= 0 || entity.getFreqType() >= FREQS.length) {
                return "";
            }
            StringBuilder sb = new StringBuilder("FREQ=").append(FREQS[entity.getFreqType()]);
            // An interval of 1 is left out because parse restores 1 when INTERVAL is absent.
            if (entity.getInterval() > 1) {
                sb.append(";INTERVAL=").append(entity.getInterval());
            }
            List<String> days = entity.getSelectDays();
            if (days != null && !days.isEmpty()) {
                // Month days are written only for MONTHLY or YEARLY when the first entry is a
                // signed number, such as "15" or "-1"; "MO" gives BYDAY.
                boolean monthDays = entity.getFreqType() >= 3 && days.get(0).trim().matches("[+-]?\\d+");
                sb.append(monthDays ? ";BYMONTHDAY=" : ";BYDAY=").append(String.join(",", days));
            }
            // A positive count takes precedence over a date. For example, freqType 2, interval 2,
            // days MO and WE, and count 5 give "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5".
            if (entity.getEndType() == RepeatEntity.END_BY_COUNT && entity.getCount() > 0) {
                sb.append(";COUNT=").append(entity.getCount());
            } else if (entity.getEndType() != RepeatEntity.END_NEVER && entity.getEndDate() != null) {
                sb.append(";UNTIL=").append(utcFormat("yyyyMMdd'T'HHmmss'Z'").format(entity.getEndDate()));
            }
            return sb.toString();
        }
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** An RRULE/EXDATE date: yyyyMMdd'T'HHmmss'Z' (UTC), or yyyyMMdd'T'HHmmss / yyyyMMdd read as UTC. */
    public static Date parseDate(String value) {
        String v = value.trim();
        try {
            // Eight characters is the date-only form.
            if (v.length() == 8) {
                return utcFormat("yyyyMMdd").parse(v);
            }
            // The trailing Z is stripped, so the UTC and floating forms both parse with one
            // pattern and are both read as UTC.
            return utcFormat("yyyyMMdd'T'HHmmss").parse(v.endsWith("Z") ? v.substring(0, v.length() - 1) : v);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The same as getRepeatParser. */
    public RepeatParser getRepeatAdapter() {
        return repeatParser;
    }
}
