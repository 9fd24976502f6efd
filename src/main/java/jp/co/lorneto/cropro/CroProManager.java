package jp.co.lorneto.cropro;

import android.content.Context;

/**
 * Static facade; every call forwards to the CroProCore singleton.
 */
public class CroProManager {

  //正常終了
  public static final int SUCCESS = 0;
  //サーバエラー
  public static final int INVAILID_SERVER = 1;
  //必須パラメータ
  public static final int INVAILID_PARAM = 2;
  //signature エラー
  public static final int INVAILID_SIGNATURE = 3;
  //メソッドが正しくありません
  public static final int INVAILID_METHOD = 4;
  //リクエストネームが正しくありません
  public static final int INVAILID_REQUESTNAME = 5;
  //CPNが無効です
  public static final int INVAILID_CPN = 6;
  //対象のCPNが見つかりません
  public static final int INVAILID_NOTFOUND_CPN = 7;
  //通信環境が悪いため、通信エラーが発生しました
  public static final int INVAILID_NETWORK = 8;
  //ADIDの取得に失敗しました
  public static final int INVAILID_ADVERTISION_ID = 9;

/**
 * Passed to sendShares. It may be null, since CroProPlugin passes null when no callback is wanted.
 */
public interface CroProCallback {
		void onResult(int resultCode, String message);
	}

	/**
	 * Event情報を送信
	 * @param context コンテキスト
	 * @return なし
	 */
	public static void sendEvent(Context context) {
		CroProCore.getInstance().sendEvent(context);
	}
	
	/**
	 * コンフィグ情報を送信
	 * @param context コンテキスト
	 * @param json JSON文字列
	 * @return なし
	 */
	public static void sendConfig(Context context, String json) {
		CroProCore.getInstance().sendConfig(context, json);
	}

	/**
	 * 購入情報を送信
	 * @param purchase 購入金額
	 * @param identifier 商品ID
	 * @return なし
	 */
	public static void sendPurchase(double purchase, String identifier) {
		CroProCore.getInstance().sendPurchase(purchase, identifier);
	}

	/**
	 * Shares情報を送信
	 * @param context コンテキスト
	 * @param cpnId キャンペーンID
	 * @param authKey 認証Key
	 * @param testFlag ＳＴＧ環境に向かわせるならtrue
	 * @param callBack コールバック
	 * @return なし
	 */
	public static void sendShares(Context context, String cpnId, String authKey, Boolean testFlag, CroProCallback callBack) {
		CroProCore.getInstance().sendShares(context, cpnId, authKey, testFlag, callBack);
	}

}
