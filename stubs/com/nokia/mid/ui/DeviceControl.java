// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// vibration goes to the running MIDlet's Display; it never throws.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public final class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        vibrate((int) duration);
    }

    public static void stopVibra()
    {
        vibrate(0);
    }

    private static void vibrate(int duration)
    {
        try {
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate(duration);
        } catch (RuntimeException e) {
            // no display to vibrate
        }
    }
}
