/*
 * Opens a URL with an ACTION_VIEW intent started from the activity passed to the first instance()
 * call, and the system chooses the app that handles it.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ExternalBrowserInterface {
	private static ExternalBrowserInterface m_instance = null;
	private Activity m_Activity = null;
	
	public static ExternalBrowserInterface instance(Activity activity) {
		if ( null == m_instance ) {
			m_instance = new ExternalBrowserInterface(activity);
		}
		return m_instance;
	}
	
	public ExternalBrowserInterface( Activity activity ) {
		m_Activity = activity;
	}
	
	public void openURL(final String urlStr)
	{
		// Uri.parse does not validate the string. If no app handles the intent, startActivity
		// throws ActivityNotFoundException to the caller.
		Uri uri = Uri.parse(urlStr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		m_Activity.startActivity(intent);
	}
}
