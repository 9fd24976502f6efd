/*
 * Returns a device fingerprint kept in a file under the app root folder, and creates and saves a
 * new random one the first time or whenever the file yields nothing.
 */
package jp.co.lorneto.cropro.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class FingerPrint {
	public static final String APP_ROOT_DIR = "/CroPro/";
    public static final String CPFP = "_CROPRO_CONFIG_";
    public static final String CPFP_PF = "CroPro-";
    
    public static String getFingerPrint(Context context) {
    	String rootFilePath = FileUtil.getAppRootDir(context, APP_ROOT_DIR);
    	String cropro_config_fp = rootFilePath + CPFP;
    	String fp;
    	fp = FileUtil.readLineSdFile(cropro_config_fp);
    	// isEmpty covers both the empty string returned for a missing file and the null returned
    	// for an empty one.
    	if (TextUtils.isEmpty(fp)) {
    		fp = CPFP_PF + UUID.randomUUID().toString();
    		try {
    			// If saving fails, the error is only logged and the new value is still returned,
    			// so the next call will generate a different one.
    			FileUtil.write2SDFromBytes(cropro_config_fp, fp.getBytes());
    		} catch (IOException e) {
    			Logger.e("Got exception IOException.");
    		}
    	}
    	
    	return fp;
    }
}
