// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the emulator has no vibrator to drive, so vibration does nothing; it never throws.
package com.nokia.mid.ui;

public final class DeviceControl
{
    /**
     * Does nothing here, whereas Nokia's vibrates the handset for duration milliseconds.
     */
    public static void startVibra(int frequency, long duration)
    {
    }

    public static void stopVibra()
    {
    }
}
