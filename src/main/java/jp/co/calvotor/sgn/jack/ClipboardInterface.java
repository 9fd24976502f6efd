/*
 * Copies a string to the system clipboard on behalf of Unity code by posting the write to the UI
 * thread of Unity's current activity. The activity passed to instance() or the constructor is not
 * kept.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

import com.unity3d.player.UnityPlayer;

/**
 * For Android Clipboard copy function
 */
public class ClipboardInterface {

	// Constant value.
	public static class ConstantValue {
		static final String CLIPBOARD_TAG = "GCInviteCode";
	}
	
	private static ClipboardInterface m_instance = null;

	public static ClipboardInterface instance(Activity activity) {
		if ( null == m_instance ) {
			m_instance = new ClipboardInterface(activity);
		}
		return m_instance;
	}
	
	/**
	 * The posted runnable reads this field only when it runs. If two calls happen before the first
	 * runnable runs, both runnables copy the second message.
	 */
	protected String mClipborad_msg;

	public ClipboardInterface(Activity activity) {}

	/**
	 * set text to clipboard.
	 * @param msg message
	 */
	public void setTextToClipBoard(final String msg) {
		mClipborad_msg = msg;
		final Activity currentActivity = UnityPlayer.currentActivity;
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The legacy text ClipboardManager stores plain text without any label.
				ClipboardManager cm = (ClipboardManager)currentActivity.getApplicationContext().getSystemService(
								Context.CLIPBOARD_SERVICE);
				cm.setText(mClipborad_msg);
			}
		});
	}
}
