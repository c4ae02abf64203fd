/*
 * Wraps LocationManager to request fixes from the GPS provider and, unless GPS-only mode is set,
 * the network provider too. Every fix is forwarded to the callback. A handler runnable reports
 * notFoundLocation if no fix arrives within 10 seconds of StartLocation. The expected order is
 * instance, then setCallback, then StartLocation, then EndLocation. One cached instance is kept
 * per activity and mode.
 */
package gov.britelin.nhsag2021;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

public class GPSLocation {
    //定位管理器
    private LocationManager agps_Manager = null;
    private LocationManager gps_Manager = null;
    //定位結果
    private Location agps_location , gps_location;
    //定位類別
    private String agps_provider = "network";
    private String gps_provider = "gps";
    private boolean gpsOnly = false;
    //Activity
    private Activity activity;
    //callback
    private onGPSCallback callback = null;
    /**
     * Replaced by instance() whenever the activity or mode differs from the cached one.
     */
    private static GPSLocation instance;
    //10秒後未找到位置
    private Handler  mHandlerLocation = new Handler();
    private int m_nTime = 0;
    /**
     * Runs once, 10 s after StartLocation, unless a fix removes it first. It calls the callback
     * without a null check, so setCallback must come before StartLocation.
     */
    private final Runnable stopFindLocation = new Runnable(){
        @Override
        public void run() {
            m_nTime++;
            callback.notFoundLocation();
        }
    };

    public void setCallback(onGPSCallback callback) {
        this.callback = callback;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * Checks only the GPS provider, not the network provider.
     */
    public boolean isOpenGPS(){
        LocationManager lm=(LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static GPSLocation instance(Activity activity,boolean isGps){
        if (instance == null || instance.activity != activity || instance.gpsOnly != isGps) {
            instance = new GPSLocation(activity,isGps);
        }
        return instance;
    }

    public GPSLocation(Activity activity,boolean isGps){
        this.activity = activity;
        this.gpsOnly =isGps;
        initAGPS();
    }

    private void initAGPS(){
        agps_Manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Both fields hold the same system service. Keeping them separate pairs each listener with
        // the manager it is removed from.
        gps_Manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requesting updates needs location permission, otherwise Android throws SecurityException.
     * Calling this twice posts the timeout twice, but removeCallbacks clears both.
     */
    public void StartLocation(){

        if(gpsOnly){
            gps_finder();
        } else {
            gps_finder();
            agps_finder();
        }
        mHandlerLocation.postDelayed(stopFindLocation,10000);
    }

    public void EndLocation(){
        // Resets the mode, so a later StartLocation on this instance uses both providers.
        gpsOnly = false;
        if (agps_listener != null) agps_Manager.removeUpdates(agps_listener);
        if (gps_listener != null)  gps_Manager.removeUpdates(gps_listener);
        mHandlerLocation.removeCallbacks(stopFindLocation);
    }


    private LocationListener gps_listener = new LocationListener(){

        @Override
        public void onLocationChanged(Location location) {
            gps_location = location;
            // Fires on every update, not just the first. With both providers active the callback
            // can receive fixes from each of them.
            if(gps_location != null && callback != null){
                callback.onLocation(gps_location);
                mHandlerLocation.removeCallbacks(stopFindLocation);
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
        @Override
        public void onProviderEnabled(String provider) {

        }
        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private LocationListener agps_listener = new LocationListener(){

        @Override
        public void onLocationChanged(Location location) {
            agps_location = location;
            if(agps_location != null && callback != null){
                callback.onLocation(agps_location);
                mHandlerLocation.removeCallbacks(stopFindLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
        @Override
        public void onProviderEnabled(String provider) {

        }
        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private void gps_finder() {
        // minTime 0 and minDistance 500 m mean that after the first fix, new updates come only
        // after the device moves at least 500 metres.
        gps_Manager.requestLocationUpdates(gps_provider, 0, 500, gps_listener);
    }


    private void agps_finder() {
        //開始監聽取得定位資訊 , 第一個參數為定位提供的LocationProvider , 第二個參數為更新週期(毫秒) , 第三個參數為最小距離(公尺)
        agps_Manager.requestLocationUpdates(agps_provider, 0, 500, agps_listener);
    }

    public interface onGPSCallback {
        void onLocation(Location location);
        void notFoundLocation();
    }
}
