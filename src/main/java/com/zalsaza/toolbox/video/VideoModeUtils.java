package com.zalsaza.toolbox.video;

public class VideoModeUtils {
    public enum VideoMode {
        ScacleToFill,
        AspectFit,
        AspectFill
    }

    public static class RenderRect {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /**
     * Where a videoWidth x videoHeight picture lands, centred, in a boxWidth x boxHeight box:
     * ScacleToFill fills the box, AspectFit is the largest size of the picture's aspect inside the
     * box and AspectFill the smallest that covers it.
     */
    public static RenderRect calcVideoSize(int boxWidth, int boxHeight, int videoWidth, int videoHeight, VideoMode mode) {
        RenderRect rect = new RenderRect();
        rect.width = boxWidth;
        rect.height = boxHeight;
        // Compares aspects by cross-multiplying in long, which avoids both division and int
        // overflow. Equal aspects count as not wider.
        boolean widerThanBox = (long) videoWidth * boxHeight > (long) boxWidth * videoHeight;
        if ((mode == VideoMode.AspectFit && widerThanBox) || (mode == VideoMode.AspectFill && !widerThanBox)) {
            // Example: a 720x720 box with 720x1280 video in AspectFill gives height 720*1280/720 =
            // 1280 and y = -280. A zero divisor here throws ArithmeticException.
            rect.height = (int) ((long) boxWidth * videoHeight / videoWidth);
        } else if (mode != VideoMode.ScacleToFill) {
            rect.width = (int) ((long) boxHeight * videoWidth / videoHeight);
        }
        rect.x = (boxWidth - rect.width) / 2;
        rect.y = (boxHeight - rect.height) / 2;
        return rect;
    }
}
