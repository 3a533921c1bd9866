/*
 * Sets up process-wide state when the application starts: it keeps a static instance and a
 * Handler, starts logging, crash reporting, speech, audio conversion and stats SDKs, registers one
 * receiver for several broadcasts, and records whether the device counts as a pad. Work that must
 * run once per device, CatonMonitor and QbSdk setup, is gated by isMainProcess. A lifecycle
 * callback counts started activities and sends a local broadcast when the app enters or leaves the
 * foreground. attachBaseContext installs MultiDex before onCreate runs.
 */
package com.dratavia.taotao.english;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.blankj.utilcode.util.Utils;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechUtility;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.dratavia.taotao.english.utils.CatonMonitor;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import io.flutter.app.FlutterApplication;
import io.reactivex.plugins.RxJavaPlugins;

public class App extends FlutterApplication {

    /**
     * Set in onCreate, so getInstance returns null before the application object has been created.
     */
    private static App instance;

    /**
     * 应用当前处于前台或后台时使用
     */
    private int activityCount = 0;

    public static App getInstance() {
        return instance;
    }


    private Handler handler;

    /**
     * Relies on the handler built in onCreate; called earlier, handler is null and this throws
     * NullPointerException.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Filled by registerWeChat and also handed to AppConfig, so both point at the same API object.
     */
    public IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so getInstance is non-null for code run by the later
        // init steps.
        instance = this;
        Utils.init(this);
        // A no-argument Handler binds to the looper of the calling thread; onCreate runs on the
        // main thread, so post queues work there.
        handler = new Handler();
        initComponents();
        // Drops all logging unless AppConfig.isDebug is set.
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int level, @Nullable String tag) {
                return AppConfig.isDebug();

            }
        });
        registerWeChat();
        CrashReport.initCrashReport(getApplicationContext());
        Setting.setLocationEnable(false);
        Setting.setShowLog(false);
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID,force_login=true");
        AndroidAudioConverter.load(this, new ILoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception error) {
            }
        });
        // Must come before StatConfig.setInstallChannel, which reads it.
        AppConfig.setInstallChannel(CrashReport.getAppChannel());
        StatConfig.setDebugEnable(false);
        StatConfig.setInstallChannel(this, AppConfig.getInstallChannel());
        StatService.registerActivityLifecycleCallbacks(this);

        // Other processes of the same app also run onCreate, so the monitor and X5 setup are
        // limited to the process named after the package.
        if (isMainProcess()) {
            CatonMonitor.INSTANCE.start();
            QbSdk.initX5Environment(this, null);
        }


        // Headset and connectivity changes reach only a receiver registered at run time.
        IntentFilter systemActions = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        systemActions.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        systemActions.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The app's own action shares the filter, so one GlobalBroadcast instance handles system
        // and app events alike.
        systemActions.addAction("com.dratavia.taotao.english.cocos.duration");
        registerReceiver(new GlobalBroadcast(), systemActions);

        RxJavaPlugins.setErrorHandler(App::onRxError);
        View view = LayoutInflater.from(this).inflate(R.layout.check_pad, null);
        // The layout is inflated only to check for a view tagged check_pad and is never attached;
        // the pad flag is true only when that tag is present.
        AppConfig.setPad(view.findViewWithTag("check_pad") != null);

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts starts minus stops: A starts gives 1 and sends the eye broadcast, B
                // starts gives 2, A stops gives 1, and B stops gives 0 and sends eye.cancle.
                activityCount++;
                if (activityCount == 1) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.dratavia.taotao.english.eye"));
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                if (activityCount == 0) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.dratavia.taotao.english.eye.cancle"));
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private static void onRxError(Throwable err) throws Exception {
    }

    private void registerWeChat() {
        // The handle is created and registered with the same app id from AppConfig, then shared
        // through AppConfig.
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.getWechatAppId(), true);
        wxApi.registerApp(AppConfig.getWechatAppId());
        AppConfig.setWxApi(wxApi);
    }

    private void initComponents() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
        // by the time the SDK calls in onCreate run.
        MultiDex.install(this);
    }

    /**
     * Finds the running process with this pid and compares its name with the package name. It
     * returns false when no entry matches or the lookup throws, for example when
     * getRunningAppProcesses returns null.
     */
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        try {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return getApplicationInfo().packageName.equals(info.processName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
