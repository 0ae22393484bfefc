/*
 * Each getter reads its key from the default shared preferences with its own default. Each setter
 * goes through put, which picks the typed writer from the boxed value and commits at once.
 * getInstance keeps one object bound to the application context and builds a new one when a
 * different application context asks. The changed flag lives only in memory; no setter touches it,
 * so callers mark and clear it themselves.
 */
package com.syrafen.spboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the default shared preferences.
 */
public class AppSettings {
	
	/**
	 * Both getInstance overloads share this object.
	 */
	private static AppSettings instance;
	private final Context context;
	private final SharedPreferences prefs;
	/**
	 * It is not stored in the preferences, so it starts false on every new instance.
	 */
	private boolean changed;
	
	private AppSettings(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/** one instance for the running application */
	public static AppSettings getInstance(Context context) {
		// The comparison uses the application context rather than the context passed in, so every
		// activity of one application gets the same object.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new AppSettings(context.getApplicationContext());
		return instance;
	}
	
	public static AppSettings getInstance() {
		return getInstance(App.c());
	}
	
	private void put(String key, Object value) {
		SharedPreferences.Editor e = prefs.edit();
		// The boxed type decides how the value is stored, and a key read with a different type
		// than it was written with fails. Each key must therefore always be set with the same Java
		// type. Values that are not Integer, Float or Boolean go to putString.
		if (value instanceof Integer)
			e.putInt(key, (Integer) value);
		else if (value instanceof Float)
			e.putFloat(key, (Float) value);
		else if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, (String) value);
		// commit writes before it returns, so a read straight afterwards sees the value, even
		// through a newly built instance.
		e.commit();
	}
	
	public boolean isChanged() { return changed; }
	public void setChanged() { changed = true; }
	public void setNotChanged() { changed = false; }
	
	/** 1 symbols and texts, 2 symbols only, 3 texts only */
	public int getDialogDispType() { return prefs.getInt("dialogDispType", 1); }
	public void setDialogDispType(int type) { put("dialogDispType", type); }
	public int getBoardDispType() { return prefs.getInt("boardDispType", 1); }
	public void setBoardDispType(int type) { put("boardDispType", type); }
	
	/**
	 * Font sizes must go in as Float, so that getFloat can read them back.
	 */
	public float getDialogFontSize() { return prefs.getFloat("dialogFontSize", 20f); }
	public void setDialogFontSize(float size) { put("dialogFontSize", size); }
	public float getBoardFontSize() { return prefs.getFloat("boardFontSize", 16f); }
	public void setBoardFontSize(float size) { put("boardFontSize", size); }
	
	/**
	 * Colours are packed ARGB ints; the defaults are black text on white.
	 */
	public int getDialogFontColor() { return prefs.getInt("dialogFontColor", Color.BLACK); }
	public void setDialogFontColor(int color) { put("dialogFontColor", color); }
	public int getDialogBkgColor() { return prefs.getInt("dialogBkgColor", Color.WHITE); }
	public void setDialogBkgColor(int color) { put("dialogBkgColor", color); }
	public int getAppBkgColor() { return prefs.getInt("appBkgColor", Color.WHITE); }
	public void setAppBkgColor(int color) { put("appBkgColor", color); }
	
	public int getBoardColsVert() { return prefs.getInt("boardColsVert", 4); }
	public void setBoardColsVert(int cols) { put("boardColsVert", cols); }
	public int getBoardColsHor() { return prefs.getInt("boardColsHor", 6); }
	public void setBoardColsHor(int cols) { put("boardColsHor", cols); }
	
	/** sizes in percent */
	public int getDialogMul() { return prefs.getInt("dialogMul", 100); }
	/**
	 * 100 means the normal size; for example, 150 asks for one and a half times that size.
	 */
	public void setDialogMul(int mul) { put("dialogMul", mul); }
	public int getBackspaceMul() { return prefs.getInt("backspaceMul", 100); }
	public void setBackspaceMul(int mul) { put("backspaceMul", mul); }
	public int getKeyboardMul() { return prefs.getInt("keyboardMul", 100); }
	public void setKeyboardMul(int mul) { put("keyboardMul", mul); }
	
	public boolean getTextOnTop() { return prefs.getBoolean("textOnTop", false); }
	public void setTextOnTop(boolean onTop) { put("textOnTop", onTop); }
	public boolean getBackVisibility() { return prefs.getBoolean("backVisibility", true); }
	public void setBackVisibility(boolean visible) { put("backVisibility", visible); }
	public boolean getKeyboardVisibility() { return prefs.getBoolean("keyboardVisibility", false); }
	public void setKeyboardVisibility(boolean visible) { put("keyboardVisibility", visible); }
	public boolean getSymbolTouchVibr() { return prefs.getBoolean("symbolTouchVibr", false); }
	public void setSymbolTouchVibr(boolean vibr) { put("symbolTouchVibr", vibr); }
	/**
	 * ExceptionHandler.register reads this at start: while it is false, waiting reports are sent
	 * only when the user asks.
	 */
	public boolean getAutoReports() { return prefs.getBoolean("autoReports", false); }
	public void setAutoReports(boolean auto) { put("autoReports", auto); }
	
	/** 0 none, 1 say the name, 2-5 clicks */
	public int getSymbolTouchSound() { return prefs.getInt("symbolTouchSound", 0); }
	public void setSymbolTouchSound(int sound) { put("symbolTouchSound", sound); }
	/** index of the delay spinner, in steps of 500 ms */
	public int getDelay() { return prefs.getInt("delay", 0); }
	public void setDelay(int delay) { put("delay", delay); }
	public int getInitVol() { return prefs.getInt("initVol", 70); }
	public void setInitVol(int vol) { put("initVol", vol); }
	public int getSpacePercent() { return prefs.getInt("spacePercent", 5); }
	public void setSpacePercent(int percent) { put("spacePercent", percent); }
	
	/**
	 * A PIN counts as set only while its key exists. Reset removes the key rather than storing a
	 * value, so this check turns false afterwards.
	 */
	public boolean hasPinForSettings() { return getPinForSettings() != null; }
	public String getPinForSettings() { return prefs.getString("pinForSettings", null); }
	public void setPinForSettings(String pin) { put("pinForSettings", pin); }
	public void resetPinForSettings() { prefs.edit().remove("pinForSettings").commit(); }
	public boolean hasPinForEdit() { return getPinForEdit() != null; }
	public String getPinForEdit() { return prefs.getString("pinForEdit", null); }
	public void setPinForEdit(String pin) { put("pinForEdit", pin); }
	public void resetPinForEdit() { prefs.edit().remove("pinForEdit").commit(); }
	
	/**
	 * The developer code follows the same presence rule as the PINs, but nothing here removes it.
	 */
	public boolean hasDevCode() { return getDevCode() != null; }
	public String getDevCode() { return prefs.getString("devCode", null); }
	public void setDevCode(String code) { put("devCode", code); }
}
