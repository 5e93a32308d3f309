/*
 * Stores app settings in one private SharedPreferences file, with a static getter and saver for
 * each setting, and each of them opens the file through getPrefs. The key setting is kept
 * DES-encrypted and Base64-encoded under its own entry, and a plain-text entry serves as the
 * fallback when reading it. Per-level and per-city values join a fixed prefix with the level
 * number or city id, so each one gets its own entry. Writes use apply, which updates the in-memory
 * copy at once and saves to disk in the background.
 */
package cn.lantavex.bu4g.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

@SuppressWarnings("unused")
public class PrefSettings {

	private static final String PREF_NAME = "preferences";
	private static final String KEY_MODE = "mode";

	private static final String KEY_DBVERSION = "db_version";
	private static final String KEY_EXPIRETIME = "expireTime";
	private static final String KEY_LEVEL_ID = "levelId_";
	private static final String KEY_LEVEL_NAME = "levelName_";
	private static final String KEY_COMPANY = "company";
	private static final String KEY_DES_KEY = "e_key";
	private static final String KEY_KEY = "key";
	private static final String KEY_DES_REGCODE = "e_regCode";
	private static final String KEY_REGCODE = "regCode";
	private static final String KEY_IMEI = "imei";
	private static final String KEY_MOBILE = "mobile";
	private static final String DES_KEY = "xwReibnjtlg=";

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getKey(Context context) {
		// If the encrypted entry is missing or empty, decryption is skipped and the plain "key"
		// entry is read instead. So after saveKey clears the key, this still returns whatever that
		// plain entry holds.
		String key = getPrefs(context).getString(KEY_DES_KEY, "");
		if (!TextUtils.isEmpty(key)) {
			byte[] result_key = Base64.decode(DES_KEY, Base64.DEFAULT);
			// The stored Base64 text is decoded before decryption, and DES_KEY is Base64-decoded
			// to form the cipher key. The bytes become a String with the platform default charset,
			// the same charset getBytes uses in saveKey.
			byte[] ret = DESUtil.decrypt(Base64.decode(key, Base64.DEFAULT), result_key);
			return new String(ret);
		}
		return getPrefs(context).getString(KEY_KEY, "");
	}

	public static void saveKey(Context context, String key) {
		// An empty or null key removes only the encrypted entry and leaves the plain "key" entry
		// as it is.
		if (TextUtils.isEmpty(key)) {
			getPrefs(context).edit().remove(KEY_DES_KEY).apply();
			return;
		}
		byte[] result_key = Base64.decode(DES_KEY, Base64.DEFAULT);
		String ret = Base64.encodeToString(DESUtil.encrypt(key.getBytes(), result_key), Base64.DEFAULT);
		getPrefs(context).edit().putString(KEY_DES_KEY, ret).apply();
	}

	public static long getExpiredTime(Context context) {
		return getPrefs(context).getLong(KEY_EXPIRETIME, 0);
	}

	public static void saveExpiredTime(Context context, long time) {
		getPrefs(context).edit().putLong(KEY_EXPIRETIME, time).apply();
	}

	public static String getLevelName(Context context, int level) {
		// The entry name is the prefix plus the level, so level 3 reads "levelName_3". An unset
		// level returns an empty string.
		return getPrefs(context).getString(KEY_LEVEL_NAME + level, "");
	}

	public static long getLevelId(Context context, int level) {
		// Level 3 reads "levelId_3", and an unset level returns 0.
		return getPrefs(context).getLong(KEY_LEVEL_ID + level, 0);
	}

	public static void saveLevelId(Context context, int level, long levelId) {
		getPrefs(context).edit().putLong(KEY_LEVEL_ID + level, levelId).apply();
	}

	public static void saveLevelName(Context context, int level, String levelName) {
		getPrefs(context).edit().putString(KEY_LEVEL_NAME + level, levelName).apply();
	}

	public static String getCompany(Context context) {
		// Until saveCompany stores a value, the default is a JSON array of three objects, each
		// with a name and a code.
		return getPrefs(context)
				.getString(KEY_COMPANY,
						"[{\"name\":\"中国电信\",\"code\":\"CTC\"},{\"name\":\"中国联通\",\"code\":\"CUC\"},{\"name\":\"中国移动\",\"code\":\"CMCC\"}]");
	}

	public static void saveCompany(Context context, String company) {
		getPrefs(context).edit().putString(KEY_COMPANY, company).apply();
	}

	public static int getDbVersion(Context context) {
		return getPrefs(context).getInt(KEY_DBVERSION, 0);
	}

	public static void setDbVersion(Context context, int version) {
		getPrefs(context).edit().putInt(KEY_DBVERSION, version).apply();
	}

	public static int getMode(Context context) {
		return getPrefs(context).getInt(KEY_MODE, 0);
	}

	public static void saveMode(Context context, int mode) {
		getPrefs(context).edit().putInt(KEY_MODE, mode).apply();
	}


	public static void setCityVersion(Context context, String cityId, int version) {
		getPrefs(context).edit().putInt("cityver_" + cityId, version).apply();
	}

	public static int getCityVersion(Context context, String cityId) {
		// The default of -1 separates a city with no stored version from one stored as version 0.
		return getPrefs(context).getInt("cityver_" + cityId, -1);
	}

	public static String getMobile(Context context) {
		// Returns null, not an empty string, when nothing is saved. Because saveMobile removes the
		// entry on empty input, a cleared number also reads back as null.
		return getPrefs(context).getString(KEY_MOBILE, null);
	}

	public static void saveMobile(Context context, String mobile) {
		if (TextUtils.isEmpty(mobile)) {
			getPrefs(context).edit().remove(KEY_MOBILE).apply();
			return;
		}
		getPrefs(context).edit().putString(KEY_MOBILE, mobile).apply();
	}

	public static String getIMEI(Context context) {
		return getPrefs(context).getString(KEY_IMEI, null);
	}

	public static void saveIMEI(Context context, String imei) {
		getPrefs(context).edit().putString(KEY_IMEI, imei).apply();
	}

	public static void setPrivacyAsked(Context context, boolean value) {
		getPrefs(context).edit().putBoolean("privacy_asked", value).apply();
	}

	public static boolean getPrivacyAsked(Context context) {
		// Reads false until setPrivacyAsked stores a value.
		return getPrefs(context).getBoolean("privacy_asked", false);
	}

}
