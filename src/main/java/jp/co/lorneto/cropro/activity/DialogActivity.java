/*
 * Shows one non-cancelable AlertDialog, chosen by an int extra keyed by this class's simple name.
 * The choices are an advertising-ID failure or a network failure. TYPE_NONE, or a missing extra,
 * finishes the activity at once. The ADID dialog checks whether the Google Settings activity
 * exists, using a static PackageManager taken in onCreate. It then picks both the help text and
 * the target of the settings button from that check. The network dialog's retry button calls
 * CroProCore.reTryShares before finishing.
 */
package jp.co.lorneto.cropro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;

import java.util.List;

import jp.co.lorneto.cropro.CroProCore;

/**
 * エラーダイアログを表示するためのActivity
 */
public class DialogActivity extends Activity {

	// モード無し
	public static final int TYPE_NONE = 0;
	// ADID取得失敗
	public static final int TYPE_ADID_FAIL = 1;
	// 通信エラー
	public static final int TYPE_NETWORK_FAIL = 2;

	// ダイアログのタイトル
	private final static String TITLE_NETWORK_ERROR = "通信エラー";
	private final static String TITLE_ADID_ERROR = "設定エラー";

	// ダイアログのボタン
	private final static String BUTTON_NETWORK_RETRY = "リトライ";
	private final static String BUTTON_ADID_SET = "設定する";
	private final static String BUTTON_NETWORK_CANCEL = "閉じる";
	private final static String BUTTON_ADID_CANCEL = "閉じる";

	// ダイアログのメッセージ
	private final static String MESSAGE_NETWORK_ERROR = "通信エラーが発生しました。\n"
			+ "電波環境の良い場所でリトライしてください。";
    // ADID取得失敗時のメッセージ
    private final static String MESSAGE_ADID_ERROR = "「広告のパーソナライズをオプトアウトする」の設定がONになっているため、コラボキャンペーンに参加することができません。\n"
            +"下記の方法に従って「広告のパーソナライズをオプトアウトする」の設定をOFFにしてください。\n";
    /**
     * Exactly one of these two texts is appended to MESSAGE_ADID_ERROR, depending on
     * isSupportedGoogleSetting.
     */
    private final static String MESSAGE_ADID_ERROR_SETTING = "「設定アプリを起動＞Google＞広告」から「広告のパーソナライズをオプトアウトする」の設定をOFFにして、再度キャンペーンページを閲覧してください。";
    private final static String MESSAGE_ADID_ERROR_GOOGLE_SETTING = "「Google設定アプリを起動＞広告」から「広告のパーソナライズをオプトアウトする」の設定をOFFにして、再度キャンペーンページを閲覧してください。";
    
	// Google設定アプリのパッケージ名とクラス名
	private static final String GOOGLE_SETTING_PACKAGENAME = "com.google.android.gms";
	/**
	 * isSupportedGoogleSetting checks for this component, and the settings button launches it when
	 * it is found.
	 */
	private static final String GOOGLE_SETTING_CLASSNAME = "com.google.android.gms.app.settings.GoogleSettingsActivity";
	/**
	 * Static and assigned in onCreate. isSupportedGoogleSetting relies on onCreate having run
	 * first.
	 */
	private static PackageManager mManager;
	
	// ダイアログのモード
	private static int mCurrentDialogType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must be set before the show methods run, because they call isSupportedGoogleSetting,
		// which reads mManager.
		mManager = getPackageManager();
		// 渡されたダイアログタイプをもとにダイアログを表示する
		mCurrentDialogType = getIntent().getIntExtra(
				this.getClass().getSimpleName(), TYPE_NONE);
		// getIntExtra returns TYPE_NONE when the extra is absent, so a bare Intent just finishes.
		switch (mCurrentDialogType) {
		case TYPE_NONE:
			finish();
			break;
		case TYPE_ADID_FAIL:
			showADIDErrorDialog();
			break;
		case TYPE_NETWORK_FAIL:
			showNetWorkErrorDialog();
			break;
		}
	}

	private void showADIDErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TITLE_ADID_ERROR);
		
		if (isSupportedGoogleSetting()) {
		    builder.setMessage(MESSAGE_ADID_ERROR + MESSAGE_ADID_ERROR_GOOGLE_SETTING);
		} else {
		    builder.setMessage(MESSAGE_ADID_ERROR + MESSAGE_ADID_ERROR_SETTING);
		}

		// The settings button uses CroProCore's context to query and start activities. It is added
		// only when that context exists; otherwise the dialog offers only the close button.
		if (CroProCore.getContext() != null) {
			builder.setPositiveButton(BUTTON_ADID_SET,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_MAIN);
							if (isSupportedGoogleSetting()) {
								intent.setClassName(GOOGLE_SETTING_PACKAGENAME,
										GOOGLE_SETTING_CLASSNAME);
							} else {
								intent.setAction(android.provider.Settings.ACTION_SETTINGS);
							}
							// The settings screen is launched, and this activity finished, only
							// when at least one activity resolves for the intent.
							List<ResolveInfo> resolveInfoList = CroProCore
									.getContext().getPackageManager()
									.queryIntentActivities(intent, 0);
							if (resolveInfoList.size() != 0) {
								// Needed because the intent is started from CroProCore's context
								// rather than from this activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								CroProCore.getContext().startActivity(intent);
								finish();
							}
						}
					});
		}

		builder.setNegativeButton(BUTTON_ADID_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		// Back presses and outside touches don't close the dialog, so it can only be closed
		// through its buttons.
		builder.setCancelable(false);
		builder.show();
	}

	private void showNetWorkErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TITLE_NETWORK_ERROR);
		builder.setMessage(MESSAGE_NETWORK_ERROR);
		builder.setPositiveButton(BUTTON_NETWORK_RETRY,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mCurrentDialogType == TYPE_NETWORK_FAIL) {
							CroProCore.getInstance().reTryShares();
						}
						finish();
					}
				});
		builder.setNegativeButton(BUTTON_NETWORK_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * getActivityInfo throws when the component is absent. Any exception is treated as
	 * unsupported.
	 */
	private static boolean isSupportedGoogleSetting() {
		try {
			mManager.getActivityInfo(new ComponentName(
					GOOGLE_SETTING_PACKAGENAME, GOOGLE_SETTING_CLASSNAME), 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
