/*
 * Downloads a list of URLs on its own thread into a local directory, then checks the archive
 * against its MD5 file and deletes every downloaded file if they differ. Progress counters updated
 * during the transfer feed getPercentComplete, which gives each URL an equal share. Interrupting
 * the thread stops the current transfer and deletes every file named in the list.
 */
package com.wellarel.commons.updater;

import com.wellarel.commons.proxy.IProxyInfo;
import com.wellarel.commons.proxy.ProxyConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

public class HttpDownloader extends Thread {

	private ArrayList<String> remoteUrls;
	private String localDirectory;
	private static Logger logger = FastLogger.getLogger();
	private final static IProxyInfo proxy = ProxyConfig.getProxyInfo();
	private int completed = 0;
	private int currentFileBytes, currentBytes;
	
	HttpDownloader(ArrayList<String> strRemoteUrls, String strLocalDir){
		remoteUrls = strRemoteUrls;
		localDirectory = strLocalDir;
	}
	
	@Override
	public void run(){
		try{
			for(String strUrl: remoteUrls){
				download(strUrl,localDirectory);
			}
			
			// On a mismatch, each URL's local name (the text after its last slash) is deleted from
			// localDirectory.
			if(!ValidateMD5(String.format("%s%s", localDirectory,Updater.FILENAME_ARCHIVE),String.format("%s%s", localDirectory,Updater.FILENAME_MD5))){
				logger.fine(MessageFormat.format("MD5 checksum of {0} did not match. deleting all downloaded files", Updater.FILENAME_ARCHIVE));
				for(String strUrl: remoteUrls){
					new File(String.format("%s%s",localDirectory,strUrl.substring(strUrl.lastIndexOf("/") + 1))).delete();
					logger.fine(MessageFormat.format("Deleted {0}{1}",localDirectory,strUrl.substring(strUrl.lastIndexOf("/") + 1)));
				}
			}
		} catch (IOException ioe) {
			FastLogger.logStackTrace(ioe);
		} catch (InterruptedException ie) {
			for(String strUrl: remoteUrls){
				logger.fine(MessageFormat.format("Deleting File: {0}{1}",localDirectory,strUrl.substring(strUrl.lastIndexOf("/") + 1)));
				new File(String.format("%s%s",localDirectory,strUrl.substring(strUrl.lastIndexOf("/") + 1))).delete();
			}
			FastLogger.logStackTrace(ie);
		}
	}
	
	private void download(String strUrl, String strLocation) throws IOException, InterruptedException {
		String strFileName = strUrl.substring(strUrl.lastIndexOf("/") + 1);
		URLConnection conn = new URL(strUrl).openConnection();
		BufferedInputStream in =
		  new BufferedInputStream(conn.getInputStream());
		FileOutputStream fos = new FileOutputStream(strLocation + File.separator + strFileName);
		BufferedOutputStream bout = new BufferedOutputStream(fos,1024);
		try {
			// getContentLength gives -1 when no length is sent, and getPercentComplete then counts
			// no partial progress for this file.
			currentFileBytes = conn.getContentLength();
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1) {
			     bout.write(buf, 0, bytesRead);
			     // Checked after each 1024-byte block; Thread.interrupted also clears the
			     // interrupt flag.
			     if(Thread.interrupted()){
			    	 // thread is interrupted. Lets cleanup.
			    	 bout.close();
			    	 in.close();
			    	 throw new InterruptedException();
			     }
			     currentBytes += bytesRead;
			}
		} finally {
			bout.close();
			in.close();
		}
		// Reset so the next file's partial count starts from zero.
		currentBytes = 0;
		completed++;
	}
	
	public float getPercentComplete(){
		// With 4 URLs, one done and half of the second received: 25*1 + 25*0.5 = 37.5.
		float perFile = 100f/remoteUrls.size();
		return (perFile * completed) + (currentFileBytes<=0? 0 : perFile * currentBytes/currentFileBytes);
	}
	
	public static boolean ValidateMD5(String strSourceFile, String strMD5File){		
		MD5Calculator md5 = new MD5Calculator();
		String md5CalcString = md5.getMD5CheckSum(strSourceFile, false);
		StringBuffer stringBuffer = new StringBuffer();
		try {
			FileReader reader = new FileReader(strMD5File);
			// Create a buffer for blocks of characters
			char[] buffer = new char[1024];
			int c = reader.read(buffer);
			while(c != -1){
				stringBuffer.append(buffer, 0, c);
				c = reader.read(buffer);
			}
			reader.close();
		} catch (Exception e){
			FastLogger.logStackTrace(e);
		}		
		String md5OrigString = stringBuffer.toString();
		// Case and surrounding whitespace are ignored, so an upper-case hash with a trailing
		// newline still matches.
		if (md5CalcString.toLowerCase().trim().equals(md5OrigString.toLowerCase().trim())){
			return true;
		} else {
			return false;
		}
	}
}
