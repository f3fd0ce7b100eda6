package csir.cmore.lib.support;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

import csir.cmore.lib.R;

/**
 * Words the time between a date and now, e.g. "about 2 hours ago".
 */
public class TimeAgo {

    /**
     * @param date    a date in the past
     * @param context the context to read the words from
     * @return the distance in words followed by "ago", or null for a date in the future
     */
    public static String getTimeAgo(Date date, Context context) {
        long dim = (System.currentTimeMillis() - date.getTime()) / (1000 * 60);
        if (dim < 0) {
            return null;
        }
        Resources r = context.getResources();
        String about = r.getString(R.string.date_util_prefix_about);
        String distance;
        if (dim == 0) {
            distance = r.getString(R.string.date_util_term_less) + " " + r.getString(R.string.date_util_term_a) + " "
                    + r.getString(R.string.date_util_unit_minute);
        } else if (dim == 1) {
            distance = "1 " + r.getString(R.string.date_util_unit_minute);
        } else if (dim < 45) {
            distance = dim + " " + r.getString(R.string.date_util_unit_minutes);
        } else if (dim < 90) {
            distance = about + " " + r.getString(R.string.date_util_term_an) + " "
                    + r.getString(R.string.date_util_unit_hour);
        } else if (dim < 1440) {
            distance = about + " " + Math.round(dim / 60.0) + " " + r.getString(R.string.date_util_unit_hours);
        } else if (dim < 2520) {
            distance = "1 " + r.getString(R.string.date_util_unit_day);
        } else if (dim < 43200) {
            distance = Math.round(dim / 1440.0) + " " + r.getString(R.string.date_util_unit_days);
        } else if (dim < 86400) {
            distance = about + " " + r.getString(R.string.date_util_term_a) + " "
                    + r.getString(R.string.date_util_unit_month);
        } else if (dim < 525600) {
            distance = Math.round(dim / 43200.0) + " " + r.getString(R.string.date_util_unit_months);
        } else if (dim < 655200) {
            distance = about + " " + r.getString(R.string.date_util_term_a) + " "
                    + r.getString(R.string.date_util_unit_year);
        } else if (dim < 914400) {
            distance = r.getString(R.string.date_util_prefix_over) + " " + r.getString(R.string.date_util_term_a)
                    + " " + r.getString(R.string.date_util_unit_year);
        } else if (dim < 1051200) {
            distance = r.getString(R.string.date_util_prefix_almost) + " 2 "
                    + r.getString(R.string.date_util_unit_years);
        } else {
            distance = about + " " + Math.round(dim / 525600.0) + " " + r.getString(R.string.date_util_unit_years);
        }
        return distance + " " + r.getString(R.string.date_util_suffix);
    }
}
