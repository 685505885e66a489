package br.com.allavio.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilTest {

    private static Date date(int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute, second);
        return c.getTime();
    }

    @Test
    public void getMaxHourIsTheLastMillisecondOfTheSameDay() {
        Date max = DateUtil.getMaxHour(date(10, 8, 30, 0));
        assertTrue(max.after(date(10, 23, 59, 59)));
        assertEquals(date(11, 0, 0, 0).getTime() - 1, max.getTime());
    }

    @Test
    public void compareGivesOneOnlyWhenTheFirstIsLater() {
        Date a = new Date(1000_000L);
        // callers test "== 1", so a large difference must still give exactly 1
        assertEquals(1, DateUtil.compare(new Date(a.getTime() + 86_400_000L * 400), a));
        assertNotEquals(1, DateUtil.compare(a, new Date(a.getTime() + 1)));
        assertNotEquals(1, DateUtil.compare(a, new Date(a.getTime())));
    }

    @Test
    public void dayTextIgnoresTheTimeAndTimestampKeepsTheSeconds() {
        // "synced today" compares dateToStr texts; backups are told apart by timestampToStr
        assertEquals(DateUtil.dateToStr(date(10, 0, 0, 0)), DateUtil.dateToStr(date(10, 23, 59, 0)));
        assertNotEquals(DateUtil.dateToStr(date(10, 0, 0, 0)), DateUtil.dateToStr(date(11, 0, 0, 0)));
        assertNotEquals(DateUtil.timestampToStr(date(10, 8, 30, 1)), DateUtil.timestampToStr(date(10, 8, 30, 2)));
        assertEquals("08:30", DateUtil.timeToStr(date(10, 8, 30, 1)));
    }
}
