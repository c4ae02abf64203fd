package com.galrevan.android.framework;

/**
 * 域对象接口
 */
public abstract class IFMObject {
}
