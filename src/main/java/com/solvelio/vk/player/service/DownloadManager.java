package com.solvelio.vk.player.service;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs scheduled jobs one after another on a single worker thread.
 */
public class DownloadManager {

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "DownloadManager");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * @param handler - the owner's handler; jobs post their UI work to it themselves
	 */
	public DownloadManager(Handler handler) {
	}

	public void schedule(Runnable job) {
		mExecutor.execute(job);
	}
}
