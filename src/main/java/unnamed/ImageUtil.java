package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ImageUtil {
  /**
   * Draws the title bar over the top of the screen, height pixels tall. A highlighted bar, the
   * list header while a request is under way, is drawn in the darker blue.
   */
  public static void drawTitle(Graphics g, String title, int height, boolean highlight) {
    for (int y = 0; y < height; y++) {
      int[] rgb = highlight ?
          ContactListView.blendGradient(136, 170, 221, 51, 85, 153, y, 0, height) :
          ContactListView.blendGradient(255, 255, 255, 142, 179, 231, y, 0, height);
      g.setColor(rgb[0], rgb[1], rgb[2]);
      g.drawLine(0, y, ChatCanvas.screenWidth, y);
    }
    g.setFont(ChatCanvas.smallFont);
    g.setColor(highlight ? 0xFFFFFF : 0);
    if (title != null) {
      g.drawString(ChatCanvas.truncateText(title, ChatCanvas.screenWidth - 16, g), 4,
                   (height - ChatCanvas.measureFontHeight(g)) / 2, Graphics.LEFT | Graphics.TOP);
    }
  }

  public static void drawFrame(Graphics g, int left, int right, int top, int bottom) {
    g.setColor(136, 170, 221);
    g.drawRect(left, top, right - left, bottom - top);
  }

  // The focus frame is two pixels wide, the frame itself and one pixel outside it.
  public static void drawFocusFrame(Graphics g, int left, int right, int top, int bottom) {
    g.setColor(51, 85, 153);
    g.drawRect(left, top, right - left, bottom - top);
    g.drawRect(left - 1, top - 1, right - left + 2, bottom - top + 2);
  }

  /**
   * A record store name for a URL. Names may be 32 characters at most, so the URL's hash is used,
   * and the "@" prefix tells the cache stores apart from the settings.
   */
  public static String toKey(String url) {
    return "@" + Integer.toHexString(url.hashCode());
  }

  public static boolean hasCamera() {
    return "true".equals(System.getProperty("supports.video.capture"));
  }

  // JSR-75 file access, which the gallery reads photos with.
  public static boolean hasGallery() {
    return System.getProperty("microedition.io.file.FileConnection.version") != null;
  }

  /**
   * Breaks text into lines no wider than width: at spaces, at line breaks, and inside a word that
   * is wider than a line.
   */
  public static Vector wrap(String text, Font font, int width) {
    Vector lines = new Vector();
    int start = 0;
    while (start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      String line = text.substring(start, end);
      while (font.stringWidth(line) > width) {
        int cut = line.length();
        while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
          cut--;
        }
        int space = line.lastIndexOf(' ', cut);
        if (space > 0) {
          cut = space;
        }
        lines.addElement(line.substring(0, cut));
        line = line.substring(cut).trim();
      }
      lines.addElement(line);
      start = end + 1;
    }
    return lines;
  }
}
