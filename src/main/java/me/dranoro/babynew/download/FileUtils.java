/*
 * Downloaded media, images and a song list are stored under a directory on external storage, with
 * every path built from the static root that the constructor fills in. Each write method first
 * creates the directory and then the file. createSDFile refuses names that resolve outside that
 * directory, and the caller's stream is then copied into the file. Song details are appended as
 * comma-separated lines to a list file, and readSongInfo returns that file as a single string.
 * Construct an instance before calling the static isFileExist, because each constructor call sets
 * the shared root.
 */
package me.dranoro.babynew.download;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import me.dranoro.babynew.Mp3Info;

public class FileUtils {
	/**
	 * Static so that isFileExist can build paths too; each constructor call overwrites it with the
	 * external storage path plus a trailing separator.
	 */
	public static String SDCardRoot=null;
	/**
	 * Holds the list file last opened by saveSongInfo.
	 */
	private File f=null;
	private String line=null;
	private BufferedReader br=null;
	/**
	 * These are the list file and directory used by saveSongInfo; readSongInfo takes its own file
	 * name but uses this directory.
	 */
	private String fileName ="music_list.txt";
	private String dir ="babymusic";

	public FileUtils()
	{
		SDCardRoot=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;
	    Log.d("FileUtils--SDcardroot==", SDCardRoot.toString());
	}
	
	public File createSDFile(String fileName,String dir) throws IOException
	{
		File file =new File(SDCardRoot+dir+File.separator + fileName);
		String basePath = new File(SDCardRoot+dir).getCanonicalPath();
		// Canonical paths resolve ".." and links, so a name like "../x" ends up outside the
		// directory and is rejected. Adding the separator also stops a sibling such as
		// "babymusic2" from passing the prefix test.
		if(!file.getCanonicalPath().startsWith(basePath + File.separator))
		{
			throw new IOException("invalid file name: " + fileName);
		}
		System.out.println("FileUtils--file-->" + file);
		// createNewFile returns false without error when the file already exists; callers then
		// overwrite it through a new FileOutputStream.
		file.createNewFile();
		
		return file;
	}
	
	//create sdcard dir
	public File createSDDir(String dir)
	{
		File dirFile=new File(SDCardRoot+dir+File.separator);
		// mkdir creates only the last path level and returns false when the directory already
		// exists; the result is only printed.
		System.out.println("create dir " + dirFile.mkdir());
		
		return dirFile;
	}
	
	//is file exist
	public static boolean isFileExist(String fileName,String path)
	{
		File file=new File(SDCardRoot+path+File.separator+fileName);
		return file.exists();
	}
	
	//is dir exist
	public boolean isDirExist(String path)
	{
		File dir=new File(SDCardRoot+path+File.separator);
	    return dir.exists();
	}
	
	//write file into sdcard, stops early when the download is cancelled
	public File write2SDFromInput(String dir,final Mp3Info mp3Info,InputStream input,final HttpDownloader.ProgressCallback callback)
	{
		File file=null;
		FileOutputStream output=null;
		try{
			// The name comes from the id, so id "42" gives "42.mp4", the same name that downFile
			// checks.
			String fileName = mp3Info.getId() + ".mp4";
			createSDDir(dir);
		    file=createSDFile(fileName,dir);
		    output=new FileOutputStream(file);

		    int temp=0;
		    byte[] b=new byte[4*1024];
		    // The cancel flag is checked after each read, so a cancelled download leaves a partial
		    // file whose length differs from the expected size.
		    while((temp=input.read(b))!=-1 && !mp3Info.getIsCancel())
		    {
		    	output.write(b,0,temp);
		    	// The callback receives this chunk's byte count rather than a running total.
		    	callback.progress(temp);
		    }
		    output.flush();
	    }
		catch(Exception e)
		{
		    e.printStackTrace();
	    }
	    finally
	    {
		    try
		    {
		    	output.close();
		    }
		    catch(Exception e)
		    {
		    	e.printStackTrace();
		    }

	    }
		// The file is returned even if it is partial, so callers must compare its length
		// themselves.
		Log.d("FileUtils--filesize==", file.length() + "");

		return file;
	}
	
	//save image into sdcard
	public File saveImage2SDFromInput(String dir,String fileName,Bitmap bmp)
	{
		File file=null;
		BufferedOutputStream output=null;
		try{
			createSDDir(dir);
		    file=createSDFile(fileName,dir);
	        output = new BufferedOutputStream(new FileOutputStream(file));
	        // JPEG at quality 80 of 100, stored under the caller's name whatever extension that
	        // name has.
	        bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
	        output.flush();
		}
		catch(Exception e){
		    e.printStackTrace();
		}
		finally{
		    try{
		        output.close();
		    }catch(Exception e){
		        e.printStackTrace();
		    }
		}
		return file;
	}
	
	//save song info into sdcard, appending a line to music_list.txt
	public void saveSongInfo(Mp3Info mp3Info)
	{
		try
  		{
			String music_id = mp3Info.getId();
			String music_name = mp3Info.getMp3Name();
			String music_size = mp3Info.getMp3Size();
  		    // Both branches append the same line; the first also creates the directory and the
  		    // file.
  		    boolean haveornot= isFileExist(fileName, dir);
  		    if(!haveornot)
  		    {
  			  // 和其他写入方法一样, 先建文件夹
  			  createSDDir(dir);
  			  f=createSDFile(fileName, dir);
  			  //save the music info into music_list.txt
  			  saveMessage(music_id, music_name,music_size,f);
  		    }
  		    else
  		    {
  			    f=new File(SDCardRoot+dir+File.separator+ fileName);
  			   //save the music info into music_list.txt
  			    saveMessage(music_id, music_name, music_size, f);
  		    }
  		}catch(Exception e)
  		{
  			e.printStackTrace();
  		}
	}
	
	public void saveMessage(String music_id, String music_name,String music_size,File f)
	{    
		try
		{   	 	 
			// Append mode adds one line per call, such as "42,Lullaby,1048576".
			FileWriter fw = new FileWriter(f,true);
			fw.write(music_id + "," +music_name + "," + music_size + "\n");
			fw.flush();
			fw.close();
	        Log.d("FileUtils--songinfo.txt===>", music_id+ "," +music_name + "," + music_size + "\n");
		}
		catch(Exception e)
		{
		   e.printStackTrace();
	    }		       	  
	}
	
	//read song info from file
	public String readSongInfo(String fileName)
	{
		StringBuffer sb = new StringBuffer();
		try
        {
			File file=new File(SDCardRoot+dir+File.separator+ fileName);
			Log.d("FileUtils--file--->", SDCardRoot+fileName);
			br = new BufferedReader(new FileReader(file));
			
			// Each line gets its newline back, so the result mirrors the file text. If reading
			// fails, whatever was read so far is returned, which is empty when the file is
			// missing.
			while((line=br.readLine())!=null)
			{
				sb.append(line+"\n");
			}			
        }catch(Exception e)
        {
           e.printStackTrace();
        }
        finally
        {
      	  try
      	  {
      		 if(br!=null)
      			 br.close();
      	  }catch(Exception e)
      	  {
      		  e.printStackTrace();
      	  }
        }
		Log.d("FileUtils--sb--->", sb.toString());
        return sb.toString();
        
	}

}
