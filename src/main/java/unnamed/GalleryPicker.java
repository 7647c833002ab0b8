package unnamed;

import javax.microedition.lcdui.Graphics;

public class GalleryPicker {
  public int state = 0;
  public int page = 0;
  public byte[] selectedData = null;
  public String statusMessage = "";

  public GalleryPicker(ChatCanvas canvas) {}

  public void start() {}

  public void paint(Graphics g) {}

  public void moveUp() {}

  public void moveDown() {}

  public boolean moveLeft() {
    return false;
  }

  public boolean moveRight() {
    return false;
  }

  public void openSelected() {}
}
