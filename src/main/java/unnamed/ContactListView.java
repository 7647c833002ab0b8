package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The open chats and the header above the list. The selection is the chat shown on screen 6, or
 * -1 while the contact list (screen 10) is shown.
 */
public class ContactListView {
  private ChatCanvas canvas;
  private Vector entries = new Vector();
  private int selected = -1;

  public ContactListView(ChatCanvas canvas, GroupListView groupList) {
    this.canvas = canvas;
  }

  /**
   * The colour at position between start and end, blended from the first colour to the second.
   */
  public static int[] blendGradient(int r1, int g1, int b1, int r2, int g2, int b2, int position,
                                    int start, int end) {
    int span = end - start;
    int step = position - start;
    return new int[] {
        r1 + (r2 - r1) * step / span, g1 + (g2 - g1) * step / span, b1 + (b2 - b1) * step / span};
  }

  public int getSelectedIndex() {
    return this.selected;
  }

  public synchronized ContactEntry getItemAt(int index) {
    return (ContactEntry) this.entries.elementAt(index);
  }

  /**
   * The index of the open chat of that type with that key (the room or group chat name, or the
   * contact's address), or -1.
   */
  public synchronized int find(int type, int imType, String key) {
    for (int i = 0; i < this.entries.size(); i++) {
      ContactEntry entry = this.getItemAt(i);
      if (entry.getType() == type && key.equals(type == 1 ? entry.getAddress() : entry.getRoomName()) &&
          (type != 1 || entry.getImType() == imType)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Opens a chat with the contact, or finds the one already open. show 1 also shows it.
   */
  public synchronized ContactEntry openChat(Contact contact, int imType, int show) {
    ContactEntry entry = new ContactEntry(contact, imType);
    int index = this.find(entry.getType(), imType,
                          entry.getType() == 1 ? entry.getAddress() : entry.getRoomName());
    if (index == -1) {
      this.entries.addElement(entry);
      index = this.entries.size() - 1;
    }
    if (show == 1) {
      this.setSelection(index, 1);
    }
    return this.getItemAt(index);
  }

  /**
   * Selects the chat at index, -1 for the list. show 1 also makes it the screen shown, with no
   * menu open.
   */
  public synchronized void setSelection(int index, int show) {
    this.selected = index;
    if (index != -1) {
      this.getItemAt(index).unread = false;
    }
    if (show == 1) {
      ChatCanvas.currentScreen = index == -1 ? 10 : 6;
      this.canvas.setState(0);
    }
    this.canvas.repaint();
  }

  // 1 moves to the previous chat, 2 to the next; the list sits before the first chat.
  public synchronized void scroll(int direction) {
    int count = this.entries.size() + 1;
    this.setSelection((this.selected + 1 + (direction == 1 ? count - 1 : 1)) % count - 1, 1);
  }

  // Closes the selected chat and shows the one before it, or the list.
  public synchronized void leave() {
    this.entries.removeElementAt(this.selected);
    this.setSelection(this.selected - 1, 1);
  }

  public synchronized void reset() {
    this.entries.removeAllElements();
    this.selected = -1;
  }

  /**
   * The header: the open chat's name, or the account's on the list, with the chat's place among the
   * open chats and a "*" while another chat has unread messages. It is highlighted on each blink
   * while a request is under way.
   */
  public synchronized void paint(Graphics g) {
    String title = this.selected == -1 ? ConnectionManager.credentials[0] :
        this.getItemAt(this.selected).getName();
    ImageUtil.drawTitle(g, title, ChatCanvas.listTop, ChatCanvas.blinking && this.canvas.blinkOn);
    if (this.entries.size() > 0) {
      String mark = "";
      for (int i = 0; i < this.entries.size(); i++) {
        if (this.getItemAt(i).unread) {
          mark = "*";
        }
      }
      g.drawString(mark + (this.selected + 1) + "/" + this.entries.size(), ChatCanvas.screenWidth - 4,
                   (ChatCanvas.listTop - ChatCanvas.measureFontHeight(g)) / 2, Graphics.RIGHT | Graphics.TOP);
    }
  }
}
