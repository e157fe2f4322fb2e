package cn.galbelor.medialib.model;

/**
 * Settings of one encoding: the size of the frames queued to VideoEncoder and of the video it writes.
 */
public class EncodeConfig {
    // frame width in pixels (even, as video encoders need)
    public int width;
    // frame height in pixels (even)
    public int height;
}
