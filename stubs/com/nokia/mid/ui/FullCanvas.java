// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves:
// a Canvas that fills the whole screen, so the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
