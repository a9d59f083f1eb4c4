/*
 * Persists DownloadInfo records through a content provider keyed by package name, using the app
 * context from DownloadApplication. Writes map bean getters to named columns, while reads map
 * cursor columns 1 to 18 by position, so the provider's column order must follow the order used in
 * insert. Insert and delete also post a DownloadMessageEvent on the default EventBus with status
 * -1 and the removed flag set. Every provider failure is caught and printed, so callers see a
 * no-op, null, an empty list or true from isAbsent instead of an exception.
 */
package app.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lorretra.download.DownloadApplication;
import com.lorretra.download.bean.DownloadInfo;
import com.lorretra.download.event.DownloadMessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoDao {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DownloadInfoDao instance;

	private DownloadInfoDao() {

	}

	public static DownloadInfoDao getInstance() {
		if (instance == null) {
			synchronized (DownloadInfoDao.class) {
				instance = new DownloadInfoDao();
			}
		}
		return instance;
	}

	public void deleteByPackageName(DownloadInfo infoBean) {
		try {
			// The package name is the last path segment and selects the row; a null name becomes
			// the segment "null".
			Uri uri = Uri.parse("content://com.lorretra.download.provider/download_info/" + infoBean.getPackageName());
			DownloadApplication.getAppContext().getContentResolver().delete(uri, null, null);
			postRemoveEvent(infoBean);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void insert(DownloadInfo infoBean) {
		try {
			Uri uri = Uri.parse("content://com.lorretra.download.provider/download_info");
			ContentValues values = new ContentValues();
			// Keys must match the provider's column names; column 0 isn't written here and is
			// skipped on read.
			values.put("appId", infoBean.getAppId());
			values.put("name", infoBean.getName());
			values.put("iconUrl", infoBean.getIconUrl());
			values.put("downloadUrl", infoBean.getDownloadUrl());
			values.put("packageName", infoBean.getPackageName());
			values.put("fileSize", infoBean.getFileSize());
			values.put("completeSize", infoBean.getCompleteSize());
			values.put("appFrom", infoBean.getAppFrom());
			values.put("module", infoBean.getModule());
			values.put("savepath", infoBean.getPath());
			values.put("status", infoBean.getStatus());
			values.put("versionName", infoBean.getVersionName());
			values.put("versionCode", infoBean.getVersionCode());
			values.put("markid", infoBean.getMarkid());
			values.put("downloadType", infoBean.getDownloadType());
			values.put("position", infoBean.getPosition());
			values.put("userName", infoBean.getUserName());
			values.put("download_from", infoBean.getDownloadFrom());
			DownloadApplication.getAppContext().getContentResolver().insert(uri, values);
			// Insert posts the same removed event as delete, so listeners get status -1 after
			// either write.
			postRemoveEvent(infoBean);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// 查询结果首列为 0 或无记录时返回 true
	public boolean isAbsent(String packageName) {
		// If the query throws or returns null, count stays 0 and the method reports absent.
		Cursor cursor = null;
		int count = 0;
		Uri uri = Uri.parse("content://com.lorretra.download.provider/download_info/" + packageName);
		try {
			cursor = DownloadApplication.getAppContext().getContentResolver().query(uri, null, null, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				// Reads column 0 of the first row as an int; with no rows, moveToFirst is false
				// and count stays 0.
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count == 0;
	}

	public void postRemoveEvent(DownloadInfo infoBean) {
		DownloadMessageEvent event = new DownloadMessageEvent();
		// Status -1 with removed true, and the source is always "market".
		event.setStatus(-1);
		event.setSource("market");
		event.setPackageName(infoBean.getPackageName());
		event.setRemoved(true);
		EventBus.getDefault().post(event);
	}

	public DownloadInfo queryByPackageName(String packageName) {
		Cursor cursor = null;
		DownloadInfo infoModel = null;
		Uri uri = Uri.parse("content://com.lorretra.download.provider/download_info/" + packageName);
		try {
			cursor = DownloadApplication.getAppContext().getContentResolver().query(uri, null, null, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(cursor != null) {
			// Each row replaces infoModel, so with several rows the last one wins; with no rows or
			// a failed query the method returns null.
			while(cursor.moveToNext()) {
				infoModel = new DownloadInfo();
				// Positions 1 to 18 follow the key order used in insert and update; a change to
				// the provider's column order changes what these setters receive.
				infoModel.setAppId(cursor.getString(1));
				infoModel.setName(cursor.getString(2));
				infoModel.setIconUrl(cursor.getString(3));
				infoModel.setDownloadUrl(cursor.getString(4));
				infoModel.setPackageName(cursor.getString(5));
				// The sizes are read as longs to match the long values stored by insert.
				infoModel.setFileSize(cursor.getLong(6));
				infoModel.setCompleteSize(cursor.getLong(7));
				infoModel.setAppFrom(cursor.getString(8));
				infoModel.setModule(cursor.getString(9));
				infoModel.setPath(cursor.getString(10));
				infoModel.setStatus(cursor.getInt(11));
				infoModel.setVersionName(cursor.getString(12));
				infoModel.setVersionCode(cursor.getString(13));
				infoModel.setMarkid(cursor.getInt(14));
				infoModel.setDownloadType(cursor.getString(15));
				infoModel.setPosition(cursor.getString(16));
				infoModel.setUserName(cursor.getString(17));
				infoModel.setDownloadFrom(cursor.getString(18));
			}
			cursor.close();
		}
		return infoModel;
	}

	public List<DownloadInfo> queryAll() {
		Cursor cursor = null;
		// The list is never null; it is empty when the query fails or finds no rows.
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Uri uri = Uri.parse("content://com.lorretra.download.provider/download_info");
		try {
			cursor = DownloadApplication.getAppContext().getContentResolver().query(uri, null, null, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}

		if(cursor != null) {
			// Rows are added in the provider's cursor order, with one new bean per row.
			while(cursor.moveToNext()) {
				DownloadInfo infoModel = new DownloadInfo();
				infoModel.setAppId(cursor.getString(1));
				infoModel.setName(cursor.getString(2));
				infoModel.setIconUrl(cursor.getString(3));
				infoModel.setDownloadUrl(cursor.getString(4));
				infoModel.setPackageName(cursor.getString(5));
				infoModel.setFileSize(cursor.getLong(6));
				infoModel.setCompleteSize(cursor.getLong(7));
				infoModel.setAppFrom(cursor.getString(8));
				infoModel.setModule(cursor.getString(9));
				infoModel.setPath(cursor.getString(10));
				infoModel.setStatus(cursor.getInt(11));
				infoModel.setVersionName(cursor.getString(12));
				infoModel.setVersionCode(cursor.getString(13));
				infoModel.setMarkid(cursor.getInt(14));
				infoModel.setDownloadType(cursor.getString(15));
				infoModel.setPosition(cursor.getString(16));
				infoModel.setUserName(cursor.getString(17));
				infoModel.setDownloadFrom(cursor.getString(18));
				list.add(infoModel);
			}
			cursor.close();
		}
		return list;
	}

	public void update(DownloadInfo infoBean) {
		try {
			// The row is selected by the bean's current package name; unlike insert and delete,
			// update posts no event.
			Uri uri = Uri.parse("content://com.lorretra.download.provider/download_info/" + infoBean.getPackageName());
			ContentValues values = new ContentValues();
			values.put("appId", infoBean.getAppId());
			values.put("name", infoBean.getName());
			values.put("iconUrl", infoBean.getIconUrl());
			values.put("downloadUrl", infoBean.getDownloadUrl());
			values.put("packageName", infoBean.getPackageName());
			values.put("fileSize", infoBean.getFileSize());
			values.put("completeSize", infoBean.getCompleteSize());
			values.put("appFrom", infoBean.getAppFrom());
			values.put("module", infoBean.getModule());
			values.put("savepath", infoBean.getPath());
			values.put("status", infoBean.getStatus());
			values.put("versionName", infoBean.getVersionName());
			values.put("versionCode", infoBean.getVersionCode());
			values.put("markid", infoBean.getMarkid());
			values.put("downloadType", infoBean.getDownloadType());
			values.put("position", infoBean.getPosition());
			values.put("userName", infoBean.getUserName());
			values.put("download_from", infoBean.getDownloadFrom());
			// Where and selection args are null, so the URI alone selects the rows to change.
			DownloadApplication.getAppContext().getContentResolver().update(uri, values, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
