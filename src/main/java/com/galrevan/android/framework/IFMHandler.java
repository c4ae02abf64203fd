/*
 * Base for handlers held by Commander. Each carries an identify used as its registry key and can
 * produce a fresh instance or a shallow clone.
 */
package com.galrevan.android.framework;

public abstract class IFMHandler implements Cloneable {
	protected String identify = null;

	public String getIdentify() {
		return this.identify;
	}

	public void setIdentify(String identify) {
		// Write-once: later calls are ignored.
		if (null != this.identify) {
			return;
		}

		this.identify = identify;
	}

	/**
	 * 处理句柄是否可多例
	 * 
	 * @return true代表可以多例，false代表不可多例
	 */
	public abstract boolean renewable();

	/**
	 * 重载句柄
	 */
	public abstract boolean reload();

	/**
	 * Null when construction fails.
	 */
	public Object newInstance() {
		Object result = null;
		try {
			result = getClass().newInstance();
		} catch (IllegalAccessException | InstantiationException e) {
		}
		return result;
	}

	@Override
	public Object clone() {
		Object obj = null;

		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
		}

		return obj;
	}
}
