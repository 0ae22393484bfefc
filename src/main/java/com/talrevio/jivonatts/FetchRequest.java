package com.talrevio.jivonatts;

/**
 * A request for fetching content from the given absolute URI, together with
 * the original and base URI it was resolved from.
 */
public class FetchRequest {
	
	/**
	 * All fields are fixed at construction; the package-private constructor means only this
	 * package builds requests.
	 */
	private int maxage;
	private int maxstale;
	private float timeout;
	private String originalUri;
	private String baseUri;
	private String absoluteUri;
	
	/**
	 * The absolute URI is the one to fetch; original and base are kept so a fetcher can see how it
	 * was resolved.
	 */
	FetchRequest(int maxage, int maxstale, float timeout, String originalUri,
			String baseUri, String absoluteUri) {
		super();
		this.maxage = maxage;
		this.maxstale = maxstale;
		this.timeout = timeout;
		this.originalUri = originalUri;
		this.baseUri = baseUri;
		this.absoluteUri = absoluteUri;
	}
	public int getMaxage() {
		return maxage;
	}
	public int getMaxstale() {
		return maxstale;
	}
	public float getTimeout() {
		return timeout;
	}
	public String getOriginalUri() {
		return originalUri;
	}
	public String getBaseUri() {
		return baseUri;
	}
	public String getAbsoluteUri() {
		return absoluteUri;
	}
}
