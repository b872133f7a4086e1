/*
 * Finds update packages on local storage and installs the one the user picks. onCreate registers a
 * battery receiver and posts a delayed scan message. mHandlerRefresh handles that message by
 * wiping the .OTA_Backup folder and starting LocalScanner. The scanner's listener posts messages
 * back to show or hide the progress dialog and to fill the adapter. Clicking a row stores the
 * package in fields and shows a confirm dialog. Confirming runs checkAndInstallNow, which reads
 * those fields and mBatteryLevel, so a row must be clicked before any install.
 */
package com.ixlalor.localupgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.localupgrade.utils.CommonUtil;
import com.ixlalor.localupgrade.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalUpgradeActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = "LocalUpgradeActivity";
	/**
	 * Dialog ids go to showDialog and are built in onCreateDialog; the MSG_ ids are the only
	 * message types mHandlerRefresh accepts.
	 */
	private static final int DIALOG_PROGRESS_SCANNING = 1;
	protected static final int DIALOG_ALERT_WIPE_DATA = 2;
	protected static final int DIALOG_ALERT_DATA_BACKUP = 3;
	private static final int MSG_REFRESH = 100;
	private static final int MSG_REFRESH_SHOW = 101;
	private static final int MSG_SCAN = 102;
	private BatteryReceiver mBatteryReceiver;
	/**
	 * Percent from 0 to 100 set by BatteryReceiver; it stays 0 until the first battery broadcast
	 * arrives.
	 */
	private int mBatteryLevel = 0;
	private ListView mListView;
	private LocalPackageAdapter mPackageAdapter;
	private LocalScanner mLocalScanner;
	private TextView mSearchedText;
	private TextView mNoPackageTitle;
	private TextView mNoPackageTips;
	private ImageView mNoPackageImageView;
	private Button mSearchPackageButton;
	private Context mContext;
	boolean wipe;
	/**
	 * Package from the last row click; checkAndInstallNow compares its size to free storage.
	 */
	public LocalScanner.PackageInfo info;
	protected String toVersion;
	protected ArrayList<File> files;
	protected boolean download_from_ota = true;
	protected int btnId;
	/**
	 * File that checkAndInstallNow installs; null until a row is clicked.
	 */
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_upgrade);
		mContext = this;

		mListView = findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mNoPackageTitle = findViewById(R.id.no_package_title);
		mNoPackageTips = findViewById(R.id.no_package_tips);
		mNoPackageImageView = findViewById(R.id.no_package_image);
		mSearchedText = findViewById(R.id.searched_package_text);
		mSearchPackageButton = findViewById(R.id.search_package);
		mPackageAdapter = new LocalPackageAdapter(this);
		mLocalScanner = new LocalScanner(new LocalScanListener(), mContext);

		mSearchPackageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scan();
			}
		});

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the
		// current level right away.
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		mBatteryReceiver = new BatteryReceiver();
		registerReceiver(mBatteryReceiver, iFilter);
		// Runs the first scan 300 ms after startup, on the main thread through mHandlerRefresh.
		mHandlerRefresh.sendEmptyMessageDelayed(MSG_SCAN, 300);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			consumed = true;
			break;
		default:
			break;
		}
		return consumed;
	}

	private void scan() {
		// Empties the list before scanning; new results arrive later through onPackagesFound.
		mPackageAdapter.clear();
		mLocalScanner.scan();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class returns null for ids it does not know, and only then does the switch
		// build a dialog; showDialog reuses the built dialog until removeDialog is called.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			switch (id) {
			case DIALOG_PROGRESS_SCANNING:
				ProgressDialog progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setCanceledOnTouchOutside(false);
				// The back key can close the scanning dialog, but a touch outside it cannot.
				progressDlg.setCancelable(true);
				progressDlg.setMessage(mContext.getResources().getText(
						R.string.searching));
				progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialogInterface,
							int keyCode, KeyEvent keyEvent) {
						// Swallow the first press of the search key
						if (keyCode == KeyEvent.KEYCODE_SEARCH
								&& keyEvent.getRepeatCount() == 0) {
							// Returning true consumes the event, so the first press of the search
							// key does not reach the dialog.
							return true;
						}
						return false;
					}
				});
				break;
			case DIALOG_ALERT_WIPE_DATA:
			case DIALOG_ALERT_DATA_BACKUP:
				// A wipe package shows the wipe warning and any other package shows the backup
				// text; both dialogs share the same buttons.
				int message_id = R.string.alert_text_wipe_data;
				if (id == DIALOG_ALERT_WIPE_DATA) {
					message_id = R.string.alert_text_wipe_data;
				} else {

					message_id = R.string.alert_text_backup_data;
				}
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.update_from_local)
						.setMessage(getString(message_id))
						.setPositiveButton(R.string.btn_text_upgrade_now,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int which) {
										dlg.dismiss();
										// The positive button is the only way into
										// checkAndInstallNow; the negative button just lets the
										// dialog close.
										checkAndInstallNow();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int which) {
									}
								}).create();
				break;
			default:
				throw new IllegalArgumentException("Unknown dialog type " + id);
			}
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the adapter again on every resume.
		mListView.setAdapter(mPackageAdapter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate so the receiver is not leaked after the activity
		// is destroyed.
		unregisterReceiver(mBatteryReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The list position indexes straight into the adapter's scanned packages.
		info = mPackageAdapter.getSelectedPackage(position);
		Log.v(TAG, "LocalUpgradeActivity onItemClick path = " + info.path);
		Log.v(TAG, "LocalUpgradeActivity onItemClick wipe  = " + info.wipe);

		files = new ArrayList<File>();
		files.add(new File(info.path));
		path = info.path;
		wipe = info.wipe;
		toVersion = info.otaId;
		download_from_ota = false;
		
		// For example, a row with wipe true leads to onClickInstall, which opens
		// DIALOG_ALERT_WIPE_DATA.
		onClickInstall(info.wipe, info.otaId, files);
	}

	private void onClickInstall(boolean wipe, String toVersion,
			ArrayList<File> files) {
		Log.i(TAG, "onClickInstall:wipe:" + wipe);
		this.toVersion = toVersion;
		this.files = files;
		this.wipe = wipe;

		// This folder is created here if missing, and the startup scan deletes the whole folder.
		String cacheBackupDir = FileManager.getStoragePath() + File.separator
				+ ".OTA_Backup";
		File f = new File(cacheBackupDir);
		if (!f.exists()) {
			f.mkdir();
		}
		if (wipe) {
			showDialog(DIALOG_ALERT_WIPE_DATA);
		} else {
			showDialog(DIALOG_ALERT_DATA_BACKUP);
		}
	}

	private void checkAndInstallNow() {
		long availableStorageSize = CommonUtil.getAvailableStorageSize();
		// The level must be at least 20. For example, level 15 with scale 100 gives 15, so only
		// the low-battery notice appears.
		if (mBatteryLevel < 20) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.update_from_local)
					.setMessage(getString(R.string.system_battery_low))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int which) {
									dlg.dismiss();
								}
							}).create();
			dialog.show();
		} else if (availableStorageSize < info.size) {
			// For example, 500 MB free with an 800 MB package reports a 300 MB shortfall,
			// formatted by getSizeString into need_more_space.
			String needSpaceSize = CommonUtil.getSizeString(info.size
					- availableStorageSize);
			String needSpaceMessage = String.format(
					getResources().getString(R.string.need_more_space),
					needSpaceSize);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.update_from_local)
					.setMessage(needSpaceMessage)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int which) {
									dlg.dismiss();
								}
							}).create();
			dialog.show();
		} else {
			// install the package
			try {
				if (path != null) {
					File f = new File(path);
					if (f != null) {
						String filename = f.getCanonicalPath();
						Log.i(TAG, "installPackage: " + filename);
						// The property is set just before the package is handed to installPackage.
						SystemProperties.set("sys.recovery.uncrypt", "true");
						CommonUtil.installPackage(this, f);
					}
				}
			} catch (Exception e) {
				// A failure here is only logged; the user sees no dialog.
				Log.e(TAG, "Exception:" + e.toString());
			}
		}
	}

	private class LocalScanListener implements LocalScanner.ScanListener {

		public LocalScanListener() {
		}

		@Override
		public void onScanStarted() {
			// sendEmptyMessage can be called from any thread; the dialog itself is shown by the
			// handler on the main thread.
			if (mHandlerRefresh != null) {
				Log.d(TAG, "onScanStarted");
				mHandlerRefresh.sendEmptyMessage(MSG_REFRESH_SHOW);
			}
		}

		@Override
		public void onScanEnd() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is closed and the list redrawn before the empty-state
					// check runs.
					mHandlerRefresh.sendEmptyMessage(MSG_REFRESH);
					Log.d(TAG, "onScanEnd");
					processEmpty();
				}
			});
		}

		private void processEmpty() {
			if (mPackageAdapter.getCount() == 0) {
				// The empty-state views appear only when the scanner's toRefresh is false;
				// otherwise the views are left as they were.
				if (mLocalScanner != null && !mLocalScanner.toRefresh) {
					mSearchedText.setText(R.string.searched_no_package);
					mListView.setVisibility(View.GONE);
					mNoPackageImageView.setVisibility(View.VISIBLE);
					mNoPackageTitle.setVisibility(View.VISIBLE);
					mNoPackageTips.setVisibility(View.VISIBLE);
				}
			} else {
				mSearchedText.setText(R.string.searched_package);
				mNoPackageImageView.setVisibility(View.GONE);
				mNoPackageTitle.setVisibility(View.GONE);
				mNoPackageTips.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPackagesFound(final List<LocalScanner.PackageInfo> info) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter is updated on the UI thread, and then the empty-state views are
					// switched to match the new count.
					mPackageAdapter.refresh(info);
					processEmpty();
				}
			});
		}
	}

	/**
	 * The Handler is created when the activity is constructed, so it uses the main thread's
	 * looper; all three message types do UI work.
	 */
	private Handler mHandlerRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_SHOW:
				try {
					// Any exception from showDialog is ignored, so the scan goes on without a
					// progress dialog.
					showDialog(LocalUpgradeActivity.DIALOG_PROGRESS_SCANNING);
				} catch (Exception e) {
				}
				break;
			case MSG_SCAN:
				deleteCorruptedLocalPackage();
				scan();
				break;
			case MSG_REFRESH:
				// removeDialog drops the cached dialog, so the next scan builds a new one.
				removeDialog(LocalUpgradeActivity.DIALOG_PROGRESS_SCANNING);
				mPackageAdapter.notifyDataSetChanged();
				break;
			default:
				throw new IllegalArgumentException("Unknown message type "
						+ msg.what);
			}
		}
	};

	/**
	 * Deletes the .OTA_Backup folder and everything in it; MSG_SCAN calls this before each startup
	 * scan.
	 */
	private void deleteCorruptedLocalPackage(){
		String path = FileManager.getStoragePath() + File.separator
				+ ".OTA_Backup";
		Log.i(TAG, "path: " + path);
		File f = new File(path);
		if (f.exists()) {
			Log.i(TAG, "delete: " + path);
			deleteFile(f);
		}
	}
	/**
	 * Deletes depth-first: children go before their folder, because File.delete cannot remove a
	 * folder that is not empty. A null from listFiles is treated as an empty folder.
	 */
	private void deleteFile(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();
			} else {
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}

				file.delete();
			}
		}
	}

	private class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer math gives the percent. For example, level 3 with scale 4 gives 300/4 =
				// 75. Scale defaults to 100, so a missing scale leaves level as the percent.
				mBatteryLevel = (level * 100 / scale);
			}
		}
	}
}
