/*
 * Static helpers for a device-bound app: a persisted device identifier, permission checks,
 * notifications and, mainly, scheduling weekly check-in and check-out reminder alarms from a
 * stored JSON policy list. The alarm paths parse "HHmm" times and weekday characters into Calendar
 * values, find the next occurrence after now (optionally shifted earlier by a stored lead time),
 * build a message and hand an Intent carrying notification_id, message and end_date to
 * AlarmUtils.addAlarm. Alarm IDs are packed as weekday*100000 + hour*100 + minute, so each weekday
 * and minute pair maps to one ID. The uuid field is shared process-wide state that getUUID fills
 * lazily from preferences.
 */
package kr.co.alririo.qrpass.util;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kr.co.alririo.qrpass.R;
import kr.co.alririo.qrpass.manager.LockService;
import kr.co.alririo.qrpass.manager.PrefsharedManager;
import kr.co.alririo.qrpass.server.ParameterConstants;
import kr.co.alririo.qrpass.ui.InitActivity;
import kr.co.alririo.qrpass.ui.MainActivity;
import kr.co.alririo.qrpass.ui.SplashActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class CommonUtility {
	/**
	 * Request code passed to requestPermissions, so the permission result callback can recognise
	 * this request.
	 */
	public static final int PERMISSION_REQUEST = 1011;
	/**
	 * Process-wide cache of the device identifier; null until the first getUUID call.
	 */
	private static String uuid = null;

	/**
	 * Returns the cached value, else the stored preference, else a new random UUID that is stored
	 * before returning, so later runs read back the same value until preferences are cleared.
	 */
	public static String getUUID(Context mContext){
		if (TextUtils.isEmpty(uuid)){
			uuid = PrefsharedManager.getString(mContext, "uuid");
			if (TextUtils.isEmpty(uuid)){
				uuid = UUID.randomUUID().toString();
				PrefsharedManager.setString(mContext, "uuid", uuid);
			}
		}
		DebugLog.e("uuid : " + uuid);
		return uuid;
	}

	/**
	 * Builds a 16-character string from fixed slices of a 36-character UUID string: 10 chars from
	 * 20..29, then index 35, then 31..34, then index 30. A shorter input throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getDeviceIdEncryptKey(String uuid)
	{
		return uuid.substring(20, 30) + uuid.substring(35, 36) + uuid.substring(31, 35) + uuid.substring(30,31);
	}

	/**
	 * Joins app alias, current version and device model with semicolons.
	 */
	public static String getDeviceAlias()
	{
		return ParameterConstants.appAlias + ";" + ParameterConstants.currentVersion + ";" + Build.MODEL;
	}

	/**
	 * Returns the versionName of this package, or an empty string if the package lookup fails.
	 */
	public static String getVersion(Context context)
	{
		PackageInfo packageInfo;
		String version = "";
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Installation is inferred from whether getApplicationInfo throws NameNotFoundException for
	 * the given package name.
	 */
	public static boolean isCheckInstalled(Context mContext, String packagename) {
		boolean installed = false;	//default false
		
		try {
			mContext.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		} 
		
		return installed;
	}

	/**
	 * Reads each stored flag before acting on it, because removeAllPreferences at the end would
	 * erase the flags that decide what must be torn down.
	 */
	public static void logout(Context context) {

		// Only when reminders were switched on are all alarms for the intentAlarm action
		// cancelled.
		ParameterConstants.inOutSwitchValue = PrefsharedManager.getBoolean(context, "inOutSwitchValue", false);

		if (ParameterConstants.inOutSwitchValue)
		{
			AlarmUtils.cancelAllAlarms(context, new Intent(ParameterConstants.intentAlarm));
			ParameterConstants.inOutSwitchValue = false;
		}

		// Only when the lock-screen option was on is LockService stopped.
		ParameterConstants.lockScreenValue = PrefsharedManager.getBoolean(context, "lock_screen", false);

		if (ParameterConstants.lockScreenValue)
		{
			context.stopService(new Intent(context, LockService.class));
			ParameterConstants.lockScreenValue = false;
		}

		// Clearing runs last so the checks above still see the saved settings.
		PrefsharedManager.removeAllPreferences(context);
	}

	/**
	 * Returns true only when camera and both location permissions are already granted; otherwise
	 * it requests just the missing ones and returns false, and the outcome arrives later through
	 * the permission result callback with PERMISSION_REQUEST.
	 */
	public static boolean checkPermission(Activity activity){

		boolean aCamera = checkCameraPermission(activity);
		boolean aLocation = checkLocationPermission(activity);

		boolean isPerGrant = true;

		List<String> reqPermission = new ArrayList<>();
		if (!aCamera){
			reqPermission.add(Manifest.permission.CAMERA);
		}
		if (!aLocation) {
			// Fine and coarse location are requested together because checkLocationPermission
			// needs both.
			reqPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
			reqPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (reqPermission.size() > 0){
			String[] perList = new String[reqPermission.size()];
			reqPermission.toArray(perList);
			ActivityCompat.requestPermissions(activity, perList, PERMISSION_REQUEST );
			isPerGrant = false;
		}

		return isPerGrant;
	}

	public static boolean checkCameraPermission(Activity activity){
		int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkLocationPermission(Activity activity){
		return (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Plays the camera shutter click only in normal ringer mode; silent or vibrate mode, or a
	 * missing AudioManager, falls back to vibration.
	 */
	public static void playShutterSound(Context c) {
		AudioManager aManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

		if (aManager != null && aManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			MediaActionSound sound = new MediaActionSound();
			sound.play(MediaActionSound.SHUTTER_CLICK);
		} else {
			Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);

			if (v != null) {
				// Vibrate for 500 milliseconds
				v.vibrate(500);
			}
		}

	}

	/**
	 * Uses the app name as the title.
	 */
	public static void setNotification(Context context, String message){
		final String title = context.getString(R.string.app_name);
		setNotification(context, title, message);
	}

	/**
	 * The tap target follows the activity recorded in ROOT_ACTIVITY, so a tap reopens the screen
	 * currently at the root rather than always restarting from the splash screen.
	 */
	public static void setNotification(Context context, String title , String message) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent _intent = null;

		DebugLog.e("ParameterConstants.ROOT_ACTIVITY : " + ParameterConstants.ROOT_ACTIVITY);

		switch (ParameterConstants.ROOT_ACTIVITY){
			// NONE opens SplashActivity without SINGLE_TOP, so a fresh instance is launched.
			case NONE:
				_intent = new Intent(context, SplashActivity.class);
				break;
			case SPLASH:
				_intent = new Intent(context, SplashActivity.class);
				// SINGLE_TOP reuses the activity if it is already on top instead of stacking a
				// copy.
				_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			case INIT:
				_intent = new Intent(context, InitActivity.class);
				_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			case MAIN:
				_intent = new Intent(context, MainActivity.class);
				_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;

		}

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if(pm!=null)
		{
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it
			// on briefly after the immediate release, so the screen lights up without a lock being
			// held.
			PowerManager.WakeLock wakelock =
					pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "");
			wakelock.acquire();
			wakelock.release();
		}

		// Request code 0 and no flags, so every notification shares the same PendingIntent slot
		// for this target.
		PendingIntent pendingIntent= PendingIntent.getActivity(context, 0, _intent, 0);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setContentIntent(pendingIntent)
				.setPriority(Notification.PRIORITY_HIGH)
				.setAutoCancel(true);

		// On Android O and later the builder is tied to the notificationChannelId channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			DebugLog.e("Version O ParameterConstants.notificationChannelId ! : " + ParameterConstants.notificationChannelId);

			builder.setChannelId(ParameterConstants.notificationChannelId);
		}

		// ID is epoch seconds as int, so notifications posted within the same second share an ID
		// and the later one replaces the earlier.
		int notificationID = (int)(System.currentTimeMillis()/1000L);

		notificationManager.notify(notificationID, builder.build());
	}

	/**
	 * Maps each character of the string to a Calendar weekday constant, keeping order and length;
	 * e.g. "월수" gives {MONDAY, WEDNESDAY} = {2, 4}. Any other character leaves 0 in its slot.
	 */
	public static int[] getDayOfWeek(String week){
		char[] _week = week.toCharArray();
		int[] convertWeek = new int[_week.length];
		for (int i = 0; i < convertWeek.length; i++){
			switch (_week[i]){
				case '일' :
					convertWeek[i] = Calendar.SUNDAY;
					break;
				case '월' :
					convertWeek[i] = Calendar.MONDAY;
					break;
				case '화' :
					convertWeek[i] = Calendar.TUESDAY;
					break;
				case '수' :
					convertWeek[i] = Calendar.WEDNESDAY;
					break;
				case '목' :
					convertWeek[i] = Calendar.THURSDAY;
					break;
				case '금' :
					convertWeek[i] = Calendar.FRIDAY;
					break;
				case '토' :
					convertWeek[i] = Calendar.SATURDAY;
					break;
			}
		}

		return convertWeek;
	}

	/**
	 * Same mapping for a single-character string; any other string returns 0.
	 */
	public static int stringWeekToInt(String week){
		int day = 0;

		switch (week){
			case "일" :
				day = Calendar.SUNDAY;
				break;
			case "월" :
				day = Calendar.MONDAY;
				break;
			case "화" :
				day = Calendar.TUESDAY;
				break;
			case "수" :
				day = Calendar.WEDNESDAY;
				break;
			case "목" :
				day = Calendar.THURSDAY;
				break;
			case "금" :
				day = Calendar.FRIDAY;
				break;
			case "토" :
				day = Calendar.SATURDAY;
				break;
		}

		return day;
	}


	/**
	 * For each weekday, sets that day in the current calendar week at hourOfDay:minute:00 and
	 * pushes it a week ahead if it is not after now. E.g. now Wednesday 10:00 and week {MONDAY} at
	 * 09:00 gives next Monday 09:00. Milliseconds keep the current instant's value.
	 */
	public static Date[] getAfterDate(@NonNull int[] week, int hourOfDay, int minute)
	{
		Date date;
		Date [] resultDate;

		Calendar calendar = Calendar.getInstance();
		Date nowDate = calendar.getTime();

		resultDate = new Date[week.length];

		for (int i = 0 ; i < resultDate.length ; i++)
		{
			// A fresh Calendar per entry so an earlier +7 day shift does not carry into the next
			// weekday.
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE,minute);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.DAY_OF_WEEK, week[i]);

			date = calendar.getTime();

			// Equal to now counts as past, so an alarm is never scheduled for this exact instant.
			if (nowDate.getTime() >= date.getTime())
			{
				calendar.add(Calendar.DATE,7);
			}

			resultDate[i] = calendar.getTime();

		}

		return resultDate;
	}

	/**
	 * Same as the other overload, but the target is moved beforeMinute minutes earlier before the
	 * past-or-future test; e.g. Monday 09:00 with 30 gives Monday 08:30, which may cross into the
	 * previous day.
	 */
	public static Date[] getAfterDate(@NonNull int[] week, int hourOfDay, int minute, int beforeMinute)
	{
		Date date;
		Date [] resultDate;

		Calendar calendar = Calendar.getInstance();
		Date nowDate = calendar.getTime();

		resultDate = new Date[week.length];

		for (int i = 0 ; i < resultDate.length ; i++)
		{
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE,minute);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.DAY_OF_WEEK, week[i]);
			calendar.setTimeInMillis(calendar.getTimeInMillis() - (beforeMinute*60*1000));

			date = calendar.getTime();

			if (nowDate.getTime() >= date.getTime())
			{
				calendar.add(Calendar.DATE,7);
			}
			resultDate[i] = calendar.getTime();

		}

		return resultDate;
	}

	/**
	 * Single-weekday form of the lead-time overload, used for the grouped alarms in
	 * alarmRegister_all.
	 */
	private static Date getDate(int week, int hourOfDay, int minute, int beforeMinute)
	{
		Date date;

		Calendar calendar = Calendar.getInstance();
		Date nowDate = calendar.getTime();

		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE,minute);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.DAY_OF_WEEK, week);
		calendar.setTimeInMillis(calendar.getTimeInMillis() - (beforeMinute*60*1000));

		date = calendar.getTime();

		if (nowDate.getTime() >= date.getTime())
		{
			calendar.add(Calendar.DATE,7);
		}

		return calendar.getTime();
	}

	/**
	 * Reschedules the given alarm time one week later, deriving its ID from the new weekday, hour
	 * and minute; e.g. Monday 09:30 gives 2*100000 + 930 = 200930.
	 */
	public static void alarmRegisterNextWeek(Context context, String endDate, String message, long date)
	{
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(date);
		calendar.add(Calendar.DATE,7);

		int week = calendar.get(Calendar.DAY_OF_WEEK);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// hour*100 + minute stays below 2400, well under 100000, so the weekday digit never
		// overlaps the time part.
		int notificationId = (week * 100000) + (hour * 100) + (minute);

		Intent intent = new Intent(ParameterConstants.intentAlarm);

		intent.putExtra("notification_id", notificationId);
		intent.putExtra("message", message);
		intent.putExtra("time", calendar.getTimeInMillis());
		intent.putExtra("end_date", endDate);

		AlarmUtils.addAlarm(context, intent, notificationId, calendar.getTimeInMillis(), false);
	}

	/**
	 * Same as alarmRegisterNextWeek but one hour later, so the weekday and ID can change when the
	 * hour crosses midnight.
	 */
	public static void alarmRegisterNext(Context context, String endDate, String message, long date)
	{
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(date);
		calendar.add(Calendar.HOUR, 1);

		int week = calendar.get(Calendar.DAY_OF_WEEK);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		int notificationId = (week * 100000) + (hour * 100) + (minute);

		Intent intent = new Intent(ParameterConstants.intentAlarm);

		intent.putExtra("notification_id", notificationId);
		intent.putExtra("message", message);
		intent.putExtra("time", calendar.getTimeInMillis());
		intent.putExtra("end_date", endDate);

		AlarmUtils.addAlarm(context, intent, notificationId, calendar.getTimeInMillis(), false);
	}

	/**
	 * Registers six alarms for today at 14:00, 14:10 up to 14:50, using the current date even if
	 * those times have passed.
	 */
	public static void alarmRegisterTest(Context context)
	{
		Calendar calendar = Calendar.getInstance();

		int hour	= 14;
		int minute	= 0;

		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.SECOND, 0);

		for (int i = 0 ; i < 6 ; i ++) {
			calendar.set(Calendar.MINUTE, i * 10);

			int weekday = calendar.get(Calendar.DAY_OF_WEEK);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);

			DebugLog.e("gom?? calendar.getTime() : " + calendar.getTime());

			int notificationId = (weekday * 100000) + (hour * 100) + (minute);

			Intent intent = new Intent(ParameterConstants.intentAlarm);

			intent.putExtra("notification_id", notificationId);
			intent.putExtra("message", "TEST ! ");
			intent.putExtra("time", calendar.getTimeInMillis());
			intent.putExtra("end_date", "201807301800");

			AlarmUtils.addAlarm(context, intent, notificationId, calendar.getTimeInMillis(), false);
		}


	}

	/**
	 * Parses time as "HHmm", moves it before minutes earlier and schedules one alarm per weekday
	 * in week. E.g. "0930" with before 45 gives 570 - 45 = 525, so 08:45.
	 */
	public static void alarmRegister(Context context, String week, String time, String endDate, int before,String type)
	{

		String strHour 		= time.substring(0,2);
		String strMinute 	= time.substring(2,4);

		int hour 	= Integer.parseInt(strHour);
		int minute 	= Integer.parseInt(strMinute);
		int totalMinute = (hour*60) + minute;

		totalMinute = totalMinute - before;

		// The shift is clamped at midnight of the same day instead of rolling into the previous
		// day.
		if (totalMinute < 0){
			totalMinute  = 0;
		}

		hour    = totalMinute / 60;
		minute  = totalMinute % 60;

		String message;

		if (before > 0) {
			// Lead times of an hour or more are reported in whole hours only, so 90 reads as 1
			// hour; shorter ones are reported in minutes.
			int beforeHour = before/60;
			if (beforeHour > 0){
				message     = type + " " + beforeHour +"시간 전입니다.";
			} else {
				int beforeMinute = before % 60;
				message     = type + " " + beforeMinute +"분 전입니다.";
			}
		} else {
			message     = type + " 시간 입니다.";
		}

		int[] dayOfWeek = getDayOfWeek(week);
		// The hour and minute are already shifted, so the overload without a lead time is used
		// here.
		Date[] afterDate = getAfterDate(dayOfWeek, hour, minute);
		int alarmId;
		for (int i = 0 ; i < afterDate.length; i++)
		{
			// The ID is built from the shifted time, so the same weekday and shifted minute always
			// reuses one alarm slot.
			alarmId         = (dayOfWeek[i] * 100000) + (hour * 100) + (minute);
			DebugLog.e(" afterDate[ " + i + " ] : " + afterDate[i] + "   , notificationId : " + alarmId + " ,  endDate : " + endDate);
			Intent intent   = new Intent(ParameterConstants.intentAlarm);
			intent.putExtra("notification_id", alarmId);
			intent.putExtra("message", message);
			intent.putExtra("time", afterDate[i].getTime());
			intent.putExtra("end_date", endDate);

			AlarmUtils.addAlarm(context, intent, alarmId, afterDate[i].getTime(), false);
		}
	}



	/**
	 * Rebuilds every reminder from the stored policy list: one check-in entry at the start time
	 * and one check-out entry at the end time for each weekday of each policy, merges entries with
	 * the same weekday and time, then schedules one alarm per remaining entry, shifted by the
	 * stored lead time.
	 */
	public static void alarmRegister_all(final Context context)
	{
		String policyList = PrefsharedManager.getString(context, "policyList");

		Intent intent;
		JSONArray jArray;
		String startDate, startTime, endDate, endTime, week, place;

		if (!TextUtils.isEmpty(policyList))
		{
			// All work sits in one try, so a malformed policy or missing key stops registration
			// for every later entry as well.
			try {
				List<Alarm> checkList = new ArrayList<Alarm>();

				jArray = new JSONArray(policyList);
				for (int i = 0; i < jArray.length(); i++) {

					startDate= jArray.getJSONObject(i).getString("START_DT_DATE");
					startTime= jArray.getJSONObject(i).getString("START_DT_TIME");

					endTime	= jArray.getJSONObject(i).getString("END_DT_TIME");
					week	= jArray.getJSONObject(i).getString("DAY_OF_WEEK");
					endDate = jArray.getJSONObject(i).getString("END_DT_DATE");
					place 	= jArray.getJSONObject(i).getString("ACCESS_PLACE");

					int[] dayOfWeek = getDayOfWeek(week);

					for (int j = 0; j < dayOfWeek.length; j++) {
						Alarm inAlarm 		= new Alarm();
						inAlarm.type 		= ParameterConstants.checkIn;
						inAlarm.week 		= dayOfWeek[j];
						// endDate and endTime are concatenated into one string carried as
						// end_date.
						inAlarm.endDate 	= endDate + endTime;
						inAlarm.date 		= startDate;
						inAlarm.time 		= startTime;
						inAlarm.place 		= place;

						Alarm outAlarm 		= new Alarm();
						outAlarm.type 		= ParameterConstants.checkOut;
						outAlarm.week 		= dayOfWeek[j];
						outAlarm.endDate 	= endDate + endTime;
						outAlarm.date 		= endDate;
						outAlarm.time 		= endTime;
						outAlarm.place 		= place;

						checkList.add(inAlarm);
						checkList.add(outAlarm);
					}

				}


				// Grouping is by weekday and time only; type and place are ignored, so a check-in
				// and check-out at the same minute also merge.
				int alarmCount = checkList.size();

				// group alarms with the same weekday and time under the first one
				for (int i = 0 ; i < alarmCount; i++)
				{
					boolean isGrouped = false;
					for (int x = 0; x < alarmCount; x++)
					{
						// Skip i if an earlier leader already collected it, so a member never
						// gathers its own group.
						if(checkList.get(x).equalIndex.contains(i))
						{
							isGrouped = true;
							break;
						}
					}

					if (!isGrouped)
					{
						for (int j = 0 ; j < alarmCount ; j++)
						{
							if (i != j)
							{
								if (checkList.get(i).week == checkList.get(j).week)
								{
									if (checkList.get(i).time.equals(checkList.get(j).time))
									{
										// j joins i's group; since the match is symmetric, the
										// first index of each equal set becomes the leader and
										// collects all others.
										checkList.get(i).equalIndex.add(j);
									}
								}
							}
						}
					}

				}

				List<Alarm> resultList = new ArrayList<Alarm>();

				// Keeps only entries listed in no group, i.e. leaders and unmatched entries, so
				// each weekday and time is scheduled once.
				for (int i = 0 ; i < alarmCount ; i++)
				{
					boolean isGrouped = false;

					for (int j = 0 ; j < alarmCount ; j++)
					{
						if (checkList.get(j).equalIndex.contains(i))
						{
							isGrouped = true;
						}
					}

					if (!isGrouped)
					{
						resultList.add(checkList.get(i));
					}

				}

				int timeCheck;
				int hour;
				int minute;
				Date date;
				String location;

				int before = PrefsharedManager.getInt(context, "notificationBefore", 0);

				for (int i = 0 ; i < resultList.size() ; i++)
				{
					// The ID uses the unshifted policy time while the trigger time from getDate
					// includes the lead time.
					timeCheck	= getTotalMinute(resultList.get(i).time);
					hour 		= timeCheck/60;
					minute 		= timeCheck%60;

					date 		= getDate(resultList.get(i).week, hour, minute, before);

					int alarmId 	= (resultList.get(i).week * 100000) + (hour * 100) + (minute);

					DebugLog.e("date : " + date);

					DebugLog.e("type : " +resultList.get(i).type + " , place : " + resultList.get(i).place + " , endDate : " + resultList.get(i).endDate);

					int equalCount = resultList.get(i).equalIndex.size();

					// A leader with others in its group names its own place plus the count of
					// other places; e.g. two more entries gives a count of 2.
					if (equalCount > 0)
					{
						location = resultList.get(i).place + " 외 " + equalCount + "곳";
					} else {
						location = resultList.get(i).place;
					}

					String message;

					if (before > 0) {
						int beforeHour = before/60;
						if (beforeHour > 0){
							message     = location + " " + resultList.get(i).type + " " + beforeHour +"시간 전입니다.";
						} else {
							int beforeMinute = before % 60;
							message     = location + " " + resultList.get(i).type + " " + beforeMinute +"분 전입니다.";
						}
					} else {
						message     = location + " " + resultList.get(i).type + " 시간 입니다.";
					}

					DebugLog.e("notificationId : " + alarmId + " , message : " + message);

					intent	= new Intent(ParameterConstants.intentAlarm);

					intent.putExtra("notification_id", alarmId);
					intent.putExtra("message", message);
					intent.putExtra("end_date", resultList.get(i).endDate);

					AlarmUtils.addAlarm(context, intent, alarmId, date.getTime(),true);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}


	}

	/**
	 * Schedules only the soonest upcoming reminder across all policies, comparing each weekday's
	 * start and end occurrence, each shifted by the stored lead time.
	 */
	public static void alarmRegister_nearDate(Context context)
	{
		String policyList = PrefsharedManager.getString(context, "policyList");

		JSONArray jArray;

		if (!TextUtils.isEmpty(policyList))
		{
			try {
				jArray = new JSONArray(policyList);

				int length = jArray.length();

				int minute;
				int hour;
				Date date 			= null;
				Calendar calendar 	= Calendar.getInstance();

				long now = calendar.getTimeInMillis();
				long nearDelay;

				Date [] afterDate;

				String endDate, week, place, type, startTime, endTime;

				// Defaults used if no candidate is found; type, place and endDate stay empty.
				int notificationId  = 0;
				type				= "";
				endDate				= "";
				place				= "";
				week				= "";

				int before = PrefsharedManager.getInt(context, "notificationBefore", 0);

				if (length > 0) {
					for (int i = 0; i < length; i++) {
						startTime = jArray.getJSONObject(i).getString("START_DT_TIME");
						endTime = jArray.getJSONObject(i).getString("END_DT_TIME");
						week = jArray.getJSONObject(i).getString("DAY_OF_WEEK");
						String policyEndDate = jArray.getJSONObject(i).getString("END_DT_DATE") + jArray.getJSONObject(i).getString("END_DT_TIME");
						String policyPlace = jArray.getJSONObject(i).getString("ACCESS_PLACE");


						int startTotalMinute = getTotalMinute(startTime);
						int endTotalMinute = getTotalMinute(endTime);

						int[] dayOfWeek = getDayOfWeek(week);

						hour = startTotalMinute / 60;
						minute = startTotalMinute % 60;

						afterDate = getAfterDate(dayOfWeek, hour, minute,before);

						for (int j = 0 ; j < afterDate.length; j++)
						{
							// The first candidate seen seeds the running minimum.
							if (date == null)
							{
								date = afterDate[j];
							}
							nearDelay 		= date.getTime()-now;
							long delay = afterDate[j].getTime()-now;

							// Using <= means a later candidate with the same delay wins, so at
							// equal times a check-out replaces a check-in and a later policy
							// replaces an earlier one.
							if ( delay <= nearDelay)
							{
								date            = afterDate[j];
								// As in alarmRegister_all, the ID comes from the unshifted time,
								// not the shifted trigger time.
								notificationId  = (dayOfWeek[j] * 100000) + (hour * 100) + (minute);
								type            = ParameterConstants.checkIn;
								endDate			= policyEndDate;
								place			= policyPlace;
							}
						}

						hour = endTotalMinute / 60;
						minute = endTotalMinute % 60;
						afterDate = getAfterDate(dayOfWeek, hour, minute,before);

						for (int j = 0 ; j < afterDate.length; j++)
						{
							if (date == null)
							{
								date = afterDate[j];
							}

							nearDelay 		= date.getTime()-now;
							long delay = afterDate[j].getTime()-now;

							if ( delay <= nearDelay)
							{
								date = afterDate[j];
								notificationId  = (dayOfWeek[j] * 100000) + (hour * 100) + (minute);
								type            = ParameterConstants.checkOut;
								endDate			= policyEndDate;
								place			= policyPlace;
							}
						}

					}



					// Registration happens only when at least one policy exists.
					DebugLog.e(" nearDate : " + date + " , place : " + place + " , type : " + type + " , endDate : " + endDate);

					String message;

					if (before > 0) {
						int beforeHour = before/60;
						if (beforeHour > 0){
							message     = place + " " + type + " " + beforeHour +"시간 전입니다.";
						} else {
							int beforeMinute = before % 60;
							message     = place + " " + type + " " + beforeMinute +"분 전입니다.";
						}
					} else {
						message     = place + " " + type + " 시간 입니다.";
					}


					Intent intent   = new Intent(ParameterConstants.intentAlarm);
					intent.putExtra("notification_id", notificationId);
					intent.putExtra("message", message);
					intent.putExtra("end_date", endDate);
					AlarmUtils.addAlarm(context, intent, notificationId, date.getTime(),false);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Converts "HHmm" to minutes since midnight, e.g. "0930" gives 9*60 + 30 = 570. Needs at least
	 * four digit characters, else it throws.
	 */
	public static int getTotalMinute(String time)
	{
		String strHour = time.substring(0,2);
		String strMinute = time.substring(2,4);

		int hour 		= Integer.parseInt(strHour);
		int minute 		= Integer.parseInt(strMinute);
		int totalMinute = (hour*60) + minute;

		return totalMinute;
	}

	/**
	 * Default length is 64 characters.
	 */
	public static String createRandomString() {
		return createRandomString(64);
	}

	/**
	 * Each character is a random letter a to z (nextInt(26) + 97) turned to upper case, so the
	 * result holds only A to Z.
	 */
	public static String createRandomString(final int size) {
		final SecureRandom rg = new SecureRandom();
		final StringBuffer randomCode = new StringBuffer();

		for (int i = 0; i < size; i++) {
			randomCode.append(String.valueOf((char) (rg.nextInt(26) + 97)).toUpperCase());
		}

		return randomCode.toString();
	}

	/**
	 * Asks the Geocoder for up to 10 matches and returns the first line of the first one; returns
	 * null when the lookup throws IOException or finds nothing.
	 */
	public static String getAddressString(Context context, double latitude, double longitude)
	{
		Geocoder geocoder = new Geocoder(context);
		List<Address> list = null;

		try {
			list = geocoder.getFromLocation(latitude, longitude, 10);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (list == null) {
			return null;
		}

		if (list.size()==0) {
			return null;
		}
		Address addr = list.get(0);
		return addr.getAddressLine(0);
	}

	/**
	 * One scheduled reminder candidate; week holds a Calendar weekday and equalIndex lists the
	 * indices in checkList of other entries merged under this one.
	 */
	private static class Alarm {
		String type		= "";
		int week 		= 0;
		String endDate 	= "";
		String date 	= "";
		String time 	= "";
		String place 	= "";
		List<Integer> equalIndex = new ArrayList<>();
	}

}
