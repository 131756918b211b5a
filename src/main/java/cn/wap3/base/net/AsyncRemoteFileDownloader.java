/*
 * Copies a remote file into the job's local file on the AsyncTask background thread, publishing
 * the expected length and running byte count to the job, then marking it finished or failed.
 */
package cn.wap3.base.net;

import android.os.AsyncTask;

import cn.wap3.base.AppContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 将FileDownloadJob的url下载到它的文件中，进度记录在job里，由FileDownloadMonitorThread读取
 */
public class AsyncRemoteFileDownloader extends AsyncTask<Integer, Void, Void> {

	private FileDownloadJob fileDownloadJob;

	public AsyncRemoteFileDownloader(FileDownloadJob fileDownloadJob, AppContext appContext) {
		super();
		this.fileDownloadJob = fileDownloadJob;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		try {
			URLConnection connection = new URL(fileDownloadJob.getFileUrl()).openConnection();
			// getContentLength gives -1 when the server sends no length, and the job then reports
			// 0 percent throughout.
			fileDownloadJob.setFileSize(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(fileDownloadJob.getFile());
			try {
				byte[] buffer = new byte[8192];
				long downloaded = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					downloaded += n;
					// Written after every chunk so the polling monitor sees progress; the count is
					// cumulative, e.g. 8192 then 16384.
					fileDownloadJob.setDownloadedSize(downloaded);
				}
			} finally {
				out.close();
				in.close();
			}
			// Reached only after the whole stream is copied and both streams closed; an
			// IOException instead marks the job failed, which ends its monitor.
			fileDownloadJob.setState(FileDownloadJob.STATE_FINISHED);
		} catch (IOException e) {
			e.printStackTrace();
			fileDownloadJob.setState(FileDownloadJob.STATE_FAILED);
		}
		return null;
	}
}
