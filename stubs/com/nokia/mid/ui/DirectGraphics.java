// Stand-in for the Nokia UI API, which no registry serves: draws images on a MIDP 2.0 Graphics,
// mirrored left to right for FLIP_HORIZONTAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 1;
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		// Only a lone flip is honoured; Nokia's also rotates and combines flags.
		if (manipulation == FLIP_HORIZONTAL)
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		else
			g.drawImage(img, x, y, anchor);
	}
}
