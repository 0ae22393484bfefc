/*
 * Folds Polish letters to plain lowercase ASCII: normalize maps each char through a fixed table,
 * then lowercases the whole result.
 */
package com.syrafen.spboard;

import java.util.HashMap;

public final class PolishHelpers 
{
	  /**
	   * Both cases map to lowercase targets; unmapped chars, plain uppercase included, pass
	   * through until the final toLowerCase.
	   */
	  static final HashMap<Character, Character> charReplacementMap = new HashMap<Character, Character>() {
		private static final long serialVersionUID = -7343004243478032204L;
	    {
	        put('ś', 's');
	        put('ó', 'o');
	        put('ź', 'z');
	        put('ż', 'z');
	        put('ł', 'l');
	        put('ć', 'c');
	        put('ą', 'a');
	        put('ę', 'e');
	        put('Ś', 's');
	        put('Ó', 'o');
	        put('Ź', 'z');
	        put('Ż', 'z');
	        put('Ł', 'l');
	        put('Ć', 'c');
	        put('Ą', 'a');
	        put('Ę', 'e');
	    }
	  };

	public static final String normalize(String text) {
		  StringBuilder builder = new StringBuilder();

		  for (char currentChar : text.toCharArray()) {

		    Character replacementChar = charReplacementMap.get(
		                                      new Character(currentChar));
		    if( replacementChar != null ) {
		      currentChar = replacementChar;
		    }
		    builder.append(currentChar);
		  }

		  // Example: "Łódź" maps to "lodz" and "ABC" to "abc".
		  return builder.toString().toLowerCase();
		}
}
