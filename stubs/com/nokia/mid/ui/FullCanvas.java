package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia phone's own FullCanvas (Nokia UI API), which no
 * registry serves: a full-screen Canvas. Only what the game calls.
 */
public abstract class FullCanvas extends Canvas {
}
