package com.talrevio.jivonatts;

/**
 * A fetcher retrieves external content for a voice, such as data referenced
 * by a URI. An implementation is installed with
 * {@link JIvonaVoice#setFetcher}.
 *
 */
public interface Fetcher {

	/**
	 * Fetches the content for the given request. The response either carries
	 * the data and its mime type, or has useDefault set to request the
	 * default retrieval.
	 *
	 */
	FetchResponse fetch(FetchRequest request) throws Exception;
}
