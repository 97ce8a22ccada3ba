/*
 * Application subclass that, at process start, runs AppInitializer and opens one private
 * SharedPreferences file, then exposes it through static getters and setters for app settings and
 * counters. The file and its editor live in static fields shared by every method, so the static
 * calls only work after onCreate has set them. Each setter writes one key and commits it at once,
 * so a following getter sees the new value, and each getter returns a fixed default when its key
 * is unset.
 */
package com.galvabex.city.happynewyearvideomaker.tovideo.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Toast;

import unnamed.AppInitializer;

public class PreferenceManager extends Application {

    /**
     * Set once in initPrefs; the same editor is reused for every write.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.with(this).init();
        // If opening the preferences throws, the exception text is shown in a long toast and both
        // fields stay unset.
        try {
            initPrefs();
        } catch (Exception e) {
            Toast.makeText(this, "" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void initPrefs() {
        prefs = getSharedPreferences("Diwalivideomaker", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.commit();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * commit writes synchronously and returns only after the write, unlike apply.
     */
    public static void setBackgroundColor(int mcolor) {
        editor.putInt("backgrondcolor", mcolor);
        editor.commit();
    }

    /**
     * Black until a color has been stored.
     */
    public static int getBackgroundColor() {
        return prefs.getInt("backgrondcolor", Color.BLACK);
    }

    public static void setMusic(Boolean play) {
        editor.putBoolean("ismusic", play);
        editor.commit();
    }

    public static Boolean getMusic() {
        return prefs.getBoolean("ismusic", false);
    }

    public static void setCounter(int count) {
        editor.putInt("counter", count);
        editor.commit();
    }

    public static int getCounter() {
        return prefs.getInt("counter", 0);
    }

    public static void setCropIndex(int count) {
        editor.putInt("cropindex", count);
        editor.commit();
    }

    /**
     * Persisted id sequence: InstaMainActivity reads the value, uses it as an image's indexId and
     * stores value + 1, starting from 0.
     */
    public static void setIndexId(int count) {
        editor.putInt("indexid", count);
        editor.commit();
    }

    public static String getImageMode() {
        return prefs.getString("imgmode", "square");
    }

    public static int getIndexId() {
        return prefs.getInt("indexid", 0);
    }

    /**
     * Returns an empty string, not null, when no token has been stored.
     */
    public static String getAuthToken() {
        return prefs.getString("authtoken", "");
    }

    public static void setAuthToken(String token) {
        editor.putString("authtoken", token);
        editor.commit();
    }

    public static void setUseOauth(Boolean useOauth) {
        editor.putBoolean("useoath", useOauth);
        editor.commit();
    }

    public static Boolean getUseOauth() {
        return prefs.getBoolean("useoath", false);
    }

    public static void setDropboxUsername(String username) {
        editor.putString("dropboxusername", username);
        editor.commit();
    }

    public static String getDropboxUsername() {
        return prefs.getString("dropboxusername", "");
    }

    /**
     * Written by InstaMainActivity after the Instagram media list has been built.
     */
    public static void setInstaUsername(String username) {
        editor.putString("instausername", username);
        editor.commit();
    }

    public static String getInstaUsername() {
        return prefs.getString("instausername", "");
    }
    public static void setRateCounter(int count)
    {
        editor.putInt("ratecounter",count);
        editor.commit();
    }
    public static int getRateCounter()
    {
        return prefs.getInt("ratecounter",0);
    }
    public static void setRateYesCounter(int count)
    {
        editor.putInt("rateyescounter",count);
        editor.commit();

    }
    public static int getRateYesCounter()
    {
        return prefs.getInt("rateyescounter",0);
    }

    public static void setVCounter(int count)
    {
        editor.putInt("vcounter",count);
        editor.commit();
    }
    public static int getVCounter()
    {
        return (prefs.getInt("vcounter",0));
    }

    public static void setShowcase(int count)
    {
        editor.putInt("showcase",count);
        editor.commit();
    }
    public static int getShowcase()
    {
        return prefs.getInt("showcase",0);
    }


    /**
     * Width and height values default to 0 when never stored.
     */
    public static int getSquareWidth() {
        return prefs.getInt("squarewidth",0);
    }
    public static void setSquareWidth(int count){
        editor.putInt("squarewidth",count);
        editor.commit();
    }

    public static int getPortraitWidth(){
        return prefs.getInt("portraitwidth",0);
    }
    public static int getPortraitHeight(){
        return prefs.getInt("portraitheigth",0);
    }


}
