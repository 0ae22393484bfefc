/*
 * Holds one board cell: caption, symbol image path, frame and fill colors, a speak flag, a size
 * percentage and an optional reference. It also carries visible, read-only and overridden flags
 * used only in memory. toJSON and fromJSON convert the persisted fields to and from one-letter
 * JSON keys, and they never write the in-memory flags. Setters return the item so Board can chain
 * them when building cells.
 */
package com.syrafen.spboard.models;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BoardItem {
	private static final String TAG_IMAGE = "i";
	private static final String TAG_NAME = "n";
	private static final String TAG_SOLID = "s";
	private static final String TAG_SIZE = "z";
	private static final String TAG_FRAME = "f";
	private static final String TAG_REF = "r";
	private static final String TAG_SAY = "x";
	
	private String mName;
	private String mSymbolPath;
	/**
	 * Stored as long because the JSON parser yields numbers as Long; the int setters widen into
	 * it.
	 */
	private long mSolidColor;
	private long mBorderColor;
	private boolean say;
	private int size;
	private String mReference;
	private boolean visible = true;
	
	private boolean readOnly = false;
	private boolean overriden = false;

	public boolean hasReference() { return mReference != null; }

	public String getmSymbolPath() {
		return mSymbolPath;
	}
	public BoardItem setmSymbolPath(String mSymbolPath) {
		this.mSymbolPath = mSymbolPath;
		return this;
	}
	public String getmName() {
		return mName;
	}
	public BoardItem setmName(String mName) {
		this.mName = mName;
		return this;
	}
	public long getmBorderColor() {
		return mBorderColor;
	}
	public BoardItem setmBorderColor(int mBorderColor) {
		this.mBorderColor = mBorderColor;
		return this;
	}
	public long getmSolidColor() {
		return mSolidColor;
	}
	public BoardItem setmSolidColor(int mSolidColor) {
		this.mSolidColor = mSolidColor;
		return this;
	}

	public BoardItem setSay(boolean say) { this.say = say; return this; }
	public String getmReference() { return mReference; }
	public BoardItem setmReference(String element) { this.mReference = element; return this; }
	
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("\n name: ").append(mName);
		sb.append("\n image: ").append(mSymbolPath);
		sb.append("\n frame: ").append(Long.toHexString(mBorderColor));
		sb.append("\n solid: ").append(Long.toHexString(mSolidColor));
		sb.append("\n reference: ").append(mReference);
		sb.append("\n say: ").append(say);
		sb.append("\n size: ").append(size).append('%');
		sb.append("\n readOnly: ").append(readOnly);
		return sb.toString();
	}

	public String toJSONString() { return toJSON().toJSONString(); }
	
	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put(TAG_NAME, mName);
		obj.put(TAG_IMAGE, mSymbolPath);
		obj.put(TAG_FRAME, mBorderColor);
		obj.put(TAG_SOLID, mSolidColor);
		obj.put(TAG_SAY, say);
		// A null reference is left out, so fromJSON reads the item back with no reference and the
		// speak default applies.
		if(mReference != null) obj.put(TAG_REF, mReference);
		obj.put(TAG_SIZE, size);
		return obj;
	}
	
	public void fromString(String s) {
		JSONObject obj = (JSONObject)JSONValue.parse(s);
		fromJSON(obj);
	}
	
	/**
	 * The "f" and "s" keys must be present, because their Long values are unboxed directly; a
	 * missing name or image simply becomes null.
	 */
	public void fromJSON(JSONObject obj) {
		mName = (String)obj.get(TAG_NAME);
		mSymbolPath = (String)obj.get(TAG_IMAGE);
		mBorderColor = (Long)obj.get(TAG_FRAME);
		mSolidColor = (Long)obj.get(TAG_SOLID);
		if(obj.containsKey(TAG_REF)) mReference = (String)obj.get(TAG_REF); else mReference = null;
		// items without a reference are spoken by default
		say = obj.containsKey(TAG_SAY)?((Boolean)obj.get(TAG_SAY)):(mReference == null);
		// Size is a percentage, 100 when absent; the Long from JSON is narrowed to int.
		size = (int)((obj.containsKey(TAG_SIZE))?((Long)obj.get(TAG_SIZE)):100);
	}
	
	public boolean getSay() { return say; }
	public BoardItem setSize(int size) { this.size = size; return this; } 
	public int getSize() { return size; }
	public BoardItem setReadOnly(boolean b) { readOnly = b; return this; }
	
	public boolean isReadOnly() { return readOnly; }
	
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isVisible() { return this.visible; }
	
	public void setOverriden(boolean b) { this.overriden = b; }
	public boolean isOverriden() { return this.overriden; }
}
