/*
 * Supplies UUID strings, either a fresh one on every call or one stored in the private "UUID"
 * preferences under "KEY" and reused afterwards.
 */
package jp.co.calvotor.sgn.jack;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDGen
{
	private static String TAG = "Unity:UUIDGen";

	/**
	 * Nothing is stored, so two calls give different values.
	 */
	public static String getUUID()
	{
		UUID uuid = UUID.randomUUID();
		String str_uuid = uuid.toString();
		Log.d(TAG, "UUID:" + str_uuid);

		return str_uuid;
	}

	public static String getUUIDbyContext( Context context )
	{
		SharedPreferences sp = context.getSharedPreferences("UUID", Context.MODE_PRIVATE);
		String uuid = sp.getString("KEY", "");
		if( uuid == "" )
		{
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editer = sp.edit();
			editer.putString( "KEY", uuid );
			// commit writes synchronously, so the value is saved before it is returned.
			editer.commit();
		}

		Log.i(TAG, "UUID:" + uuid);

		return uuid;
	}

}
