/*
 * Carries a fetcher's answer: either the fetched bytes with their mime type, or no data and a flag
 * asking for default retrieval.
 */
package com.talrevio.jivonatts;

/**
 * The response of a fetcher requested by a {@link FetchRequest}.
 */
public class FetchResponse {

	private byte[] data;
	private boolean useDefault;
	private String mimeType;

	public FetchResponse(byte [] data, String mimeType) {
		this.data = data;
		this.mimeType = mimeType;
		this.useDefault = false;		
	}

	/**
	 * Leaves both data and mime type null, so callers must check the flag first.
	 */
	public FetchResponse(boolean useDefault) {
		this.data = null;
		this.useDefault = useDefault;		
	}

	byte[] getData() {
		return data;
	}

	boolean isUseDefault() {
		return useDefault;
	}

	String getMimeType() {
		return mimeType;
	}
}
