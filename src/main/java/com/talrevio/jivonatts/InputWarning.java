/*
 * Describes one warning from SSML input processing: its category, the line and character offset
 * where it arose, and a message.
 */
package com.talrevio.jivonatts;

/**
 * The warnings raised during processing SSML input.
 *
 */
public class InputWarning {

	/**
	 * Constants map by position to the integer codes given to the constructor, so reordering or
	 * inserting one changes their meaning.
	 */
	public enum Type {
		UNSUPPORTED_ALPHABET,
		UNSUPPORTED_LANG,
		UNSUPPORTED_LEXICON,
		UNSUPPORTED_VERSION,
		ATTR_MISSING,
		ATTR_INVALID,
		SSML_STRUCTURE,
		XML,
		FETCH_FAILED,
		INVALID_URI,
		LOOKUP_IGNORED, UNSUPPORTED_AUDIO, UNSUPPORTED_VOICE,
	}

	final Type type;
	final int line;
	final int characterOffset;
	final String message;


	InputWarning(int type, int line, int characterOffset, String message) {
		super();
		// An index outside 0..12 throws ArrayIndexOutOfBoundsException.
		this.type = Type.values()[type];
		this.line = line;
		this.characterOffset = characterOffset;
		this.message = message;
	}


	public Type getType() {
		return type;
	}


	public int getLine() {
		return line;
	}


	public int getCharacterOffset() {
		return characterOffset;
	}


	public String getMessage() {
		return message;
	}
}
