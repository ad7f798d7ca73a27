/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. The game only
 * declares a field of this type and calls none of its members, so it has none.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
