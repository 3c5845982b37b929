/*
 * Exercises DownloadService under Robolectric with a TestServer that starts with no permits, so
 * each download stalls until a test releases halves. start sends one command with a fresh start
 * id; the tests expect that id to name the song's notification as well. While downloading, the
 * notification uses the progress layout; afterwards it holds a result title and text. waitFor
 * pumps the main looper between polls so that work posted back to it runs.
 */
package me.dranoro.babynew.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import me.dranoro.babynew.BabyNew;
import me.dranoro.babynew.Mp3Info;
import me.dranoro.babynew.R;
import me.dranoro.babynew.TestServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the mp3Id of each finish broadcast, in arrival order.
	 */
	private final List<String> finished = new ArrayList<String>();
	/**
	 * Keeps whole reply intents so their song-list bundle can be read.
	 */
	private final List<Intent> replies = new ArrayList<Intent>();
	private TestServer server;
	private ServiceController<DownloadService> controller;
	/**
	 * Goes up by one per start, so commands get ids 1, 2, and so on.
	 */
	private int startId = 0;

	@Before
	public void setUp() throws Exception {
		server = new TestServer(0);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("finish")) {
					finished.add(intent.getStringExtra("mp3Id"));
				} else {
					replies.add(intent);
				}
			}
		}, filter("me.dranoro.babynew.DownloadFinishReceiver.finish", "me.dranoro.babynew.DownloadingReceiver.accept"));
		// Only created here; each start call then delivers one command to this same instance.
		controller = Robolectric.buildService(DownloadService.class).create();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void downloadShowsProgressThenSuccess() throws Exception {
		byte[] song = new byte[10000];
		// A nonzero byte in the middle lets the byte comparison catch a misplaced half.
		song[1234] = 7;
		server.files.put("7.mp4", song);
		start("7", "Twinkle", song.length);
		// Before any release the server has sent nothing, so progress reads 0%.
		assertEquals("歌曲:Twinkle 正在下载中...", view(1, R.id.title));
		assertEquals("0%", view(1, R.id.progress_text));
		server.halves.release();
		// One permit sends the first 5000 of 10000 bytes, which should read as 50%.
		waitFor(() -> "50%".equals(view(1, R.id.progress_text)));
		server.halves.release();
		waitFor(() -> finished.size() == 1);
		assertEquals(Arrays.asList("7"), finished);
		assertArrayEquals(song, Files.readAllBytes(songFile("7").toPath()));
		assertResult(1, "歌曲:Twinkle 下载成功!");
		// After the only download ends, the service is expected to stop itself.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void songAlreadyOnCardIsNotFetchedAgain() throws Exception {
		// A file of the expected size is already on the card, so the service is expected to finish
		// without any HTTP request.
		placeSong("7", 5);
		start("7", "Twinkle", 5);
		waitFor(() -> finished.size() == 1);
		assertEquals(0, server.requests.get());
		assertResult(1, "歌曲:Twinkle 下载成功!");
	}

	@Test
	public void repeatRequestToastsAndDownloadsOnce() throws Exception {
		server.files.put("7.mp4", new byte[100]);
		start("7", "Twinkle", 100);
		// The same id arrives while the first download is still stalled with no permits, and
		// should raise a toast instead of a second download.
		start("7", "Twinkle", 100);
		assertEquals("此歌曲正在下载中，请稍等...", ShadowToast.getTextOfLatestToast());
		// Two permits cover both halves of the single request.
		server.halves.release(2);
		waitFor(() -> finished.size() == 1);
		assertEquals(1, server.requests.get());
		assertResult(1, "歌曲:Twinkle 下载成功!");
		// 重复的请求不妨碍下载结束后停止服务
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void missingSongOrWrongSizeFails() throws Exception {
		server.files.put("8.mp4", new byte[1000]);
		// Permits are released up front so both requests run without stalling.
		server.halves.release(2);
		// There is no 9.mp4, so the server answers 404.
		start("9", "Missing", 100);
		// The server sends 1000 bytes where 999 are expected; that mismatch is expected to count
		// as failure.
		start("8", "Bee", 999);
		waitFor(() -> finished.size() == 2);
		assertResult(1, "歌曲:Missing 下载失败！");
		assertResult(2, "歌曲:Bee 下载失败！");
	}

	@Test
	public void cancelStopsOnlyThatDownload() throws Exception {
		server.files.put("7.mp4", new byte[10000]);
		server.files.put("8.mp4", new byte[10000]);
		start("7", "Twinkle", 10000);
		start("8", "Bee", 10000);
		// An id that is not downloading is expected to change nothing.
		app.sendBroadcast(new Intent(DownloadService.ACTION).putExtra("mp3Id", "99"));
		app.sendBroadcast(new Intent(DownloadService.ACTION).putExtra("mp3Id", "7"));
		// Idle delivers both broadcasts before any bytes flow, so song 7 is cancelled while
		// stalled.
		shadowOf(Looper.getMainLooper()).idle();
		server.halves.release(4);
		waitFor(() -> finished.size() == 2);
		assertResult(1, "歌曲:Twinkle 下载失败！");
		assertResult(2, "歌曲:Bee 下载成功!");
	}

	@Test
	public void requestIsAnsweredWithSongsStillDownloading() throws Exception {
		server.files.put("8.mp4", new byte[10]);
		start("8", "Bee", 10);
		// 7 已在卡上, 马上结束, 不再算在下载中
		placeSong("7", 10);
		start("7", "Twinkle", 10);
		// Only song 7 can finish, since song 8 has no permits yet.
		waitFor(() -> finished.size() == 1);
		app.sendBroadcast(new Intent("me.dranoro.babynew.BabyNew.sendrequest"));
		waitFor(() -> !replies.isEmpty());
		// The reply holds the ids as a string ArrayList inside a bundle, both keyed StringArray.
		assertEquals(Arrays.asList("8"),
				replies.get(0).getBundleExtra("StringArray").getStringArrayList("StringArray"));
		// Lets song 8 finish inside the test.
		server.halves.release(2);
		waitFor(() -> finished.size() == 2);
	}

	@Test
	public void finishedNotificationOpensBabyNewWithResult() throws Exception {
		// 直接启动时没有结果可显示
		Robolectric.buildActivity(BabyNew.class).setup();
		assertEquals(0, ShadowToast.shownToastCount());
		placeSong("7", 5);
		start("7", "Twinkle", 5);
		waitFor(() -> finished.size() == 1);
		// The result notification's content intent is expected to open BabyNew with the result in
		// its info extra.
		notification(1).contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(BabyNew.class.getName(), opened.getComponent().getClassName());
		Robolectric.buildActivity(BabyNew.class, opened).setup();
		assertEquals("歌曲:Twinkle 下载成功!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds one filter for several actions, since the same receiver handles both.
	 */
	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		return filter;
	}

	private void start(String id, String name, int size) {
		controller.withIntent(new Intent(app, DownloadService.class)
				.putExtra("mp3Info", new Mp3Info(id, name, String.valueOf(size)))).startCommand(0, ++startId);
	}

	private static File songFile(String id) {
		// Songs are stored as babymusic/ID.mp4 under external storage, the same name the server is
		// asked for.
		return new File(Environment.getExternalStorageDirectory(), "babymusic/" + id + ".mp4");
	}

	private static void placeSong(String id, int size) throws Exception {
		// Makes the folder in case the service has not created it yet.
		songFile(id).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(songFile(id))) {
			out.write(new byte[size]);
		}
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** 进度通知中的文字, 由它的 RemoteViews 生成 */
	private String view(int notificationId, int viewId) {
		return ((TextView) notification(notificationId).contentView.apply(app, null).findViewById(viewId)).getText().toString();
	}

	private void assertResult(int id, String text) {
		// Result notifications use the standard title and text fields, not the progress layout.
		assertEquals("宝宝儿歌", shadowOf(notification(id)).getContentTitle().toString());
		assertEquals(text, shadowOf(notification(id)).getContentText().toString());
	}

	/**
	 * Polls every 5 ms for up to 20 seconds, idling the main looper each time; after that it fails
	 * with timed out.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
