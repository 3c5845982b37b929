/*
 * Mutable record of one song download: its notification, views, notification id, last reported
 * percent and downloader result code.
 */
package me.dranoro.babynew.service;

import android.app.Notification;
import android.widget.RemoteViews;

import me.dranoro.babynew.Mp3Info;

/**
 * 下载详细信息
 */
class DownloadInfo {
	public DownloadInfo() {
	}
	public Mp3Info mp3Info; 
	public int downloadId; 
	public RemoteViews remoteViews; 
	public int status; 
	public int currentPercent;
	public Notification notification; 
}
