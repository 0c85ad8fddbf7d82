/*
 * Plain stand-in for the Nokia UI API's DeviceControl: the phone's vibrator is a device that the
 * emulator does not have, so a vibration is only counted.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static int vibrations;

    public static void startVibra(int frequency, long duration)
    {
        vibrations++;
    }
}
