/*
 * Gathers device, memory, screen, locale, package and storage-path facts once, and serves them
 * through static getters that read one shared instance. init builds that instance from
 * GameActivity.gameActivity, and the constructor runs the init steps in a fixed order:
 * identifiers, memory, screen scaling, locale, package data, then directories. Most getters
 * dereference the instance without a null check, so they work only between init and purge. The
 * advertising id is filled in later by a background thread, so it can still be empty when first
 * read.
 */
package com.minelor.spartanwar.utils.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.R;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.network.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceInfo {

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final String TAG = "DeviceInfo";

    /**
     * Each flag gates the verbose logging of one init group; with all of them true, the collected
     * identifiers are written to the log.
     */
    private static final boolean DEBUG_SYS_INFO = true;
    private static final boolean DEBUG_APP_INFO = true;
    private static final boolean DEBUG_PATH = true;
    private static final boolean DEBUG_PHONE_INFO = true;
    private static final boolean DEBUG_MEM_INFO = true;

    /**
     * Appended to the external storage root in initPaths and public so other code can build the
     * same paths.
     */
    public static final String DOC_SUB_PATH = "/tap4fun/spartanwar/Documents";
    public static final String APP_SUB_PATH = "/tap4fun/spartanwar/AppOriginalData";

    /**
     * Read by every static getter; null until init runs and again after purge.
     */
    private static DeviceInfo mDeviceInfo = null;

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private ActivityManager activityManager = null;
    private ConnectivityManager connectManager = null;

    /**
     * Defaults only; initScreenInfo always replaces both with one of three stage sizes.
     */
    private float stageWidth = 960;
    private float stageHeight = 640;

    private String osVersion = "";
    private String deviceVersion = "";
    private long cpuMaxFreq = 0;
    private String macAddress = "";
    private String androidId = "";
    private String udid = "";
    private String gcmRegId = "";
    private String deviceId = "";
    /**
     * Volatile because the advertising-id thread writes it while other threads may read it.
     */
    private volatile String googleAdId = "";
    private String openUdid = "";

    /**
     * totalMem and availMem are in bytes, heapSize is in megabytes as reported by getMemoryClass.
     */
    private long totalMem = 0;
    private int heapSize = 0;
    private long availMem = 0;
    private long threshold = 0;

    private int screenWidth;
    private int screenHeight;
    private float heightScale = 1.0f;
    private float widthScale = 1.0f;

    private String language = null;
    private String country = null;
    private String timeZone = null;

    private String packageName = "";
    private String versionName = "";
    private int versionCode = 0;
    private String appName = "";
    private String keyHash = "";

    private String docPath = null;
    private String appPath = null;
    private String homePath = null;
    private String tempPath = null;


    /**
     * Resolved against the external storage root; the file holds one random UUID string.
     */
    private static final String INSTALLATION = "/minelor/config/spartanwar/.INSTALLATION";

    ///////////////////////////////////////////////////////////////////////////
    // Structure
    ///////////////////////////////////////////////////////////////////////////

    public DeviceInfo(Activity activity) {
        // Both managers must be set before initSelf, because initMemInfo reads activityManager.
        activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        this.connectManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        initSelf();
    }

    public static void init() {
        // Replaces any earlier instance and needs GameActivity.gameActivity to be set already,
        // since the init steps use it directly.
        mDeviceInfo = new DeviceInfo(GameActivity.gameActivity);
    }

    /**
     * Each step fills its own group of fields, so only initMemInfo depends on the order, needing
     * activityManager from the constructor.
     */
    private void initSelf() {
        initPhoneInfo();
        initMemInfo();
        initScreenInfo();
        initSysInfo();
        initAppInfo();
        initPaths();
    }

    private void initPhoneInfo() {
        // Started first so the lookup overlaps the remaining synchronous work; the call returns at
        // once and googleAdId is set later.
        getGoogleAdId();
        osVersion = android.os.Build.VERSION.RELEASE;
        deviceVersion = String.format("%s_%s_%s",
                android.os.Build.BRAND, android.os.Build.MODEL, android.os.Build.PRODUCT);
        // Gives 0 when the file can't be read or its text isn't a number.
        cpuMaxFreq = getCpuMaxFrequence();
        macAddress = getWifiMacAddress();
        deviceId = getDeviceID();
        openUdid = getOpenUDID();
        getUDID();

        if (DEBUG_SYS_INFO) {
            DebugUtil.LogVerbose(TAG, String.format("osVersion: %s", osVersion));
            DebugUtil.LogVerbose(TAG, String.format("deviceVersion: %s", deviceVersion));
            DebugUtil.LogVerbose(TAG, String.format("CPU max frequence: %d", cpuMaxFreq));
            DebugUtil.LogVerbose(TAG, String.format("Mac Address: %s", macAddress));
            DebugUtil.LogVerbose(TAG, String.format("OpenUDID: %s", openUdid));
            DebugUtil.LogVerbose(TAG, String.format("UDID: %s", udid));
            DebugUtil.LogVerbose(TAG, String.format("CPU_ABI: %s", android.os.Build.CPU_ABI));
            DebugUtil.LogVerbose(TAG, String.format("CPU_ABI2: %s", android.os.Build.CPU_ABI2));
        }
    }

    /**
     * The first line of /proc/meminfo has the form "MemTotal: 1234567 kB": the text after the
     * colon is trimmed and cut before " kB", giving 1234567. The result is in kB, and it is 0 when
     * the file can't be opened or read.
     */
    private long getTotalMemory() {
        String path = "/proc/meminfo";// 系统内存信息文件
        long totalMemoryKb = 0;

        FileReader fileReader;
        try {
            fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);
            String totalMemInfo = bufferedReader.readLine();
            int start = totalMemInfo.indexOf(":");
            totalMemInfo = totalMemInfo.substring(start + 1).trim();
            int end = totalMemInfo.indexOf(" kB");
            totalMemoryKb = Long.valueOf(totalMemInfo.substring(0, end));
            bufferedReader.close();
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
        }

        // Value in kB
        return totalMemoryKb;
    }

    private long getCpuMaxFrequence() {
        String result = "";
        try {
            // Runs cat as a child process; the Linux cpufreq file reports the value in kHz.
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            Process process = new ProcessBuilder(args).start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[24];
            // Output is gathered in 24-byte chunks; trim later removes the trailing newline before
            // parsing.
            while (in.read(buffer) != -1) {
                result += new String(buffer);
            }
            in.close();
            process.destroy();
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            result = "";
        }

        long frequency;
        // Empty output and unparseable output both end as 0, so callers can't tell them apart.
        if (result.equals("")) {
            frequency = 0;
        } else {
            try {
                frequency = Long.valueOf(result.trim());
            } catch (Exception e) {
                DebugUtil.LogException(TAG, e);
                frequency = 0;
            }
        }

        return frequency;
    }

    private String getWifiMacAddress() {
        WifiManager wifiManager = (WifiManager) GameActivity.gameActivity.getSystemService(Context.WIFI_SERVICE);// 获取WifiManager

        // An empty string is returned when there is no WifiInfo or it reports no MAC address.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = "";
        if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
            macAddress = wifiInfo.getMacAddress();
        } else {
            DebugUtil.LogDebug(TAG, String.format("wifiInfo == null? %s, wifiInfo.getMacAddress() == null? %s",
                    (wifiInfo == null), (wifiInfo == null || wifiInfo.getMacAddress() == null)));
        }
        return macAddress;
    }

    private String getDeviceID() {
        TelephonyManager tm = (TelephonyManager) GameActivity.gameActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        // getDeviceId may return null, which is turned into an empty string so callers never get
        // null.
        deviceId = deviceId == null ? "" : deviceId;
        if (DEBUG_SYS_INFO) {
            DebugUtil.LogDebug(TAG, "DeviceID: " + deviceId);
        }
        return deviceId;
    }

    private String getOpenUDID() {
        // Besides returning the hash, this also sets the androidId field that getAndroidId
        // returns.
        androidId = Settings.Secure.getString(GameActivity.gameActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        androidId = androidId == null ? "" : androidId;
        if (DEBUG_SYS_INFO) {
            DebugUtil.LogDebug(TAG, String.format("AndroidID: %s", androidId));
        }

        // Build.SERIAL exists only from API 9, hence the SDK_INT > FROYO guard. If both parts are
        // empty, every such device gets the same hash.
        String serialNum = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Build.SERIAL : "";
        String rawOpenUdid = androidId + serialNum;
        return NetUtils.md5Encode(rawOpenUdid);
    }

    private void getGoogleAdId() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GameActivity.gameActivity.getApplicationContext());
                    // Set from the background thread; if the lookup throws, the field keeps its
                    // empty initial value.
                    googleAdId = adInfo.getId();
                    if (DeviceInfo.DEBUG_PHONE_INFO) {
                        DebugUtil.LogDebug(TAG, String.format("GoogleAdID: %s, limitAdTracking: %s,",
                                googleAdId, adInfo.isLimitAdTrackingEnabled()));
                    }
                } catch (Exception e) {
                    DebugUtil.LogErr(TAG, "Device do not have google framework");
                    DebugUtil.LogException(TAG, e);
                }
            }
        }).start();
    }

    /**
     * The file is created once with a random UUID and read back on every start, so the id stays
     * stable while the file exists. Any failure, such as storage that can't be written, is logged
     * and leaves the id empty.
     */
    private void getUDID() {
        // 读取 UDID
        File installation = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), INSTALLATION);
        // A missing file is first created with a fresh UUID and then read back; on any exception
        // udid stays empty.
        try {
            if (!installation.exists())
                writeInstallationFile(installation);
            udid = readInstallationFile(installation);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read in one pass, with its length cast to int for the buffer size.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        DebugUtil.LogDebug(TAG, "INSTALLATION record doesn't exist, gen it now");
        File parentFolder = installation.getParentFile();
        // Missing parent folders are created first; if that fails, opening the stream throws and
        // getUDID logs it.
        if (!parentFolder.exists())
            parentFolder.mkdirs();

        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    private void initMemInfo() {
        // /proc/meminfo reports kB, so multiplying by 1024 gives bytes for formatSize.
        totalMem = getTotalMemory() * 1024;
        heapSize = activityManager.getMemoryClass();
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        availMem = memInfo.availMem;
        threshold = memInfo.threshold;

        if (DEBUG_MEM_INFO) {
            DebugUtil.LogVerbose(TAG, String.format("Total memory: %s", DataUtils.formatSize(totalMem)));
            DebugUtil.LogVerbose(TAG, String.format("Heapsize per app: %dMB", heapSize));
            DebugUtil.LogVerbose(TAG, String.format("Current available memory: %s", DataUtils.formatSize(availMem)));
            DebugUtil.LogVerbose(TAG, String.format("Threshold of available memory: %s", DataUtils.formatSize(threshold)));
            DebugUtil.LogVerbose(TAG, "Is current state low memory: " + memInfo.lowMemory);
        }
    }

    private void initScreenInfo() {
        boolean isLandscape;
        Display display = GameActivity.gameActivity.getWindowManager().getDefaultDisplay();
        // Equal width and height count as portrait.
        if (display.getWidth() > display.getHeight()) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        final float MIN_RATIO = 1.4166667f;
        final float MAX_RATIO = 1.6388888f;
        // The ratio is always long side over short side, so the same thresholds serve both
        // orientations.
        final float screenRatio = isLandscape ? (float) screenWidth / screenHeight : (float) screenHeight / screenWidth;

        // Worked example: 1920 x 1080 landscape gives 1920/1080 ≈ 1.778, which is above MAX_RATIO,
        // so the stage is 1136 x 640.
        if (screenRatio > MAX_RATIO) {  // 16 * 9 -> 1136 * 640
            stageWidth = isLandscape ? 1136 : 640;
            stageHeight = isLandscape ? 640 : 1136;
        } else if (screenRatio < MIN_RATIO) { // 4 * 3 -> 1024 * 768
            stageWidth = isLandscape ? 1024 : 768;
            stageHeight = isLandscape ? 768 : 1024;
        } else {// 15 * 10 -> 960 * 640
            stageWidth = isLandscape ? 960 : 640;
            stageHeight = isLandscape ? 640 : 960;
        }

        // Float division since the stage fields are float: 1920/1136 ≈ 1.690 and 1080/640 = 1.6875
        // for the example above.
        this.widthScale = screenWidth / stageWidth;
        this.heightScale = screenHeight / stageHeight;
        if (DEBUG_APP_INFO) {
            DebugUtil.LogVerbose(
                    TAG,
                    String.format("Screen size: %d x %d, widthScale: %f, heightScale: %f",
                            screenWidth, screenHeight, widthScale, heightScale));
        }
    }

    private void initSysInfo() {
        // Country and time zone come from the JVM defaults, read once at init and not refreshed on
        // later locale changes.
        language = DataUtils.getDeviceLanguage();
        country = Locale.getDefault().getCountry();
        timeZone = TimeZone.getDefault().getID();

        if (DEBUG_SYS_INFO) {
            DebugUtil.LogVerbose(TAG, "Language: " + language);
            DebugUtil.LogVerbose(TAG, "Country: " + country);
            DebugUtil.LogVerbose(TAG, "TimeZone: " + timeZone);
        }
    }

    private void initAppInfo() {
        appName = GameActivity.gameActivity.getString(R.string.app_name);
        packageName = GameActivity.gameActivity.getPackageName();
        PackageManager pm = GameActivity.gameActivity.getPackageManager();
        try {
            // GET_SIGNATURES is needed for pi.signatures to be filled.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            versionName = pi.versionName;
            versionCode = pi.versionCode;

            // Each signature is hashed with SHA-1, the bytes are decoded as UTF-8 text and that
            // text is MD5-encoded; with several signatures, only the last one's value is kept.
            for (Signature signature : pi.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = NetUtils.md5Encode(new String(md.digest(), "UTF-8"));
            }
        } catch (Exception e) {
            // Fields set before the failure keep their new values, and the rest keep their
            // defaults.
            DebugUtil.LogException(TAG, e);
        }
        // Read once here; setGCMRegId can replace it later.
        gcmRegId = GCMRegistrar.getRegistrationId(GameActivity.gameActivity);

        if (DEBUG_APP_INFO) {
            DebugUtil.LogVerbose(TAG, String.format("VersionName: %s, versionCode: %d", versionName,
                    versionCode));
            DebugUtil.LogVerbose(TAG, String.format("KEY Hash: %s", keyHash));
        }
    }

    private void initPaths() {
        File externDir = Environment.getExternalStorageDirectory();
        // The app and document paths sit on external storage, while home and temp are the
        // app-private files and cache directories.
        appPath = externDir.getAbsolutePath() + APP_SUB_PATH;
        docPath = externDir.getAbsolutePath() + DOC_SUB_PATH;

        homePath = GameActivity.gameActivity.getFilesDir().getAbsolutePath();
        tempPath = GameActivity.gameActivity.getCacheDir().getAbsolutePath();

        ensurePathExists(appPath);
        ensurePathExists(docPath);
        ensurePathExists(homePath);
        ensurePathExists(tempPath);

        if (DEBUG_PATH) {
            DebugUtil.LogInfo(
                    TAG,
                    String.format(
                            "appPath: %s\ndocPath: %s\nhomePath: %s\ntempPath: %s",
                            appPath, docPath, homePath, tempPath));
        }
    }

    private void ensurePathExists(String path) {
        try {
            // mkdirs returns false when the folder already exists; the result is ignored, so
            // existing folders are fine.
            new File(path).mkdirs();
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////////////////////////

    public static String getDocPath() {
        // Like most getters here, this throws NullPointerException if called before init or after
        // purge.
        return mDeviceInfo.docPath;
    }

    public static String getAppPath() {
        return mDeviceInfo.appPath;
    }

    public static String getHomePath() {
        return mDeviceInfo.homePath;
    }

    public static String getTempPath() {
        return mDeviceInfo.tempPath;
    }

    public static float getWidthScale() {
        return mDeviceInfo.widthScale;
    }

    public static float getHeightScale() {
        return mDeviceInfo.heightScale;
    }

    public static float getMinScale() {
        // The smaller of the two scales: for 1.690 and 1.6875 it returns 1.6875.
        return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.heightScale : mDeviceInfo.widthScale;
    }

    public static float getMaxScale() {
        // The larger of the two scales: for 1.690 and 1.6875 it returns 1.690.
        return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.widthScale : mDeviceInfo.heightScale;
    }

    public static int getScreenWidth() {
        // Unlike most getters this one is null-guarded and gives 0 when there is no instance.
        return mDeviceInfo != null ? mDeviceInfo.screenWidth : 0;
    }

    public static int getScreenHeight() {
        return mDeviceInfo != null ? mDeviceInfo.screenHeight : 0;
    }

    public static String getLanguage() {
        return mDeviceInfo.language;
    }

    public static String getCountry() {
        return mDeviceInfo.country;
    }

    public static String getTimeZone() {
        return mDeviceInfo.timeZone;
    }

    public static String getOsVersion() {
        return mDeviceInfo.osVersion;
    }

    public static String getDeviceVersion() {
        return mDeviceInfo.deviceVersion;
    }

    public static long getCpuMaxFreq() {
        return mDeviceInfo.cpuMaxFreq;
    }

    public static long getTotalMem() {
        return mDeviceInfo.totalMem;
    }

    public static int getHeapSize() {
        return mDeviceInfo.heapSize;
    }

    public static long getAvailMem() {
        return mDeviceInfo.availMem;
    }

    public static String getMacAddress() {
        return mDeviceInfo.macAddress;
    }

    public static String getAndroidId() {
        return mDeviceInfo.androidId;
    }

    public static String getDeviceId() {
        return mDeviceInfo.deviceId;
    }

    public static String getUdid() {
        return mDeviceInfo.udid;
    }

    public static String getOpenUdid() {
        return mDeviceInfo.openUdid;
    }

    public static String getGoogleAdID() {
        // May still be empty if the background lookup hasn't finished or failed.
        return mDeviceInfo.googleAdId;
    }

    public static void setGCMRegId(String regId) {
        // Silently ignored when no instance exists.
        if (mDeviceInfo != null) {
            mDeviceInfo.gcmRegId = regId;
        }
    }

    public static String getGCMRegId() {
        return mDeviceInfo.gcmRegId;
    }

    public static long getThreshold() {
        return mDeviceInfo.threshold;
    }

    public static String getAppName() {
        return mDeviceInfo.appName;
    }

    public static String getPackageName() {
        return mDeviceInfo.packageName;
    }

    public static String getVersionName() {
        return mDeviceInfo.versionName;
    }

    public static int getVersionCode() {
        return mDeviceInfo.versionCode;
    }

    public static String getKeyHash() {
        return mDeviceInfo.keyHash;
    }

    public static ActivityManager getActivityManager() {
        return mDeviceInfo.activityManager;
    }

    public static ConnectivityManager getConnectManager() {
        return mDeviceInfo.connectManager;
    }

    public static void purge() {
        if (mDeviceInfo != null) {
            // After this, every getter without a null guard throws until init runs again.
            mDeviceInfo.activityManager = null;
            mDeviceInfo = null;
        }
    }
}
