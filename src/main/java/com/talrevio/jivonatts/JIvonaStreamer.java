package com.talrevio.jivonatts;

/**
 * SSML text that will be synthesized is preprocessed and prepared in this
 * object. Waves are synthesized and may be requested.
 *
 */
public class JIvonaStreamer {


	static {
		System.loadLibrary("jivonatts_native");
	}

	private long tts_streamerPtr;


	/**
	 * Create a JIvonaStreamer for the plain or SSML text at the specified
	 * speaking rate.
	 * @param voice specify the voice to use for conversion.
	 * @param text specify the text to convert.
	 * @param rate specify the speaking rate.
	 */
	public JIvonaStreamer(JIvonaVoice voice, String text, float rate)
	throws CertificateExpiredException, CertificateLimitException,
	FormatException, InternalException,
	SystemException, UserAbortedException {
		start(voice, text, rate);
	}

	/**
	 * Creates a streamer for supporting multiple voices.
	 *
	 * @param voices the voices to use in the streamer.
	 * @param text specify the text to convert.
	 * @param rate specify the speaking rate.
	 *
	 */
	public JIvonaStreamer(JIvonaVoice[] voices, String text, float rate)
	throws FormatException, InternalException,
	CertificateExpiredException, CertificateLimitException,
	SystemException, UserAbortedException, RangeException {
		// At least one voice is required because the first voice starts the streamer.
		if (voices.length == 0) {
			throw new IllegalArgumentException("List of voices may not be empty");
		}
		start(voices[0], text, rate);
		// Further voices are added only after start, in array order; a failing voice throws
		// RangeException with the streamer already started.
		for (int i = 1; i < voices.length; ++i) {
			this.addVoice(voices[i]);
		}
	}


	/**
	 * Stops the native streamer only while its pointer is nonzero.
	 */
	@Override
	protected void finalize() throws SystemException, InternalException {
		if (0 != tts_streamerPtr) {
			this.stop();
		}
	}


	/**
	 * Add another voice to this streamer.
	 * @throws RangeException when the voice can not be added.
	 */
	private native void addVoice(JIvonaVoice voice) throws RangeException;

	/**
	 * Returns the warnings raised during input processing.
	 */
	public native InputWarning [] getWarnings();

	/**
	 * Stops the current streamer and finishes the stream.
	 */
	public native void stop() throws SystemException, InternalException;



	private native void start(JIvonaVoice voice, String text, float rate)
	throws FormatException, InternalException,
	CertificateExpiredException, CertificateLimitException,
	SystemException, UserAbortedException;


	/**
	 * Retrieves the next data chunk of the synthesized wave.
	 *
	 * @return the next synthesized JIvonaWave
	 */
	public native JIvonaWave synth(int voiceIndex) throws InternalException, SystemException, UserAbortedException ;

	/**
	 * Get next chunk of synthesized samples.
	 *
	 * @return the synthesized short array
	 */
	public native short [] synthSamples(int voiceIndex) throws InternalException, SystemException, UserAbortedException;


	/**
	 * Position is given in milliseconds.
	 */
	public native int jump (int positionMS) throws UserAbortedException;


}
