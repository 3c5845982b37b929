/*
 * Downloads songs in the background, one thread per requested song, and shows each one's progress
 * in its own status-bar notification. onStart records a DownloadInfo keyed by song id, starts a
 * DownloadThread and posts the start notification. The thread reports progress and completion as
 * Handler messages, so handleMessage updates the notifications and the shared collections on the
 * main thread. Two receivers let other components cancel a download by id or ask for the ids in
 * progress. The service counts started downloads and stops itself when the last one finishes, and
 * onDestroy then unregisters the receivers.
 */
package me.dranoro.babynew.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import me.dranoro.babynew.BabyNew;
import me.dranoro.babynew.Mp3Info;
import me.dranoro.babynew.R;
import me.dranoro.babynew.download.FileUtils;
import me.dranoro.babynew.download.HttpDownloader;

public class DownloadService extends Service implements Handler.Callback {
	
	/**
	 * Action the cancel receiver listens for; the broadcast must carry the song id under the extra
	 * "mp3Id".
	 */
	public static final String ACTION = "me.dranoro.babynew.service.DownloadService.cancel";
	private CancelBroadcast cancelBroadcast = new CancelBroadcast();
	private RequestBroadcast requestBroadcast = new RequestBroadcast();
	private int download_id = 1;   //用来为通知栏分配id
	private Handler myHandler = null;
	private final int DOWNLOAD_FINISH = 1;
	private final int DOWNLOAD_UPDATE = 2;
	/**
	 * Ids of songs in progress, in start order; RequestBroadcast sends this list back as it is,
	 * and DOWNLOAD_FINISH prunes it.
	 */
	private ArrayList<String> downloadItems = new ArrayList<String>();
	private Context context = null;
	private BabyNew bm = null;
	// 下载的保存文件夹名
	private String dir = "babymusic";
	/**
	 * Number of downloads started and not yet finished; when notifyFinishDownload brings it to
	 * zero the service stops.
	 */
	private int serviceCount = 0;
	
	String resultMessage = null;
	FileUtils fu = new FileUtils();
	
	//当前下载的,当下载完毕后移除.
	private HashMap<String, DownloadInfo> downloadingInfo =
				new HashMap<String, DownloadInfo>();

	@Override
	public void onStart(Intent intent, int startId) {
		// Requires an Mp3Info extra; its getId() keys both downloadingInfo and downloadItems.
		Mp3Info mp3Info = (Mp3Info)intent.getSerializableExtra("mp3Info");
		Context context = getApplicationContext(); 
		// 此歌曲已在下载中
		if(downloadingInfo.containsKey(mp3Info.getId())){
			Toast toast = Toast.makeText(context, "此歌曲正在下载中，请稍等...",
					Toast.LENGTH_SHORT);
			toast.show();
		}else{
			// 只计算真正开始的下载, 重复的请求不会结束, 不能计入
			serviceCount = serviceCount + 1;
			Log.d("DownloadService--", serviceCount+"");
			Intent cancel_intent = new Intent();
			cancel_intent.setAction("me.dranoro.babynew.CancelActionReceiver.click");
			cancel_intent.putExtra("mp3Id", mp3Info.getId());
			context.sendBroadcast(cancel_intent);
			
			Log.d("Service", mp3Info.toString());
			
			//初始化下载信息.
			DownloadInfo downInfo = new DownloadInfo();
			downInfo.mp3Info = mp3Info;
			downInfo.remoteViews = new RemoteViews(
					getPackageName(), R.layout.notification);
			// Each download gets a fresh notification id, so concurrent downloads show separate
			// entries and the finish notice replaces its own progress entry.
			downInfo.downloadId = createDownloadId();
			downloadingInfo.put(mp3Info.getId(),downInfo);
			downloadItems.add(mp3Info.getId());
			// The handler is bound to the thread running onStart, the main thread, so every
			// message the download threads post is handled there.
			myHandler = new Handler(this);
			
			DownloadThread downloadThread =new DownloadThread(downInfo);
			
			//接收广播，接收取消下载请求
			this.registerReceiver(cancelBroadcast, new IntentFilter(ACTION));
			// 接收广播，接受其他activity发过来的获取下载项目的请求
			this.registerReceiver(requestBroadcast, new IntentFilter("me.dranoro.babynew.BabyNew.sendrequest"));
			Thread thread = new Thread(downloadThread);
			thread.start();
			//开始下载了
			notifyStartDownload(downInfo);
		}
	}
	
	/**
	 * 生成一个通知栏id
	 */
	protected int createDownloadId(){
		// Post-increment: the first call returns 1, the next 2, and so on for the life of this
		// service instance.
		return download_id++;
	}
	
	 /**
     * 开始下载的时候的通知栏设置
     */
    public void notifyStartDownload(DownloadInfo info){
        //检索一个通知管理器。
        NotificationManager nm=(NotificationManager)getSystemService(
        				Context.NOTIFICATION_SERVICE);
        //关于定义通知.
        Notification notification=new Notification(
        		android.R.drawable.stat_sys_download,"",
        		System.currentTimeMillis());
        
        //定义点击后的Intent.
        Context context= this.getApplicationContext();
        //点击后打开BabyNew.
        Intent intent=new Intent();
        
        intent.setClass(context, BabyNew.class);
 
        //设定PendingIntent.
        PendingIntent pendingIntent=PendingIntent.getActivity(
        		context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        //set the info for the view.
        String msg = String.format("歌曲:%s 正在下载中...",info.mp3Info.getMp3Name());
        // The progress bar starts at 0 of 100; handleMessage later edits these same RemoteViews
        // and re-posts the stored notification.
        notification.contentView = info.remoteViews;
        info.remoteViews.setTextViewText(R.id.title, msg);//set the text.
        info.remoteViews.setProgressBar(R.id.progress, 100, 0, false);
        info.remoteViews.setTextViewText(R.id.progress_text, "0%");
        
        notification.contentIntent=pendingIntent;//和通知的消息放在一起.
 
        // Kept so DOWNLOAD_UPDATE can re-notify with the same object under the same id.
        info.notification = notification;
        //将通知添加到通知管理器中.
        nm.notify(info.downloadId,notification);
    }
    
    /**
     * 下载完成后更新通知栏
     * @param info 下载信息
     */
    public void notifyFinishDownload(DownloadInfo info){
    	int icon;
    	String result;
    	// A downloader result of 0 or 1 is reported as success; any other value is reported as
    	// failure.
    	switch(info.status){
    	case 0:
    	case 1:
    		//下载成功.
    		icon = android.R.drawable.stat_sys_download_done;
    		result = "下载成功!";
    		break;
    	default:
    		//下载失败.
    		icon = android.R.drawable.stat_sys_download_done;
    		result = "下载失败！";
    		break;
    	}
    	String msg = String.format("歌曲:%s %s"
    			,info.mp3Info.getMp3Name(),result);
        //检索一个通知管理器.
        NotificationManager nm=(NotificationManager)getSystemService(
        		Context.NOTIFICATION_SERVICE);
        //关于定义通知.
        Notification notification=new Notification(icon, 
        		result,System.currentTimeMillis());
        //设置属性标志.
        notification.flags=Notification.FLAG_AUTO_CANCEL;
        //定义点击后的Intent.
        Context context= this.getApplicationContext();
        //点击后打开BabyNew.
        Intent intent=new Intent();
        
        intent.setClass(context, BabyNew.class);
        // 把下载结果信息传给Activity.
        Bundle bundle = new Bundle();
        bundle.putString("info", msg);
        intent.putExtras(bundle);
        // With these flags the notification opens BabyNew, clearing activities above an existing
        // instance, and passes the result text in the "info" extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);  //重启此activity
        //设定PendingIntent.
        PendingIntent pendingIntent=PendingIntent.getActivity(
        		context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        notification.setLatestEventInfo(context,"宝宝儿歌", 
        				msg,pendingIntent);
        //将通知添加到通知管理器中.
        nm.notify(info.downloadId,notification);
        
        // Only downloads that reached this point are subtracted, matching the increment in
        // onStart; at zero stopSelf ends the service.
        serviceCount=serviceCount-1;
        Log.d("DownloadService---", "serviceCount=="+serviceCount);
        if(serviceCount == 0){
        	stopSelf();
        	Log.d("DownloadService---", "stopService sucess");
        }
    }
	
	@Override
	public boolean handleMessage(Message msg) {
		DownloadInfo info = (DownloadInfo) msg.obj;
		switch(msg.what){
		case DOWNLOAD_FINISH:
			//下载结束,移除下载.
			this.downloadingInfo.remove(info.mp3Info.getId());
			this.downloadItems.remove(info.mp3Info.getId());
			notifyFinishDownload(info);
			Intent intent=  new Intent();
			intent.setAction("me.dranoro.babynew.DownloadFinishReceiver.finish");
			intent.putExtra("mp3Id",info.mp3Info.getId());
			getApplicationContext().sendBroadcast(intent);
			break;
		case DOWNLOAD_UPDATE:
			//更新当前信息.
			Log.d("update download", "="+info.currentPercent+"%");
			// Only the percent changes; the title and pending intent set at start stay in the
			// stored notification.
			info.remoteViews.setProgressBar(R.id.progress, 
	       			   100, info.currentPercent, false);
			//set the info for the view.
			info.remoteViews.setTextViewText(R.id.progress_text, 
					 info.currentPercent+"%");
			
			NotificationManager nm =(NotificationManager)
	    		getSystemService(Context.NOTIFICATION_SERVICE);
	    	nm.notify(info.downloadId,info.notification);
		}
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only by start intents and broadcasts.
		return null;
	}
	
	class DownloadThread implements Runnable,HttpDownloader.ProgressCallback{
		private DownloadInfo info = null;
		private int totalSize;
		private int currentSize;
		public DownloadThread(DownloadInfo info){
			this.info = info;
			this.info.currentPercent = 0;
			// mp3Size must be a plain decimal byte count, since parseInt throws on any other text.
			totalSize = Integer.parseInt(info.mp3Info.getMp3Size());
			Log
					.d(
							"mp4size===>",
							String
									.format(
											"string mp4size = %s, int mp4totalsize = %d",
											info.mp3Info.getMp3Size(),
											totalSize));
			currentSize = 0;
		}
		
		@Override
		public void progress(int size) {
			currentSize += size;
			// Multiply before dividing to keep integer precision: 1,000,000 of 4,000,000 gives 25.
			// The product is a long, so files over 21.4 million bytes do not overflow.
			int _progress = (int)((long)currentSize*100/totalSize);
			// A message goes out only when the whole percent rises, so there is at most one update
			// per new percent however many chunks arrive.
			if (_progress > info.currentPercent) {
				Log.d("DownloadThread progress", String.format(
						"total=%d,size=%d,currentSize=%d,progress=%d", totalSize,
						size,currentSize, _progress));
				info.currentPercent = _progress;
				
				// Drops every update still queued on this handler, whichever download it belongs
				// to, before queuing the newest one.
				myHandler.removeMessages(DOWNLOAD_UPDATE);
				myHandler.obtainMessage(DOWNLOAD_UPDATE, info)
						.sendToTarget();
			}
		}
		@Override
		public void run() {
			Log.d("Thread--->", Thread.currentThread().getId() +"");
			HttpDownloader httpDownloader = new HttpDownloader();
			// Blocks this worker thread until downFile returns; its result code becomes status for
			// notifyFinishDownload.
			int result = httpDownloader.downFile(info.mp3Info,dir, this);
			info.status = result;
			myHandler.obtainMessage(DOWNLOAD_FINISH, info).sendToTarget();
		}
	}
	
	// 实现BroadcastReceiver接口获取取消下载请求
	class CancelBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String mp3Id = intent.getStringExtra("mp3Id");
	    	if( intent.getAction().equals(ACTION)){
	    			cancelDownload(mp3Id);
	    			Log.d("DownloadService broadcast", "send broadcast ok");
	    	}
		}
	}
	// 从service中结束下载的方法
	public void cancelDownload(String mp3Id){
		Log.d("DownloadService-- cancelDownload", "mp3Id =="+mp3Id);
		if(downloadingInfo.containsKey(mp3Id)){
			DownloadInfo info = downloadingInfo.get(mp3Id);
			Log.d(
					"DownloadService === info ", "info to cancel == " +info);
			// Only the flag on the shared Mp3Info is set here; the entry stays in both collections
			// until the thread's DOWNLOAD_FINISH message removes it.
			info.mp3Info.setIsCancel(true);
		}
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(cancelBroadcast);
		unregisterReceiver(requestBroadcast);
		super.onDestroy();
	}
	
	// 此广播用来接收其他activity发过来的索取下载项目列表请求
	class RequestBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("me.dranoro.babynew.BabyNew.sendrequest")) {
				Log.d("DownloadService", "request received");
				Bundle bundle = new Bundle();
				// The live list goes into a Bundle that is itself stored under "StringArray", so
				// receivers must read the Bundle extra before the list.
				bundle.putStringArrayList("StringArray", downloadItems);

				Intent sendback_intent =  new Intent();
				sendback_intent.setAction("me.dranoro.babynew.DownloadingReceiver.accept");
				sendback_intent.putExtra("StringArray", bundle);
				
				context.sendBroadcast(sendback_intent);
			}
		}
	}
}
