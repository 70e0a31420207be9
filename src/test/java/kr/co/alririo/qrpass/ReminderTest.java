/*
 * Checks how saved work policies become weekly reminder alarms, and what a reminder does when it
 * fires. Tests either set preferences directly or click through the settings drawer. They then
 * read Robolectric's shadow AlarmManager and compare each alarm's request code and trigger second
 * with values computed here by next and expected. An id is a weekday digit times 100000 plus the
 * time as hhmm, with Sunday as 1, so Monday 09:00 is 200900. Fired alarms are delivered by idling
 * the main looper, and the posted notifications are read through the inherited notifications
 * helper.
 */
package kr.co.alririo.qrpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.util.AlarmUtils;
import kr.co.alririo.qrpass.util.CommonUtility;

/** Check-in and check-out reminders, and the rules they rest on. */
public class ReminderTest extends AppTest {

    /**
     * Every test shares this application and its shadow alarm manager, so alarmTimes and alarm see
     * whatever the code under test scheduled.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Each scheduled alarm's id (its request code) and the second it goes off. */
    private Map<Integer, Long> alarmTimes() {
        // Sorted ids make failure messages easy to read; map equality itself ignores order.
        Map<Integer, Long> times = new TreeMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Trigger times are cut to whole seconds to match next, which works in epoch seconds.
            // An alarm with a repeated request code replaces the earlier entry.
            times.put(shadowOf(alarm.operation).getRequestCode(), alarm.triggerAtTime / 1000);
        }
        return times;
    }

    /** The second of the next reminder, strictly after now, for this weekday and time. */
    private static long next(DayOfWeek day, int hour, int minute, int before) {
        LocalDateTime now = LocalDateTime.now();
        // nextOrSame keeps today if it is the right weekday. The minutes before are taken off
        // after the time is set, so Monday 09:00 with 90 before gives 07:30 that Monday.
        LocalDateTime time = now.with(TemporalAdjusters.nextOrSame(day)).withHour(hour).withMinute(minute)
                .withSecond(0).withNano(0).minusMinutes(before);
        // A moment that is now or already past moves one week on, so the result is always strictly
        // in the future; it is converted in the system time zone.
        return (time.isAfter(now) ? time : time.plusWeeks(1)).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** The alarms the seed's policies for 홍길동 give: 본사 Mon-Fri 09:00-18:00, 재택근무 Sat 10:00-15:00. */
    private static Map<Integer, Long> expected(int before) {
        Map<Integer, Long> times = new TreeMap<>();
        for (DayOfWeek day : DayOfWeek.values()) {
            // DayOfWeek numbers Monday 1 to Sunday 7; value % 7 + 1 turns that into Sunday 1
            // through Saturday 7. For Monday, 1 % 7 + 1 = 2, so 09:00 gives 2 * 100000 + 900 =
            // 200900.
            int week = day.getValue() % 7 + 1;
            if (day == DayOfWeek.SATURDAY) {
                // Saturday takes the 10:00 and 15:00 times, Sunday takes none, and every other day
                // takes 09:00 and 18:00.
                times.put(week * 100000 + 1000, next(day, 10, 0, before));
                times.put(week * 100000 + 1500, next(day, 15, 0, before));
            } else if (day != DayOfWeek.SUNDAY) {
                times.put(week * 100000 + 900, next(day, 9, 0, before));
                times.put(week * 100000 + 1800, next(day, 18, 0, before));
            }
        }
        return times;
    }

    /**
     * Builds one policy as JSON text in the shape the tests put into policyList. Only the place,
     * days, times and end date vary, and the start date is fixed. Days are Korean weekday letters,
     * and times and dates are digits without separators.
     */
    private static String policy(String place, String days, String start, String end, String endDate) {
        return "{\"ACCESS_POLICY\":\"근무\",\"ACCESS_PLACE\":\"" + place + "\",\"ETC_INFO\":\"\",\"START_DT_DATE\":\"20240101\","
                + "\"END_DT_DATE\":\"" + endDate + "\",\"START_DT_TIME\":\"" + start + "\",\"END_DT_TIME\":\"" + end
                + "\",\"DAY_OF_WEEK\":\"" + days + "\"}";
    }

    /** The phone starts up again. */
    private void boot() {
        // Idling the main looper after the broadcast lets the boot receiver run before the test
        // looks at the alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        // Failing with the id gives a clear message instead of a null pointer later.
        throw new AssertionError("no alarm " + id);
    }

    @Test
    public void inOutSwitchAndReminderTimeSetAReminderForEachWeekdayAndTime() throws Exception {
        MainActivity main = openSettings("ALRI", "01012345678");
        SettingsTest.row(main, SettingsTest.NOTIFICATIONS).performClick();
        View contents = SettingsTest.row(main, SettingsTest.NOTIFICATIONS + 1);

        // Turning the in-out switch on saves it and schedules a reminder for each weekday and
        // time, with no minutes before at first.
        contents.findViewById(R.id.in_out_switch).performClick();
        assertTrue(PrefsharedManager.getBoolean(app, "inOutSwitchValue", false));
        assertEquals(expected(0), alarmTimes());

        // The time_button_05 button saves 30 as notificationBefore and moves every alarm 30
        // minutes earlier.
        contents.findViewById(R.id.time_button_05).performClick();
        assertEquals(30, PrefsharedManager.getInt(app, "notificationBefore", 0));
        assertEquals(expected(30), alarmTimes());

        // Firing Monday's 09:00 check-in reminder posts one notification that names the place and
        // the 30 minutes.
        alarms.fireAlarm(alarm(200900));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("QR Pass: 본사 Check In 30분 전입니다."), notifications());

        // Switching off again removes every alarm.
        contents.findViewById(R.id.in_out_switch).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootRegistersTheRemindersAgainOnlyWithTheSwitchOnAndPoliciesSaved() {
        // A single Monday policy, 09:00 to 18:00, whose end date lies far ahead.
        String policies = "[" + policy("본사", "월", "0900", "1800", "20991231") + "]";
        PrefsharedManager.setString(app, "policyList", policies);
        // The switch is still off here, so boot schedules nothing even though a policy is saved.
        boot();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With the switch on but an empty policy list, boot still schedules nothing.
        PrefsharedManager.setString(app, "policyList", "");
        PrefsharedManager.setBoolean(app, "inOutSwitchValue", true);
        boot();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        PrefsharedManager.setString(app, "policyList", policies);
        // Only with both set does boot schedule the check-in and check-out reminders, each for the
        // next Monday.
        boot();
        Map<Integer, Long> monday = new TreeMap<>();
        monday.put(200900, next(DayOfWeek.MONDAY, 9, 0, 0));
        monday.put(201800, next(DayOfWeek.MONDAY, 18, 0, 0));
        assertEquals(monday, alarmTimes());
    }

    @Test
    public void remindersAtTheSameWeekdayAndTimeAreGroupedUnderTheFirstPlace() {
        // The messages show 90 minutes as 1시간, whole hours only, while the alarm itself is still
        // set 90 minutes early, as the last assert checks.
        PrefsharedManager.setInt(app, "notificationBefore", 90);
        // All three policies share Monday 09:00 and two of them share Monday 18:00. The second
        // policy also has its own 17:00 end and a Tuesday.
        PrefsharedManager.setString(app, "policyList", "[" + policy("본사", "월", "0900", "1800", "20991231") + ","
                + policy("성수 물류센터", "월화", "0900", "1700", "20991231") + "," + policy("재택근무", "월", "0900", "1800", "20991231") + "]");
        CommonUtility.alarmRegister_all(app);

        Map<Integer, String> messages = new TreeMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            int id = intent.getIntExtra("notification_id", 0);
            // The request code is also carried in the intent as notification_id, so the receiver
            // and the alarm manager name each reminder alike.
            assertEquals(id, shadowOf(alarm.operation).getRequestCode());
            // Every reminder repeats weekly.
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
            // Message and end date are joined so one map checks both; end_date is the policy's end
            // date followed by its end time, in yyyyMMddHHmm form.
            messages.put(id, intent.getStringExtra("message") + " " + intent.getStringExtra("end_date"));
        }
        Map<Integer, String> expected = new TreeMap<>();
        // A shared slot names the first place and counts the others, and takes that place's end
        // date. Monday 09:00 has three policies, giving 외 2곳, and Monday 18:00 has two, giving 외
        // 1곳.
        expected.put(200900, "본사 외 2곳 Check In 1시간 전입니다. 209912311800");
        expected.put(201800, "본사 외 1곳 Check Out 1시간 전입니다. 209912311800");
        // Monday 17:00 and both Tuesday times belong to the second policy alone, so it is named
        // without a count.
        expected.put(201700, "성수 물류센터 Check Out 1시간 전입니다. 209912311700");
        expected.put(300900, "성수 물류센터 Check In 1시간 전입니다. 209912311700");
        expected.put(301700, "성수 물류센터 Check Out 1시간 전입니다. 209912311700");
        assertEquals(expected, messages);
        // 90 minutes before Monday 09:00 puts the trigger at 07:30.
        assertEquals(next(DayOfWeek.MONDAY, 9, 0, 90), alarmTimes().get(200900).longValue());
    }

    @Test
    public void theNearestReminderNamesThePlaceAndEndOfItsOwnPolicy() {
        PrefsharedManager.setString(app, "policyList", "[" + policy("본사", "일월화수목금토", "0900", "1800", "20991231") + ","
                + policy("재택근무", "토", "0901", "1801", "20981231") + "]");
        // Only the nearest reminder is wanted here; the test reads the next scheduled alarm.
        CommonUtility.alarmRegister_nearDate(app);

        Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // 재택근무 is the nearest only in the minute after 본사's own Saturday times.
        boolean home = intent.getIntExtra("notification_id", 0) % 100 == 1;
        assertTrue(intent.getStringExtra("message").startsWith(home ? "재택근무 " : "본사 "));
        // The end date must come from the same policy as the place: 20981231 and 1801 for the
        // second, 20991231 and 1800 for the first.
        assertEquals(home ? "209812311801" : "209912311800", intent.getStringExtra("end_date"));
    }

    @Test
    public void nextOccurrenceIsTheNearestOneStrictlyAfterNow() {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // Uses the current hour and minute with seconds at zero, so today's occurrence is already
        // past and must land a week ahead.
        int hour = calendar.get(Calendar.HOUR_OF_DAY), minute = calendar.get(Calendar.MINUTE);
        int[] week = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
        Date[] dates = CommonUtility.getAfterDate(week, hour, minute);
        // The four-argument form takes minutes before. The result plus 45 minutes must fall on the
        // same weekday, hour and minute, so the subtraction happens after the weekday and time are
        // chosen.
        Date[] earlier = CommonUtility.getAfterDate(week, hour, minute, 45);
        for (int i = 0; i < week.length; i++) {
            for (Date date : new Date[] {dates[i], new Date(earlier[i].getTime() + 45 * 60000)}) {
                calendar.setTime(date);
                assertEquals(week[i], calendar.get(Calendar.DAY_OF_WEEK));
                assertEquals(hour * 60 + minute, calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
                assertEquals(0, calendar.get(Calendar.SECOND));
            }
            // Both kinds must lie after now and no more than seven days ahead.
            assertTrue(dates[i].getTime() > now && dates[i].getTime() <= now + 7 * AlarmManager.INTERVAL_DAY);
            assertTrue(earlier[i].getTime() > now && earlier[i].getTime() <= now + 7 * AlarmManager.INTERVAL_DAY);
        }
    }

    @Test
    public void aFiredReminderPostsUntilItsEndDateThenCancelsItself() {
        // An end date one minute in the past, in the same yyyyMMddHHmm form the reminders carry.
        String minuteAgo = new java.text.SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() - 60000));
        Intent ended = new Intent(ParameterConstants.intentAlarm).putExtra("notification_id", 1).putExtra("message", "끝난 알림").putExtra("end_date", minuteAgo);
        Intent current = new Intent(ParameterConstants.intentAlarm).putExtra("notification_id", 2).putExtra("message", "오늘 알림").putExtra("end_date", "209912311800");
        // Both reminders are due now and differ only in their end dates.
        AlarmUtils.addAlarm(app, ended, 1, System.currentTimeMillis(), true);
        AlarmUtils.addAlarm(app, current, 2, System.currentTimeMillis(), true);

        alarms.fireAlarm(alarm(1));
        alarms.fireAlarm(alarm(2));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the reminder whose end date is still ahead posts, and the ended one cancels its own
        // alarm, so id 2 alone stays scheduled.
        assertEquals(List.of("QR Pass: 오늘 알림"), notifications());
        assertEquals(List.of(2), new ArrayList<>(alarmTimes().keySet()));
    }

    @Test
    public void alarmUtilsRemembersEveryIdAndCancelsThemAll() {
        Intent intent = new Intent(ParameterConstants.intentAlarm);
        long later = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;
        // 200900 is added twice to check that an id is remembered only once.
        for (int id : new int[] {200900, 201800, 200900, 701000}) {
            AlarmUtils.addAlarm(app, intent, id, later, true);
        }
        AlarmUtils.cancelAlarm(app, intent, 201800);
        // alarmIds lists the ids comma-separated in the order they were first added, without the
        // duplicate or the cancelled one.
        assertEquals("200900,701000", PrefsharedManager.getString(app, "alarmIds"));
        assertEquals(List.of(200900, 701000), new ArrayList<>(alarmTimes().keySet()));

        // Cancelling all with a new intent of the same action removes every alarm and leaves
        // alarmIds empty.
        AlarmUtils.cancelAllAlarms(app, new Intent(ParameterConstants.intentAlarm));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", PrefsharedManager.getString(app, "alarmIds"));
    }
}
