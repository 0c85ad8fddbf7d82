/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics turns
 * 4444 ARGB pixels into an RGB image and draws it through MIDP's Graphics, which keeps the clip
 * and the translation (MicroEmulator's drawRGB ignores both).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format)
            {
                // Only the part inside the clip is converted.
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (right <= left || bottom <= top)
                    return;
                // Only these exact values flip the image. A 90 or 270 rotation, or a flip combined
                // with a rotation, draws unturned here, unlike the Nokia API.
                boolean flipX = manipulation == FLIP_HORIZONTAL || manipulation == ROTATE_180;
                boolean flipY = manipulation == FLIP_VERTICAL || manipulation == ROTATE_180;
                int w = right - left;
                int h = bottom - top;
                int[] rgb = new int[w * h];
                for (int row = 0; row < h; row++)
                {
                    int sy = top + row - y;
                    if (flipY)
                        sy = height - 1 - sy;
                    for (int col = 0; col < w; col++)
                    {
                        int sx = left + col - x;
                        if (flipX)
                            sx = width - 1 - sx;
                        // The format argument is ignored and every pixel is read as 4444 ARGB,
                        // whereas the Nokia API also decodes other short formats.
                        int c = pixels[offset + sy * scanlength + sx] & 0xffff;
                        int a = transparency ? (c >> 12) * 17 : 255;
                        rgb[row * w + col] = a << 24 | ((c >> 8) & 15) * 17 << 16 | ((c >> 4) & 15) * 17 << 8 | (c & 15) * 17;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, transparency), left, top, Graphics.TOP | Graphics.LEFT);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
            {
                g.setColor(argbColor & 0xffffff);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
            }
        };
    }
}
