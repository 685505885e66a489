/* Stand-in for the maker's utils library, written from the app's calls. */
package br.com.allavio.api.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static String dateToStr(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    public static String timeToStr(Date date) {
        return new SimpleDateFormat("HH:mm").format(date);
    }

    /** With seconds: the backups are told apart by this text. */
    public static String timestampToStr(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
    }

    /** The last millisecond of the date's day. */
    public static Date getMaxHour(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** 1 when a is later than b, -1 when earlier, 0 when equal. */
    public static int compare(Date a, Date b) {
        return Integer.signum(a.compareTo(b));
    }
}
