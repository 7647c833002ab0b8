package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the camera, a device these machines lack: MMAPI's Manager, put ahead of
 * MicroEmulator's on the class path (whose createPlayer gives null), with only what the app calls.
 * A capture locator ("capture://video" or "capture://image") gives a camera whose viewfinder is an
 * Item for a Form and whose snapshots are JPEGs of the size asked, drawn with javax.imageio. Like
 * a phone's camera it has a largest size: 76800 pixels (320x240).
 */
public final class Manager {
  private Manager() {}

  public static Player createPlayer(String locator) throws IOException, MediaException {
    if (!locator.startsWith("capture://")) {
      throw new MediaException("Tidak didukung: " + locator);
    }
    return new Camera();
  }
}

/** The camera: its Player and its VideoControl. */
class Camera implements Player, VideoControl {
  private int state = UNREALIZED;
  private int viewWidth = 120;
  private int viewHeight = 90;

  public void realize() {
    state = REALIZED;
  }

  public void prefetch() {
    state = PREFETCHED;
  }

  public void start() {
    state = STARTED;
  }

  public void stop() {
    state = PREFETCHED;
  }

  public void deallocate() {}

  public void close() {
    state = CLOSED;
  }

  public long setMediaTime(long now) {
    return 0;
  }

  public long getMediaTime() {
    return TIME_UNKNOWN;
  }

  public int getState() {
    return state;
  }

  public long getDuration() {
    return TIME_UNKNOWN;
  }

  public String getContentType() {
    return "video/raw";
  }

  public void setLoopCount(int count) {}

  public void addPlayerListener(PlayerListener listener) {}

  public void removePlayerListener(PlayerListener listener) {}

  public Control[] getControls() {
    return new Control[] {this};
  }

  public Control getControl(String type) {
    return type.endsWith("VideoControl") ? this : null;
  }

  // What the lens sees: a sky shading into the ground, with a sun.
  private static BufferedImage scene(int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setPaint(new GradientPaint(0, 0, new Color(90, 150, 230), 0, height, new Color(60, 140, 60)));
    g.fillRect(0, 0, width, height);
    g.setColor(Color.YELLOW);
    g.fillOval(width * 2 / 3, height / 8, width / 5, width / 5);
    g.dispose();
    return image;
  }

  public Object initDisplayMode(int mode, Object arg) {
    BufferedImage view = scene(viewWidth, viewHeight);
    int[] rgb = view.getRGB(0, 0, viewWidth, viewHeight, null, 0, viewWidth);
    return new ImageItem(null, Image.createRGBImage(rgb, viewWidth, viewHeight, false),
                         ImageItem.LAYOUT_CENTER, "Kamera");
  }

  public void setDisplaySize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }

  /** A JPEG of "encoding=jpeg&width=W&height=H", or of 160x120 when no size is asked. */
  public byte[] getSnapshot(String type) throws MediaException {
    int width = 160;
    int height = 120;
    if (type != null && type.contains("width=")) {
      width = Integer.parseInt(type.replaceAll(".*width=(\\d+).*", "$1"));
      height = Integer.parseInt(type.replaceAll(".*height=(\\d+).*", "$1"));
    }
    if (width * height > 320 * 240) {
      throw new MediaException("Ukuran tidak didukung: " + width + "x" + height);
    }
    try {
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(scene(width, height), "jpeg", jpeg);
      return jpeg.toByteArray();
    }
    catch (IOException e) {
      throw new MediaException(e.getMessage());
    }
  }
}
