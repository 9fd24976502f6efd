package jp.co.lorneto.cropro;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * CroProPreferenceクラス
 * 
 */
public class CroProPreference {
  /**
   * キャンペーン情報
   */
  public static final String PREF_KEY_PREVIOUS_CONFIGINFO = "previous_config";

  /**
   * イベント情報
   */
  public static final String PREF_KEY_PREVIOUS_EVENT = "previous_event";
  /**
   * 未送信の情報
   */
  public static final String PREF_KEY_UNSENT_EVENTS = "unsent_events";
  /**
   * 未送信の設定
   */
  public static final String PREF_KEY_UNSENT_CONFIGINFO = "unsent_config";

  /**
   * 前回ログインを送信したタイムスタンプ(Event版)
   */
  public static final String PREF_KEY_LAST_LOGIN_STAMP_EVENT = "last_login_stamp_event";

  /**
   * 前回ログインを送信したタイムスタンプ(Config版)
   */
  public static final String PREF_KEY_LAST_LOGIN_STAMP_CONFIG = "last_login_stamp_config";

  /**
   * SharedPreferencesのキーデフォルト値を設定
   */
  private static final String sSharedPreferencesKey = "cropro_prefs";

  /**
   * SharedPreferencesを格納
   */
  private static SharedPreferences sSharedPrefs;

  /**
   * CroProPreferenceを初期化するためのメソッド
   * 
   * @param pContext コンテキスト
   */
  public static void initPreferences(Context pContext) {
	  // Only the first context is used; later calls keep the existing instance.
	  if(sSharedPrefs == null) {
		  sSharedPrefs = pContext.getSharedPreferences(sSharedPreferencesKey, Context.MODE_PRIVATE);
	  }
  }
  
  /**
   * SharedPreferencesから指定されたキーの値を削除する
   * 
   * @param key SharedPreferenceのkey
   */
  public static void remove(String key){
	  // Must be called after initPreferences, as this uses sSharedPrefs directly, as do clear and
	  // the put methods. commit writes synchronously and its boolean result is ignored.
	  sSharedPrefs.edit().remove(key).commit();
  }
  
  /**
   * SharedPreferencesを初期化する
   * 
   */
  public static void clear(){
	  // Removes every key in cropro_prefs, including the unsent events, unsent config and login
	  // stamps.
	  sSharedPrefs.edit().clear().commit();
  }

  /**
   * SharedPreferencesにboolean値を設定する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pValue SharedPreferenceのValue
   */
  public static void putBoolean(String pKey, boolean pValue) {
	  // Needs initPreferences first, like every other writer here.
	  sSharedPrefs.edit().putBoolean(pKey, pValue).commit();
  }

  /**
   * SharedPreferencesにfloat値を設定する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pValue SharedPreferenceのValue
   */
  public static void putfloat(String pKey, float pValue) {
	  sSharedPrefs.edit().putFloat(pKey, pValue).commit();
  }

  /**
   * SharedPreferencesにInt値を設定する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pValue SharedPreferenceのValue
   */
  public static void putInt(String pKey, int pValue){
	  sSharedPrefs.edit().putInt(pKey, pValue).commit();
  }

  /**
   * SharedPreferencesにLong値を設定する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pValue SharedPreferenceのValue
   */
  public static void putLong(String pKey, long pValue) {
	  sSharedPrefs.edit().putLong(pKey, pValue).commit();
  }

  /**
   * SharedPreferencesにString値を設定する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pValue SharedPreferenceのValue
   */
  public static void putString(String pKey, String pValue){
	  sSharedPrefs.edit().putString(pKey, pValue).commit();
  }

  /**
   * SharedPreferencesからBoolean値を取得する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pDefValue デフォルト値
   */
  public static boolean getBoolean(String pKey, boolean pDefValue){
	  // Before initPreferences the default is returned instead of reading storage. The other
	  // getters do the same.
	  if(sSharedPrefs == null) {
		  return pDefValue;
	  }
	  
	  return sSharedPrefs.getBoolean(pKey, pDefValue);
  }

  /**
   * SharedPreferencesからFloat値を取得する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pDefValue デフォルト値
   */
  public static float getFloat(String pKey, float pDefValue){
	  if(sSharedPrefs == null) {
		  return pDefValue;
	  }
	  
	  return sSharedPrefs.getFloat(pKey, pDefValue);
  }

  /**
   * SharedPreferencesからInt値を取得する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pDefValue デフォルト値
   */
  public static int getInt(String pKey, int pDefValue){
	  if(sSharedPrefs == null) {
		  return pDefValue;
	  }
	  
	  return sSharedPrefs.getInt(pKey, pDefValue);
  }

  /**
   * SharedPreferencesからLong値を取得する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pDefValue デフォルト値
   */
  public static long getLong(String pKey, long pDefValue){
	  if(sSharedPrefs == null) {
		  return pDefValue;
	  }
	  
	  return sSharedPrefs.getLong(pKey, pDefValue);
  }

  /**
   * SharedPreferencesからString値を取得する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pDefValue デフォルト値
   */
  public static String getString(String pKey, String pDefValue){
	  if(sSharedPrefs == null) {
		  return pDefValue;
	  }
	  
	  return sSharedPrefs.getString(pKey, pDefValue);
  }
  
  /**
   * SharedPreferencesからString値が存在することを確認する
   * 
   * @param pKey SharedPreferenceのKey
   * @param pDefValue デフォルト値
   */  
  public static Boolean isString(String pKey, String pDefValue){
    // Returns false both before initialization and when the stored or default value is null or
    // empty.
    if (sSharedPrefs == null) {
      return false;
    }
    
    // A non-empty default makes this true even when the key is absent.
    if (!TextUtils.isEmpty(sSharedPrefs.getString(pKey, pDefValue))) {
      return true;
    } else {
      return false;
    }
  }
}
