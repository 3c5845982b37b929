/*
 * Carries one song's id, name and expected size as strings, and is serializable so it can travel
 * as an Intent extra. It also holds a cancel flag that one thread sets and another polls.
 */
package me.dranoro.babynew;

import java.io.Serializable;

/**
 * 歌曲信息, 作为 Intent 的 "mp3Info" 传给 DownloadService
 */
public class Mp3Info implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String mp3Name;
	// 文件大小, 单位字节, 十进制字符串
	private String mp3Size;
	// 主线程设置, 下载线程读取
	private volatile boolean isCancel = false;

	/**
	 * No argument is checked, so null or non-numeric values are stored as given.
	 */
	public Mp3Info(String id, String mp3Name, String mp3Size) {
		this.id = id;
		this.mp3Name = mp3Name;
		this.mp3Size = mp3Size;
	}

	public String getId() {
		return id;
	}

	public String getMp3Name() {
		return mp3Name;
	}

	public String getMp3Size() {
		return mp3Size;
	}

	public void setIsCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public boolean getIsCancel() {
		return isCancel;
	}

	@Override
	public String toString() {
		return "Mp3Info [id=" + id + ", mp3Name=" + mp3Name + ", mp3Size="
				+ mp3Size + ", isCancel=" + isCancel + "]";
	}
}
