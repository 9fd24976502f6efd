/*
 * A broadcast receiver that calls its listener on each connectivity change seen while a network is
 * connected.
 */
package jp.co.lorneto.cropro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import jp.co.lorneto.cropro.util.Tools;

/**
 * ネットワーク状態の変化を受け取り、接続されたらリスナに通知するクラス
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Register the receiver with this filter to receive connectivity-change broadcasts.
	 */
	public static final IntentFilter FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	public interface NetworkStateListener {
		void onConnected();
	}

	private final NetworkStateListener mListener;

	public NetworkStateReceiver(NetworkStateListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the connected state is reported. Each broadcast received while connected calls
		// onConnected again.
		if (Tools.isNetworkConnected(context)) {
			mListener.onConnected();
		}
	}
}
