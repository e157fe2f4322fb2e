/*
 * A mutable holder for a video stream's frame size, frame rate and type; AVFileWriter reads the
 * size of its input type to convert frames, and the size and frame rate of its output type to
 * configure the encoder. All values start at 0.
 */
package cn.xiaochuan.media.av;

/**
 * The form of a video stream on one side of AVFileWriter: frame size, frame rate and type.
 */
public class VideoMediaType {

    // raw frames: RGBA bytes, width * height * 4, rows top down (GlesFrameSource.Frame)
    public static final int TYPE_RAW_RGBA = 0;
    // H.264 (AVC) in an mp4 file
    public static final int TYPE_H264 = 101;

    /**
     * In pixels; the writer expects even sizes.
     */
    private int width;
    private int height;
    private int frameRate;
    /**
     * One of the TYPE_ constants; the writer shown never reads it.
     */
    private int type;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
