/*
 * Describes an HTTP request through its URL, method, text parameters, raw body, headers and file
 * parts, and render turns it into an HttpURLConnection with the request body already written. Text
 * parameters are URL-encoded into one string that GET appends to the URL and a plain POST sends as
 * its form body unless a raw body is set. Any file part switches the request to a multipart POST
 * carrying both files and text parameters. render returns null on any exception, which
 * RequestHandler reports as Fail.
 */
package com.galrevan.android.framework.request;

import com.galrevan.android.framework.IFMObject;
import com.galrevan.android.framework.utility.Functions;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class RequestObject extends IFMObject {

	public static enum METHOD{
		POST,
		GET
	}

	private static String RequestObjectDataKey="RequestObjectData";
	private static String RequestObjectFileNameKey="RequestObjectFileName";
	private String url=null;
	private METHOD method=METHOD.GET; //預設GET
	private HashMap<String, String> parameters=new HashMap<String, String>();
	private String body=null;
	private HashMap<String, String> properties=new HashMap<String, String>();
	/**
	 * Maps each form field name to an inner map holding the file name and the InputStream, which
	 * render reads to the end.
	 */
	private HashMap<String,HashMap<String,Object>> fileParameters=new HashMap<String,HashMap<String,Object>>();


	public RequestObject(){}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public METHOD getMethod() {
		return method;
	}
	public void setMethod(METHOD method) {
		this.method = method;
	}
	public void addParameter(String key, String value){
		this.parameters.put(key, value);
	}
	public void addBody(String value){
		this.body=value;
	}
	/**
	 * A second call with the same key replaces the earlier file part.
	 */
	public void addParameter(String key, String name, InputStream value){
		HashMap<String,Object> buffer=new HashMap<String,Object>();
		buffer.put(RequestObject.RequestObjectFileNameKey, name);
		buffer.put(RequestObject.RequestObjectDataKey, value);
		this.fileParameters.put(key, buffer);
	}
	public void addProperty(String key, String value){
		this.properties.put(key, value);
	}
	public HttpURLConnection render(){
		try {
		String basicUrl=this.url;
		String urlParameterString = new String();
		String KEY_TOKEN_1 ="----198310180910515427----";
		// Order follows HashMap iteration. Example: {a: "x y"} gives "a=x+y&", and the trailing &
		// is cut below; null values become empty.
		for(Iterator<Entry<String, String>> it=parameters.entrySet().iterator();it.hasNext();){
			Entry<String, String> entry=it.next();
			String key=entry.getKey();
			String value=entry.getValue()!=null?entry.getValue():"";
			String item=String.format("%s=%s&", key, URLEncoder.encode(value, "UTF-8"));
			urlParameterString=urlParameterString.concat(item);
		}
		if(urlParameterString.length()>0) urlParameterString =urlParameterString.substring(0, urlParameterString.length()-1);
		String url=basicUrl;
		if(this.method==METHOD.GET && urlParameterString.length()>0){
			url= String.format("%s%s%s", 
					basicUrl, 
					basicUrl.lastIndexOf("?")>0? "&":"?",
					urlParameterString);
		}
		HttpURLConnection con= (HttpURLConnection) new URL(url).openConnection();
		con.setDoInput(true);
		if(properties.size()>0){
			Set<String> keySet=properties.keySet();
			for(String key : keySet){
				con.setRequestProperty(key, properties.get(key));
			}
		}
		// Sets this.method to POST on the object itself, so later renders stay POST. The URL above
		// was built before this switch, so a GET object's parameters also appear in the URL.
		if(fileParameters.size()>0){
			this.method=METHOD.POST;
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setUseCaches(false);
	        con.setRequestProperty("Connection", "Keep-Alive");
	        con.setRequestProperty("Content-Type", "multipart/form-data; boundary="+KEY_TOKEN_1);
			// getOutputStream opens the connection, so every request property must be set before
			// this point; the later connect call in RequestHandler then has no further effect.
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			for(String name : fileParameters.keySet()){
				HashMap<String,Object> buffer=fileParameters.get(name);
				
				InputStream is=(InputStream) buffer.get(RequestObjectDataKey);
				// Each part starts with CRLF, two dashes and the boundary, and the body ends with
				// the boundary followed by two dashes.
				String TOKEN= "\r\n--"+KEY_TOKEN_1+"\r\n";
				ds.writeBytes(TOKEN);
				ds.write(("Content-Disposition: form-data; name=\"" +name + "\";filename=\"" +buffer.get(RequestObjectFileNameKey)+"\"\r\n").getBytes("UTF-8"));
				ds.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				ds.write(Functions.inputStream2ByteArray(is));
			}
			
			for(Entry<String, String> entry : parameters.entrySet()){
				String value=entry.getValue()!=null?entry.getValue():"";
				String TOKEN= "\r\n--"+KEY_TOKEN_1+"\r\n";
				ds.writeBytes(TOKEN);
				ds.write(("Content-Disposition: form-data; name=\"" +entry.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
				ds.write(value.getBytes("UTF-8"));
			}
			String TOKEN= "\r\n--"+KEY_TOKEN_1+"--\r\n";
			ds.writeBytes(TOKEN);
			
		}else{
			
			if(this.method==METHOD.POST){
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setInstanceFollowRedirects(true);
				con.setRequestProperty("Accept-Charset", "UTF-8");
				// Content-Type is set whenever parameters exist, even when the raw body is what
				// gets written.
				if(urlParameterString.length()>0)
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				// A raw body takes precedence, and the parameters are then not sent at all.
				if(this.body!=null)
					wr.write(this.body.getBytes("UTF-8"));
				else{
					if (urlParameterString.length()>0) wr.writeBytes(urlParameterString.toString());			
				}
			}else if(this.method==METHOD.GET){
				con.setRequestMethod("GET");
			}
			
		}
		
		return con;
		} catch (Exception e) {
				e.printStackTrace();
				System.out.println("RequestObject render fail.");
				System.out.println("ex = "+e);
				return null;
			}
	}


}
