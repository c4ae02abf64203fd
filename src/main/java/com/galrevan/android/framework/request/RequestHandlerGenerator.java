/*
 * Builds a one-element list holding a new RequestHandler identified as "fm.request";
 * customArguments is not read.
 */
package com.galrevan.android.framework.request;

import com.galrevan.android.framework.IFMHandler;
import com.galrevan.android.framework.IHandlerGenerator;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestHandlerGenerator implements IHandlerGenerator{
	public RequestHandlerGenerator(){
	}
	@Override
	public ArrayList<IFMHandler> generator(
			HashMap<String, String> customArguments) {
		ArrayList<IFMHandler> buffer=new ArrayList<IFMHandler>();
		RequestHandler requestHandler= new RequestHandler();
		requestHandler.setIdentify("fm.request");
		buffer.add(requestHandler);
		return buffer;
	}

}
