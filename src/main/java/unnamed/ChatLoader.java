package unnamed;

import javax.microedition.lcdui.Graphics;

public class ChatLoader {
  public static String roomKey = null;
  public static String loadingStatus = "";
  public static byte[] loadedData = null;

  public ChatLoader(ChatCanvas canvas, ConnectionManager connection) {}

  public void load() {}

  public void onData(byte[] data, int start, int length) {}

  public void draw(Graphics g) {}

  public boolean drawChat(Graphics g) {
    return false;
  }

  public void finish() {}

  public void scrollUp() {}

  public void scrollDown() {}

  public boolean prevPage() {
    return false;
  }

  public boolean nextPage() {
    return false;
  }

  public void pageUp() {}

  public void pageDown() {}

  public String[] getSelection() {
    return null;
  }

  public void endSelection() {}

  public void submitInput(String text) {}
}
