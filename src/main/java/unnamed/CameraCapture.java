package unnamed;

import javax.microedition.lcdui.Graphics;

public class CameraCapture {
  public int state = 0;
  public byte[] capturedData = null;

  public CameraCapture(ChatCanvas canvas) {}

  public void start() {}

  public void paint(Graphics g) {}

  public void cancel() {}
}
