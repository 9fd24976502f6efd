/*
 * Helpers for the cross-promotion code: an HMAC-SHA256 signature of a request body written as
 * lowercase hex, and a check that a network is connected.
 */
package jp.co.lorneto.cropro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Tools {

	/**
	 * リクエストボディの署名(HMAC-SHA256、16進数)を計算する
	 */
	public static String calcSignature(byte[] secret, String body) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		// The body is signed as UTF-8 bytes.
		byte[] hash = mac.doFinal(body.getBytes(java.nio.charset.Charset.forName("UTF-8")));
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			// Masking with 0xff makes negative bytes print as two hex digits; the byte -1 becomes
			// "ff". A 32-byte hash gives 64 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * ネットワークに接続されているかどうか
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as not connected.
		return info != null && info.isConnected();
	}
}
