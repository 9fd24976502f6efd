/*
 * Builds a fixed API configuration from the app's manifest meta-data: a consumer key, a secret and
 * a full request URL made of the https scheme, the host and the path. load and testConfig both
 * call loadWithHost. That method also writes two static flags: API_HOST switches to the staging
 * host when the debug meta-data is true, and DEBUG turns on when the log meta-data is true.
 * loadWithHost never sets either flag back. Once switched, they last for the process and affect
 * every later Config and every getApiUrl(String) call.
 */
package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.co.lorneto.cropro.util.Logger;

/**
 * Configクラス
 * 基本的な、APIの設定ばかりおく。
 */
public class Config {

	// Debug用のホスト
	private static final String API_DEBUG_HOST = "stg-api-01.cropro.jp";
	// Production用のホスト
	private static final String API_PRODUCTION_HOST = "api.cropro.jp";
	// 実際に使うHost名
	private static String API_HOST = API_PRODUCTION_HOST;
	// AndroidManifest.xmlに定義されるConsumerKey
	private static final String META_CONSUMER_KEY = "jp.cropro.consumer.key";
	// AndroidManifest.xmlに定義されるAppId
	private static final String META_APP_ID = "jp.cropro.app.id";
	// AndroidManifest.xmlに定義されるApi通信時に使われるSecret
	private static final String META_CONSUMER_SECRET = "jp.cropro.consumer.secret";
	// AndroidManifest.xmlに定義されるDebugFlag
	private static final String META_CONSUMER_DEBUG = "jp.cropro.consumer.debug";
	//Loggerのフラグ
	public static boolean DEBUG = false;
	/**
	 * Boolean meta-data key. When it is true, loadWithHost sets DEBUG.
	 */
	private static final String META_CONSUMER_LOG = "jp.cropro.consumer.log";


	// Api通信のScheme
	public static final String API_SCHEME = "https://";
	// 送信日付のパターン
	public static final String SEND_DATE_PATTERN = "yyyyMMdd";
	// SDKのバージョン情報
	public static final String SDK_VERSION = "3.0.0";

	public static final String API_SHARES = "/shares/create/cropro";
	public static final String API_EVENT = "/attendance/receive";
	public static final String API_CONFIGINFO = "/config/receive";
	public static final String API_PURCHASE = "/purchase/receive";

	// Handler名称
	public static final String THREAD_NAME = "jp.cropro.handler";

	/**
	 * ConsumerSecret
	 */
	private final String mConsumerSecret;
	/**
	 * ConsumerKey
	 */
	private final String mConsumerKey;
	/**
	 * API通信時に使うURL
	 */
	private final String mApiUrl;

	/**
	 * コンストラクタ(Config)
	 * @param pConsumerKey ConsumerKey
	 * @param pConsumerSecret ConsumerSecret
	 * @param host アクセス先サーバー
	 * @param path アクセス先パス
	 */
	private Config(String pConsumerKey, String pConsumerSecret, String host, String path) {
		this.mConsumerKey = pConsumerKey;
		this.mConsumerSecret = pConsumerSecret;
		// The URL is fixed from the host passed in at construction. A later host switch does not
		// change it.
		this.mApiUrl = API_SCHEME + host + path;
	}

	/**
	 * ConsumerSecretのGet関数
	 * 
	 * @return ConsumerSecret
	 */
	public String getConsumerSecret() {
		return mConsumerSecret;
	}

	/**
	 * ConsumerKeyのGet関数
	 * 
	 * @return ConsumerKey
	 */
	public String getConsumerKey() {
		return mConsumerKey;
	}

	/**
	 * ApiUrlのGet関数
	 * 
	 * @return ApiUrl
	 */
	public String getApiUrl() {
		return mApiUrl;
	}

	/**
	 * APIのURL取得のためのメソッド
	 * @param path アクセス先パス
	 * @return APIのURL
	 */
	public String getApiUrl(String path) {
		// Reads the current static API_HOST, not the host stored in mApiUrl. It therefore reflects
		// any staging switch made by a later load.
		return API_SCHEME + Config.API_HOST + path;
	}

	/**
	 * ConfigをセットするためのLoad関数
	 * 
	 * @param context コンテキスト
	 * @param path アクセス先パス
	 * @return コンフィグ
	 */
	public static Config load(Context context, String path) {
		return loadWithHost(context, path);
	}

	/**
	 * ConfigをセットするためのLoad関数(テスト用)
	 * 
	 * @param context コンテキスト
	 * @param path アクセス先パス
	 * @return コンフィグ
	 */
	public static Config testConfig(Context context, String path) {
		return loadWithHost(context, path);
	}

	/**
	 * Hostを含めたConfigをセットするためのLoad関数
	 * 
	 * @param context コンテキスト
	 * @param path アクセス先パス
	 * @return コンフィグ
	 */
	private static Config loadWithHost(Context context, String path) {
		// ConsumerKeyとSecretの取得
		ApplicationInfo info = null;

		// If the package lookup fails, info stays null. Every check below then falls through to
		// the "not set" Config on the current host.
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
	
		// デバッグモードの場合、STG環境に接続
		if (info != null && info.metaData != null && info.metaData.containsKey(META_CONSUMER_DEBUG) && info.metaData.getBoolean(META_CONSUMER_DEBUG)) {
			API_HOST = API_DEBUG_HOST;
		}
		// Loggerの有効判定
		if (info != null && info.metaData != null && info.metaData.containsKey(META_CONSUMER_LOG) && info.metaData.getBoolean(META_CONSUMER_LOG)) {
			DEBUG = true;
		}

		// The secret is required, plus at least one of the consumer key or the app ID.
		if (info != null && info.metaData != null && info.metaData.containsKey(META_CONSUMER_SECRET) && (info.metaData.containsKey(META_CONSUMER_KEY) ||info.metaData.containsKey(META_APP_ID))) {
			String consumerKey = null;
			// 旧CONSUMER_KEYかAPP_ID どちらかが、定義されていれば正常に処理ができる
			if (info.metaData.containsKey(META_CONSUMER_KEY)) {
				consumerKey = String.valueOf(info.metaData.getInt(META_CONSUMER_KEY));
			} else {
				consumerKey = Integer.toString(info.metaData.getInt(META_APP_ID));
			}
			String consumerSecret = info.metaData.getString(META_CONSUMER_SECRET);

			return new Config(consumerKey, consumerSecret, API_HOST, path);
		} else {
			// Callers still get a usable Config with a real URL, but its credentials are the
			// placeholder "not set".
			Logger.w("meta-data is not defined");
			return new Config("not set", "not set", API_HOST, path);
		}
	}

}
