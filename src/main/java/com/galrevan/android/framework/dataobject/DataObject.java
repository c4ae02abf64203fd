/*
 * Keeps a set of named values, each tagged with a declared DataType and a required flag, that
 * callers create, set, read and remove by name. Every entry is an inner map under three private
 * keys; setVariable creates an entry on first use, and allowable later checks each stored value
 * against its declared type. A NEW/OLD status is held alongside, but the other methods never read
 * it.
 */
package com.galrevan.android.framework.dataobject;

import android.util.Log;

import com.galrevan.android.framework.IFMObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataObject extends IFMObject implements Serializable {
	public static enum DataType {
		STRING, INT, FLOAT, BLOB
	}
	
	private static String DATA_OBJ_DTYPE_KEY="DATA_OBJ_DTYPE_KEY";
	private static String DATA_OBJ_VALUE_KEY="DATA_OBJ_VALUE_KEY";
	private static String DATA_OBJ_REQUIRE_KEY="DATA_OBJ_REQUIRE_KEY";
	/**
	 * Each name maps to its own small map holding the declared DataType, the current value and the
	 * required flag under the three keys above.
	 */
	private HashMap<String, HashMap<String,Object>> variables=new HashMap<String,HashMap<String,Object>>();
	private Status objectStatus=Status.NEW;

	public static enum Status{
		NEW,
		OLD
	}
	public static Status NEW=Status.NEW;
	public static Status OLD=Status.OLD;
	/**
	 * Starts the value as an empty string and marks it required; an existing entry for the name is
	 * overwritten.
	 */
	public void initVariable(String variableName, DataType DataType){
		this.initVariable(variableName, DataType, new String(), true);
	}
	public void initVariable(String variableName, DataType DataType, Object value){
		this.initVariable(variableName, DataType, value, true);
	}
	public void initVariable(String variableName, Object value){
		this.initVariable(variableName, DataType.STRING, value, true);
	}
	/**
	 * Reuses the name's existing inner map if there is one, so all three entries are replaced in
	 * place; a null value is stored as given.
	 */
	public void initVariable(String variableName, DataType variableType, Object value, boolean required){
		HashMap<String,Object> object=variables.get(variableName);
		if(object==null){
			object=new HashMap<String,Object>();
		}
		object.put(DATA_OBJ_DTYPE_KEY, variableType);
		object.put(DATA_OBJ_VALUE_KEY, value);
		object.put(DATA_OBJ_REQUIRE_KEY, required);
		variables.put(variableName, object);
	}
	
	/**
	 * Each entry becomes a required STRING variable whatever the runtime type of its value.
	 */
	public void initVariables(HashMap<String, Object> varibales){
		for(String key : varibales.keySet()){
			this.initVariable(key, varibales.get(key));
		}
	}
	public void setStatus(Status status){
		this.objectStatus=status;
	}
	public Status getStatus(){
		return this.objectStatus;
	}
	/**
	 * An unknown name is first created as a required STRING variable; a known name keeps its
	 * declared type and only its value changes.
	 */
	public void setVariable(String variableName, Object value){
		HashMap<String, Object> variable=variables.get(variableName);
		if(variable==null){
			this.initVariable(variableName, value);
			variable=variables.get(variableName);
		}
		if(value==null) value=new String(); //將NULL轉成空字串
		variable.put(DATA_OBJ_VALUE_KEY , value);
	}
	public void setVariables(List<String> variableNames, List<?> values){
		// Mismatched list sizes log an error and set nothing; otherwise names and values pair by
		// index, e.g. [a,b] with [1,null] sets a=1 and b="".
		if (variableNames.size()!=values.size()){
			String message=String.format("%s : key and value count not match", Thread.currentThread().getStackTrace().toString());
			Log.e(this.getClass().toString(), message);
			return;
		}
		for(int i=0;i<variableNames.size();i++){
			String key=variableNames.get(i);
			Object value=values.get(i);
			this.setVariable(key, value);
		}
	}
	public Object getVariable(String variableName){
		//如果拿到null，表示VALUE被設定為NULL，或是變數不存在DataObject中(寫法錯誤)
		HashMap<String,Object> variable=variables.get(variableName);
		if(variable==null){
			return variable;
		}else{
			return variables.get(variableName).get(DATA_OBJ_VALUE_KEY);	
		}
	}
	public List<Object> getValues(){
		List<Object> values=new ArrayList<Object>();
		// Order follows HashMap iteration, so it is unspecified and need not match insertion
		// order.
		for(HashMap<String,Object> object : new ArrayList<HashMap<String,Object>>(variables.values())){
			values.add(object.get(DATA_OBJ_VALUE_KEY));
		}
		return values;
	}
	public HashMap<String,Object> getVariables(){
		// Returns a new name-to-value map on each call, so adding or removing keys in it leaves
		// this object's entries unchanged.
		HashMap<String,Object> buffer=new HashMap<String,Object>();
		for(String variableName : new ArrayList<String>(variables.keySet())){
			buffer.put(variableName, variables.get(variableName).get(DATA_OBJ_VALUE_KEY));
		}
		return buffer;
	}
	public void removeVariable(String variableName){
		HashMap<String,Object> object=variables.get(variableName);
		if(object==null) return;
		variables.remove(variableName);
	}
	/**
	 * Returns false at the first entry whose value does not fit its type: INT accepts any Number,
	 * so a Float passes, and STRING needs a String. FLOAT and BLOB are not checked, and the
	 * required flag is not read.
	 */
	public  boolean allowable() {
		//驗證VALUE的型別
		for(String key : new ArrayList<String>(variables.keySet())){
			Object value=variables.get(key).get(DATA_OBJ_VALUE_KEY);
			Object vtype=variables.get(key).get(DATA_OBJ_DTYPE_KEY);
			// Null values and values whose text is empty pass for every type, e.g. an INT holding
			// "" is skipped while an INT holding "12" fails.
			if(value==null || value.toString().equals("")){
				continue;
			}else{
				if(vtype==DataType.INT && !(value instanceof java.lang.Number)){
					String message=String.format("%s : value type not equal Number, Value instance is %s",Thread.currentThread().getStackTrace().toString(),value.getClass().getName());
					Log.e(getClass().getName(), message);return false;
				}else if(vtype==DataType.STRING && !(value instanceof java.lang.String)){
					String message=String.format("%s : value type not equal String, Value instance is %s",Thread.currentThread().getStackTrace().toString(),value.getClass().getName());
					Log.e(getClass().getName(), message);return false;
				}
			}
		}
		return true;
	}
}
