/*
 * Carries one download's settings (source URL, target directory and name, title, ad id,
 * notification) and its live progress. The downloader thread writes size, count and state while
 * the monitor thread reads them, which is why those three fields are volatile. Call init after
 * setting path and fileName so the directory and file exist.
 */
package cn.wap3.base.net;

import android.app.Notification;

import java.io.File;
import java.io.IOException;

public class FileDownloadJob {

	public static final int STATE_RUNNING = 0;
	/**
	 * The monitor compares state with exactly FINISHED and FAILED, so any other value keeps it
	 * polling.
	 */
	public static final int STATE_FINISHED = 3;
	public static final int STATE_FAILED = 4;

	private String fileUrl;
	private String fileName;
	private String fileTitle;
	private int adId = -1;
	private String path;
	private Notification notification;
	private int notificationId;

	private volatile int state = STATE_RUNNING;
	/**
	 * -1 means not yet known; getDownloadedPercent treats any size of 0 or less as unknown.
	 */
	private volatile long fileSize = -1;
	private volatile long downloadedSize = 0;

	/**
	 * 创建下载目录及文件
	 */
	public void init() throws IOException {
		new File(path).mkdirs();
		// createNewFile leaves an existing file in place and returns false, which is ignored here.
		getFile().createNewFile();
	}

	public File getFile() {
		// Plain concatenation, so path must end with a separator: "dir/" + "a.apk" gives
		// dir/a.apk, but "dir" gives dira.apk.
		return new File(path + fileName);
	}

	/**
	 * 已下载的万分比（0-10000），文件大小未知时为0
	 */
	public int getDownloadedPercent() {
		if (fileSize <= 0) {
			return 0;
		}
		// Multiplying before dividing keeps precision in long arithmetic: 100 of 400 bytes gives
		// 100 * 10000 / 400 = 2500.
		return (int) (downloadedSize * 10000 / fileSize);
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public int getAdId() {
		return adId;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
}
