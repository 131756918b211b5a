/*
 * Polls a FileDownloadJob every 200 ms on its own thread and turns its progress into Handler
 * messages, stopping when the job finishes, fails or the thread is interrupted.
 */
package cn.wap3.base.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 监视下载进度：下载中发送what=1（Bundle的downloadedPercent为万分比），完成时发送what=3，下载失败时结束
 */
public class FileDownloadMonitorThread extends Thread {

	private static final long INTERVAL = 200;

	private Handler handler;
	private FileDownloadJob fileDownloadJob;

	public FileDownloadMonitorThread(Handler handler, FileDownloadJob fileDownloadJob) {
		super();
		this.handler = handler;
		this.fileDownloadJob = fileDownloadJob;
	}

	public void run() {
		// -1 is never a valid percentage, so the first poll always sends a progress message, even
		// at 0.
		int lastPercent = -1;
		while (fileDownloadJob.getState() != FileDownloadJob.STATE_FAILED) {
			// A finish seen here sends 3 at once, even if the last percentage reached was never
			// reported.
			if (fileDownloadJob.getState() == FileDownloadJob.STATE_FINISHED) {
				handler.sendEmptyMessage(3);
				return;
			}
			int percent = fileDownloadJob.getDownloadedPercent();
			// Only changes are sent, so a stalled download sends nothing until the count moves.
			if (percent != lastPercent) {
				Message msg = handler.obtainMessage(1);
				Bundle bundle = new Bundle();
				bundle.putInt("downloadedPercent", percent);
				msg.setData(bundle);
				handler.sendMessage(msg);
				lastPercent = percent;
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
