/*
 * Ties a loaded PLS lexicon to its voice and a numeric id; only package code constructs it, and
 * unload removes it.
 */
package com.talrevio.jivonatts;

public class JIvonaPlsLexicon {


	static {
		System.loadLibrary("jivonatts_native");
	}

	private JIvonaVoice voice;
	private int plsId;


	JIvonaPlsLexicon(JIvonaVoice voice, int plsId) {
		super();
		this.voice = voice;
		this.plsId = plsId;
	}

	public JIvonaVoice getVoice() {
		return voice;
	}

	/** Unloads a lexicon from the voice. */
	public native void unload();
}
