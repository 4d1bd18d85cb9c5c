/*
 * Models a plan with its schedule, look and reminder settings, stored as a record and serialized
 * to JSON through Gson. The schedule is a begin and end day plus a repeat type and value.
 * hasArrangements uses these to decide whether a given day has an occurrence, and isFinished uses
 * them with a done time to decide whether the plan is over. Color is kept as hex text matched
 * against the BG_COLORS table by index, and icon is an index into ICONS; slot 0 of each table
 * means none. Static helpers build display text, colors and icons for list rows and RemoteViews.
 */
package com.pridator.todo;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SRecord;

public class QPlan extends SRecord {
    private static final String TAG = "QPlan";
    private static final boolean DEBUG = false;

    /**
     * Repeat types double as indices into REPEAT_TYPES; getRepeatString treats any value outside
     * 1..4 as one-time.
     */
    static final int REPEAT_TYPE_ONE_TIME = 0;
    static final int REPEAT_TYPE_BY_DAY = 1;
    static final int REPEAT_TYPE_BY_WEEK = 2;
    static final int REPEAT_TYPE_BY_MONTH = 3;
    static final int REPEAT_TYPE_BY_YEAR = 4;

    static final int REPEAT_VAL_NUM_MAX = 999;

    boolean archived;
    long archivedAt;
    int icon;
    String color;
    String title;
    Category category;
    /**
     * begin and end are day numbers: hasArrangements subtracts begin from a day number and treats
     * the difference as a count of days.
     */
    int begin;
    int end;
    /**
     * repeat holds one of the REPEAT_TYPE constants. For weekly plans repeatVal holds weekday
     * flags tested with chkWeekdayFlag; for the other types it is a step, where 0 or 1 means every
     * period.
     */
    int repeat;
    int repeatVal;          // such as day / week / month... of repeat cycle
    String note;
    boolean remind;
    /**
     * remindClock is formatted by STimestamp.getClockString; new plans start with -1.
     */
    int remindClock;
    int remindTone;
    boolean liked;

    /**
     * New plans start as one-time, with null begin and end days, reminders on, no icon and no
     * color.
     */
    QPlan() {
        archived = false;
        archivedAt = STimestamp.NULL();
        icon = 0;
        color = "";
        title = "";
        category = new Category();
        begin = STimestamp.depNull();
        end = STimestamp.depNull();
        repeat = REPEAT_TYPE_ONE_TIME;
        repeatVal = 0;
        note = "";
        remind = true;
        remindClock = -1;
        remindTone = 0;
        liked = false;
    }

    /**
     * Category is deep-copied so that edits on the copy do not reach the source; the other fields
     * are primitives or immutable strings.
     */
    QPlan(QPlan plan) {
        super(plan);

        archived = plan.archived;
        archivedAt = plan.archivedAt;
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
     * Copies the same fields as the copy constructor, but in place; a null argument leaves this
     * plan unchanged.
     */
    void copy(QPlan plan) {
        if (plan == null) {
            return;
        }

        super.copy(plan);

        archived = plan.archived;
        archivedAt = plan.archivedAt;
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

    @Override
    public QPlan decode(String cs) {
        return new Gson().fromJson(cs, QPlan.class);
    }

    @Override
    public String encode() {
        return new Gson().toJson(this);
    }

    /**
     * For one-time plans, a recorded done time finishes the plan; without one, only a range whose
     * end lies before depoch does. Repeating plans need begin < end and either end before depoch,
     * or end equal to depoch with doneAt set. Example: begin 10, end 20, repeat by day: depoch 21
     * gives true, and depoch 20 gives true only if doneAt is set.
     */
    boolean isFinished(int depoch, long doneAt) {
        if (repeat == REPEAT_TYPE_ONE_TIME) {
            if (STimestamp.ISNULL(doneAt)) {
                if (begin < end && end < depoch) {
                    return true;
                }
            } else {
                return true;
            }

            return false;
        } else {
            return (begin < end && (end < depoch || (end == depoch && !STimestamp.ISNULL(doneAt))));
        }
    }

    /**
     * Sets the icon image and fills the round background from getColor, so archived plans show the
     * archived color.
     */
    void showIcon(ImageView view, RoundView rView) {
        showIcon(view, icon);
        final int bgColor = getColor();
        if (rView != null) {
            rView.setColor(bgColor);
        }
    }

    /**
     * Parses the stored hex text and returns the index of the first matching BG_COLORS entry, or 0
     * when the text is empty or matches nothing. setColor writes an entry with "%06X", which
     * parses back to the same int.
     */
    int getColorId() {
        if (color == null || color.isEmpty()) {
            return 0;
        }

        final int bg = Integer.parseInt(color, 16);
        for (int i = 0; i < BG_COLORS.length; i ++) {
            if (bg == BG_COLORS[i]) {
                return i;
            }
        }

        return 0;
    }

    void setColor(int colorId) {
        // Ids outside 1..BG_COLORS.length-1, including 0, clear the color, after which getColorId
        // returns 0.
        if (colorId <= 0 || colorId >= BG_COLORS.length) {
            color = "";
        } else {
            color = String.format("%06X", BG_COLORS[colorId]);
        }
    }

    int getColor() {
        // The archived state overrides the chosen color.
        return archived ? getArchivedColor() : getColor(getColorId());
    }

    String getDatesString(Context context) {
        // A range whose end is not after begin shows only the begin day; otherwise it shows begin
        // and end joined by the localized "to" text.
        if (end <= begin) {
            return STimestamp.getDepochShortString(begin, false);
        } else {
            String cs = STimestamp.getDepochShortString(begin, false, false);
            cs += " " + context.getString(R.string.date_to) + " ";
            cs += STimestamp.getDepochShortString(end, false, false);
            return cs;
        }
    }

    String getRepeatShortString(Context context) {
        return getRepeatString(context, repeat, repeatVal, true);
    }

    String getRepeatString(Context context) {
        return getRepeatString(context, repeat, repeatVal);
    }

    static String getRepeatString(Context context, int repeat, int repeatVal) {
        return getRepeatString(context, repeat, repeatVal, false);
    }

    /**
     * Picks a template string and a fill value, then replaces the "X" in the template with that
     * value. A null context gives an empty string, and a repeat outside 1..4 gives the one-time
     * label. Example: by day with repeatVal 3 uses every_x_days filled with "3".
     */
    static String getRepeatString(Context context, int repeat, int repeatVal,
                                  boolean isShort) {
        if (context == null) {
            return "";
        }

        if (repeat <= 0 || repeat >= REPEAT_TYPES.length) {
            return context.getString(REPEAT_TYPES[REPEAT_TYPE_ONE_TIME]);
        }

        int sId = R.string.one_time;
        String rsVal = "";

        switch (repeat) {
            case QPlan.REPEAT_TYPE_BY_DAY:
                if (repeatVal <= 1) {
                    sId = R.string.everyday;
                } else {
                    sId = R.string.every_x_days;
                    rsVal += repeatVal;
                }
                break;
            case QPlan.REPEAT_TYPE_BY_WEEK:
                sId = R.string.weekly_x;
                // When all seven flags are set, the weekly template is filled with the everyday
                // text.
                if (STimestamp.isAllWeekdayFlag(repeatVal)) {
                    rsVal += context.getString(R.string.everyday);
                } else {
                    StringBuilder rsCds = new StringBuilder();
                    String lastCs = "";
                    int count = 0;
                    // Walks weekdays 0..6. rsCds collects every flagged name separated by commas,
                    // rsVal keeps the first name, and lastCs ends up holding the last one.
                    for (int i = 0; i < 7; i ++) {
                        if (STimestamp.chkWeekdayFlag(repeatVal, i)) {
                            if (rsCds.length() > 0) {
                                rsCds.append(",");
                            }
                            String cs = STimestamp.getWeekdayName(i, false);
                            rsCds.append(cs);
                            count ++;

                            if (rsVal.isEmpty()) {
                                rsVal = cs;
                            } else {
                                lastCs = cs;
                            }
                        }
                    }
                    // The short form with four or more days becomes first...last; otherwise the
                    // full list is used. For flags on days 1..5, the short form names only day 1
                    // and day 5, while the long form lists all five.
                    if (isShort && count >= 4) {
                        rsVal += "..." + lastCs;
                    } else {
                        rsVal = rsCds.toString();
                    }
                }
                break;
            case QPlan.REPEAT_TYPE_BY_MONTH:
                if (repeatVal <= 1) {
                    sId = R.string.every_month;
                } else {
                    sId = R.string.every_x_months;
                    rsVal += repeatVal;
                }
                break;
            case QPlan.REPEAT_TYPE_BY_YEAR:
                if (repeatVal <= 1) {
                    sId = R.string.every_year;
                } else {
                    sId = R.string.every_x_years;
                    rsVal += repeatVal;
                }
                break;
        }

        String s = context.getString(sId);
        // When no value was filled in, the template is returned unchanged.
        if (!rsVal.isEmpty()) {
            s = s.replace("X", rsVal);
        }

        return s;
    }

    boolean hasArrangements(int depoch) {
        // A day outside the plan's span has no occurrence: beyond [begin, end] for a range, or
        // before begin for a single day. When end < begin, neither check applies and only the
        // repeat rules below decide.
        if (end > begin && (depoch < begin || depoch > end)) {
            return false;
        } else if (end == begin && depoch < begin) {
            return false;
        }

        switch (repeat) {
            // Unknown repeat types behave as one-time.
            default:
            case REPEAT_TYPE_ONE_TIME:
                return depoch == begin;
            case REPEAT_TYPE_BY_DAY:
                if (repeatVal <= 1) {
                    return true;
                }
                // Days are counted from begin; with begin 100 and repeatVal 3, day 106 matches and
                // day 107 does not.
                return (depoch - begin) % repeatVal == 0;
            case REPEAT_TYPE_BY_WEEK:
                // Weekly plans ignore begin's weekday and match any flagged weekday.
                if (STimestamp.isAllWeekdayFlag(repeatVal)) {
                    return true;
                }
                int weekday = STimestamp.getDepochWeekday(depoch);
                return STimestamp.chkWeekdayFlag(repeatVal, weekday);
            case REPEAT_TYPE_BY_MONTH:
                // A negative result from checkSameDayOfMonth means no match; a non-negative one is
                // reduced modulo repeatVal, and a repeatVal of 0 or 1 accepts every match.
                int out = STimestamp.checkSameDayOfMonth(begin, depoch, true);
                if (out >= 0) {
                    if (repeatVal <= 1) {
                        return true;
                    }
                    return out % repeatVal == 0;
                }
                return false;
            case REPEAT_TYPE_BY_YEAR:
                // Follows the same rule as the monthly case, using checkSameDateOfYear.
                out = STimestamp.checkSameDateOfYear(begin, depoch);
                if (out >= 0) {
                    if (repeatVal <= 1) {
                        return true;
                    }
                    return out % repeatVal == 0;
                }
                return false;
        }
    }

    /**
     * Gives the starting repeat value for a type: weekly gets the flags built below, the interval
     * types get 1, and one-time and unknown types get 0.
     */
    static int getDefRepeatVal(int repeat) {
        switch (repeat) {
            case REPEAT_TYPE_BY_WEEK:
                // weekdays 1 to 5
                return STimestamp.toggleWeekdayFlag(STimestamp.toggleWeekdayFlag(
                        STimestamp.toggleWeekdayFlag(STimestamp.toggleWeekdayFlag(
                                STimestamp.toggleWeekdayFlag(0, 1), 2), 3), 4), 5);
            case REPEAT_TYPE_BY_DAY:
            case REPEAT_TYPE_BY_MONTH:
            case REPEAT_TYPE_BY_YEAR:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Indexed by repeat type, so this order must match the REPEAT_TYPE constants.
     */
    private static final int[] REPEAT_TYPES = {
            R.string.one_time,
            R.string.by_day,
            R.string.by_week,
            R.string.by_month,
            R.string.by_year
    };

    static int getArchivedColor() {
        return ARCHIVED_BG_COLOR;
    }

    static int getIconTotal() {
        return ICONS.length;
    }

    /**
     * Index 0 is a placeholder, so 0 or an out-of-range index leaves the view unchanged.
     */
    static void showIcon(ImageView iv, int index) {
        if (iv != null && index > 0 && index < ICONS.length) {
            iv.setImageResource(ICONS[index]);
        }
    }

    /**
     * The absolute epoch modulo ICONS.length - 1 gives 0..length-2, and adding 1 skips slot 0.
     * With 95 entries and epoch 1000, 1000 % 94 = 60, so the result is icon 61.
     */
    static int getRandomIcon() {
        long curEpoch = STimestamp.getCurEpoch();
        int index = (int) ((curEpoch < 0 ? -curEpoch : curEpoch) % (ICONS.length - 1));
        return index + 1;
    }

    /**
     * For RemoteViews, tints the shared background drawable with the plan color; a null plan gets
     * the archived color.
     */
    static void showIconBg(Context context, RemoteViews views, int id, QPlan plan) {
        int color = plan != null ? plan.getColor() : QPlan.getArchivedColor();
        Icon icon = Icon.createWithResource(context, R.drawable.xml_icon_bg);
        icon.setTint(color);
        views.setImageViewIcon(id, icon);
    }

    static void showIcon(RemoteViews views, int id, QPlan plan) {
        int index = 0;
        // A missing plan, or an icon index outside 1..ICONS.length-1, falls back to a time-based
        // random icon, so the result can change between calls.
        if (plan != null && plan.icon > 0 && plan.icon < QPlan.ICONS.length) {
            index = plan.icon;
        } else {
            index = QPlan.getRandomIcon();
        }
        if (index > 0 && index < QPlan.ICONS.length) {
            views.setImageViewResource(id, QPlan.ICONS[index]);
        }
    }

    static int getColorTotal() {
        return BG_COLORS.length;
    }

    /**
     * Table entries have no alpha, so full opacity is added here; id 0 or an out-of-range id gives
     * 0.
     */
    static int getColor(int id) {
        if (id > 0 && id < BG_COLORS.length) {
            return BG_COLORS[id] | 0xFF000000;
        } else {
            return 0;        // as transparent
        }
    }

    /**
     * A null current epoch returns 1. Otherwise the epoch modulo BG_COLORS.length - 1, plus 1,
     * skips entry 0; with 29 entries and epoch 100, 100 % 28 = 16, giving 17.
     */
    static int getRandomColor() {
        long curEpoch = STimestamp.getCurEpoch();

        if (STimestamp.ISNULL(curEpoch)) {
            return 1;
        }

        int index = (int) (curEpoch % (BG_COLORS.length - 1));
        return index + 1;
    }

    /**
     * Zero or negative days gives the unfinished label. Otherwise the result is the finished
     * label, a space, the count, and the days label with no space before it.
     */
    static String getComplInfoString(Context context, int complDays) {
        String dc;

        if (complDays <= 0) {
            dc = context.getString(R.string.unfinished);
        } else {
            dc = context.getString(R.string.finished);
            dc += " " + complDays;
            dc += context.getString(R.string.days);
        }

        return dc;
    }

    private static void log(String content) {
    }

    /**
     * Used for archived plans in place of the table color; unlike the BG_COLORS entries, it
     * already includes alpha.
     */
    private static final int ARCHIVED_BG_COLOR = 0XFFD8D8D8;
    /**
     * Background colors as RGB without alpha; entry 0 stands for no color. Plans save the hex
     * text, not the index, so reordering the table changes the index a saved color maps to but not
     * the color itself; a removed entry makes saved text match nothing and resolve to 0.
     */
    private static final int[] BG_COLORS = {
            0x000000,
            0xFEEFB9,
            0xFFE99A,
            0xFEF08A,
            0xFFD833,
            0xFDEFF0,
            0xFCE3E3,
            0xFDDFEB,
            0xFFC2CF,
            0xD8F5FE,
            0xCEE9FE,
            0xCAE2FF,
            0xD0E6F5,
            0xEAFBD8,
            0xD5F2B5,
            0xD1E982,
            0xBFE982,
            0xD9FAF5,
            0xB9F3EA,
            0xA8F0E5,
            0x9FE5CC,
            0xF5EAFF,
            0xEAD2FF,
            0xDAC2E9,
            0xDBB2E7,
            0xF5F5F5,
            0xFEF7E5,
            0xFDECD2,
            0xFDE1C4
    };

    /**
     * Icon drawables indexed by the icon field. Slot 0 holds 0 and is never shown; plans store the
     * index, so reordering changes the image of saved plans.
     */
    private static final int[] ICONS = {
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
            R.drawable.img_icon94
    };

    static final int REMIND_DELTA_MINUTES = 5;
}
