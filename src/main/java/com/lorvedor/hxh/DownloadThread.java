package com.lorvedor.hxh;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writes the body of url to localPath, making its parent folders, then tells Unity
 * "ReceiveDownloadThread" with type. When the fetch or the write fails it logs under "hxh" and
 * tells Unity "ReceiveDownloadThreadFail" with type instead.
 */
public class DownloadThread extends Thread {
	private String mUrl;
	private String mLocalPath;
	private String mType;

	public DownloadThread(String url, String localPath, String type) {
		mUrl = url;
		mLocalPath = localPath;
		mType = type;
	}

	@Override
	public void run() {
		// The stream is opened before the file, so a failed fetch writes nothing.
		try (InputStream in = new URL(mUrl).openStream()) {
			File file = new File(mLocalPath);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			Log.e("hxh", "download failed : " + mUrl, e);
			UnityPlayer.UnitySendMessage("NativeManager", "ReceiveDownloadThreadFail", mType);
			return;
		}
		UnityPlayer.UnitySendMessage("NativeManager", "ReceiveDownloadThread", mType);
	}
}
