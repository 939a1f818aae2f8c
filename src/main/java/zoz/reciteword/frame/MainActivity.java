/*
 * Startup screen that gates the app on runtime permissions and on a one-time or periodic data
 * setup. It first asks for any missing permissions and closes the whole task if one is refused.
 * Once all permissions are held, it reads the stored version and last-check time from the
 * "USER_DATA" preferences. If the app was upgraded or a week has passed, a background task
 * migrates data, then opens ReciteWord after a splash of at least 1.2 seconds. Otherwise it opens
 * ReciteWord at once and finishes.
 */
package zoz.reciteword.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.e.PermissionHelper;
import zoz.reciteword.e.PermissionRequest;
import zoz.reciteword.e.RequiredPermissions;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.StorageHelper;

public class MainActivity extends Activity implements PermissionHelper.PermissionResultListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> perms = getMissingPermissions();
		if (perms.isEmpty()) {// 有权限
			checkInitialization();
		} else {// 没有权限
			// The splash layout stays visible behind the system permission dialog while the result
			// is pending.
			setContentView(R.layout.main);
			requestAppPermissions();
		}
	}

	private void checkInitialization() {
		StorageHelper.ensureDirectories();
		try {
			SharedPreferences sp = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
			int vsn = sp.getInt("VERSION", 1);
			int curVsn = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			long lastCheck = sp.getLong("init_check_date", 0L);
			// 版本更新必须执行初始化、一周进行一次检查
			if (vsn < curVsn || (System.currentTimeMillis() - lastCheck) > 7 * 24 * 60 * 60 * 1000) {
				DataMigrationTask task = new DataMigrationTask();
				task.execute();
			} else {
				startActivity(new Intent(this, ReciteWord.class));
				finish();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventLogger.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventLogger.onPause(this);
	}

	@PermissionRequest(requestCode = 0)
	protected void requestAppPermissions() {
		List<String> perms = getMissingPermissions();
		if (!perms.isEmpty()) {
			PermissionHelper.requestPermissions(this, "", 0, perms.toArray(new String[perms.size()]));
		}
	}

	public List<String> getMissingPermissions() {
		List<String> missPers = new ArrayList<>();
		for (String per : RequiredPermissions.PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
				missPers.add(per);
			}
		}
		return missPers;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}


	@Override
	public void onPermissionsGranted(List<String> permissions) {
		// The missing list is queried again, so every permission still ungranted must appear in
		// the granted list. Once all are granted, the list is empty, the loop does nothing and the
		// flag stays true.
		boolean isAllGranted = true;
		for (String p : getMissingPermissions()) {
			isAllGranted = permissions.contains(p) && isAllGranted;
		}
		if (isAllGranted) {
			checkInitialization();
		}
	}

	@Override
	public void onPermissionsDenied(List<String> permissions) {
		// The toast appears only when none of the denied permissions can still show a rationale.
		// The task is closed in both cases.
		boolean canAskAgain = false;
		for (String p : permissions) {
			canAskAgain = canAskAgain || PermissionHelper.shouldShowRationale(this, p);
		}
		if (!canAskAgain) {
			Toast.makeText(this, "需要到应用信息页面手动设置权限", Toast.LENGTH_SHORT).show();
		}
		ActivityCompat.finishAffinity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class DataMigrationTask extends AsyncTask<Void, Void, Integer> {
		private long startTime;

		@Override
		protected Integer doInBackground(Void... commands) {
			try {
				startTime = System.currentTimeMillis(); // 记录开始时间，保证启动页至少显示1.2秒
				SharedPreferences sp = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
				int vsn = sp.getInt("VERSION", 1);
				int cvsn = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// 根据旧版本号执行不同的升级操作
				if (vsn < 10) {
					clearDirectory(getDatabasePath("book").getParent());
					clearDirectory(getApplicationInfo().dataDir + "/shared_prefs/"); // 删除之前的配置文件
				}
				if (vsn < 19) {
					StorageHelper.deleteDictDatabase();
				}
				WordDatabase.getInstance(MainActivity.this).initDatabases();
				if (vsn != 1 && vsn < 16) {
					WordDatabase.getInstance(MainActivity.this).importBundledBooks();
				}
				// The new version and the time are written only after every earlier step succeeds.
				// An exception returns -1 first, so the migration runs again on the next launch.
				sp.edit().putInt("VERSION", cvsn).putLong("init_check_date", System.currentTimeMillis()).commit();
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setContentView(R.layout.main);
		}

		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			if (code == 1) {
				long cur = System.currentTimeMillis();
				// The remaining delay tops the splash up to 1200 ms. If the work took 300 ms, the
				// delay is 900. If it took 1500 ms, the delay is 0.
				final long delay = (cur - startTime) > 1200 ? 0 : 1200 - (cur - startTime);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(MainActivity.this, ReciteWord.class));
						MainActivity.this.overridePendingTransition(-1, -1);
						MainActivity.this.finish();
					}
				}, delay);
			} else {
				Toast.makeText(MainActivity.this, "数据库出错，请先卸载旧版", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@SuppressWarnings("ResultOfMethodCallIgnored")
		private void clearDirectory(String path) {
			File fd = new File(path);
			// Only direct entries are deleted. File.delete returns false for a non-empty
			// subdirectory, and that result is ignored.
			if (fd.isDirectory() && fd.exists()) {
				for (File f : fd.listFiles()) {
					f.delete();
				}
			}
		}
	}
}
