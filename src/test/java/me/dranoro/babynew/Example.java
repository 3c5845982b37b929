/*
 * Runs DownloadService under Robolectric as a command-line demo. It queues each song from the
 * songs property, optionally cancels one, and then pumps the main looper. While it pumps, it
 * prints every changed progress notification and each new toast. When no progress notification
 * remains, or a minute passes, it prints the final notifications, the files in the babymusic
 * folder, and what BabyNew shows after the last notification is tapped. The two receivers only log
 * the finish broadcast and the reply listing the songs being downloaded.
 */
package me.dranoro.babynew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import me.dranoro.babynew.service.DownloadService;

/**
 * 示例运行 (不是测试): Robolectric 充当 Android, 启动 DownloadService 下载 -Dsongs 里的歌曲,
 * 并打印用户看到的通知、提示和文件. 见 README.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Maps a notification id to the last line printed for it, so a line is printed again only when
	 * it changes.
	 */
	private final Map<Integer, String> shown = new HashMap<Integer, String>();
	/**
	 * Counts the toasts already seen. When the count grows, show prints just the latest toast, so
	 * several toasts raised between two polls appear as one.
	 */
	private int toasts = 0;

	@Test
	public void run() throws Exception {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("finish broadcast: mp3Id=" + intent.getStringExtra("mp3Id"));
			}
		}, new IntentFilter("me.dranoro.babynew.DownloadFinishReceiver.finish"));
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("songs in hand: " + intent.getBundleExtra("StringArray").getStringArrayList("StringArray"));
			}
		}, new IntentFilter("me.dranoro.babynew.DownloadingReceiver.accept"));

		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		int startId = 0;
		// Songs are separated by semicolons and their fields by commas. For example,
		// 7,Twinkle,4096;8,Bee,999 gives start ids 1 and 2. A song with fewer than three fields
		// throws ArrayIndexOutOfBoundsException.
		for (String song : System.getProperty("songs", "7,Twinkle,4096").split(";")) {
			String[] f = song.split(",");
			// 像 Android 一样在主线程调用, 但不处理消息, 让几首歌同时下载
			service.get().onStartCommand(new Intent(app, DownloadService.class)
					.putExtra("mp3Info", new Mp3Info(f[0], f[1], f[2])), 0, ++startId);
		}
		// 询问正在下载的歌曲; 可取消一首
		app.sendBroadcast(new Intent("me.dranoro.babynew.BabyNew.sendrequest"));
		// The cancel property holds an mp3 id, sent on the same action the service tests use to
		// cancel a download.
		if (System.getProperty("cancel") != null) {
			app.sendBroadcast(new Intent(DownloadService.ACTION).putExtra("mp3Id", System.getProperty("cancel")));
		}
		// 处理主线程消息, 直到没有进度通知
		long end = System.currentTimeMillis() + 60000;
		// The check runs before the first idle, so the loop can end at once if every song has
		// already left the progress layout.
		while (show(startId) > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("service stopped itself: " + shadowOf(service.get()).isStoppedBySelf());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification last = null;
		// last keeps the final notification in the shadow's iteration order; that is the one
		// tapped below.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
			last = n;
		}
		File[] files = new File(Environment.getExternalStorageDirectory(), "babymusic").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			System.out.println("file: " + files[i] + " (" + files[i].length() + " bytes)");
		}
		// 点击最后一个通知
		last.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(BabyNew.class, opened).setup();
		System.out.println("tapped, " + opened.getComponent().getShortClassName() + " shows: " + ShadowToast.getTextOfLatestToast());
	}

	/** 打印新的进度视图和提示, 返回还在下载的通知数 */
	private int show(int count) {
		int downloading = 0;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Checks ids 1 to count, which are the start ids used above; the service tests likewise
		// find song n's notification under id n.
		for (int id = 1; id <= count; id++) {
			Notification n = shadowOf(nm).getNotification(id);
			// Only notifications still using the custom progress layout count as downloading.
			// Result notifications use the standard title and text instead.
			if (n == null || n.contentView == null || n.contentView.getLayoutId() != R.layout.notification) {
				continue;
			}
			downloading++;
			// Inflating the RemoteViews gives real views whose title, bar and percent text can be
			// read.
			View v = n.contentView.apply(app, null);
			String line = "notification " + id + ": " + ((TextView) v.findViewById(R.id.title)).getText()
					+ " [" + ((ProgressBar) v.findViewById(R.id.progress)).getProgress() + "/100] "
					+ ((TextView) v.findViewById(R.id.progress_text)).getText();
			// put returns the previous line for this id (null the first time), so an unchanged
			// line is skipped.
			if (!line.equals(shown.put(id, line))) {
				System.out.println(line);
			}
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		return downloading;
	}
}
