package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The emoticon screen (7) and the emoticons in messages. Icon i is tile 12 + i of /j.png, and
 * words1 and words2 hold a code for it each; the server sends both lists at login.
 */
public class ChatView {
  public static Vector words1 = new Vector();
  public static Vector words2 = new Vector();
  public String pendingStatus = null;
  private ChatCanvas canvas;
  private int selected = 0;
  private int top = 0;

  public ChatView(ChatCanvas canvas) {
    this.canvas = canvas;
  }

  private int count() {
    return Math.min(Math.max(words1.size(), words2.size()), 28);
  }

  private int cell() {
    return ChatCanvas.emoticonSize + 8;
  }

  private int columns() {
    return (ChatCanvas.screenWidth - 4) / this.cell();
  }

  private int visibleRows() {
    return (ChatCanvas.screenHeight - ChatCanvas.listTop - ChatCanvas.lineHeight - 8) / this.cell();
  }

  // Selects an icon, kept inside the list, and scrolls its row into view.
  private boolean select(int index) {
    index = Math.max(0, Math.min(index, this.count() - 1));
    if (index == this.selected) {
      return false;
    }
    this.selected = index;
    int row = index / this.columns();
    if (row < this.top) {
      this.top = row;
    }
    else if (row >= this.top + this.visibleRows()) {
      this.top = row - this.visibleRows() + 1;
    }
    return true;
  }

  public boolean scrollUp() {
    return this.select(this.selected - this.columns());
  }

  public boolean scrollDown() {
    return this.select(this.selected + this.columns());
  }

  public boolean pageUp() {
    return this.select(this.selected - this.columns() * this.visibleRows());
  }

  public boolean pageDown() {
    return this.select(this.selected + this.columns() * this.visibleRows());
  }

  public boolean nextMatch() {
    return this.select(this.selected + 1);
  }

  public boolean prevMatch() {
    return this.select(this.selected - 1);
  }

  // The selected icon's code, which "Masukkan" adds to the text.
  public String getSelectedCode() {
    return (String) (this.selected < words1.size() ? words1 : words2).elementAt(this.selected);
  }

  public void paint(Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
    ImageUtil.drawTitle(g, "Masukkan icon", ChatCanvas.listTop, false);
    int cell = this.cell();
    for (int i = this.top * this.columns(); i < this.count() &&
         i < (this.top + this.visibleRows()) * this.columns(); i++) {
      int x = 2 + i % this.columns() * cell;
      int y = ChatCanvas.listTop + 2 + (i / this.columns() - this.top) * cell;
      if (i == this.selected) {
        ImageUtil.drawFocusFrame(g, x + 1, x + cell - 2, y + 1, y + cell - 2);
      }
      g.drawRGB(ChatCanvas.getTileRgb(12 + i), 0, 12, x + 4, y + 4, 12, 12, true);
    }
    if (this.count() > 0) {
      g.setColor(0, 0, 0);
      g.setFont(ChatCanvas.smallFont);
      g.drawString(this.getSelectedCode(), 4, ChatCanvas.screenHeight - ChatCanvas.lineHeight - 2,
                   Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * The message as ContactEntry draws it: text pieces, and an Integer tile for each emoticon code
   * while emoticons are on. At each place the longest code found is taken.
   */
  public Vector parseMessage(String text) {
    Vector parts = new Vector();
    int start = 0;
    for (int i = 0; ChatCanvas.emoticonsEnabled == 1 && i < text.length(); i++) {
      int icon = -1;
      int length = 0;
      for (int j = 0; j < this.count(); j++) {
        for (int k = 0; k < 2; k++) {
          Vector words = k == 0 ? words1 : words2;
          if (j < words.size()) {
            String code = (String) words.elementAt(j);
            if (code.length() > length && text.startsWith(code, i)) {
              icon = j;
              length = code.length();
            }
          }
        }
      }
      if (icon != -1) {
        if (i > start) {
          parts.addElement(text.substring(start, i));
        }
        parts.addElement(new Integer(12 + icon));
        start = i + length;
        i = start - 1;
      }
    }
    if (start < text.length()) {
      parts.addElement(text.substring(start));
    }
    return parts;
  }

  /**
   * Deletes the record stores that hold the images of pages, those named by ImageUtil.toKey.
   */
  public static void clearCache() {
    String[] names = RecordStore.listRecordStores();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].startsWith("@")) {
        try {
          RecordStore.deleteRecordStore(names[i]);
        }
        catch (Exception e) {}
      }
    }
  }
}
