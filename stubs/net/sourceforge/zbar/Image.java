/*
 * Stand-in for the ZBar Android SDK's image (net.sourceforge.zbar), which is not served: a frame
 * of the given size and format whose data the scanner reads. Only "Y800"/"GREY" frames are used,
 * whose first width*height bytes are the grey plane.
 */
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
