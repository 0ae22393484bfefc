/*
 * Adds nothing to BoardItem, so it behaves identically.
 */
package com.syrafen.spboard.models;

public class TextBoardItem extends BoardItem {
}
