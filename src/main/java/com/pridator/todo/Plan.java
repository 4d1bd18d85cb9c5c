/*
 * Holds one to-do plan (title, note, category, day range, repeat rule, reminder, icon and colour)
 * and converts it to and from JSON with Gson. The repeat rule is a type constant plus repeatVal,
 * which is an interval count for day, month and year repeats and a seven-bit weekday mask for
 * weekly ones; hasArrangements, isFinished and getRepeatString all read that pair. Icons and
 * colours are indexes into static tables whose slot 0 means none, and the colour is stored as a
 * hex string that getColorId maps back to its index. The weekday helpers trim masks to seven bits
 * and refuse to clear the last remaining day.
 */
package com.pridator.todo;

import android.content.Context;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.utils.SDateTime;

class Plan extends SRecord {
    private static final String TAG = "Plan";
    private static final boolean DEBUG = false;

    static final int REPEAT_VAL_NUM_MAX = 999;

    /**
     * Low seven bits set, one per weekday index 0..6; weekly masks are trimmed to it, and a mask
     * equal to it means every day.
     */
    private static final int ALL_WEEKDAYS = 127;
    private static final int REMIND_DELTA_MINUTES = 5;

    /**
     * These constants double as indexes into REPEAT_TYPES, so their order must match that array.
     */
    static final int REPEAT_TYPE_ONE_TIME = 0;
    static final int REPEAT_TYPE_BY_DAY = 1;
    static final int REPEAT_TYPE_BY_WEEK = 2;
    static final int REPEAT_TYPE_BY_MONTH = 3;
    static final int REPEAT_TYPE_BY_YEAR = 4;

    private static final int[] REPEAT_TYPES = {
            R.string.one_time,
            R.string.by_day,
            R.string.by_week,
            R.string.by_month,
            R.string.by_year
    };

    /**
     * Slot 0 is a placeholder for no icon; valid icon ids run 1..length-1.
     */
    private static final int[] ICONS={
            0,
            R.drawable.img_icon01,
            R.drawable.img_icon02,
            R.drawable.img_icon03,
            R.drawable.img_icon04,
            R.drawable.img_icon05,
            R.drawable.img_icon06,
            R.drawable.img_icon07,
            R.drawable.img_icon08,
            R.drawable.img_icon09,
            R.drawable.img_icon10,
            R.drawable.img_icon11,
            R.drawable.img_icon12,
            R.drawable.img_icon13,
            R.drawable.img_icon14,
            R.drawable.img_icon15,
            R.drawable.img_icon16,
            R.drawable.img_icon17,
            R.drawable.img_icon18,
            R.drawable.img_icon19,
            R.drawable.img_icon20,
            R.drawable.img_icon21,
            R.drawable.img_icon22,
            R.drawable.img_icon23,
            R.drawable.img_icon24,
            R.drawable.img_icon25,
            R.drawable.img_icon26,
            R.drawable.img_icon27,
            R.drawable.img_icon28,
            R.drawable.img_icon29,
            R.drawable.img_icon30,
            R.drawable.img_icon31,
            R.drawable.img_icon32,
            R.drawable.img_icon33,
            R.drawable.img_icon34,
            R.drawable.img_icon35,
            R.drawable.img_icon36,
            R.drawable.img_icon37,
            R.drawable.img_icon38,
            R.drawable.img_icon39,
            R.drawable.img_icon40,
            R.drawable.img_icon41,
            R.drawable.img_icon42,
            R.drawable.img_icon43,
            R.drawable.img_icon44,
            R.drawable.img_icon45,
            R.drawable.img_icon46,
            R.drawable.img_icon47,
            R.drawable.img_icon48,
            R.drawable.img_icon49,
            R.drawable.img_icon50,
            R.drawable.img_icon51,
            R.drawable.img_icon52,
            R.drawable.img_icon53,
            R.drawable.img_icon54,
            R.drawable.img_icon55,
            R.drawable.img_icon56,
            R.drawable.img_icon57,
            R.drawable.img_icon58,
            R.drawable.img_icon59,
            R.drawable.img_icon60,
            R.drawable.img_icon61,
            R.drawable.img_icon62,
            R.drawable.img_icon63,
            R.drawable.img_icon64,
            R.drawable.img_icon65,
            R.drawable.img_icon66,
            R.drawable.img_icon67,
            R.drawable.img_icon68,
            R.drawable.img_icon69,
            R.drawable.img_icon70,
            R.drawable.img_icon71,
            R.drawable.img_icon72,
            R.drawable.img_icon73,
            R.drawable.img_icon74,
            R.drawable.img_icon75,
            R.drawable.img_icon76,
            R.drawable.img_icon77,
            R.drawable.img_icon78,
            R.drawable.img_icon79,
            R.drawable.img_icon80,
            R.drawable.img_icon81,
            R.drawable.img_icon82,
            R.drawable.img_icon83,
            R.drawable.img_icon84,
            R.drawable.img_icon85,
            R.drawable.img_icon86,
            R.drawable.img_icon87,
            R.drawable.img_icon88,
            R.drawable.img_icon89,
            R.drawable.img_icon90,
            R.drawable.img_icon91,
            R.drawable.img_icon92,
            R.drawable.img_icon93,
            R.drawable.img_icon94,
    };

    /**
     * Entries carry no alpha byte, which getColor(int) adds before use; slot 0 stands for no
     * colour.
     */
    private static final int[] BG_COLORS={
            0,
            0xFEEFB9, 0xFFE99A, 0xFEF08A,
            0xFFD833, 0xFDEFF0, 0xFCE3E3,
            0xFDDFEB, 0xFFC2CF, 0xD8F5FE,
            0xCEE9FE, 0xCAE2FF, 0xD0E6F5,
            0xEAFBD8, 0xD5F2B5, 0xD1E982,
            0xBFE982, 0xD9FAF5, 0xB9F3EA,
            0xA8F0E5, 0x9FE5CC, 0xF5EAFF,
            0xEAD2FF, 0xDAC2E9, 0xDBB2E7,
            0xF5F5F5, 0xFEF7E5, 0xFDECD2,
            0xFDE1C4
    };

    private static final int ARCHIVED_BG_COLOR = 0xFFD8D8D8;

    /**
     * Six-digit hex form of a BG_COLORS entry, or empty when no colour is set.
     */
    String color;
    String title;
    Category category;
    /**
     * When end is not after begin there is no upper bound: getDatesString shows a single date and
     * hasArrangements applies no end limit.
     */
    int begin;
    int end;
    int repeat;
    /**
     * Interval count for day, month and year repeats; weekday bit mask for weekly repeats.
     */
    int repeatVal;
    String note;
    boolean remind;
    int remindClock;
    int remindTone;
    int icon;
    boolean liked;
    boolean archived;

    /**
     * New plans start as one-time, with no colour or icon and with reminders on.
     */
    Plan() {
        super();

        archived = false;
        icon = 0;
        color = "";
        title = "";
        category = new Category();
        begin = end = 0;
        repeat = REPEAT_TYPE_ONE_TIME;
        repeatVal = 0;
        note = "";
        remind = true;
        remindClock = remindTone = 0;
        liked = false;
    }

    /**
     * Copies every field from plan; category gets a new Category instance built from the source's
     * rather than sharing the reference.
     */
    Plan(Plan plan) {
        super(plan);
        archived = plan.archived;
        icon = plan.icon;
        color = plan.color;
        title = plan.title;
        category = new Category(plan.category);
        begin = plan.begin;
        end = plan.end;
        repeat = plan.repeat;
        repeatVal = plan.repeatVal;
        note = plan.note;
        remind = plan.remind;
        remindClock = plan.remindClock;
        remindTone = plan.remindTone;
        liked = plan.liked;
    }

    /**
     * Applies the copy constructor's field-by-field copy to an existing instance; a null source
     * leaves this plan unchanged.
     */
    void copy(Plan plan) {
        if (plan == null)
            return;
        super.copy(plan);
        archived = plan.archived;
        icon = plan.icon;
        color = plan.color;
        title = plan.title;
        category = new Category(plan.category);
        begin = plan.begin;
        end = plan.end;
        repeat = plan.repeat;
        repeatVal = plan.repeatVal;
        note = plan.note;
        remind = plan.remind;
        remindClock = plan.remindClock;
        remindTone = plan.remindTone;
        liked = plan.liked;
    }

    /**
     * Returns a new Plan parsed from json and leaves this instance untouched.
     */
    @Override
    public Plan decode(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Plan.class);
    }

    /**
     * Serialises this plan's fields, category included, through a new Gson instance; decode
     * reverses it.
     */
    @Override
    public String encode() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * One-time plans are finished when compareResult is positive or when a real range (begin <
     * end) ended before epochDepoch. Repeating plans need begin < end and consult compareResult
     * only on the end day itself: begin 10, end 20, epochDepoch 20 gives true with compareResult 1
     * and false with 0.
     */
    boolean isFinished(int epochDepoch, int compareResult) {
        if (repeat == REPEAT_TYPE_ONE_TIME) {
            if (compareResult > 0 || (begin < end && end < epochDepoch))
                return true;
            return false;
        }

        if (begin < end && (end < epochDepoch || (end == epochDepoch && compareResult > 0)))
            return true;
        return false;
    }

    /**
     * Sets the icon image and tints roundView with getColor(); a null roundView is skipped here,
     * and a null iconView is skipped by the static showIcon.
     */
    void showIcon(ImageView iconView, RoundView roundView) {
        showIcon(iconView, icon);

        int color = getColor();
        if (roundView != null)
            roundView.setColor(color);
    }

    /**
     * Parses the stored string as base 16 and searches BG_COLORS for it; null, empty or unmatched
     * values give 0. Text that is not hex makes Integer.parseInt throw NumberFormatException.
     */
    int getColorId() {
        if (color == null || color.isEmpty()) {
            return 0;
        }

        int c = Integer.parseInt(color, 16);
        for (int i = 0; i < BG_COLORS.length; i ++) {
            if (c == BG_COLORS[i])
                return i;
        }

        return 0;
    }

    /**
     * Stores the entry as six uppercase hex digits, the form getColorId parses, so setColor(i)
     * then getColorId() returns i for ids 1..28; any other id stores an empty string.
     */
    void setColor(int id) {
        if (id <= 0 || id >= BG_COLORS.length) {
            color = "";
        } else
            color = String.format("%06X", BG_COLORS[id]);
    }

    /**
     * Archived plans always use ARCHIVED_BG_COLOR, which already has an opaque alpha byte;
     * otherwise an unset colour resolves to 0.
     */
    int getColor() {
        if (archived)
            return ARCHIVED_BG_COLOR;
        return getColor(getColorId());
    }

    /**
     * A single day (end not after begin) uses the three-argument formatter; a range joins both
     * short dates with the date_to word between spaces.
     */
    String getDatesString(Context context) {
        String retStr;

        if (end <= begin)
            retStr = STimestamp.getDepochShortString(begin, false, false);
        else {
            retStr = STimestamp.getDepochShortString(begin, false);
            retStr += " ";
            retStr += context.getString(R.string.date_to);
            retStr += " ";
            retStr += STimestamp.getDepochShortString(end, false);
        }

        return retStr;
    }

    String getRepeatString(Context context) {
        return getRepeatString(context, repeat, repeatVal);
    }

    /**
     * Picks a string resource and replaces the letter X in it with valString when one is set. A
     * null context yields an empty string, and a repeat outside 1..4 gives the one-time label.
     */
    static String getRepeatString(Context context, int repeat, int repeatVal) {
        String retString;

        if (context == null) {
            return "";
        }

        if (repeat <= 0 || repeat >= REPEAT_TYPES.length) {
            retString = context.getString(REPEAT_TYPES[REPEAT_TYPE_ONE_TIME]);
            return retString;
        }

        int resId = R.string.everyday;
        String valString = "";
        switch (repeat) {
            case REPEAT_TYPE_BY_DAY:
                if (repeatVal <= 1)
                    resId = R.string.everyday;
                else {
                    resId = R.string.every_x_days;
                    valString = "" + repeatVal;
                }
                break;

            case REPEAT_TYPE_BY_WEEK: {
                resId = R.string.weekly_x;
                // Any other mask lists weekday names in bit order 0..6, comma-separated; mask 62
                // lists days 1 through 5.
                if (repeatVal == ALL_WEEKDAYS)
                    valString = context.getString(R.string.everyday);
                else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 7; i++) {
                        if (chkWeekdayVal(repeatVal, i)) {
                            if (sb.length() > 0)
                                sb.append(",");
                            sb.append(context.getString(SDateTime.getWeekdayNameResId(i)));
                        }
                    }
                    valString = sb.toString();
                }
                break;
            }

            case REPEAT_TYPE_BY_MONTH:
                if (repeatVal <= 1)
                    resId = R.string.every_month;
                else {
                    resId = R.string.every_x_months;
                    valString = "" + repeatVal;
                }
                break;

            case REPEAT_TYPE_BY_YEAR:
                if (repeatVal <= 1)
                    resId = R.string.every_year;
                else {
                    resId = R.string.every_x_years;
                    valString = "" + repeatVal;
                }
                break;

            default:
                resId = R.string.one_time;
                break;
        }

        retString = context.getString(resId);
        if (!valString.isEmpty())
            retString = retString.replace("X", valString);

        return retString;
    }

    /**
     * Day, month and year repeats default to an interval of 1. Weekly toggles bits 1 to 5 onto an
     * empty mask, 0 → 2 → 6 → 14 → 30 → 62, and any other type gets 0.
     */
    static int getDefRepeatVal(int repeat) {
        int defRepeatVal = 0;

        switch (repeat) {
            case REPEAT_TYPE_BY_DAY:
            case REPEAT_TYPE_BY_MONTH:
            case REPEAT_TYPE_BY_YEAR:
                defRepeatVal = 1;
                break;

            case REPEAT_TYPE_BY_WEEK:
                // weekdays 1..5
                defRepeatVal = toggleWeekdayVal(0, 1);
                defRepeatVal = toggleWeekdayVal(defRepeatVal, 2);
                defRepeatVal = toggleWeekdayVal(defRepeatVal, 3);
                defRepeatVal = toggleWeekdayVal(defRepeatVal, 4);
                defRepeatVal = toggleWeekdayVal(defRepeatVal, 5);
                break;
        }

        return defRepeatVal;
    }

    /**
     * True when reminders are on and the given clock is in the window (-5, +5] minutes relative to
     * this.remindClock: with 600 stored, 596..605 match, while 595 (difference -5) does not.
     */
    boolean needToRemind(int remindClock) {
        int diffMinutes = remindClock - this.remindClock;

        return (remind && (diffMinutes > -REMIND_DELTA_MINUTES && diffMinutes <= REMIND_DELTA_MINUTES));
    }

    static int getIconTotal() {
        return ICONS.length;
    }

    /**
     * A null view or an id of 0 or out of range leaves the view untouched, so ICONS slot 0 is
     * never loaded.
     */
    static void showIcon(ImageView iconView, int id) {
        if (iconView == null || id <= 0 || id >= ICONS.length) {
            return;
        }
        iconView.setImageResource(ICONS[id]);
    }

    /**
     * ICONS has 95 entries, so time % 94 + 1 lies in 1..94; a time of 1000 gives 60 + 1 = 61.
     * Non-positive times return 1, since their remainder could be 0 or negative.
     */
    static int getRadomIcon() {
        int time = SDateTime.getEpochTime();
        if (time <= 0) {
            return 1;   // return the first valid id
        }

        return time % (ICONS.length - 1) + 1;
    }

    static int getColorTotal() {
        return BG_COLORS.length;
    }

    /**
     * Adds a full alpha byte to the table entry; ids outside 1..length-1 give 0, which Android
     * treats as transparent.
     */
    static int getColor(int id) {
        if (id <= 0 || id >= BG_COLORS.length) {
            return 0;
        }

        return (0xff000000|(BG_COLORS[id]));
    }

    /**
     * Same scheme over BG_COLORS' 29 entries: time % 28 + 1 lies in 1..28, skipping the empty slot
     * 0.
     */
    static int getRadomColor() {
        int time = SDateTime.getEpochTime();
        if (time <= 0) {
            return 1;   // return the first valid id
        }

        return time % (BG_COLORS.length - 1) + 1;
    }

    /**
     * Zero or negative counts read as unfinished; otherwise the finished label, a space, the count
     * and the days label are joined, with no space before the days label.
     */
    static String getComplInfoString(Context context, int complDays) {
        if (complDays <= 0)
            return context.getString(R.string.unfinished);

        return (context.getString(R.string.finished) + " " + complDays + context.getString(R.string.days));
    }

    /**
     * First a range check: with end > begin the day must lie in [begin, end], and with end ==
     * begin it must not be before begin. The repeat type then decides.
     */
    boolean hasArrangements(int time) {
        if (end > begin && (time < begin || time > end)) {
            return false;
        }
        if (end == begin && time < begin) {
            return false;
        }

        int factor = 0;
        switch (repeat) {
            case REPEAT_TYPE_BY_DAY:
                if (repeatVal <= 1)
                    return true;

                // begin 100 with repeatVal 3 matches 103 and 106, while 104 leaves remainder 1.
                // Intervals of 1 or less return before this, so the modulo never divides by zero.
                if (((time - begin) % repeatVal) == 0)
                    return true;
                return false;

            case REPEAT_TYPE_BY_WEEK: {
                if (repeatVal == ALL_WEEKDAYS)
                    return true;

                int weekday = SDateTime.getDepochWeekday(time);
                if (chkWeekdayVal(repeatVal, weekday))
                    return true;
                return false;
            }

            case REPEAT_TYPE_BY_YEAR: {
                if (SDateTime.getDayOfMonth(begin) != SDateTime.getDayOfMonth(time))
                    return false;

                // allow a one day shift of the day of year
                int beginDayOfYear = SDateTime.getDayOfYear(begin);
                int timeDayOfYear = SDateTime.getDayOfYear(time);
                // Accepting a day of the year either side lets a date stay matched when a leap day
                // shifts its day-of-year by one.
                if (Math.abs(timeDayOfYear - beginDayOfYear) > 1)
                    return false;

                factor = 365;
                // Years are estimated as days / 365 rounded half up: time - begin = 730 gives 2.0
                // + 0.5 → 2, a match for repeatVal 2, while 365 gives 1 and fails.
                if (repeatVal > 1 && ((int)((float)(time - begin) / (float)factor + 0.5f)) % repeatVal != 0)
                    return false;
                return true;
            }

            case REPEAT_TYPE_BY_MONTH:
                // The day must sit at begin's day of the month, and two month-end days count as
                // equal.
                if (notSameDayOfMonth(begin, time))
                    return false;

                factor = 30;
                // Months are estimated as 30 days rounded half up: 61 days gives 2.03 + 0.5 → 2, a
                // match for repeatVal 2, while 92 days gives 3 and fails.
                if (repeatVal > 1 && ((int)((float)(time - begin) / (float)factor + 0.5f)) % repeatVal != 0)
                    return false;
                return true;

            default:
                break;
        }

        // One-time plans and any unlisted type match only their begin day.
        if (time == begin)
            return true;
        return false;
    }

    /**
     * Compares each day's offset from the first of its month, after converting each depoch to a
     * day-begin epoch to find its month bounds. Different offsets count as the same day when both
     * are their month's last day: the 31st of one month and the 30th of a 30-day month give
     * offsets 30 and 29, yet this returns false.
     */
    private boolean notSameDayOfMonth(int depoch1, int depoch2) {
        int time1 = SDateTime.getDayBeginEpoch(depoch1);
        int monthBegin = SDateTime.getDepoch(SDateTime.getMonthBegin(time1));
        int monthEnd = SDateTime.getDepoch(SDateTime.getMonthEnd(time1));

        int time2 = SDateTime.getDayBeginEpoch(depoch2);
        int monthBegin2 = SDateTime.getDepoch(SDateTime.getMonthBegin(time2));
        int monthEnd2 = SDateTime.getDepoch(SDateTime.getMonthEnd(time2));

        if ((depoch1 - monthBegin) != (depoch2 - monthBegin2)) {
            if ((depoch1 != monthEnd) || (depoch2 != monthEnd2))
                return true;
        }
        return false;
    }

    /**
     * Tests bit weekday (0..6) of the mask after trimming it to seven bits; empty masks and
     * weekdays out of range give false. Mask 62 gives false for weekday 0 and true for weekday 3.
     */
    static boolean chkWeekdayVal(int weekdayVal, int weekday) {
        weekdayVal &= ALL_WEEKDAYS;

        while (true) {
            if (weekdayVal <= 0)
                return false;

            if (weekday < 0 || weekday > 6)
                return false;

            if ((weekdayVal & (1 << weekday)) != 0)
                return true;
            return false;
        }
    }

    static int getArchivedColor() {
        return ARCHIVED_BG_COLOR;
    }

    private static void log(String msg) {
    }

    /**
     * Sets or clears one bit in the trimmed mask. A weekday out of range returns the trimmed
     * input, and a change that would leave no day set is refused by returning the trimmed input.
     */
    static int setWeekdayVal(int weekdayVal, int weekday, boolean active) {
        weekdayVal &= ALL_WEEKDAYS;

        int retVal = weekdayVal;

        while (true) {
            if (weekday < 0 || weekday > 6)
                break;

            if (active)
                retVal |= (1 << weekday);
            else
                retVal &= ~(1 << weekday);
            if (retVal == 0) {
                retVal = weekdayVal;
                break;
            }

            break;
        }

        return retVal;
    }

    /**
     * Follows setWeekdayVal's rules but flips the bit: toggling weekday 2 in 6 gives 2, while
     * toggling weekday 1 in 2 would give 0, so 2 is returned.
     */
    static int toggleWeekdayVal(int weekdayVal, int weekday) {
        weekdayVal &= ALL_WEEKDAYS;

        int retVal = weekdayVal;

        while (true) {
            if (weekday < 0 || weekday > 6)
                break;

            if ((retVal & (1 << weekday)) == 0)
                retVal |= (1 << weekday);
            else
                retVal &= ~(1 << weekday);

            if (retVal == 0) {
                retVal = weekdayVal;
                break;
            }

            break;
        }

        return retVal;
    }
}
