/*
 * Bundles one synthesized chunk's samples, their sample rate and its boundary marks; getters
 * return the stored arrays directly, so callers share them.
 */
package com.talrevio.jivonatts;

/**
 * Represents a synthesized wave and related boundary marks.
 */
public class JIvonaWave {


	private final int sampleRate;
	private final short[] samples;
	private final JIvonaBoundaryMark[] marks;
	JIvonaWave(int sampleRate, short[] samples,
			JIvonaBoundaryMark[] marks) {
		super();
		this.sampleRate = sampleRate;
		this.samples = samples;
		this.marks = marks;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public short[] getSamples() {
		return samples;
	}

	public JIvonaBoundaryMark[] getMarks() {
		return marks;
	}
}
