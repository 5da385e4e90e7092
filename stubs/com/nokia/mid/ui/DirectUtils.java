// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// hands out a DirectGraphics that draws through the given Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
