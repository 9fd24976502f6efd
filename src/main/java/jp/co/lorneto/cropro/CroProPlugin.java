/*
 * Forms a bridge that Unity calls. Each method forwards to the CroProCore singleton, using
 * UnityPlayer.currentActivity as the context, and silently skips the call when no activity is
 * current. The purchase method needs no context and is never skipped. Result codes are exposed as
 * decimal strings. sendShares can report its result to Unity by UnitySendMessage to a named
 * object's onCroProCallBack method. The result text is kept in a static field for
 * croproPluginGetMessage to read.
 */
package jp.co.lorneto.cropro;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class CroProPlugin {

	/**
	 * String forms of the CroProManager codes, for example INVAILID_NETWORK is "8". They match
	 * what onCroProCallBack receives.
	 */
	public final static String SUCCESS = String.valueOf(CroProManager.SUCCESS);
	public final static String INVAILID_SERVER =
			String.valueOf(CroProManager.INVAILID_SERVER);
	public final static String INVAILID_PARAM =
			String.valueOf(CroProManager.INVAILID_PARAM);
	public final static String INVAILID_SIGNATURE =
			String.valueOf(CroProManager.INVAILID_SIGNATURE);
	public final static String INVAILID_METHOD =
			String.valueOf(CroProManager.INVAILID_METHOD);
	public final static String INVAILID_REQUESTNAME =
			String.valueOf(CroProManager.INVAILID_REQUESTNAME);
	public final static String INVAILID_CPN =
			String.valueOf(CroProManager.INVAILID_CPN);
	public final static String INVAILID_NOTFOUND_CPN =
			String.valueOf(CroProManager.INVAILID_NOTFOUND_CPN);
	public final static String INVAILID_NETWORK =
			String.valueOf(CroProManager.INVAILID_NETWORK);
	public final static String INVAILID_ADVERTISION_ID =
			String.valueOf(CroProManager.INVAILID_ADVERTISION_ID);

	/**
	 * Shared by all instances. It is null until the first callback, and each callback overwrites
	 * it.
	 */
	private static String mResultMessage;

	public void croproPluginSendEvent() {
	  Activity mCurrentActivity = UnityPlayer.currentActivity;
	  if (mCurrentActivity != null) {
		CroProCore.getInstance().sendEvent(mCurrentActivity);
	  }
	}

	public void croproPluginSendConfig(String configInfo) {
	  Activity mCurrentActivity = UnityPlayer.currentActivity;
	  if (mCurrentActivity != null) {
		  CroProCore.getInstance().sendConfig(mCurrentActivity, configInfo);
	  }
	}

	public void croproPluginSendPurchase(double purchase,
			String identifier) {
		CroProCore.getInstance().sendPurchase(purchase, identifier);
	}

	public void croproPluginSendShares(String cpnId,
			String advertiserKey, boolean testFlg,
			boolean callBackFlag, final String callbackHandlerName) {
	  Activity mCurrentActivity = UnityPlayer.currentActivity;
	  if (mCurrentActivity != null) {
		// When callBackFlag is false, a null callback is passed, so no result ever reaches Unity.
		if (callBackFlag) {
            CroProCore.getInstance().sendShares(mCurrentActivity, cpnId,
					advertiserKey, testFlg, new CroProManager.CroProCallback() {

						@Override
						public void onResult(int resultCode, String message) {
							// The message is stored before Unity is notified, so a handler that
							// then calls croproPluginGetMessage sees this call's message.
							mResultMessage = message;
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"onCroProCallBack", String.valueOf(resultCode));
						}
					});
		} else {
            CroProCore.getInstance().sendShares(mCurrentActivity, cpnId,
					advertiserKey, testFlg, null);
		}
	  }
	}

	public String croproPluginGetMessage() {
		return mResultMessage;
	}
}
