/*
 * Immutable marker that ties a span of input text to a sample position in a synthesized wave,
 * tagged with its kind and a name.
 */
package com.talrevio.jivonatts;

/** Boundary marks from a synthesized wave. */
public class JIvonaBoundaryMark {

	public enum Type { PHONEME, WORD, SENTENCE, SSML_MARK, VISEME }

	private final Type type;
	private final String name;
	private final int startTextOffset, endTextOffset;
	private final long sampleOffset;

	JIvonaBoundaryMark(int type, String name, int startTextOffset,
					   int endTextOffset, long sampleOffset) {
		super();
		// The kind arrives as an ordinal, from 0 for PHONEME to 4 for VISEME; any other value
		// throws ArrayIndexOutOfBoundsException.
		this.type = Type.values()[type];
		this.name = name;
		this.startTextOffset = startTextOffset;
		this.endTextOffset = endTextOffset;
		this.sampleOffset = sampleOffset;
	}

	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getStartTextOffset() {
		return startTextOffset;
	}

	public int getEndTextOffset() {
		return endTextOffset;
	}

	public long getSampleOffset() {
		return sampleOffset;
	}
}
