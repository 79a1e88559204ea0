// Stand-in for the Nokia UI API, which no registry serves: a Canvas that takes the whole screen,
// so that getWidth/getHeight give the whole display and the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
