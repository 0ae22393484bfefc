package com.talrevio.jivonatts;

/**
 * Loaded voices for synthesis.
 */
public class JIvonaVoice {


	static {
		System.loadLibrary("jivonatts_native");
	}

	private long tts_voicePtr;

	/**
	 * Create voice object and load voice data.
	 * @param instance the instance to use with this voice
	 * @param voiceName the voice to load
	 * @param pluginDir the plugin directory
	 */
	public JIvonaVoice(JIvonaInstance instance, String voiceName, String pluginDir)
	throws CertificateExpiredException, CertificateLimitException,
	VoiceLoadException, SystemException {
		// Starts at zero so finalize skips unload if load fails.
		tts_voicePtr = 0;
		load(instance, voiceName, pluginDir);
	}


	/**
	 * Unloads native voice data only while the pointer is nonzero.
	 */
	@Override
	protected void finalize() throws JIvonaException {
		if (0 != tts_voicePtr) {
			unload();
		}
	}


	private native void load(JIvonaInstance instance, String voiceName,
			String pluginDirectory) throws CertificateExpiredException,
			CertificateLimitException, VoiceLoadException, SystemException;

	public native void unload() throws SystemException;


	public native String getName();

	public native int getSampleRate();

	public native String getStringParam(String name) throws RangeException;

	public native void setStringParam(String name, String value)
			throws RangeException, CertificateLimitException;

	public native void setIntParam(String name, int value) throws RangeException;

	public native int getIntParam(String name);

	public native Fetcher getFetcher();

	public native void setFetcher(Fetcher fetcher);

	/** Loads a PLS dictionary into the voice for synthesis. */
	public native JIvonaPlsLexicon plsLoad(String filename)
			throws CertificateLimitException, FormatException, SystemException,
			UserAbortedException;

	/**
	 * Append new entry to dictionary of voice.
	 *
	 * @param pattern the pattern to replace
	 * @param substitution the substitution
	 */
	public native void dictInsert(String pattern, String substitution) throws FormatException;
	/**
	 * Inserts the entry's pattern and substitution as given.
	 */
	public void dictInsert(DictEntry entry) throws FormatException {
		dictInsert(entry.getPattern(), entry.getSubstitution());
	}

	/** Clear whole dictionary of voice. */
	public native void dictCleanup();

	/** Loads a Dictionary of the voice from a file. */
	public native int dictLoad(String filename) throws FormatException,
			SystemException, UserAbortedException;

	/** Save full dictionary of the voice into a file. */
	public native void dictSave(String filename) throws SystemException;

	/** Returns an array of all dictionary entries. */
	public native DictEntry[] getDictEntries();

	/**
	 * Set all dictionary entries. If there are former entries, they will be cleaned.
	 * @param entries dictionary entries to set up
	 * @throws FormatException when an entry is invalid
	 */
	public void setDictEntries(DictEntry[] entries) throws FormatException {
		// Old entries are cleared first; if an entry fails, the dictionary keeps only the entries
		// inserted before it.
		dictCleanup();
		for (DictEntry entry : entries) {
			dictInsert(entry);
		}
	}

}
