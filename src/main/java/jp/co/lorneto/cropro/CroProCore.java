/*
 * Sends device events, config info, purchase info and share results to a server as signed form
 * POSTs, with all network work on one background HandlerThread owned by an eagerly built
 * singleton. Events and config info each use a persistent queue, stored as a JSON array in
 * preferences. Each run builds a new record and queues it when the day stamp is new or its key
 * fields differ from the stored previous record. It then posts from the queue head and removes an
 * entry only after the post returns true. When entries remain, a daemon Timer with a doubling
 * delay either calls sendEvent again or registers a network receiver whose onConnected does so.
 * Purchase and shares records are sent once with no queue, and shares report every outcome to a
 * caller callback.
 */
package jp.co.lorneto.cropro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.lorneto.cropro.activity.DialogActivity;
import jp.co.lorneto.cropro.entity.ConfigInfo;
import jp.co.lorneto.cropro.entity.Event;
import jp.co.lorneto.cropro.entity.PurchaseInfo;
import jp.co.lorneto.cropro.entity.SharesInfo;
import jp.co.lorneto.cropro.util.AdvertisingId;
import jp.co.lorneto.cropro.util.Logger;
import jp.co.lorneto.cropro.util.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * イベント送信用クラス
 */
public class CroProCore implements NetworkStateReceiver.NetworkStateListener {
    /**
     * Built when the class loads, so the constructor starts the worker thread at the first use of
     * any static member.
     */
    private static final CroProCore sCroProCore = new CroProCore();
    /**
     * Application context kept for the life of the process. sendEvent, sendConfig and sendShares
     * set it only while it is null, and sendPurchase does nothing until one of them has run.
     */
    private static Context mContext;
    /**
     * mCurrentCpn, mCurrentPid and mCurrentCallback are static, so they outlive the sendShares
     * call that set them. Each sendShares call overwrites all three together.
     */
    private static String mCurrentCpn;
    private static String mCurrentPid;
    private static CroProManager.CroProCallback mCurrentCallback;
    /**
     * Posts work to mThread's looper. Tasks run one at a time in post order, so the background
     * parts of the send methods never overlap each other.
     */
    private Handler mHandler;
    private HandlerThread mThread;
    /**
     * Holds whichever Config the most recent send call loaded. The post methods read it later, on
     * the worker thread.
     */
    private Config mConfig;
    /**
     * Its listener is this instance, so a connectivity change reaches onConnected. It is
     * registered only by startNetworkMonitor and unregistered only by stopNetworkMonitor.
     */
    private NetworkStateReceiver mNetworkStateReceiver = new NetworkStateReceiver(this);
    /**
     * Dialog flag from the latest sendShares. It is boxed and unboxed by the if tests in the
     * shares tasks, so it must be non-null before any shares task reads it.
     */
    private Boolean isVisibleDialog;

    private CroProCore() {
        // First retry delay in milliseconds, 10000 = 10 s. setRetransmitTimer doubles it after
        // each arming, so successive timers wait 10, 20, 40 and then 80 s.
        mRetransmitInterval = 10000;
        mRetransmitTimer = null;
        // The thread must be started before getLooper is called, because getLooper waits for the
        // started thread's looper. One thread serves every task in the process.
        mThread = new HandlerThread(Config.THREAD_NAME);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * 自インスタンスを返します。
     *
     * @return 自インスタンス
     */
    public static CroProCore getInstance() {
        // Returns the instance built at class load. Creation is not lazy, so every caller gets the
        // same object without locking.
        return sCroProCore;
    }

    /**
     * コンテキストを返します。
     *
     * @return コンテキスト
     */
    public static Context getContext() {
        // Returns null until one of the send calls stores the application context.
        return mContext;
    }

    /**
     * 設定データを登録します。
     *
     * @param config Config
     */
    public void setConfig(Config config) {
        // config is dereferenced for this log, so a null argument throws here before mConfig is
        // replaced. The value lasts only until the next send call reloads mConfig.
        Logger.v("config: " + config.getApiUrl());
        mConfig = config;
    }

    /**
     * イベント送信メソッドです。
     */
    public void sendEvent(final Context context) {
        Log.i("CroPro", "CroProSDK Version: " + Config.SDK_VERSION);
        // Only the first caller's application context is stored. Later callers use their own
        // context only for the Config.load below.
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        // Preferences are set up on the caller thread before posting, because the background task
        // reads the queue, the previous event and the day stamp from them.
        CroProPreference.initPreferences(mContext);
        // Loaded before posting, so postEvent finds a config when the task runs. sCroProCore is
        // this same object.
        sCroProCore.mConfig = Config.load(context.getApplicationContext(), Config.API_EVENT);

        //****************************************
        // バックグラウンドで実行
        //****************************************
        mHandler.post(new Runnable() {
            // Runs later on mThread. sendEvent returns as soon as the task is queued.
            @Override
            public void run() {
                Logger.v("background task started");

                // GooglePlayService check
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
                    // Without Play Services the task ends before any queueing, posting or timer
                    // arming, and entries already queued stay as they are.
                    Logger.v("Google play is not avaiable");
                    return;
                }

                // 新しいイベントを生成
                Event newEvent = Event.Factory.createWithIds(mContext);
                // A null record stops the task before the queue is touched, so nothing already
                // queued is flushed on this run either.
                if (newEvent == null) {
                    Logger.d("newEvent is null");
                    return;
                }

                // 前回イベントの取得とチェック
                Event prevEvent = loadPreviousEvent();

                // Example of the test below: the stored event has adid x and tracking true, the
                // new one has adid x and tracking false, and today is already stamped. The
                // tracking values differ, so the new event is queued and becomes the previous
                // event. newEvent.getAdid() is called with equals, so it must be non-null.
                Logger.d("newEvent: " + newEvent.toJson());

                // 先回イベントと値が異なればハンドリングを行う。
                // 以下の場合にイベントをハンドリングする。
                //   ・初回イベント
                //   ・adid が異なる
                //   ・trackingLimit が異なる
                // また、一日一回イベントを送るようにする
                if (need2Send(CroProPreference.PREF_KEY_LAST_LOGIN_STAMP_EVENT)
                        || prevEvent == null
                        || !newEvent.getAdid().equals(prevEvent.getAdid())
                        || newEvent.isTracking() != prevEvent.isTracking()) {
                    // need2Send comes first in the condition, so every run stamps the day and a
                    // second run the same day sends only when adid or tracking changed. The event
                    // is queued before it is saved as the previous event, so if the process dies
                    // in between, the next run queues it again rather than losing it.
                    Logger.d("hasNewEvent: adid: " + newEvent.getAdid() + " tracking: " + newEvent.isTracking());

                    // 送信データをキューに追加してから
                    pushUnsentEvent(newEvent);

                    // 最新イベントを保存する。
                    savePreviousEvent(newEvent);
                }

                // 今回または過去の未送信イベントを順次送信
                while (hasUnsentEvents()) {
                    // キュー先頭の event を参照する（ここではまだ取り出さない）
                    Event event = peakUnsentEvent();
                    // hasUnsentEvents has just peeked the same head, so null here means the queue
                    // changed between the two calls. Breaking keeps the loop from running with no
                    // entry to send.
                    if (event == null) {
                        Logger.d("event is null");
                        break;
                    }
                    // Each pass sends only the head, so entries go out in the order they were
                    // queued.
                    Logger.d("Event: " + event.toJson());

                    // サーバ側エラー以外の事象（ネットワークがつながってない、間欠的な問題等）は
                    // キューから取り出さず次に備えます。
                    boolean ret = postEvent(event);
                    // false means an I/O failure, another exception, or a status other than 200 or
                    // 4xx. The head stays queued and the loop stops, so later entries wait behind
                    // it. A 4xx returns true and the head is popped.
                    if (!ret) {
                        break;
                    }
                    // 正常送信完了→キューから event を取り出して OK
                    popUnsentEvent();
                }

                // 未送信イベントがあればタイマを設定します。
                if (hasUnsentEvents()) {
                    // Arms a retry only if none is pending. When the timer fires, onTimerFired
                    // calls sendEvent, which posts this same task again.
                    setRetransmitTimer();
                }

                Logger.v("background task finished");
            }
        });
    }

    /**
     * イベントをサーバ送信するメソッドです。
     * <p/>
     * 与えられたイベントをサーバへ送信します。
     * キューの操作等、イベント送信に関連する周辺処理は含みません。
     * <p/>
     * サーバへの送信が失敗した際や例外発生時には false を返します。
     *
     * @param event 送信対象のイベント
     * @return 送信成否
     */
    private boolean postEvent(Event event) {
        // Starts true, so a 200 response, which sets nothing below, reports success. Only the
        // failure paths set false.
        boolean ret = true;

        // This line is outside the try, so mConfig must already be loaded when the task runs.
        Logger.v(mConfig.getApiUrl(Config.API_EVENT));
        Logger.d(event.toJson());

        HttpURLConnection http = null;
        try {
            URL url = new URL(mConfig.getApiUrl(Config.API_EVENT));
            // The same string is both sent and passed to calcSignature below, so the signature
            // covers the exact body posted.
            String postData = event.createFormData(mConfig.getConsumerKey());
            // Converted to UTF-8 bytes, so the fixed length set below counts bytes, not
            // characters. A multibyte character adds more than one.
            byte[] postDataBytes = postData.getBytes("UTF-8");

            http = (HttpURLConnection) url.openConnection();
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setUseCaches(false);
            // The connect and read timeouts are 30 s each.
            http.setConnectTimeout(30 * 1000);
            http.setReadTimeout(30 * 1000);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The secret's bytes come from getBytes() with the platform default charset. The
            // signature travels in a header, so the body stays plain form data.
            http.setRequestProperty("X-Auth-Signature", Tools.calcSignature(mConfig.getConsumerSecret().getBytes(), postData));
            // Fixed-length streaming sends the body without buffering it whole, and exactly
            // postDataBytes.length bytes must be written below.
            http.setFixedLengthStreamingMode(postDataBytes.length);

            // Getting the output stream opens the connection. A failure here throws IOException
            // into the catch that returns false.
            BufferedOutputStream bos = new BufferedOutputStream(http.getOutputStream());
            bos.write(postDataBytes, 0, postDataBytes.length);
            bos.flush();
            bos.close();

            // createFormData is called a second time, only for this log.
            Logger.v("postEvent request body: " + event.createFormData(mConfig.getConsumerKey()));
            // getResponseCode sends the request if needed and waits for the status. Later calls
            // read the same cached code.
            Logger.v("postEvent url: " + http.getURL().toString() + " rescode: " + http.getResponseCode());
            Logger.v("postEvent signature: " + http.getRequestProperty("X-Auth-Signature"));

            // サーバから明示的なエラーが返ってきている場合は送信済処理に切り替えてリトライしない
            if (http.getResponseCode() != 200) {
                // Example: a 404 returns true, so the entry leaves the queue instead of being
                // retried on every run. A 503 or 302 returns false, so the entry stays at the
                // head.
                if (http.getResponseCode() >= 400 && http.getResponseCode() < 500) {
                    Logger.w("invalid response code: " + http.getResponseCode() + " message: " + http.getResponseMessage());
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } catch (IOException e) {
            // Covers an unreachable host, a timeout and a failed write. The record stays queued
            // for the next attempt.
            Logger.v("postEvent: IOException");
            ret = false;
        } catch (Exception e) {
            // Any other exception, such as one thrown while building the form data or the
            // signature, also keeps the record queued.
            Logger.v("postEvent: Exception");
            ret = false;
        } finally {
            if (http != null) {
                // Runs on every path once a connection object exists, including after exceptions.
                http.disconnect();
            }
        }
        return ret;
    }

    /**
     * Configを送信するメソッドです。
     *
     * @param context コンテキスト
     * @param pid     押し込む媒体のパッケージ名
     */
    public void sendConfig(final Context context, final String pid) {
        // As in sendEvent, only the first context is stored. It is stored even when the pid check
        // below returns.
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }

        // A null or empty pid returns before preferences or config are loaded, so nothing is
        // queued and no task is posted.
        if (pid == null || pid.length() == 0) {
            return;
        }

        CroProPreference.initPreferences(mContext);
        // Loads the config for the config-info API, replacing the Config loaded by the previous
        // call.
        sCroProCore.mConfig = Config.load(context.getApplicationContext(), Config.API_CONFIGINFO);

        //****************************************
        // バックグラウンドで実行
        //****************************************
        mHandler.post(new Runnable() {
            // Same flow as the event task, but with its own queue key, previous-record key and
            // day-stamp key. Events and config info are therefore deduplicated and flushed
            // independently.
            @Override
            public void run() {
                Logger.v("background task started");

                // GooglePlayService check
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
                    Logger.v("Google play is not avaiable");
                    return;
                }

                // 新しいConfigInfoを生成
                ConfigInfo newConfigInfo = ConfigInfo.Factory.createWithIds(mContext, pid);
                // A null record ends the task, so queued config info is not flushed on this run.
                if (newConfigInfo == null) {
                    Logger.d("newConfigInfo is null");
                    return;
                }

                // 前回ConfigInfoの取得とチェック
                ConfigInfo prevConfigInfo = loadPreviousConfigInfo();
                // Example of the test below: the stored country is JP, the new one is US, adid and
                // fingerprint match, and today is already stamped. The country differs, so the new
                // record is queued. getAdid, getFingerPrint and getCountry of the new record are
                // called with equals, so each must be non-null.
                Logger.d("newConfigInfo: " + newConfigInfo.toJson());

                // 先回ConfigInfoと値が異なればハンドリングを行う。
                // 以下の場合にハンドリングする。
                //   ・初回
                //   ・adid が異なる
                //   ・fingerPrint が異なる
                //   ・country が異なる
                // また、一日一回送るようにする
                if (need2Send(CroProPreference.PREF_KEY_LAST_LOGIN_STAMP_CONFIG)
                        || prevConfigInfo == null
                        || !newConfigInfo.getAdid().equals(prevConfigInfo.getAdid())
                        || !newConfigInfo.getFingerPrint().equals(prevConfigInfo.getFingerPrint())
                        || !newConfigInfo.getCountry().equals(prevConfigInfo.getCountry())) {
                    // As with events, need2Send runs first, so every run stamps the day.
                    // Queueing before saving means an interruption causes a duplicate rather than
                    // a lost entry.
                    Logger.d("hasNewEvent: adid: " + newConfigInfo.getAdid() + " fingerPrint: "
                            + newConfigInfo.getFingerPrint() + " country: " + newConfigInfo.getCountry());

                    // 送信データをキューに追加してから
                    pushUnsentConfigInfo(newConfigInfo);

                    // 最新ConfigInfoを保存する。
                    savePreviousConfigInfo(newConfigInfo);
                }

                // 今回または過去の未送信ConfigInfoを順次送信
                while (hasUnsentConfigInfo()) {
                    // キュー先頭の configInfo を参照する（ここではまだ取り出さない）
                    ConfigInfo configInfo = peakUnsentConfigInfo();
                    // Null only if the queue head changed after hasUnsentConfigInfo peeked it.
                    // Breaking avoids looping with nothing to post.
                    if (configInfo == null) {
                        Logger.d("configInfo is null");
                        break;
                    }
                    Logger.d("configInfo: " + configInfo.toJson());

                    // サーバ側エラー以外の事象（ネットワークがつながってない、間欠的な問題等）は
                    // キューから取り出さず次に備えます。
                    boolean ret = postConfigInfo(configInfo);
                    // false keeps the head queued and stops the loop, so the queue order holds for
                    // the next attempt.
                    if (!ret) {
                        break;
                    }
                    // 正常送信完了→キューから configInfo を取り出して OK
                    popUnsentConfigInfo();
                }

                // 未送信ConfigInfoがあればタイマを設定します。
                if (hasUnsentConfigInfo()) {
                    // Uses the same single timer and doubling interval as the event queue. It does
                    // nothing while a timer is pending.
                    setRetransmitTimer();
                }

                Logger.v("background task finished");
            }
        });
    }

    /**
     * ConfigInfoをサーバ送信するメソッドです。
     * <p/>
     * 与えられたConfigInfoをサーバへ送信します。
     * キューの操作等、送信に関連する周辺処理は含みません。
     *
     * @param configInfo 送信対象のイベント
     * @return 送信成否
     */
    private boolean postConfigInfo(ConfigInfo configInfo) {
        // Stays true on a 200 even when the body reports failure or cannot be parsed, so the entry
        // is still popped.
        boolean ret = true;

        Logger.v(mConfig.getApiUrl(Config.API_CONFIGINFO));
        Logger.d(configInfo.toJson());

        HttpURLConnection http = null;
        try {
            // Both the endpoint and the form data come from the Config loaded most recently, with
            // the config-info constant selecting the path.
            URL url = new URL(mConfig.getApiUrl(Config.API_CONFIGINFO));
            String postData = configInfo.createFormData(mConfig.getConsumerKey());
            byte[] postDataBytes = postData.getBytes("UTF-8");

            http = (HttpURLConnection) url.openConnection();
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setConnectTimeout(30 * 1000);
            http.setReadTimeout(30 * 1000);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Signed as in postEvent, over the same string that is sent.
            http.setRequestProperty("X-Auth-Signature", Tools.calcSignature(mConfig.getConsumerSecret().getBytes(), postData));
            http.setFixedLengthStreamingMode(postDataBytes.length);

            BufferedOutputStream bos = new BufferedOutputStream(http.getOutputStream());
            bos.write(postDataBytes, 0, postDataBytes.length);
            bos.flush();
            bos.close();

            Logger.v("postConfigInfo request body: " + configInfo.createFormData(mConfig.getConsumerKey()));
            Logger.v("postConfigInfo url: " + http.getURL().toString() + " rescode: " + http.getResponseCode());
            Logger.v("postConfigInfo signature: " + http.getRequestProperty("X-Auth-Signature"));

            // サーバから明示的なエラーが返ってきている場合は送信済処理に切り替えてリトライしない
            if (http.getResponseCode() != 200) {
                // Example: a 400 returns true and the record leaves the queue. A 500 returns false
                // and the record is retried later.
                if (http.getResponseCode() >= 400 && http.getResponseCode() < 500) {
                    Logger.w("invalid response code: " + http.getResponseCode() + " message: " + http.getResponseMessage());
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                try {
                    // The body is read only after a 200. What it says selects a log level and
                    // never changes the return value.
                    StringBuilder body = getJsonBody(http);
                    JSONObject jObject = new JSONObject(new String(body));
                    // getString throws JSONException when a key is missing, and the inner catch
                    // below swallows it. All three keys must be present for any of the status logs
                    // to run.
                    String status = jObject.getString("succeed");
                    String errorCode = jObject.getString("error_code");
                    String errorMessage = jObject.getString("message");
                    if (status != null && status.equals("true")) {
                        Logger.v("postConfigInfo Succeed");
                    } else if (status != null && status.equals("false")) {
                        Logger.w("postConfigInfo ErrorCode:" + errorCode + ", errorMessage: " + errorMessage);
                    } else {
                        Logger.e("status is null or invalid");
                    }
                } catch (IOException e) {
                    // A failure while reading or parsing the body is logged and ignored, and ret
                    // stays true.
                    Logger.v("postConfigInfo: IOException");
                } catch (Exception e) {
                    Logger.v("postConfigInfo: Exception");
                }
            }
        } catch (IOException e) {
            // A failure of the request itself returns false, so the record stays queued.
            Logger.v("postConfigInfo: IOException");
            ret = false;
        } catch (Exception e) {
            Logger.v("postConfigInfo: Exception");
            ret = false;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return ret;
    }

    /**
     * 購買情報を送信するメソッドです。
     */
    public void sendPurchase(final double price, final String currency) {
        // With no stored context, which means no earlier sendEvent, sendConfig or sendShares, the
        // purchase is dropped without any callback or log.
        if (mContext == null) {
            return;
        }
        // Reloads mConfig for the purchase API on the caller thread before the task is posted.
        sCroProCore.mConfig = Config.load(mContext.getApplicationContext(), Config.API_PURCHASE);

        //****************************************
        // バックグラウンドで実行
        //****************************************
        mHandler.post(new Runnable() {
            // Purchase data is sent once, with no queue, no previous-record comparison and no
            // retry timer.
            @Override
            public void run() {
                Logger.v("background task started");

                // GooglePlayService check
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
                    Logger.v("Google play is not avaiable");
                    return;
                }

                // 購買情報インスタンス
                PurchaseInfo purchaseInfo = PurchaseInfo.Factory.createWithIds(mContext, price, currency);
                // A null record ends the task with only a debug log.
                if (purchaseInfo == null) {
                    Logger.d("newPurchaseInfo is null");
                    return;
                }
                Logger.d("newPurchaseInfo: " + purchaseInfo.toJson());

                // 送信
                postPurchaseInfo(purchaseInfo);
            }
        });
    }

    /**
     * PurchaseInfo(購買情報)をサーバ送信するメソッドです。
     *
     * @param purchaseInfo 送信対象のイベント
     * @return 送信成否
     */
    private boolean postPurchaseInfo(PurchaseInfo purchaseInfo) {
        // Uses the same return rules as postConfigInfo: true on 200 or 4xx, false on other codes
        // and on exceptions.
        boolean ret = true;

        // The path is passed, as in postEvent, so a Config reloaded by another send call still
        // gives the purchase URL.
        Logger.v(mConfig.getApiUrl(Config.API_PURCHASE));
        Logger.d(purchaseInfo.toJson());

        HttpURLConnection http = null;
        try {
            URL url = new URL(mConfig.getApiUrl(Config.API_PURCHASE));
            // The form body uses the consumer key from the Config loaded last, and the same string
            // is signed below.
            String postData = purchaseInfo.createFormData(mConfig.getConsumerKey());
            byte[] postDataBytes = postData.getBytes("UTF-8");

            http = (HttpURLConnection) url.openConnection();
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setConnectTimeout(30 * 1000);
            http.setReadTimeout(30 * 1000);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("X-Auth-Signature", Tools.calcSignature(mConfig.getConsumerSecret().getBytes(), postData));
            http.setFixedLengthStreamingMode(postDataBytes.length);

            BufferedOutputStream bos = new BufferedOutputStream(http.getOutputStream());
            bos.write(postDataBytes, 0, postDataBytes.length);
            bos.flush();
            bos.close();

            Logger.v("postPurchaseInfo request body: " + purchaseInfo.createFormData(mConfig.getConsumerKey()));
            Logger.v("postPurchaseInfo url: " + http.getURL().toString() + " rescode: " + http.getResponseCode());
            Logger.v("postPurchaseInfo signature: " + http.getRequestProperty("X-Auth-Signature"));

            // サーバから明示的なエラーが返ってきている場合は送信済処理に切り替えてリトライしない
            if (http.getResponseCode() != 200) {
                // A 4xx is logged as a warning together with the server's response message.
                if (http.getResponseCode() >= 400 && http.getResponseCode() < 500) {
                    Logger.w("invalid response code: " + http.getResponseCode() + " message: " + http.getResponseMessage());
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                try {
                    // Reads the 200 body to log the server's succeed flag and error fields. A
                    // failure to read or parse it is swallowed, and ret stays true.
                    StringBuilder body = getJsonBody(http);
                    JSONObject jObject = new JSONObject(new String(body));
                    String status = jObject.getString("succeed");
                    String errorCode = jObject.getString("error_code");
                    String errorMessage = jObject.getString("message");
                    if (status != null && status.equals("true")) {
                        Logger.v("postPurchaseInfo Succeed");
                    } else if (status != null && status.equals("false")) {
                        Logger.w("postPurchaseInfo ErrorCode:" + errorCode + ", errorMessage: " + errorMessage);
                    } else {
                        Logger.e("status is null or invalid");
                    }
                } catch (IOException e) {
                    Logger.v("postPurchaseInfo: IOException");
                } catch (Exception e) {
                    Logger.v("postPurchaseInfo: Exception");
                }
            }
        } catch (IOException e) {
            // A failure of the connection or of the write returns false.
            Logger.v("postPurchaseInfo: IOException");
            ret = false;
        } catch (Exception e) {
            Logger.v("postPurchaseInfo: Exception");
            ret = false;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return ret;
    }

    /**
     * 成果(SharesInfo)を送信するメソッドです。
     *
     * @param context            コンテキスト
     * @param pid                送信元の押し込み媒体のパッケージ名
     * @param cpn                リンクのcpn
     * @param isVisibleDialog    ダイアログの表示、非表示
     * @param callback           コールバック
     */
    public void sendShares(final Context context, final String pid, final String cpn, final Boolean isVisibleDialog, final CroProManager.CroProCallback callback) {
        // Stores the application context only if none has been stored yet, as the other entry
        // points do.
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        // The dialog flag, pid, cpn and callback are saved on the caller thread, so reTryShares
        // can repeat this request later.
        this.isVisibleDialog = isVisibleDialog;
        // Loads the shares config through mContext, which has just been set or was stored earlier.
        sCroProCore.mConfig = Config.load(mContext.getApplicationContext(), Config.API_SHARES);
        mCurrentPid = pid;
        mCurrentCpn = cpn;
        mCurrentCallback = callback;

        //****************************************
        // バックグラウンドで実行
        //****************************************
        mHandler.post(new Runnable() {
            // Runs on the worker thread, so the callback is invoked there and not on the caller's
            // thread.
            @Override
            public void run() {
                Logger.v("background task started");

                // GooglePlayService check
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
                    Logger.v("Google play is not avaiable");
                    return;
                }

                // The advertising-ID check runs only when AdvertisingId reports a supported
                // environment. Otherwise it is skipped and the send goes ahead.
                if (AdvertisingId.isSupportedEnv()) {
                    // An unavailable advertising ID stops the send. The task shows the
                    // ADID-failure dialog if the flag is set, then reports
                    // INVAILID_ADVERTISION_ID.
                    if (AdvertisingId.isAvailableADID(mContext) == false) {
                        if (CroProCore.this.isVisibleDialog) {
                            // The activity is started from the application context, which needs
                            // the FLAG_ACTIVITY_NEW_TASK added below.
                            Intent dlgIntent = new Intent(mContext, DialogActivity.class);
                            dlgIntent.putExtra(DialogActivity.class.getSimpleName(), DialogActivity.TYPE_ADID_FAIL);
                            dlgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(dlgIntent);
                        }
                        // Uses the callback captured by this runnable, not mCurrentCallback, so a
                        // later sendShares cannot redirect this result.
                        if (callback != null) callback.onResult(CroProManager.INVAILID_ADVERTISION_ID, "オプトアウト設定がONになっています");
                        return;
                    }
                }

                // 成果情報インスタンス
                SharesInfo sharesInfo = SharesInfo.Factory.createWithIds(mContext, pid, cpn);
                // A null record ends the task without calling the callback.
                if (sharesInfo == null) {
                    Logger.d("newPurchaseInfo is null");
                    return;
                }
                Logger.d("newSharesInfo: " + sharesInfo.toJson());

                // ネットワーク接続チェック
                if (Tools.isNetworkConnected(mContext) == false) {
                    // With no network, the task reports INVAILID_NETWORK and returns before any
                    // connection attempt. Nothing is kept for a later send.
                    if (callback != null) callback.onResult(CroProManager.INVAILID_NETWORK,"ネットワークに繋がってない");
                    return;
                }

                // 送信
                postSharesInfo(sharesInfo, callback);
            }
        });
    }

    /**
     * 成果(SharesInfo)を再送信するメソッドです。
     */
    public void reTryShares() {

        //****************************************
        // バックグラウンドで実行
        //****************************************
        mHandler.post(new Runnable() {
            // Repeats sendShares with the pid, cpn, callback and dialog flag from the most recent
            // sendShares call.
            @Override
            public void run() {
                // mCurrentPid, mCurrentCpn and mCurrentCallback are read when this task runs. A
                // sendShares call made after reTryShares, but before the task starts, changes what
                // is sent.
                Logger.v("background task started");

                // GooglePlayService check
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
                    // Without Play Services the retry ends without calling the callback.
                    Logger.v("Google play is not avaiable");
                    return;
                }

                if (AdvertisingId.isSupportedEnv()) {
                    if (AdvertisingId.isAvailableADID(mContext) == false) {
                        // Unboxes the stored flag, so sendShares must have set it to a non-null
                        // value.
                        if (isVisibleDialog) {
                            Intent dlgIntent = new Intent(mContext, DialogActivity.class);
                            dlgIntent.putExtra(DialogActivity.class.getSimpleName(), DialogActivity.TYPE_ADID_FAIL);
                            dlgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(dlgIntent);
                        }
                        if (mCurrentCallback != null) mCurrentCallback.onResult(CroProManager.INVAILID_ADVERTISION_ID, "オプトアウト設定がONになっています");
                        return;
                    }
                }

                // 成果情報インスタンス
                SharesInfo sharesInfo = SharesInfo.Factory.createWithIds(mContext, mCurrentPid, mCurrentCpn);
                // A null record ends the retry silently, as in sendShares.
                if (sharesInfo == null) {
                    Logger.d("newPurchaseInfo is null");
                    return;
                }
                Logger.d("newSharesInfo: " + sharesInfo.toJson());

                // ネットワーク接続チェック
                if (Tools.isNetworkConnected(mContext) == false) {
                    // The network check and its result code are the same as in sendShares.
                    if (mCurrentCallback != null) mCurrentCallback.onResult(CroProManager.INVAILID_NETWORK,"ネットワークに繋がってない");
                    return;
                }

                // 送信
                postSharesInfo(sharesInfo, mCurrentCallback);
            }
        });
    }

    /**
     * SharesInfo(成果情報)をサーバ送信するメソッドです。
     *
     * @param sharesInfo 送信対象のイベント
     * @return 送信成否
     */
    private boolean postSharesInfo(SharesInfo sharesInfo, CroProManager.CroProCallback callback) {
        // Each outcome inside the try reports to a non-null callback. The return value follows the
        // other posts: true on 200 or 4xx, false otherwise.
        boolean ret = true;

        // As in postPurchaseInfo, the path is passed, so a retry after another send call reloaded
        // the Config still posts to the shares URL.
        Logger.v(mConfig.getApiUrl(Config.API_SHARES));
        Logger.d(sharesInfo.toJson());

        HttpURLConnection http = null;
        try {
            // リクエストデータ作成
            URL url = new URL(mConfig.getApiUrl(Config.API_SHARES));
            // The form body comes from the shares record and the current consumer key, and this
            // same string is signed below.
            String postData = sharesInfo.createFormData(mConfig.getConsumerKey());
            byte[] postDataBytes = postData.getBytes("UTF-8");

            http = (HttpURLConnection) url.openConnection();
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setConnectTimeout(30 * 1000);
            http.setReadTimeout(30 * 1000);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("X-Auth-Signature", Tools.calcSignature(mConfig.getConsumerSecret().getBytes(), postData));
            http.setFixedLengthStreamingMode(postDataBytes.length);

            // 送信
            BufferedOutputStream bos = new BufferedOutputStream(http.getOutputStream());
            bos.write(postDataBytes, 0, postDataBytes.length);
            bos.flush();
            bos.close();

            Logger.v("postSharesInfo request body: " + sharesInfo.createFormData(mConfig.getConsumerKey()));
            Logger.v("postSharesInfo url: " + http.getURL().toString() + " rescode: " + http.getResponseCode());
            Logger.v("postSharesInfo signature: " + http.getRequestProperty("X-Auth-Signature"));

            // サーバから明示的なエラーが返ってきている場合は送信済処理に切り替えてリトライしない
            if (http.getResponseCode() != 200) {
                // A non-200 response reaches the callback as a server error.
                if (callback != null) callback.onResult(CroProManager.INVAILID_SERVER, "サーバエラー");
                // The callback has already been told of a server error. The status code only picks
                // the return value: true for 4xx, false for other codes.
                if (http.getResponseCode() >= 400 && http.getResponseCode() < 500) {
                    Logger.w("invalid response code: " + http.getResponseCode() + " message: " + http.getResponseMessage());
                    ret = true;
                } else {
                    ret = false;
                }
            } else {
                try {
                    // All three keys must be present and error_code must parse as an int.
                    // Otherwise the callback gets a server error, and true is still returned.
                    StringBuilder body = getJsonBody(http);
                    // The body is read only after a 200. A body that is not a JSON object throws
                    // JSONException into the catch below.
                    JSONObject jObject = new JSONObject(new String(body));
                    String status = jObject.getString("succeed");
                    String errorCode = jObject.getString("error_code");
                    String errorMessage = jObject.getString("message");
                    if (status != null && status.equals("true")) {
                        // On success, the server's error_code, parsed as an int, and its message
                        // reach the callback as the result code and text.
                        Logger.v("postSharesInfo Succeed");
                        if (callback != null) {
                            callback.onResult(Integer.parseInt(errorCode), errorMessage);
                        }
                    } else if (status != null && status.equals("false")) {
                        // On a reported failure, the server's code and message also reach the
                        // callback, and then the network-failure dialog is shown if the flag is
                        // set.
                        Logger.w("postSharesInfo ErrorCode:" + errorCode + ", errorMessage: " + errorMessage);
                        if (callback != null) {
                            callback.onResult(Integer.parseInt(errorCode), errorMessage);
                        }

                        // Unboxes the dialog flag stored by the latest sendShares.
                        if (isVisibleDialog) {
                            PackageManager pm = mContext.getPackageManager();
                            Intent intent = new Intent();
                            intent.setClassName("com.google.android.gms", "com.google.android.gms.app.settings.GoogleSettingsActivity");
                            pm.queryIntentActivities(intent, 0).size();
                            // The dialog of type TYPE_NETWORK_FAIL is started from the application
                            // context, so it needs the new-task flag.
                            Intent dlgIntent2 = new Intent(mContext, DialogActivity.class);
                            dlgIntent2.putExtra(DialogActivity.class.getSimpleName(), DialogActivity.TYPE_NETWORK_FAIL);
                            dlgIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(dlgIntent2);
                        }
                    } else {
                        // A succeed value other than the strings true and false is reported as a
                        // server error.
                        Logger.e("status is null or invalid");
                        if (callback != null) callback.onResult(CroProManager.INVAILID_SERVER, "サーバエラー");
                    }
                } catch (IOException e) {
                    // Reading or parsing the 200 body failed, so the callback gets a server error
                    // while ret stays true.
                    Logger.v("postSharesInfo: IOException");
                    if (callback != null) callback.onResult(CroProManager.INVAILID_SERVER, "サーバエラー");
                } catch (Exception e) {
                    Logger.v("postSharesInfo: Exception");
                    if (callback != null) callback.onResult(CroProManager.INVAILID_SERVER, "サーバエラー");
                }
            }
        } catch (IOException e) {
            // A connection, write or read failure maps to INVAILID_NETWORK. Any other exception
            // maps to INVAILID_SERVER, and both return false.
            Logger.v("postSharesInfo: IOException");
            if (callback != null) callback.onResult(CroProManager.INVAILID_NETWORK, "通信環境が悪いため、通信エラーが発生しました");
            ret = false;
        } catch (Exception e) {
            Logger.v("postSharesInfo: Exception");
            if (callback != null) callback.onResult(CroProManager.INVAILID_SERVER, "サーバエラー");
            ret = false;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return ret;
    }

    /**
     * Reads the whole response body as text and appends the lines without their terminators, which
     * the JSON parsing in the callers does not need. getInputStream throws IOException for error
     * statuses, but callers only call this after a 200.
     */
    private StringBuilder getJsonBody(HttpURLConnection http) throws IOException {
        InputStream is = http.getInputStream();
        StringBuilder sb = new StringBuilder();
        // InputStreamReader decodes with the platform default charset, and the reader buffers 1000
        // characters.
        BufferedReader br = new BufferedReader(new InputStreamReader(is), 1000);
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            sb.append(line);
        }
        // Closes the raw stream first, then the reader that wraps it.
        is.close();
        br.close();
        return sb;
    }

    /**
     * 前回送信したイベントのロードです。
     *
     * @return 前回のイベント
     */
    private static Event loadPreviousEvent() {
        // Passes the stored JSON, or null when the key is absent, to the factory. sendEvent treats
        // a null result as having no previous event.
        return Event.Factory.createWithJson(CroProPreference.getString(CroProPreference.PREF_KEY_PREVIOUS_EVENT, null));
    }

    /**
     * 前回送信したConfigInfoのロードです。
     *
     * @return 前回のConfigInfo
     */
    private static ConfigInfo loadPreviousConfigInfo() {
        // Passes the stored JSON, or null when the key is absent, to the factory. sendConfig
        // treats a null result as having no previous record.
        return ConfigInfo.Factory.createWithJson(CroProPreference.getString(CroProPreference.PREF_KEY_PREVIOUS_CONFIGINFO, null));
    }

    /**
     * 過去送信イベントの保存
     * ※キューへの保存ではなく、前回イベントとしての保存
     *
     * @param event イベント
     */
    private void savePreviousEvent(Event event) {
        // Overwrites the single previous-event slot. It is called after queueing, so the
        // comparison baseline moves to the newest record before that record is sent.
        CroProPreference.putString(CroProPreference.PREF_KEY_PREVIOUS_EVENT, event.toJson());
    }

    /**
     * 過去送信ConfigInfoの保存
     * ※キューへの保存ではなく、前回ConfigInfoとしての保存
     *
     * @param configInfo ConfigInfo
     */
    private void savePreviousConfigInfo(ConfigInfo configInfo) {
        // Overwrites the single previous-config slot, after the record has been queued.
        CroProPreference.putString(CroProPreference.PREF_KEY_PREVIOUS_CONFIGINFO, configInfo.toJson());
    }

    /**
     * Appends to the persisted queue by reading the stored array, adding the record and writing
     * the whole array back. synchronized on this instance, so the read-modify-write does not
     * interleave with the other synchronized queue methods, including hasUnsentEvents called from
     * the timer thread.
     */
    private synchronized void pushUnsentEvent(Event event) {
        if (event == null) {
            Logger.v("can't push null event");
            return;
        }
        String json = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_EVENTS, null);
        JSONArray JArray = null;
        if (json != null) {
            try {
                JArray = new JSONArray(json);
            } catch (JSONException e) {
                Logger.w("can't parse json:" + json);
                // A stored value that does not parse is replaced, so its old entries are dropped
                // and the queue restarts with this record.
                JArray = new JSONArray(); // jsonが壊れてたら再作成してあげる
            }
        } else {
            JArray = new JSONArray();
        }
        // The record goes in as the string from toJson. popUnsentEvent later writes the remaining
        // elements back as JSONObjects, and peek reads the head with getString.
        JArray.put(event.toJson()); // キューに追加
        CroProPreference.putString(CroProPreference.PREF_KEY_UNSENT_EVENTS, JArray.toString());
    }

    /**
     * Does the same append as pushUnsentEvent, under the config-info queue key.
     */
    private synchronized void pushUnsentConfigInfo(ConfigInfo configInfo) {
        if (configInfo == null) {
            Logger.v("can't push null configInfo");
            return;
        }
        String json = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, null);
        JSONArray JArray = null;
        if (json != null) {
            try {
                JArray = new JSONArray(json);
            } catch (JSONException e) {
                Logger.w("can't parse json:" + json);
                JArray = new JSONArray(); // jsonが壊れてたら再作成してあげる
            }
        } else {
            JArray = new JSONArray();
        }
        JArray.put(configInfo.toJson()); // キューに追加
        CroProPreference.putString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, JArray.toString());
    }

    /**
     * Returns the head without removing it. It returns null when the key is absent, the array is
     * empty or the JSON does not parse. The send loop pops the head only after a successful post.
     */
    private synchronized Event peakUnsentEvent() {
        String json = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_EVENTS, null);
        if (json != null) {
            try {
                JSONArray JArray = new JSONArray(json);
                if (JArray.length() > 0) {
                    return Event.Factory.createWithJson(JArray.getString(0));
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        } else {
            Logger.v("can't peak Event in peakUnsentEvent");
            return null;
        }
    }

    /**
     * Returns the config-info head without removing it, with the same null cases as
     * peakUnsentEvent.
     */
    private synchronized ConfigInfo peakUnsentConfigInfo() {
        String json = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, null);
        if (json != null) {
            try {
                JSONArray JArray = new JSONArray(json);
                if (JArray.length() > 0) {
                    return ConfigInfo.Factory.createWithJson(JArray.getString(0));
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        } else {
            Logger.v("can't peak ConfigInfo in peakUnsentConfigInfo");
            return null;
        }
    }

    /**
     * 未送信イベントをキューから取り出すメソッドです。
     * 取り出し順はキューに積んだ順と一致します。
     *
     * @return 未送信のイベント
     */
    private synchronized Event popUnsentEvent() {
        // Copies elements 1 to n-1 into a new array and stores it, or removes the key when only
        // one element was left. Example: [a,b,c] is stored as [b,c] and a is returned, while [a]
        // removes the key and returns a.
        String json = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_EVENTS, null);
        if (json != null) {
            try {
                JSONArray JArray = new JSONArray(json);
                JSONArray newEventArray = new JSONArray();
                if (JArray.length() > 0) {
                    if (JArray.length() > 1) {
                        // 先頭以外の要素を JSONObject として詰め直して保存します。
                        for (int i = 1; i < JArray.length(); i++) {
                            String n = JArray.getString(i);
                            // Each remaining element must parse as a JSON object. One that does
                            // not throws JSONException before the write, so the method returns
                            // null and the stored queue is unchanged.
                            JSONObject p = new JSONObject(n);
                            newEventArray.put(p);
                        }
                        CroProPreference.putString(CroProPreference.PREF_KEY_UNSENT_EVENTS, newEventArray.toString());
                    } else {
                        // 残りが１要素ならキーごと削除します。
                        CroProPreference.remove(CroProPreference.PREF_KEY_UNSENT_EVENTS);
                    }
                    // The head is taken from the array read before the write, so it is still
                    // available after the stored value has changed.
                    String event = JArray.getString(0);
                    return Event.Factory.createWithJson(event);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        } else {
            Logger.v("can't peak Event in popUnsentEvent");
            return null;
        }
    }


    /**
     * Removes the head of the config-info queue in the same way as popUnsentEvent, including the
     * single-element key removal.
     */
    private synchronized ConfigInfo popUnsentConfigInfo() {
        String json = CroProPreference.getString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, null);
        if (json != null) {
            try {
                JSONArray JArray = new JSONArray(json);
                JSONArray newArray = new JSONArray();
                if (JArray.length() > 0) {
                    if (JArray.length() > 1) {
                        // 先頭以外の要素を JSONObject として詰め直して保存します。
                        for (int i = 1; i < JArray.length(); i++) {
                            String n = JArray.getString(i);
                            JSONObject p = new JSONObject(n);
                            newArray.put(p);
                        }
                        CroProPreference.putString(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO, newArray.toString());
                    } else {
                        CroProPreference.remove(CroProPreference.PREF_KEY_UNSENT_CONFIGINFO);
                    }
                    String event = JArray.getString(0);
                    return ConfigInfo.Factory.createWithJson(event);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                return null;
            }
        } else {
            Logger.v("can't peak ConfigInfo in popUnsentConfigInfo");
            return null;
        }
    }

    /**
     * 有効な未送信イベントがあるかどうかを返すメソッドです。
     *
     * @return 未送信イベントがあるかどうか
     */
    private synchronized boolean hasUnsentEvents() {
        // Counts an entry only if the head parses and isValid returns true. An invalid head makes
        // the queue look empty, so the send loop stops and no timer is armed while it stays at the
        // head.
        Event event = peakUnsentEvent();
        return event != null && event.isValid();
    }

    /**
     * 有効な未送信ConfigInfoがあるかどうかを返すメソッドです。
     *
     * @return 未送信ConfigInfoがあるかどうか
     */
    private synchronized boolean hasUnsentConfigInfo() {
        // Counts a config-info entry only if the head parses and isValid returns true.
        ConfigInfo configInfo = peakUnsentConfigInfo();
        return configInfo != null && configInfo.isValid();
    }

    /**
     * Non-null while a retry is pending. The timer task clears it on the timer's thread.
     */
    private Timer mRetransmitTimer;
    /**
     * Delay in milliseconds for the next arming. setRetransmitTimer doubles it each time it arms a
     * timer.
     */
    private long mRetransmitInterval;

    /**
     * リトライタイマ発動時に呼ばれるメソッドです。
     */
    private void onTimerFired() {
        // Runs on the Timer's own thread, not on mThread. The interval logged here has already
        // been doubled by setRetransmitTimer.
        Logger.d("onTimerFired. next: " + (mRetransmitInterval / 1000));
        // 未送信イベントが残っているかチェック
        if (hasUnsentEvents()) {
            // Only the event queue decides whether a resend happens. With a network, sendEvent
            // posts the whole event task to mThread again. Without one, the receiver waits for
            // connectivity.
            if (Tools.isNetworkConnected(mContext)) {
                // ネットワークが生きていれば即 sendEvent を呼びます。
                sendEvent(mContext);
            } else {
                // ネットワークが生きていなければ接続待ちのリスナを起動させます。
                startNetworkMonitor();
            }
        }
    }

    /**
     * その日に送信していいかチェックするメソッドです。
     * ※引数のキーに保存された日付を書き換えます。
     *
     * @return true:キーに保存された日付が今日より古い（今日の日付で更新） false:今日は送信済み
     */
    @SuppressLint("SimpleDateFormat")
    private static Boolean need2Send(String key) {
        // A stamp that was never stored reads as 0, so the first call on a device always returns
        // true.
        long stamp = CroProPreference.getLong(key, 0);
        // The formatted date must be all digits, or Long.valueOf throws NumberFormatException. The
        // format uses the device's default time zone, and numeric order matches date order only if
        // the pattern puts larger units first.
        Long currentStamp = Long.valueOf(new SimpleDateFormat(Config.SEND_DATE_PATTERN).format(new Date()));
        // Example: a stored 5 and a current 6 store 6 and return true, and a second call with 6
        // returns false. A stored value above today's, as after the device clock moves back, keeps
        // returning false until that date is reached.
        if (stamp < currentStamp) {
            CroProPreference.putLong(key, currentStamp);
            return true;
        } else {
            return false;
        }
    }

    // 既にタイマが設定されていれば何もしない。再送間隔は設定のたびに倍にする。
    private void setRetransmitTimer() {
        // Called from the worker thread, while mRetransmitTimer is cleared on the timer's thread.
        Logger.d("setRetransmitTimer: " + (mRetransmitInterval / 1000));
        if (mRetransmitTimer != null) {
            return;
        }
        // new Timer(true) runs on a daemon thread, so it does not keep the process alive. Each
        // arming creates a fresh Timer.
        mRetransmitTimer = new Timer(true);
        mRetransmitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cleared before onTimerFired, so a resend that fails on the handler thread can
                // arm a new timer.
                mRetransmitTimer = null;
                onTimerFired();
            }
        }, mRetransmitInterval);
        // Doubled after scheduling, so this arming used the old value and the next one waits twice
        // as long.
        mRetransmitInterval *= 2;
    }

    // ネットワーク監視を開始
    private void startNetworkMonitor() {
        // Registers with NetworkStateReceiver.FILTER on the application context. The receiver
        // calls onConnected when connectivity returns.
        mContext.registerReceiver(mNetworkStateReceiver, NetworkStateReceiver.FILTER);
    }

    // ネットワーク監視を停止
    private void stopNetworkMonitor() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // startNetworkMonitor must have run first.
        mContext.unregisterReceiver(mNetworkStateReceiver);
    }

    /**
     * NetworkStateListener : connected → リトライ処理
     */
    @Override
    public void onConnected() {
        // Called by the receiver on the thread that delivers the broadcast. sendEvent only posts
        // work, so this returns quickly.
        Logger.d("onConnected");
        sendEvent(mContext);
        // Unregisters right after posting the resend. If that resend fails again, a new timer is
        // armed instead of the receiver staying registered.
        stopNetworkMonitor();
    }

}
