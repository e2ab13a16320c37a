/*
 * Collects a snapshot of device, app and install details once, in the constructor, and serves them
 * through getters, so every value reflects the moment of construction unless a getter fills it
 * lazily. The constructor reads package data, permissions, network hardware addresses, locale,
 * root and emulator markers, screen metrics, a persisted install key and a persisted Android ID.
 * It also parses a channel comment stored at the end of the APK file. A background thread fills
 * the static advertising ID later. getImei, getSimCountry and getBrowserUserAgent query the system
 * on first use and cache non-empty results.
 */
package com.misarel.gsp.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.misarel.gsp.android.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class GspMetaInfo {
	private static final String LOG_TAG = GspMetaInfo.class.getName();
	
	/**
	 * Stay empty strings and zero when the package lookup in the constructor fails.
	 */
	private String packageName = "", apkVersion = "";
	private int apkVersionCode = 0;
	/**
	 * How many tail bytes of the APK are read when searching for the zip comment.
	 */
	private static final int MAX_COMMENT_SIZE = 2048;
	private static final int MAX_COMMENT_FIELD_LENGTH = 100;
	private static final int MAX_COMMENT_FILEDS_COUNT = 10;
			
	/**
	 * Returns the same value as getAndoridId, which the constructor fills from
	 * getAndroidIdFromSystem.
	 */
	public String getUdid() {
		return getAndoridId();
	}

	public String getAndoridId(){
		return androidId;
	}
	/**
	 * Calendar.MONTH is zero-based, hence the +1; for example, 3 PM UTC on 5 March formats as
	 * 23:00:00 on that day in GMT+8.
	 */
	public String getBeijingTimeStr(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));

		return String.format(Locale.CHINA,"%04d-%02d-%02d %02d:%02d:%02d",
			calendar.get(Calendar.YEAR),
			(calendar.get(Calendar.MONTH) + 1),
			calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND)
		);
	}

	public String getClientsize(){
		return clientsize;
	}
	
	public int getApkVersionCode() {
	    return apkVersionCode;
	}
	
	public String getApkComment() {
		return apkComment;
	}

	/**
	 * commentFields is never null after the constructor, so the length check is enough; a field
	 * dropped for being too long comes back as null.
	 */
	public String getApkCommentChannelId() {
		if (this.commentFields.length > 0) {
			return this.commentFields[0];
		} else {
			return null;
		}
	}
	public String getApkCommentPlatform() {
		if (this.commentFields.length > 1) {
			return this.commentFields[1];
		} else {
			return null;
		}
	}
	public String getApkCommentSubPlatform() {
		if (this.commentFields.length > 2) {
			return this.commentFields[2];
		} else {
			return null;
		}
	}
	public String[] getApkCommentFields() {
		return this.commentFields;
	}
	public String getCompleteDownloadUrl(String baseUrl) {
		if (TextUtils.isEmpty(this.apkComment)) {
			return baseUrl;
		} else if (!TextUtils.isEmpty(baseUrl)){
			return baseUrl + "?source=" + this.apkComment;
		}else {
			return "";
		}
	}
	public String getPackageName() {
		return packageName;
	}

	public String getApkVersion() {
		return apkVersion;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getLanguage() {
		return language;
	}

	public String getCountry() {
		return country;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public boolean isJailbreak() {
		return jailbreak;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getResolution() {
		return resolution;
	}

	public int getSdk() {
		return sdk;
	}

	public String getSerialNumber(){
		return serialNumber;
	}

	public String getSessionUuid(){
		return sessionUuid;
	}

	public boolean isAndroidEmulator(){
		return androidEmulator;
	}

	private Context context;

	public String getInstallKey() {
		return installKey;
	}


	private String macAddress;
	private String wifiMac;
	private String language;
	private String country;
	private String simCountry;
	private int timeZone;
	private String deviceModel = Build.MODEL;
	private String ua = "";
	private String resolution;
	private String clientsize;
	private String osVersion = Build.VERSION.RELEASE;
	private String serialNumber;
	private int sdk = Build.VERSION.SDK_INT;
	private String installKey;
	private boolean jailbreak = false;
	private String androidId;
	private boolean androidEmulator = false;
	private String sessionUuid = UUID.randomUUID().toString().replaceAll("\\-", "");// 32
	private String imei;
	private boolean phoneStatePermitted;
	/**
	 * Per-instance counter behind getSeq_id.
	 */
	private AtomicInteger seq_id = new AtomicInteger(0);
	private String apkComment = null;
	private String[] commentFields;
	private long bootTimeMillis = 0;
	/**
	 * Static and volatile because the lookup thread writes it while other threads may read it; it
	 * reads "none" until the lookup succeeds or after it fails.
	 */
	private static volatile String googleAid="none";

	/**
	 * Asks the system only when READ_PHONE_STATE was granted at construction, and asks again on
	 * later calls while the cached value stays empty.
	 */
	public String getImei() {
		if (TextUtils.isEmpty(imei) && phoneStatePermitted) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}
		return imei;
	}


	public String getSimCountry() {
		if (TextUtils.isEmpty(simCountry) && phoneStatePermitted) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			simCountry = tm.getNetworkCountryIso();
		}
		return simCountry;
	}


	/**
	 * Wall-clock time minus time since boot gives the boot instant in epoch milliseconds, as a
	 * decimal string.
	 */
	public static String getDeviceBootTime() {
		long elapsedTime  = SystemClock.elapsedRealtime();
		long bootTime = System.currentTimeMillis() - elapsedTime;

		return Long.toString(bootTime);
	}

	/**
	 * Returns the instance held by BasicEnvironment rather than creating a new one.
	 */
	public static GspMetaInfo getInstance() {
		return BasicEnvironment.getInstance().getMetaInfo();
	}

	/**
	 * Computes the screen diagonal in inches from pixels and dots per inch; 1080 by 1920 at 480
	 * dpi gives sqrt(2.25² + 4²) ≈ 4.589, rounded half-up to "4.6", while a dpi of zero returns an
	 * empty string.
	 */
	private String getClientSizeFromSystem(int x, int y, int dpi) {
		if (dpi == 0)
			return "";
		// Dividing by a double forces floating-point division. Integer division would truncate
		// each side.
		double width = Math.pow(x / (double) dpi, 2);
		double height = Math.pow(y / (double) dpi, 2);
		BigDecimal bd = new BigDecimal(Math.sqrt(width + height));
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		return String.valueOf(bd.doubleValue());
	}

	/**
	 * A file existing at any of these su paths makes isRoot report true.
	 */
	private static final String[] suDetectPaths = new String[] { '/' + "system" + '/' + "bin" + '/' + 's' + 'u', "/system/xbin/su", "/data/bin/su" };
	/**
	 * The presence of any one of these files makes checkAndroidEmulator return true.
	 */
	static final String[] emulatorFiles = new String[] {
		"/system/lib/libdroid4x.so",
		"/system/bin/mount.vboxsf",
		"/system/lib/vboxguest.ko",
		"/system/lib/vboxsf.ko",
		"/system/lib/vboxvideo.ko",
		"/data/.bluestacks.prop",
		"/system/bin/microvirt-vbox-sf",
		"/system/lib/tboxsf.ko",
		"/system/bin/androVM-vbox-sf"
	};

	private boolean isRoot() {
		for (String path : suDetectPaths) {
			File f = new File(path);
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkAndroidEmulator() {
		for (String path : emulatorFiles) {
			File f = new File(path);
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}

	static final String defaultMacAddress = "000000000000";
	/**
	 * Returns the Wi-Fi interface MAC without colons in upper case, or twelve zeros when
	 * ACCESS_WIFI_STATE is not granted or no address is reported.
	 */
	private String getMacAddressFromSystem() {
		String mac = defaultMacAddress;
		if (context.getPackageManager().checkPermission(
				Manifest.permission.ACCESS_WIFI_STATE,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();

			if (info != null && info.getMacAddress() != null)
				mac = info.getMacAddress().replaceAll(":", "").toUpperCase(Locale.getDefault());
		}

		return mac;
	}
	/**
	 * Uses the BSSID of the connected access point, lower-cased without colons, with the same
	 * twelve-zero fallback.
	 */
	private String getWifiMacFromSystem() {
		String mac = defaultMacAddress;
		if (context.getPackageManager().checkPermission(
				Manifest.permission.ACCESS_WIFI_STATE,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();

			if (info != null && !TextUtils.isEmpty(info.getBSSID()))
				mac = info.getBSSID().replaceAll(":", "").toLowerCase(Locale.getDefault());
		}

		return mac;
	}

	public GspMetaInfo(BasicEnvironment env) {
		// The context must be set first, because the helper methods called below read it.
		this.context = env.getApplication();
		
		PerformanceCounter counter = PerformanceCounter.getInstance();

		counter.add("GspMetaInfo init");

		PackageInfo packageInfo = getPackageInfo(this.context);
		if (null != packageInfo) {
			packageName = packageInfo.packageName;
			apkVersion = packageInfo.versionName;
			apkVersionCode = packageInfo.versionCode;
		}

		counter.add("before checking phone permission:" + packageName);
		// Cached once here; getImei and getSimCountry rely on it instead of checking again.
		phoneStatePermitted = context.getPackageManager().checkPermission(
				Manifest.permission.READ_PHONE_STATE,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

		counter.add("before get mac address");
		macAddress = getMacAddressFromSystem();
		wifiMac = getWifiMacFromSystem();
		language = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
		// Integer division truncates to whole hours, so +5:30 (19800000 ms) becomes 5, and
		// daylight saving is ignored because only the raw offset is read.
		timeZone = TimeZone.getDefault().getRawOffset() / 3600000;

		counter.add("before detect jailbreak");
		jailbreak = isRoot();
		counter.add("After detect jailbreak");
		serialNumber = Build.SERIAL;
		androidId = getAndroidIdFromSystem(context);
		counter.add("After getAndroidId");

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int h = dm.heightPixels;
		int w = dm.widthPixels;
		// The larger dimension is written first, so 1080 wide by 1920 high gives "1920*1080" in
		// either orientation.
		if (h >= w) {
			resolution = h + "*" + w;
		} else {
			resolution = w + "*" + h;
		}
		clientsize = getClientSizeFromSystem(w, h, dm.densityDpi);
		
		counter.add("After get resolution");

		// Created once and persisted, so it stays the same across launches until local storage is
		// cleared.
		installKey = GspLocalStorage.getStringValueByKey(context, GspLocalStorage.KEY.installKey);
		if (TextUtils.isEmpty(installKey)) {
			installKey = UUID.randomUUID().toString();
			GspLocalStorage.setStringValueByKey(context, GspLocalStorage.KEY.installKey, installKey);
		}

		// Returns immediately; the advertising ID arrives later on its own thread.
		getGoogleAid(context);

		ApplicationInfo appInfo = context.getApplicationInfo();
		androidEmulator = checkAndroidEmulator();

		counter.add("After checkAndroidEmulator");

		apkComment = getZipComment(appInfo.sourceDir, MAX_COMMENT_SIZE);
		if (!TextUtils.isEmpty(apkComment))
			commentFields = splitApkCommentFields(apkComment);
		// Guarantees a non-null array when there is no comment or it fails to parse, so the
		// comment getters can check length safely.
		if (commentFields == null)
			commentFields = new String[0];

		bootTimeMillis = getBootTimesFromSystem();
	}

	/**
	 * Returns null instead of throwing when the package lookup fails.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo info = null;
		try {

			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {

		}
		return info;
	}

	public static String getApkVersionName(Context context) {
		try {
			PackageInfo packageInfo = getPackageInfo(context);
			if (null != packageInfo) {
				return packageInfo.versionName;
			}
		} catch (Exception e) {

		}

		return null;
	}

	public static int getApkVersionCode(Context context) {
		try {
			PackageInfo packageInfo = getPackageInfo(context);
			if (null != packageInfo) {
				return packageInfo.versionCode;
			}
		} catch (Exception e) {

		}

		return 0;
	}

	public static int getIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	public static String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The file holds "sdkInt androidId", as written by saveAndroidId. A stored ID is reused only
	 * if it was saved below API 26 and the device now runs API 26 or later. For example, "25 abc"
	 * on API 26 yields "abc", but "26 abc" is ignored. The ID is then read from Settings.Secure
	 * and saved again. If that is also empty, a random UUID is stored.
	 */
	private static String getUniqeIdFromSDCard(Context context){
		String androidId = "";
		try{
			FileInputStream instream = context.openFileInput("he.id");
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line = "";
			StringBuffer s = new StringBuffer();
			while (( line = buffreader.readLine())!= null){
				s.append(line);
			}
			buffreader.close();
			inputreader.close();
			instream.close();

			if(Integer.parseInt(s.toString().split(" ")[0]) < Build.VERSION_CODES.O){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
					androidId = s.toString().split(" ")[1];
				}
			}

			Log.i(LOG_TAG, "read AndroidId from he.id is " + androidId);
		}catch (Exception e){
			Log.e(LOG_TAG, e.getMessage(), e);
		}

		// Also runs when the file is missing or unreadable, because the exception leaves androidId
		// empty.
		if(StringUtils.isNullOrEmpty(androidId)){
			androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			Log.i(LOG_TAG, "read AndroidId from he.id is null, get AndroidId = "  + androidId);
			saveAndroidId(context, androidId);
		}

		if(StringUtils.isNullOrEmpty(androidId)){
			androidId = UUID.randomUUID().toString();
			Log.i(LOG_TAG, "read AndroidId from he.id is null, get AndroidId is null, get UUID = "  + androidId);
			saveAndroidId(context, androidId);
		}
		Log.i(LOG_TAG, "return AndroidId " + androidId);
		return androidId;
	}

	/**
	 * True only below API 26, where getAndroidIdFromSystem reads Settings.Secure directly.
	 */
	private static boolean IsAndroidIdValid(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			return false;
		}else{
			return true;
		}
	}

	private static void saveAndroidId(Context context, String androidId){
		try{
			Log.i(LOG_TAG, "Start write androidId to he.id, androidId=" + androidId);
			FileOutputStream fos = context.openFileOutput("he.id", Context.MODE_PRIVATE);
			// Storing the SDK level with the ID is what lets getUniqeIdFromSDCard tell whether the
			// ID was saved before the device reached API 26.
			fos.write((Build.VERSION.SDK_INT + " " + androidId).getBytes());
			fos.flush();
			fos.close();
		} catch(Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Below API 26 it reads ANDROID_ID directly and records it; otherwise it goes through the
	 * he.id file so a value saved before the upgrade can be kept.
	 */
	public static String getAndroidIdFromSystem(Context context) {
		String androidId = null;
		Log.i(LOG_TAG, "Start getAndroidId");
		if(IsAndroidIdValid()){
			androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			Log.i(LOG_TAG, "androidId = " + androidId);
			if(!StringUtils.isNullOrEmpty(androidId)){
				saveAndroidId(context, androidId);
			}
		}else{
			androidId = getUniqeIdFromSDCard(context);
		}

		return androidId;
	}

	/**
	 * Failures leave ua empty, so the next call tries again.
	 */
	public String getBrowserUserAgent() {
		if(TextUtils.isEmpty(ua)) {
			try {
				ua = WebSettings.getDefaultUserAgent(context);
			} catch (Exception e) {
				// ignore
				ua = "";
			}
		}
		return ua;
	}
	/**
	 * Finds the zip end-of-central-directory record, whose fixed part is 22 bytes and starts with
	 * the signature 'PK\005\006', and returns the comment that follows it, or null if none matches
	 * or reading fails.
	 */
	public String getZipComment(String apkPath, int MAX_COMMENT_SIZE) {
		int commentBytes = 0;
		int totalSize=0;
		String sComment=null;
		RandomAccessFile fs = null;
		try {
			fs = new RandomAccessFile(apkPath, "r");
			// Only the last MAX_COMMENT_SIZE bytes are read; for a 10000-byte APK and 2048,
			// reading starts at offset 7952.
			totalSize = (int) fs.length();
			// only read the tail of the file to prevent OOM
			if(totalSize > MAX_COMMENT_SIZE)
				commentBytes = totalSize - MAX_COMMENT_SIZE;
			else
				commentBytes = 0;
			totalSize -= commentBytes;
			fs.seek(commentBytes);

			byte[] b = new byte[totalSize];
			int realCommentBytes = fs.read(b);
			fs.close();

			// Zip comment block start with 'PK\005\006'
			for (int i = realCommentBytes - 22; i >= 0; i--) {
				if (b[i] == 0x50 && b[i + 1] == 0x4b && b[i + 2] == 0x05 && b[i + 3] == 0x06) {
					// The comment length is an unsigned little-endian 16-bit value stored at
					// offsets 20 and 21 of the record.
					int commentLength = (b[i + 21] << 8) & 0xff00 | b[i + 20] & 0xff;
					// Accepts a candidate only when its comment runs exactly to the end of the
					// file; for 2048 bytes read and a signature at 2000, the length must be 26.
					if (commentLength == realCommentBytes - i - 22) {
						sComment = new String(b, i + 22, commentLength,"UTF-8");
						break;
					}
				}
			}
		}catch(Exception ex) {
			Log.e(LOG_TAG, "apkComment error ...",ex);
			return null; //Exception
		} finally {
			if(fs!=null) {
				try {
					fs.close();
				} catch (Exception ex) {

				}
			}
		}
		return sComment;
	}

	// Comment format: (field|field|...)
	static final Pattern commentPattern = Pattern.compile("^\\(([_0-9a-zA-Z\\-]*(\\|[_0-9a-zA-Z\\-]*)*)\\)$");
	/**
	 * Decodes the comment with StringUtils.webSafeBase64DecodeToString and requires the form
	 * "(a|b|c)" with only letters, digits, '_' and '-' in each field. "(ch1|android|sub)" yields
	 * channel "ch1", platform "android" and sub-platform "sub". It returns null when the format
	 * does not match or decoding throws.
	 */
	private static String[] splitApkCommentFields(String comment) {
		String[] commentFields = null;
		try {
			String commentTemp = StringUtils.webSafeBase64DecodeToString(comment);
			Log.i(LOG_TAG, "=====commentTemp:" + commentTemp);
			Matcher matcher = commentPattern.matcher(commentTemp);
			if (matcher.find() == false) {
				Log.i(LOG_TAG, "Comment format not correct: " + commentTemp);
				return null;
			}
			// The limit of 11 keeps at most 11 pieces and keeps empty trailing fields, so "(a||)"
			// gives ["a", "", ""].
			commentFields = matcher.group(1).split("\\|", MAX_COMMENT_FILEDS_COUNT + 1);
			// Any field longer than 100 characters, and any piece at index 10 or beyond, is set to
			// null.
			for (int i = 0; i<commentFields.length; ++i) {
				if(commentFields[i].length() >MAX_COMMENT_FIELD_LENGTH
					|| i >= MAX_COMMENT_FILEDS_COUNT){
					Log.e(LOG_TAG, "comment length >100  or item count >10 ,give it up ");
					commentFields[i]=null;
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "splitApkCommentFields failed :"+e);
			return null;
		}

		return commentFields;
	}

	/**
	 * Increments atomically and returns the new value, so the first call returns 1 and concurrent
	 * callers never get the same number.
	 */
	public int getSeq_id() {

		return seq_id.incrementAndGet();
	}

	public String getWifiMac() {
		return wifiMac;
	}

	/**
	 * Uses the modification time of the init process's stat file as the boot time, or 0 when the
	 * file is absent.
	 */
	private long getBootTimesFromSystem() {
		File file = new File("/proc/1/stat");
		if (file.exists()) {
			return file.lastModified();
		} else {
			return 0;
		}
	}

	public long getBootTimeMillis() {
		return bootTimeMillis;
	}
	public static String getGoogleAid() {
		return googleAid;
	}

	/**
	 * getPackageInfo throws NameNotFoundException when Google Play services is absent, so the
	 * catch is the usual exit when the package is missing. When the package is present, the
	 * advertising ID is fetched on a new thread, because AdvertisingIdClient.getAdvertisingIdInfo
	 * may block.
	 */
	public  void getGoogleAid(final Context context) {
		try {
			if (context.getPackageManager().getPackageInfo("com.google.android.gms", 0) == null) {
				Log.d("getGoogleAid", "Not install google service");
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d("getGoogleAid", "Not install google service");
			return;
		}
		Thread googleAid_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("getGoogleAid", "getGoogleAid begin…");

				try {
					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					googleAid = idInfo.getId();
					Log.d("getGoogleAid", "getGoogleAid googleAid=" + googleAid);
				}
				catch (Exception e) {
					Log.e("getGoogleAid", e.getMessage(), e);
					googleAid="none";
					Log.d("getGoogleAid", "getGoogleAid end…");
				}
			}
		});
		googleAid_thread.start();
		Log.d("getGoogleAid", "getGoogleAid start thread…");
	}

}
