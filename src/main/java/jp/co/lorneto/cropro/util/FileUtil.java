/*
 * Provides the file helpers behind the persistent fingerprint: choosing a root folder, reading the
 * first line of a file, and writing bytes to a path. Writing goes through createAbsFile and
 * creatSDDir, so the missing parent folders are built before the file is opened.
 */
package jp.co.lorneto.cropro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
	
	@SuppressLint("SdCardPath")
	public static String getAppRootDir(Context context, String appRootDir) {
		String rootFilePath = "";
		// appRootDir is appended directly and needs its own leading slash: with /CroPro/ the
		// result ends in /CroPro/.
		if (isHasSdcard()) {
			rootFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + appRootDir;
		} else {
			// Falls back to the app's private data folder when external storage is not mounted.
			rootFilePath = "/data/data/" + context.getPackageName() + appRootDir;
		}
		return rootFilePath;
	}

	public static boolean isHasSdcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	// セーブされているデータを読み込み
		public static String readLineSdFile(String filePath) {
			try {
				if(FileUtil.isFileExist(filePath)) {
					try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
						// Only the first line is read; an empty file gives null from readLine,
						// while a missing or unreadable file gives an empty string.
						return br.readLine();
					}
				} else {
					return "";
				}
			} catch (FileNotFoundException e) {
				return "";
			} catch (IOException e) {
				return "";
			}
		}
		
		public static boolean isFileExist(String path) throws IOException{
			File file = new File(path);
			return file.exists();
		}


		public static File write2SDFromBytes(String path, byte[] data) throws IOException {
			File file = createAbsFile(path);
			// FileOutputStream truncates an existing file, so earlier content is replaced, not
			// appended.
			try (OutputStream os = new FileOutputStream(file)) {
				os.write(data);
				os.flush();
			}
			return file;
		}
		
		public static File createAbsFile(String filePath) throws IOException {
			File file = new File(filePath);
			if (!file.exists()) {
				// The path must contain a slash: the text before the last one, such as /a/CroPro
				// for /a/CroPro/_CROPRO_CONFIG_, becomes the folder to create.
				creatSDDir(filePath.substring(0, filePath.lastIndexOf("/")));
			}
			// createNewFile returns false and changes nothing when the file already exists.
			file.createNewFile();
			return file;
		}

		public static File creatSDDir(String filePath) throws IOException {
			File dir = new File(filePath);
			dir.mkdirs();
			return dir;
		}

}
