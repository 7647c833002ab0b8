package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An open chat: with a contact (type 1), a group chat (2) or a room (3), as the kind of its
 * Contact says. The conversation is drawn newest at the bottom.
 */
public class ContactEntry {
  private Contact contact;
  private int imType;
  private Vector messages = new Vector();
  private Vector lines = new Vector();
  /**
   * How many lines the conversation is scrolled up from its newest line.
   */
  private int scrolled = 0;
  public boolean unread = false;

  public ContactEntry(Contact contact, int imType) {
    this.contact = contact;
    this.imType = imType;
  }

  public int getType() {
    return this.contact.kind;
  }

  public int getContactId() {
    return this.contact.id;
  }

  public int getImType() {
    return this.imType;
  }

  public String getName() {
    return this.contact.name;
  }

  // The user at the other end of a one-to-one chat; rooms and group chats have none.
  public String getImUser() {
    return this.contact.kind == 1 ? this.contact.username : null;
  }

  /**
   * The address messages go to: the username for a chat (type 1), or the contact's account on the
   * IM network that the chat was opened on (4, 6, 5 and 8).
   */
  public String getAddress() {
    switch (this.imType) {
      case 4:
        return this.contact.imAccount1;
      case 6:
        return this.contact.imAccount2;
      case 5:
        return this.contact.imAccount3;
      case 8:
        return this.contact.imAccount4;
      default:
        return this.contact.username;
    }
  }

  public String getRoomName() {
    return this.contact.kind == 1 ? null : this.contact.name;
  }

  /**
   * Adds a message. from is 0 for the user's own and 1 for another's; parts is the text as
   * ChatView.parseMessage gives it, or null for plain text.
   */
  public synchronized void addMessage(int from, String sender, String text, Vector parts, short kind) {
    if (parts == null) {
      parts = new Vector();
      parts.addElement(text);
    }
    this.messages.addElement(new Object[] {new Integer(from), sender, parts});
    this.layout(this.messages.size() - 1);
    this.scrolled = 0;
    this.unread = from == 1;
  }

  private int width() {
    return ChatCanvas.screenWidth - 10;
  }

  /**
   * Lays out a message into lines of pieces: each piece a word or an icon (an Integer tile), placed
   * at its x. The first piece is the sender's name.
   */
  private void layout(int index) {
    Object[] message = (Object[]) this.messages.elementAt(index);
    Font font = ChatCanvas.smallFont;
    Vector line = new Vector();
    int x = 0;
    Vector words = new Vector();
    words.addElement(message[1] + ":");
    Vector parts = (Vector) message[2];
    for (int i = 0; i < parts.size(); i++) {
      if (parts.elementAt(i) instanceof Integer) {
        words.addElement(parts.elementAt(i));
        continue;
      }
      Vector pieces = ImageUtil.wrap((String) parts.elementAt(i), font, this.width());
      for (int j = 0; j < pieces.size(); j++) {
        String piece = (String) pieces.elementAt(j);
        int start = 0;
        while (start <= piece.length()) {
          int end = piece.indexOf(' ', start);
          if (end == -1) {
            end = piece.length();
          }
          if (end > start) {
            words.addElement(piece.substring(start, end));
          }
          start = end + 1;
        }
      }
    }
    for (int i = 0; i < words.size(); i++) {
      Object word = words.elementAt(i);
      int wordWidth = word instanceof Integer ? ChatCanvas.emoticonSize :
          font.stringWidth((String) word);
      if (x > 0 && x + wordWidth > this.width()) {
        this.lines.addElement(line);
        line = new Vector();
        x = 0;
      }
      // The sender's name is blue for the user's own messages and red for others', the rest black.
      int colour = i > 0 ? 0 : ((Integer) message[0]).intValue() == 0 ? 0x0000CC : 0xCC0000;
      line.addElement(new Object[] {word, new Integer(x), new Integer(colour)});
      x += wordWidth + font.charWidth(' ');
    }
    this.lines.addElement(line);
  }

  private int visibleLines() {
    return (ChatCanvas.listHeight - 6) / this.lineHeight();
  }

  private int lineHeight() {
    return Math.max(ChatCanvas.lineHeight, ChatCanvas.emoticonSize) + 1;
  }

  public synchronized boolean scrollUp() {
    if (this.lines.size() - this.scrolled > this.visibleLines()) {
      this.scrolled++;
      return true;
    }
    return false;
  }

  public synchronized boolean scrollDown() {
    if (this.scrolled > 0) {
      this.scrolled--;
      return true;
    }
    return false;
  }

  public synchronized void paint(Graphics g) {
    this.unread = false;
    g.setFont(ChatCanvas.smallFont);
    int lineHeight = this.lineHeight();
    int y = ChatCanvas.listTop + ChatCanvas.listHeight - 4 - lineHeight;
    for (int i = this.lines.size() - 1 - this.scrolled; i >= 0 && y >= ChatCanvas.listTop; i--) {
      Vector line = (Vector) this.lines.elementAt(i);
      for (int j = 0; j < line.size(); j++) {
        Object[] piece = (Object[]) line.elementAt(j);
        int x = 5 + ((Integer) piece[1]).intValue();
        if (piece[0] instanceof Integer) {
          int tile = ((Integer) piece[0]).intValue();
          g.drawRGB(ChatCanvas.getTileRgb(tile), 0, 12, x, y, 12, 12, true);
        }
        else {
          g.setColor(((Integer) piece[2]).intValue());
          g.drawString((String) piece[0], x, y, Graphics.LEFT | Graphics.TOP);
        }
      }
      y -= lineHeight;
    }
  }
}
