package com.galrevan.android.framework.request;

/**
 * Listeners get WillRequest, StartResponse, ReceiveProcess and Finish, or Fail; End always follows
 * either way.
 */
public interface RequestCallback {
	/**
	 * 
	 * WillRequest:將要連接
	 * StartResponse：開始接收request的回傳
	 * ReceiveProcess：接收中(Main Looper)
	 * ReceiveProcessInThread:接收中(Async Task Thread)
	 * Finish：完成
	 * Fail：嘗試發出net request後的錯誤
	 * End：不論成功與否都收到的 
	 */
	public static enum RequestStatus{
		/**
		 * Ordinals index RequestHandler's status array when sent as Message.what, so reordering
		 * constants changes which status listeners see.
		 */
		Fail,
		NoNetworkConnection,
		WillRequest,
		StartResponse,
		ReceiveProcess,
		ReceiveProcessInThread,
		Finish,
		End
	}
	
	public abstract void detectRequestStatus(RequestHandler handler, 
			RequestStatus status);
	
}
