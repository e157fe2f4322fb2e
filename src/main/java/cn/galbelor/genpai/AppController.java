/*
 * Application subclass that sets up the app's services at process start. It stores itself in a
 * static instance, then runs a fixed initialization sequence: database, HTTP and upload clients,
 * guest account, main-process-only caches and UI helpers, file logging, analytics, push, daemon
 * and crash reporting. The static preference accessors dereference that instance, so they work
 * only after onCreate has run. The device id is resolved lazily from memory, then from the stored
 * "updated_device_id_v2" preference, then from DeviceUtil, and setDeviceIdType can replace and
 * persist it. The first call to onAppForeground or onAppBackground registers a login listener that
 * opens or closes the per-user database.
 */
package cn.galbelor.genpai;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import cn.xiaochuan.daemon.DaemonHelper;
import cn.galbelor.appbase.network.HttpEngine;
import cn.galbelor.database.DatabaseHelper;
import cn.galbelor.startup.AppInitializer;
import cn.galbelor.genpai.common.fresco.ImageCacheHelper;
import cn.galbelor.genpai.common.device.DeviceUtil;
import cn.galbelor.genpai.network.ApiErrorHandler;
import cn.galbelor.genpai.network.ApiResultHandler;

import cn.galbelor.genpai.network.download.DownloadHelper;
import cn.galbelor.genpai.network.interceptor.EncryptInterceptor;
import cn.galbelor.genpai.network.interceptor.HeaderInterceptor;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.db.UserDatabase;
import cn.galbelor.genpai.background.login.TestPhoneChecker;
import cn.galbelor.genpai.background.push.service.DaemonService;
import cn.galbelor.genpai.background.push.service.PushHelper;
import cn.galbelor.genpai.background.upload.UploadCenter;
import cn.galbelor.genpai.ui.videomaker.VideoMakerHelper;
import cn.galbelor.genpai.util.DensityUtil;
import cn.galbelor.genpai.util.ImagePickHelper;

import com.danikula.videocache.VideoCacheManager;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.meituan.android.walle.WalleChannelReader;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

public class AppController extends MultiDexApplication {
    private static final String TAG = AppController.class.getSimpleName();
    /**
     * Cache for the "common" preferences, filled on the first getSharedCommonPrefs call and reused
     * after that.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Set in onCreate. Static accessors that use it throw NullPointerException if they are called
     * before then.
     */
    private static AppController instance; // present Application
    /**
     * Static, so setForeground writes a value shared by every caller, not per instance.
     */
    private static boolean foreground = false;
    private boolean autoPlayBlocked; // 移动网络下不自动播放
    private String deviceId;
    /**
     * Set by the first onAppForeground or onAppBackground call so that registerBackgroundListener
     * runs at most once per process.
     */
    private boolean backgroundInit; // 是否在前台运行标记
    private String channel;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initSdks so that getInstance and the static preference accessors already
        // return this object while initialization runs.
        instance = this;

        initSdks();

        TestPhoneChecker.getInstance().setEnabled(false);
    }

    public static AppController getInstance() {
        return instance;
    }

    private void initSdks() {
        AppInitializer.init(this);

        // 初始化requery
        SQLiteDatabase.setAppContext(this.getBaseContext());
        DatabaseHelper.initialize(this);

        // Both base URLs come from the upload host. Each createHttpClient call builds a separate
        // client, so HttpEngine, UploadCenter and Fresco do not share connection pools.
        HttpEngine.initialize("http://" + ApiHelper.getUploadHost(),
                "http://" + ApiHelper.getUploadHost(),
                createHttpClient(), new ApiResultHandler(), new ApiErrorHandler());

        UploadCenter.init("http://" + ApiHelper.getUploadHost(),
                createHttpClient(), new ApiResultHandler(), new ApiErrorHandler());

        // 没有帐号（新设备）时注册游客帐号
        if (AccountManager.getInstance().getMid() <= 0) {
            AccountManager.getInstance().registerGuest();
        }

        // 初始化图片加载库
        if (ImagePickHelper.isMainProcess(this)) {
            DownloadHelper.init(this);

            VideoCacheManager.init(getBaseContext());
            ImageCacheHelper.initFresco(this, createHttpClient());
            DensityUtil.init(this);
            VideoMakerHelper.init();

            // 初始化用户反馈
            FeedbackAPI.init(this, "YOUR_FEEDBACK_APP_KEY", "YOUR_FEEDBACK_APP_SECRET");

            // The user database is opened only when an account is logged in. Otherwise the login
            // listener opens it later.
            if (AccountManager.getInstance().isLoggedIn()) {
                UserDatabase.openForUser(AccountManager.getInstance().getMid());
            }
        }
        initLogger();

        // 初始化友盟分析
        initAnalytics();

        PushHelper.init();

        // The first start passes an interval of 5 * 60 * 1000 = 300000 (five minutes, if the unit
        // is milliseconds). The flag is then cleared and the daemon is started again without an
        // interval.
        DaemonHelper.startDaemon(this, DaemonService.class, 5 * 60 * 1000);
        DaemonService.enabled = false;
        DaemonHelper.startDaemon(DaemonService.class);

        TestPhoneChecker.getInstance().setEnabled(false);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    /**
     * Writes to a rolling file at FATAL level, both at the root and for org.apache. Each file is
     * capped at 1024 * 1024 = 1048576 bytes with two backups. Any configuration exception is
     * printed and swallowed so startup continues.
     */
    protected void initLogger() {
        LogConfigurator logConfigurator = new LogConfigurator();

        try {
            logConfigurator.setFileName(logFilePath());
            logConfigurator.setFilePattern("%d - [%-6p-%c] - %m%n");
            logConfigurator.setMaxBackupSize(2);
            logConfigurator.setMaxFileSize(1024 * 1024L);
            logConfigurator.setRootLevel(Level.FATAL);
            logConfigurator.setLevel("org.apache", Level.FATAL);
            logConfigurator.configure();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds <external storage>/<package name>/logs/<yyyy-MM-dd>.log. The date is taken once, when
     * the logger is configured, so one process keeps writing to the same day's file.
     */
    private String logFilePath() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.SIMPLIFIED_CHINESE);
        String date = formatter.format(new Date());
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/logs/" + date + ".log";
    }

    /**
     * Returns a new client on every call. HeaderInterceptor runs before EncryptInterceptor.
     * Timeouts are 10 s for connect and 15 s for read and write.
     */
    public OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new HeaderInterceptor());
        builder.addInterceptor(new EncryptInterceptor());
        builder.connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Reads the same "common" file as getSharedCommonPrefs but fetches it on every call.
     */
    public SharedPreferences getCommonPrefs() {
        return getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    /**
     * An empty string counts as missing. With no stored override, each call returns the in-memory
     * value once set, or else falls back to DeviceUtil.getDid.
     */
    public String getAppDeviceId() {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        deviceId = getCommonPrefs().getString("updated_device_id_v2", null);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        deviceId = DeviceUtil.getDid(this);
        return deviceId;
    }

    /**
     * True only when a non-empty override has been saved through setDeviceIdType.
     */
    public boolean hasStoredDeviceId() {
        return !TextUtils.isEmpty(
                getCommonPrefs().getString("updated_device_id_v2", null));
    }

    /**
     * 改设备id
     *
     * @param type did uuid remove
     */
    public void setDeviceIdType(String type) {
        if (type.equals("did")) {
            deviceId = DeviceUtil.getDid(this);
        } else if (type.equals("uuid")) {
            deviceId = DeviceUtil.getUuid(this);
        } else if (type.equals("remove")) {
            deviceId = null;
        }

        SharedPreferences preferences = getCommonPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(deviceId)) {
            editor.remove("updated_device_id_v2");
            deviceId = DeviceUtil.getDid(this);
        } else {
            editor.putString("updated_device_id_v2", deviceId);
        }
        editor.apply();
    }

    /**
     * Encryption is turned on before the analytics session starts. The SDK's own
     * uncaught-exception capture is turned off.
     */
    private void initAnalytics() {
        MobclickAgent.enableEncrypt(true);
        String channel = getChannel();
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this.getApplicationContext(),
                "YOUR_UMENG_APP_KEY", channel));
        MobclickAgent.setCatchUncaughtExceptions(false);
    }

    /**
     * Cached after the first call. A read failure is logged, and a null result becomes "none", so
     * this never returns null.
     */
    public String getChannel() {
        if (this.channel != null) return this.channel;
        try {
            this.channel = WalleChannelReader.getChannel(this.getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        if (this.channel == null) {
            this.channel = "none";
        }
        Log.i(TAG, this.channel);
        return this.channel;
    }

    public static SharedPreferences getBeginnerGuidancePrefs() {
        return instance.getSharedPreferences("beginner_guidance", Context.MODE_PRIVATE);
    }

    /**
     * The file name depends on the current mid; for example, mid 123 gives "spref123". Guest and
     * logged-in accounts therefore keep separate files.
     */
    public static SharedPreferences getUserPrefs() {
        long mid = AccountManager.getInstance().getMid();
        return instance.getSharedPreferences("spref" + mid, Context.MODE_PRIVATE);
    }

    /**
     * One-time guide flags (beginner_guidance).
     */
    public static SharedPreferences getPreferences() {
        // Returns the same "beginner_guidance" file as getBeginnerGuidancePrefs.
        return getBeginnerGuidancePrefs();
    }

    public static SharedPreferences getSharedCommonPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = instance.getSharedPreferences("common", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * 应用进入前台的时候的初始化工作
     */
    public void onAppForeground() {
        try {
            // The listener is registered only on the first call. Because the flag is set even if
            // registration threw, a failed registration is not retried.
            if (!backgroundInit) registerBackgroundListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        backgroundInit = true;
    }

    private void registerBackgroundListener() {
        final AccountManager accountManager = AccountManager.getInstance();
        // The session is cleared and then restored before the listener is added, so the listener
        // sees only changes made after the restore.
        accountManager.clearSession();
        accountManager.restoreSession();
        accountManager.addLoginStateListener(
                new AccountManager.LoginStateListener() {
                    @Override
                    public void onLoginStateChanged(boolean loggedIn) {
                        // On login, opens the database for the current mid. On logout, closes it.
                        if (loggedIn) {
                            UserDatabase.openForUser(accountManager.getMid());
                        } else {
                            UserDatabase.closeDatabase();
                        }
                    }
                });
    }

    /**
     * 应用切到后台时的收尾处理
     */
    public void onAppBackground() {
        try {
            // Same one-time registration as onAppForeground, so whichever of the two runs first
            // performs it.
            if (!backgroundInit) registerBackgroundListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        backgroundInit = true;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        AppController.foreground = foreground;
    }

    public boolean isAutoPlayBlocked() {
        return autoPlayBlocked;
    }

    public void setAutoPlayBlocked(boolean autoPlayBlocked) {
        this.autoPlayBlocked = autoPlayBlocked;
    }
}
