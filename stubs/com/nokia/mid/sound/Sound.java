/*
 * Plain stand-in for the Nokia UI API's Sound: the phone's speaker is a device that the emulator
 * does not have. It keeps the tone data and its state (0 playing, 1 stopped), and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;
    byte[] data;
    int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public int getState()
    {
        return state;
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }
}
