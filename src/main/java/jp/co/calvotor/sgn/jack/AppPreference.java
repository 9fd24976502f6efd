/*
 * Process-wide settings held in mutable static fields, filled by the Set methods and read directly
 * by other classes: InAppPurchase reads the billing key when its instance is built, and
 * JackUnityActivity reads the scheme settings when it records launch URIs.
 */
package jp.co.calvotor.sgn.jack;

public class AppPreference
{
	public static boolean isDebug = true;

	public static class GCMDef
	{
		public static String	APP_ID		= "";
		public static String	SECRET_KEY	= "";
		public static String	SENDER_ID	= "";
		public static String	NOAH_ID		= "";
	}

	public static void SetPnoteDef(String APP_ID, String SENDER_ID, String SECRET_KEY, String NOAH_ID)
	{
		GCMDef.APP_ID = APP_ID;
		GCMDef.SENDER_ID = SENDER_ID;
		GCMDef.SECRET_KEY = SECRET_KEY;
		GCMDef.NOAH_ID = NOAH_ID;
	}

	public static class IAPDef
	{
		public static String base64EncodedPublicKey;
	}

	/**
	 * Call this before InAppPurchase.Create, because the InAppPurchase constructor passes this key
	 * to the billing helper; until this is called the field is null.
	 */
	public static void SetIAPDef(String base64EncodedPublicKey)
	{
		IAPDef.base64EncodedPublicKey = base64EncodedPublicKey;
	}

	public static void SetDebugLog(boolean isDebug)
	{
		AppPreference.isDebug = isDebug;
	}

	public static class AtomDef
	{
		public static String CustomScheme = "";
		public static String PlayBitScheme = "";
		public static String PrefsKeyCustomScheme = "";
		public static String CustomSchemeDelimiter = "";
	}

	/**
	 * The atomdev argument becomes PlayBitScheme, a second scheme accepted alongside CustomScheme.
	 * The delimiter is fed to String.split as a regular expression.
	 */
	public static void SetAtomDef(String customScheme, String atomdev, String prefskey, String delimiter)
	{
		AtomDef.CustomScheme = customScheme;
		AtomDef.PlayBitScheme = atomdev;
		AtomDef.PrefsKeyCustomScheme = prefskey;
		AtomDef.CustomSchemeDelimiter = delimiter;
	}
}
