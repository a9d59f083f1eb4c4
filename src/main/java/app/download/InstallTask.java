/*
 * Runs one package install on its own thread, reporting setup stages through AppRequests and the
 * result through an EventBus DownloadMessageEvent. On success it posts status 6 and shows a top
 * overlay with an open button that closes itself after 5 seconds; on failure it posts status 1 and
 * shows a toast. Either way it removes the package from DownloadService's installing and pending
 * collections, deletes the APK file and the DAO row, and broadcasts a remove-task intent. UI work
 * is posted to the given Handler, and the static sShowing flag keeps one overlay at a time across
 * all tasks.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretra.download.DownloadApplication;
import com.lorretra.download.DownloadService;
import com.lorretra.download.R;
import com.lorretra.download.bean.ClickHeader;
import com.lorretra.download.bean.DownloadInfo;
import com.lorretra.download.bean.PointEventUtils;
import com.lorretra.download.bean.SetupHeader;
import com.lorretra.download.event.DownloadMessageEvent;

import org.greenrobot.eventbus.EventBus;

import app.download.util.FileDeleter;
import app.download.util.PackageUtils;
import app.download.util.ToastUtils;
import network.AppRequests;

public class InstallTask extends Thread {
	private DownloadInfo info;
	private Handler handler;
	/**
	 * Picks setup code "5" instead of "2" when the install succeeds.
	 */
	private boolean silent;
	private WindowManager windowManager;
	private View floatView;
	/**
	 * Static, so it is shared by every InstallTask; it is set true when the overlay is added and
	 * false on each of the three dismiss paths.
	 */
	private static boolean sShowing;

	public InstallTask(DownloadInfo infoBean, Handler handler, boolean silent) {
		this.info = infoBean;
		this.handler = handler;
		this.silent = silent;
	}

	private void removeTaskBroadcast() {
		Intent intent = new Intent();
		intent.setAction("download.intent.action.REMOVE_TASK");
		// The package name extra lets receivers find the task to remove.
		intent.putExtra("packageName", info.getPackageName());
		DownloadApplication.getAppContext().sendBroadcast(intent);
	}

	private void showToast(final int stringResource) {
		// With a null handler the toast is skipped.
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					ToastUtils.show(
							DownloadApplication.getAppContext(),
							DownloadApplication.getAppContext().getString(
									stringResource));
				}
			});
		}
	}

	private void showFloatWindow() {
		// Everything inside runs on the handler's thread, so the overlay's views are created,
		// added and removed on one thread.
		handler.post(new Runnable() {
			public void run() {

				floatView = View.inflate(DownloadApplication.getAppContext(),
						R.layout.install_finish_toast_layout, null);
				TextView tvTitle = floatView.findViewById(R.id.contentTextView);
				TextView tvOpen = floatView.findViewById(R.id.openTextView);
				ImageView close = floatView.findViewById(R.id.cancelImageView);
				tvTitle.setText(info.getName() + " "
						+ DownloadApplication.getAppContext().getString(
								R.string.install_complete));

				tvOpen.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A click event is reported before the app is launched.
						ClickHeader clickHeader = PointEventUtils.getClickHeader("launcher-desktop2", "27", info.getName(), info.getPackageName(), info.getAppId(),
								info.getAppFrom(), info.getPosition(), "-1");
						AppRequests.reportHeader(clickHeader);

						// 打开应用
						Intent intent = DownloadApplication.getAppContext().getPackageManager().getLaunchIntentForPackage(info.getPackageName());
						// The launch intent is null when the package has no launcher activity; the
						// overlay is still dismissed.
						if (intent != null) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							DownloadApplication.getAppContext().startActivity(intent);
						}
						windowManager.removeView(floatView);
						floatView = null;
						windowManager = null;
						sShowing = false;

					}
				});
				// 关闭弹窗
				close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The null check makes a second dismissal, such as close after the timer,
						// a no-op.
						if (windowManager != null && floatView != null) {
							windowManager.removeView(floatView);
							floatView = null;
							windowManager = null;
							sShowing = false;
						}

					}
				});

				// 定义WindowManager对象
				windowManager = (WindowManager) DownloadApplication
						.getAppContext().getSystemService(Context.WINDOW_SERVICE);
				// 设置布局参数
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				// 自定义view的高度
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				// 自定义view的宽度
				params.width = WindowManager.LayoutParams.MATCH_PARENT;

				// 窗口位于顶部并横向铺满
				params.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
				// 设置位置x坐标
				params.x = 0;
				// 设置位置y坐标
				params.y = 40;

				// 设置PixelFormats指定窗口的位图格式 为半透明
				params.format = PixelFormat.TRANSLUCENT;

				// 悬浮窗类型
				if (Build.VERSION.SDK_INT >= 26) {
					// From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; older versions
					// use TYPE_SYSTEM_ALERT.
					params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else {
					params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				}

				// 设置对话框动画
				params.windowAnimations = android.R.style.Animation_Dialog;
				params.setTitle("Toast");
				// 保持屏幕常亮，且不获取焦点
				params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				windowManager.addView(floatView, params);
				sShowing = true;
				// Auto-dismiss after 5000 ms; the guard does nothing if the user already closed
				// it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (windowManager != null && floatView != null) {
							windowManager.removeView(floatView);
							floatView = null;
							windowManager = null;
							sShowing = false;
						}
					}
				}, 5000);
			}
		});
	}

	public void run() {
		DownloadMessageEvent event = new DownloadMessageEvent();
		event.setPackageName(info.getPackageName());
		// Stage "1" is reported before the install starts.
		SetupHeader installHeader = PointEventUtils.getSetupHeader(info, "1", "-1");
		AppRequests.reportHeader(installHeader);
		// 0 means success; any other value is a failure code from PackageUtils.
		int result = PackageUtils.installSilently(info.getPackageName(), info.getPath());
		if (result == 0) {
			// Silent installs report "5", the others "2".
			installHeader = PointEventUtils.getSetupHeader(info, silent ? "5" : "2", "-1");
			AppRequests.reportHeader(installHeader);
			// 安装成功
			event.setStatus(6);
			event.setPackageName(info.getPackageName());
			EventBus.getDefault().post(event);
			DownloadService.installingPackages.remove(info.getPackageName());
			DownloadService.pendingPackages.remove(info.getPackageName());

			// When another task's overlay is still visible, this success shows no overlay.
			if(!sShowing){
				showFloatWindow();
			}

		} else {
			// Only result 4 gets the old-version message; -12 on API 22 or lower and all other
			// codes show install_error.
			if (result == -12 && Build.VERSION.SDK_INT <= 22) {
				showToast(R.string.install_error);
			} else if (result == 4){
				showToast(R.string.install_error_old_version);
			} else {
				showToast(R.string.install_error);
			}
			installHeader = PointEventUtils.getSetupHeader(info, "3", "-1");
			AppRequests.reportHeader(installHeader);
			// 安装失败
			event.setStatus(1);
			EventBus.getDefault().post(event);
			DownloadService.installingPackages.remove(info.getPackageName());
			DownloadService.pendingPackages.remove(info.getPackageName());
		}
		// This cleanup runs after both branches, so the APK file and the DAO row are removed even
		// after a failed install.
		FileDeleter.deleteFileWithRetry(info.getPath(), handler);
		DownloadInfoDao.getInstance().deleteByPackageName(info);
		removeTaskBroadcast();
	}
}
