/*
 * Runs one HTTP exchange described by a RequestObject on an AsyncTask and reports each stage to
 * registered RequestCallback listeners. The background task renders the connection, reads the body
 * into a buffer while updating totalSize and progress, then publishes the buffer and its UTF-8
 * text on the handler. Stage changes travel to messageHandler as Messages whose what is the
 * RequestStatus ordinal; only ReceiveProcessInThread is called straight from the worker thread.
 * Listeners stay registered across later requests on the same handler, since nothing here removes
 * them.
 */
package com.galrevan.android.framework.request;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galrevan.android.framework.IFMHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestHandler extends IFMHandler {

	/**
	 * Copy-on-write so the worker thread and the message handler can iterate while another thread
	 * adds a listener.
	 */
	private CopyOnWriteArrayList<RequestCallback> listeners = new CopyOnWriteArrayList<RequestCallback>();
	private Integer progress= 0;
	private long totalSize=0;
	
	//接收到的回應資料
	private ByteArrayOutputStream receiveOutputStream=null;
	
	private String receiveString=new String();
	
	public long getTotalSize(){
		return this.totalSize;
	}
	public void cleanReceiveOutputStream(){
		this.receiveOutputStream=new ByteArrayOutputStream();
	}
	
	public RequestObject createObject(){
		return new RequestObject();
	}
	
	/**
	 * Replaces mRequestTask, so abort reaches only the most recent task. From HONEYCOMB on, the
	 * thread-pool executor lets several requests run at once.
	 */
	public RequestTask request(RequestObject requestObject){
		Log.e("KIMKIM","REUEST");
		
		this.mRequestTask= new RequestTask();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			this.mRequestTask.execute(requestObject);			
		}else{
			this.mRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestObject);
		}
		return mRequestTask;
	}
	
	public void request(RequestObject requestObject, RequestCallback callback){
		this.addListener(callback);
		this.request(requestObject);
	}
	
	/**
	 * 在Request執行前加入監聽
	 * @param callback
	 */
	public void addListener(RequestCallback callback){
		this.listeners.add(callback);
	}
	
	/**
	 * Cached so a Message's what, set from ordinal(), maps back to the same RequestStatus.
	 */
	private RequestCallback.RequestStatus[] what=RequestCallback.RequestStatus.values();
	/**
	 * Built with Handler's no-argument constructor, so it binds to the Looper of the thread
	 * constructing this RequestHandler and delivers callbacks there; that thread needs a Looper.
	 */
	private RequestMessageHandler messageHandler=new RequestMessageHandler(){
		public void handleMessage(android.os.Message msg) {
			for(Iterator<RequestCallback> it=listeners.iterator();it.hasNext();){
				RequestCallback callback = it.next();
				callback.detectRequestStatus((RequestHandler)msg.obj, what[msg.what]);
			}
		};
	};
	
	private RequestTask mRequestTask=null;
	public class RequestTask extends AsyncTask<RequestObject, Integer, String>{
		private boolean isCanceled=false;
		public void abort(){
			isCanceled=true;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected String doInBackground(RequestObject... arg0) {
			// A fresh Message is built for every status because a Message already queued cannot be
			// sent again.
			Message msg = new Message();
			msg.obj=RequestHandler.this;
			msg.what = RequestCallback.RequestStatus.WillRequest.ordinal();
			messageHandler.sendMessage(msg); 
			
			RequestObject requestObject=arg0[0];
			
			HttpURLConnection con= requestObject.render();

			try {
				if(con==null) throw new Exception("connect rander fail.");
				// Cancellation is checked only here and once per chunk below; returning still runs
				// the finally block, so listeners get End without Finish or Fail.
				if(this.isCanceled){
					return new String();
				}
				con.connect();
				// Each task reads into its own buffer, which becomes the handler's at Finish.
				ByteArrayOutputStream receiveOutputStream=new ByteArrayOutputStream();
				Log.e("con.getResponseCode()","code = "+ con.getResponseCode());
				InputStream is = con.getInputStream();
				long contentLength=con.getContentLength();
				totalSize=contentLength;
				msg = new Message();
				msg.obj=RequestHandler.this;
				msg.what = RequestCallback.RequestStatus.StartResponse.ordinal();
				messageHandler.sendMessage(msg);

				byte[] buf = new byte[1024]; //每次寫入的資料
				long count = 0; //已寫入的資料大小 (for 進度調)

				int j = 0; //每次讀到的資料
				//開始輪靠server，直到讀到0
				while ((j = is.read(buf)) > 0) {
					if(this.isCanceled){
						is.close();
						con.disconnect();
						return new String();
					}
					receiveOutputStream.write(buf, 0, j);
					count+=j; 
					// An unknown length (getContentLength gives -1) skips progress and both
					// per-chunk notifications. Example: 512 of 2048 bytes gives progress 25.
					if(contentLength<=0) continue;
					//更新進度
					double progress=(float)count/(float)contentLength; 
					progress*=100; //調整成0~100
					RequestHandler.this.progress=(int)progress;

					//callback lstener
					for(Iterator<RequestCallback> it=listeners.iterator();it.hasNext();){
						RequestCallback callback = it.next();
						// Called directly on the worker thread, before the ReceiveProcess message
						// for the same chunk is queued.
						callback.detectRequestStatus(RequestHandler.this, RequestCallback.RequestStatus.ReceiveProcessInThread);
					}
					msg = new Message();
					msg.obj=RequestHandler.this;
					msg.what = RequestCallback.RequestStatus.ReceiveProcess.ordinal();
					messageHandler.sendMessage(msg); 
				}
				//沒有Content-type標頭時視為失敗
				con.getHeaderField("Content-type").split("/");

				// The handler's buffer and text change only on success, so after Fail they keep
				// whatever they held before.
				RequestHandler.this.receiveOutputStream=receiveOutputStream;
				setReceiveString(new String(receiveOutputStream.toByteArray(),"UTF-8"));

				msg = new Message();
				msg.obj=RequestHandler.this;
				msg.what = RequestCallback.RequestStatus.Finish.ordinal();
				messageHandler.sendMessage(msg);
				
				return new String();
			}
			catch(Exception ex){

				// Any exception, including a null connection, an I/O error or a missing
				// Content-type header, sends Fail; End follows from the finally block.
				msg = new Message();
				msg.obj=RequestHandler.this;
				msg.what = RequestCallback.RequestStatus.Fail.ordinal();
				messageHandler.sendMessage(msg);
				System.out.println("request exception");
				ex.printStackTrace();
			}
			finally{
				if(con!=null) con.disconnect();
				msg = new Message();
				msg.obj=RequestHandler.this;
				msg.what = RequestCallback.RequestStatus.End.ordinal();
				messageHandler.sendMessage(msg);
			}
			return new String();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	private static class RequestMessageHandler extends Handler{};	
	/**
	 * Marks the current task canceled and drops the reference; the task stops at its next check,
	 * not at once.
	 */
	public void abort(){
		Log.e("KIMKIM","ABORT");
		this.mRequestTask.abort();
		this.mRequestTask=null;
	}

		@Override
		public boolean reload() {
			return true;
		}


		@Override
		public boolean renewable() {
			return true;
		}
		public Integer getProgress() {
			return progress;
		}
		
		public ByteArrayOutputStream getReceiveOutputStream(){
			return this.receiveOutputStream;
		}
		
		
		public String getReceiveString(){
			return this.receiveString;
		}
		
		public void setReceiveString(String value){
			this.receiveString=value;
		}
		
}
