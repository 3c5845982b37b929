/*
 * Text, music files and images are fetched over HTTP, with getInputStreamFromUrl opening each
 * connection. downFile skips the network when the local file already matches the size recorded in
 * Mp3Info. Otherwise it streams the response through FileUtils.write2SDFromInput, which reports
 * each chunk to the ProgressCallback, and then checks the final length again. downloadImage
 * decodes the response into a Bitmap and stores a JPEG copy through FileUtils.
 */
package me.dranoro.babynew.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import me.dranoro.babynew.Mp3Info;

public class HttpDownloader {
	/**
	 * Overwritten by every request made through download or getInputStreamFromUrl.
	 */
	private URL url=null;

	//download the text content of the url
	public String download(String urlStr)
	{    
		StringBuffer sb=new StringBuffer();
		String line=null;
		BufferedReader buffer=null;
		Log.d("urlStr>>>===", urlStr);
		try{
		
			url=new URL(urlStr);	
			Log.d("urlStr>>>===", urlStr);
		    HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
		    urlConn.setConnectTimeout(30000);
		    buffer=new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
		    while((line=buffer.readLine())!=null)
		    {
		    	sb.append(line+"\n");
		    }
		    // The finally block still runs after this return, and a failing close there replaces
		    // the result.
		    return sb.toString();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
		    try{
		    	buffer.close();
		    }catch(Exception e){
		       e.printStackTrace();
		       //a failed close discards the result
		       return null;
		    }
		}
		return null;
	}
	
	public interface ProgressCallback {
		/**
		 * Called with per-chunk byte counts, so the caller must sum them for overall progress.
		 */
		void progress(int total);
	}
	
	//download the music file into sdcard; 1 = already there, 0 = downloaded, -1 = failed
	public int downFile(Mp3Info mp3Info,String dir, ProgressCallback callback)
	{
		Log.d("HttpDownloader--", "Mp3Info==" + mp3Info.toString());
		int fileSize;
		int ret=0;

		File file = null;
		try{
			FileUtils fu = new FileUtils();
			String SDCardRoot=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;
			String fileName = mp3Info.getId() + ".mp4";
			String urlStr = "http://media.example/babymusic/" + fileName;
			// The size text must parse as an int; a non-numeric value throws and yields -1.
			fileSize = Integer.parseInt(mp3Info.getMp3Size());
			InputStream input=null;
			file=new File(SDCardRoot+dir+File.separator+ fileName);
			Log.d("HttpDownloader==downFile==", file +"");
			// For example, an existing 1048576-byte file with size "1048576" returns 1 without
			// opening a connection.
			if(FileUtils.isFileExist(fileName, dir) && file.length()==fileSize){
				ret=1;
			}
			else{
				input = getInputStreamFromUrl(urlStr);
				//write into sdcard
				System.out.println("test");
				file=fu.write2SDFromInput(dir, mp3Info, input,callback);
				input.close();
				Log.d("filesize==", String.format("downfile=%d, orifile=%d", file.length(), fileSize));
				// A cancelled or truncated transfer leaves a shorter file and yields -1.
				if(file==null || file.length() != fileSize)
					ret=-1;
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			ret=-1;
		}
		return ret;
	}
	
	//try to download the music image
	public Bitmap downloadImage(String imageName,String saveDir)
	{
		String imageUrl="http://media.example/babymusic/"+imageName;
		Log.d("HttpDownloader--imageUrl--->", imageUrl);
		String directory="babymusic";
		Bitmap bmp=null;
		
		try{
			InputStream input = getInputStreamFromUrl(imageUrl);
			bmp = BitmapFactory.decodeStream(input);
			input.close();
			// The decoded bitmap is returned only when saving it yields a file.
			if(new FileUtils().saveImage2SDFromInput(directory, imageName, bmp)==null)
				bmp=null;
		}catch(Exception e){
		    e.printStackTrace();
			return null;
		}
	     
		return bmp;
	}
		
	public InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException,IOException{
		    url=new URL(urlStr);
		    Log.d("downloadurl--->", urlStr);
		    HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
		    // The connect timeout is 60 s. The caller owns the returned stream and closes it, as
		    // downFile and downloadImage do.
		    urlConn.setConnectTimeout(60000);
		    InputStream input=urlConn.getInputStream();
		    return input;
		
	}
}
