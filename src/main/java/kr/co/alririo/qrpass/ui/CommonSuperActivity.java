package kr.co.alririo.qrpass.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.UUID;

/**
 * Base of every screen: the phone's id and the date text shown with a check in or out.
 */
public class CommonSuperActivity extends AppCompatActivity {

    /**
     * Builds a UUID from the Android id and, when READ_PHONE_STATE allows it, the device id and
     * SIM serial. Without the phone state the Android id alone still gives an id.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String GetDevicesUUID(Context context) {
        String deviceId = "";
        String simSerial = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = String.valueOf(telephonyManager.getDeviceId());
            simSerial = String.valueOf(telephonyManager.getSimSerialNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String androidId = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        UUID uuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | (simSerial.hashCode() & 0xffffffffL));
        return uuid.toString();
    }

    /**
     * "201807301805" (YYYYMMDDHHMI) gives "2018-07-30 18:05". A value that can't be read is
     * returned as it is.
     */
    public String dateConvert(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat("yyyyMMddHHmm").parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
