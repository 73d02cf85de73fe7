/*
 * Downloads one file from a peer's share server over HTTP into a save directory, run on its own
 * thread through run(). receiveFile checks the port, a prior cancel and free storage, fixes the
 * extension, and picks a non-clashing name inside the save directory. It then requests the file in
 * up to RETRY_TIMES attempts, appending to the same output file and resuming with a range header
 * after the first. Progress and status live in the inherited transfer info and are reported to the
 * Handler as messages. Failures delete the partial file, and the listener, if set, is told once
 * receiveFile returns.
 */
package com.zalvilor.android.airshare.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.TransferProgress;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.FileUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileReceiveTask extends FileTransportInfo implements Runnable{
	private File saveDirectory;
	private AnalyticsLogger logger;
	private Context context;
	private TransferStatusSync listener;
	private Handler handler;

	private String host;
	private int port;
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int READ_TIMEOUT = 3 * 1000;
	private static final int RETRY_TIMES = 5;
	/**
	 * Bytes that must stay free after the download: 100 * 1024 * 1024 = 104,857,600.
	 */
	private static final int MINIMUM_FREE_SPACE = 100 * 1024 * 1024;
	/**
	 * Sent with the value "bytes=N", which has no end offset, so the server should send from
	 * offset N to the end.
	 */
	public static final String RANGE_HEADER = "range";
	/**
	 * create file copy task
	 * @param context
	 * @param fileInfo
	 * @param saveDirectory root folder for copying files
	 */
	public FileReceiveTask(Handler handler,FileInfo fileInfo, File saveDirectory, String host, int port, Context context, String clientPeopleWho, int sendTime) {
		super(fileInfo, Type.RECEIVE, clientPeopleWho, sendTime);
		this.saveDirectory = saveDirectory;
		outputFile = null;
		this.context = context;
		logger = new AnalyticsLogger(this.context);
		this.host = host;
		this.port = port;
		this.handler = handler;


	}
	
	/**
	 * Must be set before run starts, or the completion callback is skipped.
	 */
	public void setListener(TransferStatusSync listener) {
		this.listener = listener;
	}
	private File outputFile;
	private String fileHash;
	@Override
	public void run() {
		receiveFile();
		if (listener != null) {
			// Called whatever the outcome, so the listener cannot tell success from failure here
			// and must read the status.
			listener.setCurrentIndex(this);
		}
	}
	
	private void receiveFile() {
		long passedTime = System.currentTimeMillis();
        // A what-0 empty message asks the handler to refresh; it is sent before any check, even if
        // the task then fails at once.
        handler.sendEmptyMessage(0);

		// With port 0 there is no server to ask; outputFile is still null, so the delete in
		// failTransfer does nothing.
		if (this.port == 0){
			failTransfer();
			logger.logErrorDetail(getClass().getName(), "run", fileInfo.fullFileName, host);
			return;
		}
		// A task canceled before it starts is reported as done without creating any file.
		if (super.getStatus() == Status.CANCELED){
			sendStatusMessage(HotSpotService.MSG_RECEIVE_DONE, fileInfo);
			return;
		}
		// Example: with 500 MiB free, a 450 MiB file is refused, since 500 - 100 = 400 is less
		// than 450.
		TransferProgress progress = FileUtils.getStorageInfo();
		//需要先判断空间是否够存储
		if (progress.getTotalBytes() - progress.getUsedBytes() - MINIMUM_FREE_SPACE <
				fileInfo.fileSize){
            super.setStatus(Status.FAILED);
			sendStatusMessage(HotSpotService.MSG_NO_SPACE, fileInfo);
			if (super.getStatus() != Status.FAILED){
				logger.logErrorDetail(getClass().getName(), "run", fileInfo.fullFileName, super.getStatus().toString());
			}
			return;
		}

		String displayName = fileInfo.getDisplayName();
		String exDisplayName = FileInfo.getExtensionName(displayName);
		String exFileName = FileInfo.getExtensionName(fileInfo.getFileName());
		//判断文件扩展名是否相同，如果不相同则修改完整的文件名（display name即为文件全名本来不应该修改）为正确的文件名，会接收下来的文件扩展名为正确的
		if (( !TextUtils.isEmpty(exDisplayName) && !TextUtils.isEmpty(exFileName) && !exDisplayName.equals(exFileName) ) ||
				(TextUtils.isEmpty(exDisplayName) && !TextUtils.isEmpty(exFileName))){
			// The sender's extension is appended to the display name rather than replacing a
			// differing one, so the old extension stays in the name.
			displayName = fileInfo.getDisplayName() + "." + exFileName;


		}


		MessageDigest digest = null;
		try {
			// If MD5 is unavailable, digest stays null, hashing is skipped and fileHash is never
			// set.
			digest = MessageDigest.getInstance("MD5");

		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		File targetFile = new File(saveDirectory, displayName);
		// Compares canonical paths, so a display name holding ".." or separators that resolves
		// outside saveDirectory is refused before any file is opened.
		if (!isInsideSaveDirectory(targetFile)){
			logger.logErrorDetail(getClass().getName(), "run", fileInfo.fullFileName, displayName);
			failTransfer();
			return;
		}
		outputFile = targetFile;
		//file exists, automatically change the file name
		if (outputFile.exists()){
			outputFile = findAvailableFile(outputFile);
		}
        // Writes the chosen local name back so later readers of fileInfo see the name actually
        // used on disk.
        fileInfo.setDisplayName(outputFile.getName());
		URL url = null;
		// The request names the file by the sender's fullFileName, not by the local name chosen
		// above.
		String savePath = fileInfo.fullFileName;

		String fileName = null;
		try {
			fileName = URLEncoder.encode(savePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.logError(e, getClass().getName(), "run", fileInfo.fullFileName);
			failTransfer();
			return;
		}
		String urlString =
				String.format("http://%1$s:%5$s/%2$s?%3$s=%4$s&%6$s=%7$s", host, ShareHttpServer.KEY_FILE, ShareHttpServer.KEY_FILE_PATH, fileName, port, ShareHttpServer.KEY_FILE_ID, fileInfo.getSendTime());

		InputStream in = null;
		HttpURLConnection con = null;
		BufferedOutputStream out = null;
		try{
			// Append mode lets a resumed attempt continue after bytes already written. The stream
			// stays open across retries and is closed once retrying ends or after a full read.
			out = new BufferedOutputStream(new FileOutputStream(outputFile, true), 65536);
		}catch (FileNotFoundException ex){
			logger.logError(ex,getClass().getName(),"run",fileInfo.fullFileName);
			failTransfer();
			return;
		}
		int bufferLen;
		// Shared by all attempts: it is the progress count and the resume offset, and the digest
		// keeps accumulating alongside it, so the hash covers every byte appended.
		long doneFileLength = 0;
		super.setStatus(Status.TRANSPORTING);
		int cnt = 0;
		// Attempts that return data reset cnt to 1, so only attempts in a row without data use up
		// the budget; exit paths break out directly.
		while(cnt < RETRY_TIMES){
			try {
				url = new URL(urlString);
				con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(CONNECT_TIMEOUT);
				con.setReadTimeout(READ_TIMEOUT);
				con.setRequestProperty("Connection", "keep-alive");
				// The first attempt asks for the whole file; later ones ask from doneFileLength,
				// the number of bytes already appended.
				if(cnt > 0){  //设置断点续传
					con.setRequestProperty(RANGE_HEADER, "bytes=" + doneFileLength);
				}
				in = con.getInputStream();
				int response = con.getResponseCode();
				if (NanoHTTPD.Response.Status.NOT_MODIFIED.getRequestStatus() == response) {
					// A 304 uses up one attempt, and on the last one the transfer fails. The
					// continue skips the bottom increment, but the finally block still disconnects.
					if (cnt == RETRY_TIMES - 1) {
						failTransfer();
						break;
					}
					cnt++;
					continue;
				}
				else if(NanoHTTPD.Response.Status.REDIRECT_SEE_OTHER.getRequestStatus() == response){  //treated as a cancellation
					super.setStatus(Status.CANCELED);
					sendStatusMessage(HotSpotService.MSG_RECEIVE_DONE, fileInfo);
					deleteOutputFile();
					break;
				}
				//read response data to buffer
				byte[] buffer = new byte[32 * 1024];
				while ((bufferLen = in.read(buffer)) >= 0) {
					out.write(buffer, 0, bufferLen);


					doneFileLength += bufferLen;
					if (digest != null){
						digest.update(buffer, 0, bufferLen);
					}
					long nowTime = System.currentTimeMillis();
					// Example: 5,000,000 of 20,000,000 bytes gives 25; a zero-size file counts as
					// 100 so it never divides by zero.
					int nowPercent = (fileInfo.fileSize == 0) ? 100 : (int) ((doneFileLength * 100) / fileInfo.fileSize);
					// Updates at most about once a second unless the file completes or the whole
					// percent changes, which limits handler traffic.
					if ((nowTime - passedTime > 1000) || (doneFileLength == fileInfo.fileSize) || ( getPercent() != nowPercent)){
						updateProgress(doneFileLength);
                        //send a message to ui when a socket have already sent one second
						handler.sendEmptyMessage(0);
                        // passedTime moves only when the time condition fired, so percent-driven
                        // updates do not delay the next timed one.
                        if ( nowTime - passedTime > 1000){
                            passedTime = nowTime;
                        }
					}
					//data arrived: reset the retry count, later attempts resume with a range request
					cnt = 1;
					// A status change made outside this loop, such as a cancel, stops reading
					// after the current chunk.
					if (bufferLen <= -1 || super.getStatus() != Status.TRANSPORTING){
						break;
					}
				}

				//compute the file hash
				if (digest != null){
					// Flag 0 is Base64.DEFAULT, which ends the text with a newline.
					fileHash = Base64.encodeToString(digest.digest(), 0);
				}
				//close the stream right after writing
				out.close();
                out = null;
				updateProgress(doneFileLength);


                //send a message to ui when one file have already received immediately
                handler.sendEmptyMessage(0);
				//if normal status, it will modify this status
				if (super.getStatus() != Status.TRANSPORTING){
					// Status left TRANSPORTING only after a full read with no interruption; any
					// other status means the file is incomplete and is removed.
					deleteOutputFile();
				}else{
                    super.setStatus(Status.FINISHED);
					sendStatusMessage(HotSpotService.MSG_RECEIVE_DONE, fileInfo);
				}
				break;
			} catch (MalformedURLException e) {
				logger.logError(e, getClass().getName(), "run", fileInfo.fullFileName);
				failTransfer();
				cnt = RETRY_TIMES - 1;
				break;
			} catch (EOFException ex){
				//a file size of -1 counts as finished at end of stream
				if (fileInfo.fileSize == -1){
					super.setStatus(Status.FINISHED);
					sendStatusMessage(HotSpotService.MSG_RECEIVE_DONE, fileInfo);
					cnt = RETRY_TIMES - 1;
					break;
				}
				//end of stream reached
				logger.logError(ex, getClass().getName(), "run", fileInfo.fullFileName);
				failTransfer();
				//success download will not reach here
				cnt = RETRY_TIMES - 1;
				break;
			} catch (FileNotFoundException ex) {
				logger.logError(ex, getClass().getName(), "run", fileInfo.fullFileName);
				failTransfer();
				cnt = RETRY_TIMES - 1;
				break;
			} catch (IOException ex) {
				//for Not receiver reply situation
				if (ex.getMessage() != null &&
						ex.getMessage().contains("failed to connect to") &&
						host != null && port != 0){
					// When the connection was refused, a plain socket probe checks the peer; if it
					// is gone, the service is torn down and this becomes the last attempt, which
					// the check below then fails.
					try {
						if ( !isHostReachable(host, port)){
							HotSpotService.destroy(SmartShare.getInstance());
							cnt = RETRY_TIMES - 1;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				//out of space: stop retrying
				if (ex.getMessage() != null && ex.getMessage().contains("ENOSPC")){
                    // cnt set past the last attempt skips failTransfer, so MSG_NO_SPACE is the
                    // only status message sent; the loop ends after this pass.
                    super.setStatus(Status.FAILED);
					sendStatusMessage(HotSpotService.MSG_NO_SPACE, fileInfo);
					deleteOutputFile();
					cnt = RETRY_TIMES;
				}
				logger.logError(ex, getClass().getName(), "run", fileInfo.fullFileName);
				// On the final attempt the error fails the transfer; otherwise it waits 3 s before
				// retrying and keeps any interrupt flag set.
				if (cnt == RETRY_TIMES - 1){
					failTransfer();
				}else{
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			} finally {
				// Runs for every attempt, including the 304 continue and every break, so each
				// connection is released.
				if (con != null) {
					con.disconnect();
				}
				// Any path that ends retrying leaves the status other than TRANSPORTING, so the
				// output is closed here. Earlier attempts leave it open for the resume.
				if (super.getStatus() != Status.TRANSPORTING && out != null) {
					try {
						out.close();
						out = null;
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
			cnt ++;
		}

	}

	/**
	 * Opens a TCP connection with a 5 s timeout and returns true only if it connects; the socket
	 * is closed either way and close errors are dropped.
	 */
	public boolean isHostReachable(String inAddress,int inPort) throws IOException{
		boolean hostReachable = false;
		InetSocketAddress sockaddr = new InetSocketAddress(inAddress, inPort);
		Socket sock = new Socket();
		int timeoutMs = 5000;   // 5 seconds
		try {
			sock.connect(sockaddr, timeoutMs);
			hostReachable = true;
		}
		catch(IOException e) {
			try {
				sock.close();
			} catch (IOException ex) {
			}
			return hostReachable;
		}
		try {
			sock.close();
		} catch (IOException ex) {
		}
		return hostReachable;
	}

    /**
     * Walks the canonical parents of the file and accepts only if one equals the canonical base;
     * the base itself is never accepted as the file. Example: base /sdcard/share and name "../x"
     * give /sdcard/x, whose parents /sdcard and / do not match, so false. A null saveDirectory
     * uses the working directory, and any IOException counts as outside.
     */
    private boolean isInsideSaveDirectory(File file){
        try {
            File base = (saveDirectory != null ? saveDirectory : new File("")).getCanonicalFile();
            for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()){
                if (parent.equals(base)){
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends MSG_INSTRUCTION, unlike the no-space path, and removes any partial file.
     */
    private void failTransfer(){
        super.setStatus(Status.FAILED);
        sendStatusMessage(HotSpotService.MSG_INSTRUCTION, fileInfo);
        deleteOutputFile();
    }

	/**
	 * Example: "report.pdf" becomes "report(1).pdf", and if that exists the recursion yields
	 * "report(2).pdf"; an existing "report(2).pdf" counts up to "report(3).pdf" and beyond until a
	 * name is free. A non-numeric "(abc)" or a "(" at index 0 falls back to appending "(1)", and a
	 * leading dot is not treated as an extension.
	 */
	private File findAvailableFile(File file){
		File newFile = null;
		String filename = file.getName();
		String path = file.getAbsolutePath();
		// Splits on "/", the path separator on Android.
		String basePath = path.substring(0, path.lastIndexOf("/"));
		int dotIdx = filename.lastIndexOf(".");
		String baseName;
		String extension = "";
		if (dotIdx > 0){
			baseName = filename.substring(0, dotIdx);
			extension = filename.substring(dotIdx);
		}else{
			baseName = filename;
		}
		int endIdx = baseName.lastIndexOf(")");
		if (endIdx > 0){
			int startIdx = baseName.lastIndexOf("(");
			if (startIdx > 0){
				String number = baseName.substring(startIdx + 1, endIdx);
				try {
					int idx = Integer.parseInt(number);
					do{
						idx++;
						baseName = baseName.substring(0, startIdx) + "("+ idx +")";
						filename = baseName + extension;
						newFile = new File(basePath, filename);
					}while (newFile.exists());
					return newFile;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		baseName = baseName + "(1)";
		filename = baseName + extension;
		newFile = new File(basePath, filename);
		if (newFile.exists()){
			newFile = findAvailableFile(newFile);
		}
		return newFile;
	}
	/**
	 * Clears the reference so repeated calls delete nothing further.
	 */
	private void deleteOutputFile(){
		if (outputFile != null){
			outputFile.delete();
			outputFile = null;
		}
	}
    /**
     * Uses a pooled Message and silently drops the update when no handler was given.
     */
    private void sendStatusMessage(int what, Object obj){
        if(handler != null){
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }
}
