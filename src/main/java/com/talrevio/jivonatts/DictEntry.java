/*
 * Holds one pattern and its substitution for a voice dictionary; JIvonaVoice.dictInsert(DictEntry)
 * reads both through the getters.
 */
package com.talrevio.jivonatts;

public class DictEntry {

	String pattern;
	String substitution;
	public DictEntry(String pattern, String substitution) {
		super();
		this.pattern = pattern;
		this.substitution = substitution;
	}
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public String getSubstitution() {
		return substitution;
	}
	public void setSubstitution(String substitution) {
		this.substitution = substitution;
	}
}
