/*
 * Produces a device identifier string, first making sure READ_PHONE_STATE is held on Android 6 and
 * above. When checkPhoneStatePermission returns false, getDeviceId returns "DEVICE_ID_ERROR" at
 * once and stores nothing, so a caller should call it again once the permission is granted. With
 * the permission it tries the telephony id, then the Wi-Fi MAC, then the secure Android id, and
 * saves the result in the preferences.
 */
package tools;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zallemex.carlovers.G;
import com.zallemex.carlovers.R;

public class DeviceIdHelper {
	/**
	 * Each later source is tried only while the value so far is null, and the result is never
	 * null, since every failure ends as "DEVICE_ID_ERROR".
	 */
	public static String getDeviceId(final Context context) {
		String _deviceId = "DEVICE_ID_ERROR";

		if (checkPhoneStatePermission(context)) {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			_deviceId = tm.getDeviceId();

			if (_deviceId == null) {
				WifiManager m_wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				String m_wlanMac = m_wm.getConnectionInfo().getMacAddress();
				// From Android 6 on every app is given this same placeholder, which names no device.
				if (!"02:00:00:00:00:00".equals(m_wlanMac))
					_deviceId = m_wlanMac;
			}

			if (_deviceId == null) {
				_deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			// A secure id equal to this fixed value, or a null one, sends the lookup back to the
			// telephony service for one more try.
			if ("9774d56d682e549c".equals(_deviceId) || _deviceId == null) {
				_deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			}


			// Saved under "IMEI" whichever source supplied it; the error text is saved too when
			// every source failed.
			G.getPreferences().edit().putString("IMEI", _deviceId != null ? _deviceId : "DEVICE_ID_ERROR").apply();

			if (_deviceId == null) {
				_deviceId = "DEVICE_ID_ERROR";
			}
		}

		return _deviceId;
	}

	/**
	 * Returns true below Android 6, where permissions are granted at install. On 6 and above a
	 * missing permission always yields false and starts a request with code 100, either from the
	 * dialog's OK button or at once after a toast. The grant comes later through the activity's
	 * permission callback. The context must be an Activity, since it is cast to one.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean checkPhoneStatePermission(Context context) {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, Manifest.permission.READ_PHONE_STATE)) {
					final Activity activity = (Activity) context;
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.permition_popup, null);
					builder.setView(view);

					final AlertDialog dialog = builder.create();
					dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
					dialog.setCancelable(true);
					if (!activity.isFinishing()) dialog.show();

					view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityCompat.requestPermissions((Activity) context,
									new String[]{Manifest.permission.READ_PHONE_STATE},
									100);

							dialog.dismiss();
						}
					});

					AppUtils.applyTypefaces((ViewGroup) view);
				}
				else {
					AppUtils.showToastWithDuration(context.getString(R.string.access_denied), Toast.LENGTH_LONG);
					ActivityCompat.requestPermissions((Activity) context,
							new String[]{Manifest.permission.READ_PHONE_STATE},
							100);
				}
				result = false;
			}
		}

		return result;
	}
}
