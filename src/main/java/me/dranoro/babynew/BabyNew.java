package me.dranoro.babynew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 主界面; 点击下载完成的通知后打开, 显示 DownloadService 传来的下载结果
 */
public class BabyNew extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 下载结果信息, 由 DownloadService 放入 Intent
		String info = getIntent().getStringExtra("info");
		if (info != null) {
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}
	}
}
