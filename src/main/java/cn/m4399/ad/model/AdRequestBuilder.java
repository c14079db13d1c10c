/*
 * Collects the parameters of one ad request into a string map whose values are JSON texts. Callers
 * set the slot and optional user targeting through the setters, and then buildParams serializes
 * four helper objects (user, app, the single ad slot and device), plus a udid extra and fixed
 * version strings. User and slot values stay in the inner objects until serialization. The
 * device's subscriber and equipment identifiers are read once, when the builder is created.
 * Screen, network, location, MAC and Android ID are read again on every build. All Android context
 * access goes through the SdkManager singleton's context.
 */
package cn.m4399.ad.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.model.settings.PrefsHelper;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.view.AdLayoutCalculator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class AdRequestBuilder {

	private final UserInfo userInfo = new UserInfo();
	private final AppInfo appInfo = new AppInfo();
	private final AdInfo adInfo = new AdInfo();
	private final DeviceInfo deviceInfo = new DeviceInfo();

	/**
	 * Resolved on each call instead of being cached, so every lookup sees whatever context
	 * SdkManager holds at that moment.
	 */
	private static Context getContext() {
		return SdkManager.getInstance().getContext();
	}

	/**
	 * Set ad position
	 *
	 * @param adId 广告位id
	 * @param adLayoutCalculator 广告容器
	 */
	public void setAdSlot(String adId, AdLayoutCalculator adLayoutCalculator, int posType) {
		// Must be called before buildParams, because AdInfo.toJson dereferences the layout
		// calculator. Without one the request cannot be built.
		adInfo.slotId = adId;
		adInfo.layoutCalculator = adLayoutCalculator;
		// Stored as given with no range check and sent as "pos". AdInfo starts it at 0 until this
		// setter runs.
		adInfo.mPosType = posType;
	}

	/**
	 * Set keywords, nullable
	 *
	 * @param keywords keywords to request
	 */
	public void setKeywords(Set<String> keywords) {
		// A non-null set is kept by reference, not copied. Changes the caller makes to it before
		// buildParams therefore appear in the request, because the JSON array is built only at
		// serialization.
		this.userInfo.keywords = keywords == null ? new HashSet<String>()
				: keywords;
	}

	/**
	 * Set year of birth, 1900-2100; out of range falls back to 1900.
	 *
	 * @param yob
	 *            Year of birth
	 */
	public void setYearOfBirth(int yob) {
		// The bounds are inclusive. For example, 1899 is logged and stored as 1900, which is also
		// the UserInfo default, so a rejected year and an unset year serialize the same way.
		if (yob >= 1900 && yob <= 2100) {
			this.userInfo.yearOfBirth = yob;
		} else {
			SdkLog.logError("Invalid year of birth(only 1900~2100): " + yob);
			this.userInfo.yearOfBirth = 1900;
		}
	}

	/**
	 * Set gender, 0-3; out of range falls back to 3.
	 *
	 * @param gender Gender
	 */
	public void setGender(int gender) {
		// The fallback of 3 matches the UserInfo default, so an out-of-range value such as 7 sends
		// the same gender as never calling this setter.
		if (gender >= 0 && gender <= 3) {
			this.userInfo.gender = gender;
		} else {
			SdkLog.logError("Invalid gender type: "
					+ gender);
			this.userInfo.gender = 3;
		}
	}

	/**
	 * Set user id, nullable.
	 *
	 * @param userId
	 *            User id.
	 *
	 */
	public void setUserId(String userId) {
		// Both null and "" become "", which is the same value an unset user id serializes to.
		this.userInfo.userId = TextUtils.isEmpty(userId) ? "" : userId;
	}

    /**
     * Each map value is an already-serialized JSON text, not a nested object. Any JSONException
     * from a helper aborts the whole build, and the device section is recomputed on every call.
     */
    Map<String, String> buildParams() throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("user", this.userInfo.toJson());
        params.put("app", this.appInfo.toJson());
		// Arrays.toString wraps the single slot JSON in brackets, turning {"adp_key":...} into
		// [{"adp_key":...}], which is a one-element JSON array text.
		params.put("ads", Arrays.toString(new String[]{adInfo.toJson()}));
        params.put("device", this.deviceInfo.toJson());
        params.put("extra", buildUdidExtra());
        params.put("api_version", "1.1");
        params.put("sdk_version", "1.1.1");
        // 上传广告源
        Set<Integer> sources = PrefsHelper.getAdSources();
        if (!sources.isEmpty() && "debug".equalsIgnoreCase("release")) {
            params.put("debug", buildSourceJson(sources));
        }

        return params;
    }

	/**
	 * Produces {"udid":<id>}, using whatever id SdkManager reports at build time.
	 */
	private String buildUdidExtra() throws JSONException {
		return new JSONStringer().object().key("udid").value(
				SdkManager.getInstance().getDeviceId())
				.endObject().toString();
	}

    /**
     * For a set holding 3 and 7 this yields {"source":[3,7]}, with element order following the
     * set's iteration order.
     */
    private String buildSourceJson(Set<Integer> sources) throws JSONException {
        return new JSONStringer().object().key("source").value(
                new JSONArray(sources))
                .endObject().toString();
    }

    /**
     * The defaults (empty id, gender 3, year 1900, empty keywords) are the same values the setters
     * fall back to on invalid input.
     */
    private class UserInfo {
		private String userId = "";
		private int yearOfBirth = 1900;
		private int gender = 3;
		private Collection<String> keywords;

		UserInfo() {
			keywords = new HashSet<>();
		}

		/**
		 * The keywords collection is copied into a JSONArray here, so its contents are read at
		 * serialization time.
		 */
		String toJson() throws JSONException {
			return new JSONStringer().object()
                    .key("id").value(userId)
                    .key("gender").value(gender)
                    .key("yob").value(yearOfBirth)
                    .key("keywords").value(new JSONArray(keywords))
                    .endObject().toString();
		}
	}

	/**
	 * Holds no state. The app key, package name and version are read again on each toJson call.
	 */
	private class AppInfo {

		String toJson() throws JSONException {
			return new JSONStringer().object()
                    .key("app_key").value(SdkManager.getInstance().getAppId())
                    .key("pkg").value(getContext().getPackageName())
                    .key("version").value(getAppVersion()).endObject()
                    .toString();
		}

		/**
		 * Any failure in the package lookup is logged, and "" is sent as the version instead of
		 * failing the request.
		 */
		private String getAppVersion() {
			String version = "";

			try {
				version = getContext().getPackageManager().getPackageInfo(
						getContext().getPackageName(), 0).versionName;
			} catch (Exception e) {
				SdkLog.logError("Get app version failed: %s", e.getMessage());
			}

			return version;
		}
	}

	/**
	 * Filled only through setAdSlot. slotId and layoutCalculator stay null until that call.
	 */
	private class AdInfo {

		private String slotId;
		private AdLayoutCalculator layoutCalculator;
		private int mPosType = 0;

		/**
		 * Width and height are asked of the layout calculator at build time, so they reflect its
		 * current state. The request always asks for exactly one ad.
		 */
		String toJson() throws JSONException {
			return new JSONStringer().object()
                    .key("adp_key").value(slotId)
                    .key("w").value(layoutCalculator.getAdWidth())
                    .key("h").value(layoutCalculator.getAdHeight())
                    .key("pos").value(mPosType)
                    .key("ad_num").value(1)
                    .endObject().toString();
		}
	}

	/**
	 * A static class, so it holds no reference to the builder. It reaches the context only through
	 * the static getContext.
	 */
	@SuppressLint("HardwareIds")
	private static class DeviceInfo {
		private final String imsi;
		private final String imei;

		/**
		 * Runs when the AdRequestBuilder is constructed. The identifiers therefore reflect the
		 * permission state at that moment and are not re-read on later builds.
		 */
		DeviceInfo() {
			imsi = getImsi();
			imei = getImei();
		}

		/**
		 * The location array is ordered latitude, longitude, accuracy. When no fix is available
		 * each slot is -1.
		 */
		String toJson() throws JSONException {
			DisplayMetrics displayMetrics = getContext().getResources()
					.getDisplayMetrics();
			double[] location = getLocation();

			return new JSONStringer()
					.object()
                    .key("orientation").value(getOrientation())
                    .key("screen").object()
                        .key("w").value(displayMetrics.widthPixels)
                        .key("h").value(displayMetrics.heightPixels)
                        .key("dpr").value(displayMetrics.density)
                        .key("dpi").value(displayMetrics.densityDpi)
                    .endObject()
					.key("platform_type").value("android")
					.key("model").value(android.os.Build.MODEL)
					.key("brand").value(android.os.Build.BRAND)
					.key("system_version").value(android.os.Build.VERSION.RELEASE)
					.key("imsi").value(imsi)
					.key("carrier").value(getCarrier(imsi))
					.key("imei").value(imei)
					.key("network_type").value(getNetworkType())
					.key("mac").value(getMacAddress())
					.key("device_id").value(
							Settings.Secure.getString(getContext()
									.getContentResolver(),
									Settings.Secure.ANDROID_ID))
					.key("geo")
					.object()
					.key("lat").value(location[0])
					.key("lon")
					.value(location[1])
					.key("accu")
					.value(location[2])
					.endObject()
					.endObject()
					.toString();
		}

		/**
		 * The integer resource is looked up by name through ResourceIds, and its value is sent
		 * unchanged.
		 */
		private int getOrientation() {
			return getContext()
					.getResources()
					.getInteger(
							ResourceIds
									.integerId("m4399ad_test_app_orientation"));
		}

		@SuppressLint("MissingPermission")
		private String getImsi() {
			// Without the permission this returns "", so the carrier computed from it falls
			// through to 3.
			if (!hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
				return "";
			}
			// Any exception here, such as a refused system call, is logged only in debug, and the
			// method then returns "".
			try {
				TelephonyManager tm = (TelephonyManager) getContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null && tm.getSubscriberId() != null) {
					return tm.getSubscriberId();
				}
			} catch (Exception e) {
				SdkLog.logIfDebug("Get Imei failed: %s", e.getMessage());
			}

			return "";
		}

        @SuppressLint("MissingPermission")
        private String getImei() {
            // Uses the same permission gate and empty-string fallback as getImsi.
            if (!hasPermissions(Manifest.permission.READ_PHONE_STATE)) {
                return "";
            }
            try {
                TelephonyManager tm = (TelephonyManager) getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && tm.getDeviceId() != null) {
                    return tm.getDeviceId();
                }
            } catch (Exception e) {
                SdkLog.logIfDebug("Get Imei failed: %s", e.getMessage());
            }

            return "";
        }

		/**
		 * Matches IMSI prefixes in order: 46000 or 46002 give 0, 46003 gives 1 and 46001 gives 2.
		 * For example, "46003123..." gives 1, while null or the "" from a missing permission gives
		 * 3.
		 */
		private int getCarrier(String imsi) {
			if (imsi != null) {
				if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
					return 0;
				} else if (imsi.startsWith("46003")) {
					return 1;
				} else if (imsi.startsWith("46001")) {
					return 2;
				}
			}

			return 3;
		}

        private String getNetworkType() {
            String type = "None";
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return type;
            }
            NetworkInfo net = cm.getActiveNetworkInfo();
            // With no active or no available network the result is "None", and neither transport
            // is inspected.
            if (net == null || !net.isAvailable()) {
                return type;
            }
            // Wifi is checked before mobile, so when both are up the result is "Wifi". A
            // CONNECTING state counts the same as CONNECTED.
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.getState() != null &&
                    (info.getState() == NetworkInfo.State.CONNECTED || info.getState() == NetworkInfo.State.CONNECTING)) {
                return "Wifi";
            }
            info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.getState() != null &&
                    (info.getState() == NetworkInfo.State.CONNECTED || info.getState() == NetworkInfo.State.CONNECTING)) {
                switch (info.getSubtype()) {
                    case 1: // GPRS
                    case 2: // EDGE
                    case 4: // CDMA
                    case 7: // 1xRTT
                    case 11: // iDen
                        type = "2G";
                        break;
                    case 13: // LTE
                        type = "4G";
                        break;
                    case 3: // UMTS
                    case 5: // EVDO_0
                    case 6: // EVDO_A
                    case 8: // HSDPA
                    case 9: // HSUPA
                    case 10: // HSPA
                    case 12: // EVDO_B
                    case 14: // EHRPD
                    case 15: // HSPAP
                        type = "3G";
                        break;
                    // Unlisted subtype codes fall back to a case-insensitive match on the subtype
                    // name. For example, subtype 17 named "wcdma" gives "3G", while any other name
                    // gives "MOBILE".
                    default:
                        String _strSubTypeName = info.getSubtypeName();
                        // TD-SCDMA networkType is 17
                        // 3G
                        if (_strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                                || _strSubTypeName.equalsIgnoreCase("WCDMA")
                                || _strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                            type = "3G";
                        } else {
                            type = "MOBILE";
                        }
                        break;
                }
            }

            // If an active network exists but neither Wifi nor mobile is connecting or connected,
            // type is still "None".
            return type;
        }

        @SuppressLint("MissingPermission")
        private double[] getLocation() {
            String locationProvider;
            LocationManager locationManager = (LocationManager) getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // 获取所有可用的位置提供器
            if (locationManager != null) {
                // getProviders(true) lists only enabled providers. The network provider is
                // preferred over GPS when both are enabled.
                List<String> providers = locationManager.getProviders(true);
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    // 如果是GPS
                    locationProvider = LocationManager.GPS_PROVIDER;
                } else {
                    locationProvider = null;
                }
            } else {
                locationProvider = null;
            }

            // On Android M and later both location permissions must be granted. One denied
            // permission is enough to skip the lookup.
            boolean hasPermissions = hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (locationProvider != null && hasPermissions) {
				// Only the last cached fix is read and no new fix is requested, so this can be
				// null even with a provider and permissions.
				Location location = locationManager  // 获取Location
						.getLastKnownLocation(locationProvider);
				if (location != null) {
					return new double[]{location.getLatitude(), location.getLongitude(),
							location.getAccuracy()};
				}
			}
            // The -1 triple is what the server receives in lat, lon and accu whenever no location
            // could be read.
            return new double[]{-1, -1, -1};
        }

        /**
         * Returns "" when there is no WifiManager or no connection info. The system service is
         * taken from the application context.
         */
        private String getMacAddress() {
            String result = "";
            WifiManager wifiManager = (WifiManager) getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                result = wifiManager.getConnectionInfo().getMacAddress();
            }
            return result;
        }

		/**
		 * Below Android M this returns true without checking anything. From M onward every listed
		 * permission must be granted. For example, if fine location is granted but coarse is
		 * denied, the method returns false.
		 */
		private boolean hasPermissions(String... permissions) {
			if (isMarshmallowOrLater()) {
				for (String permission : permissions) {
					if (ContextCompat.checkSelfPermission(getContext(),
							permission) == PackageManager.PERMISSION_DENIED) {
						return false;
					}
				}
			}
			return true;
		}

		private boolean isMarshmallowOrLater() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		}
    }

}
