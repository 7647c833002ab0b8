/*
 * Holds either a list of items or wrapped text and draws it as a box centred over the list area,
 * under a title strip. layout works out rows, width and height from whichever content is set; once
 * setText has been called lines stays set, so the box stays in text mode. show and move keep the
 * selection on items that can be chosen, skipping separators and greyed items, and move scrolls
 * top so the selection stays within rows. startAnimation runs a thread that advances frame every
 * 400 ms and repaints until close clears animating.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu or an alert drawn in a box over the screen. A menu holds items, an alert holds wrapped
 * text. The value given to the constructor is the state that Back returns to.
 */
public class Menu implements Runnable {
  /**
   * Recomputed by layout on each add, setText and paint.
   */
  public int width;
  public int height;
  private ChatCanvas canvas;
  private String title;
  private int returnState;
  private Vector items = new Vector();
  private Vector lines = null;
  private int selected = 0;
  private int top = 0;
  /**
   * How many rows the box shows, from layout; items past it are reached by scrolling.
   */
  private int rows = 0;
  private boolean animating = false;
  private int frame = 0;

  private static class Item {
    String label;
    String url;
    String info;
    int icon;
    byte state;
    int value;
  }

  public Menu(ChatCanvas canvas, int id, String title, int returnState) {
    this.canvas = canvas;
    this.title = title;
    this.returnState = returnState;
    this.layout();
  }

  private Item makeItem(int icon, String label, byte state, String info, int value, String url) {
    Item item = new Item();
    item.icon = icon;
    item.label = label;
    item.state = state;
    item.info = info;
    item.value = value;
    item.url = url;
    return item;
  }

  // A null label is a separator. State 2 is greyed and cannot be chosen. A selection that cannot
  // be chosen moves to the first item that can.
  public void addItem(int icon, String label, byte state, String info, int value) {
    this.items.addElement(this.makeItem(icon, label, state, info, value, null));
    this.layout();
    // When the first items are separators, selected 0 cannot be chosen, so show moves it to the
    // first item that can.
    if (!this.canChoose(this.selected)) {
      this.show();
    }
  }

  public void addItem(int icon, String label, String url, byte state, int value) {
    this.items.addElement(this.makeItem(icon, label, state, null, value, url));
    this.layout();
    if (!this.canChoose(this.selected)) {
      this.show();
    }
  }

  // Replaces the item at position.
  public void setItem(int position, int icon, String label, byte state, String info, int value,
                      String url) {
    // The count is unchanged, so layout and the selection are left as they are.
    this.items.setElementAt(this.makeItem(icon, label, state, info, value, url), position);
  }

  private Item item(int index) {
    return (Item) this.items.elementAt(index);
  }

  private boolean canChoose(int index) {
    return this.item(index).label != null && this.item(index).state != 2;
  }

  // The selection goes back to the first item that can be chosen.
  public void show() {
    this.selected = 0;
    this.top = 0;
    // Stops at the last item even if it cannot be chosen either, so selected stays inside the
    // list.
    while (this.selected < this.items.size() - 1 && !this.canChoose(this.selected)) {
      this.selected++;
    }
  }

  public int size() {
    return this.items.size();
  }

  public void moveUp() {
    this.move(-1);
  }

  public void moveDown() {
    this.move(1);
  }

  // Moves to the next item that can be chosen, wrapping at either end.
  private void move(int step) {
    int count = this.items.size();
    for (int i = 1; i < count; i++) {
      // Adding count * i keeps the sum non-negative for step -1: with 5 items and selected 0, i =
      // 1 gives (0 - 1 + 5) % 5 = 4, the last item. i runs over every other item once; if none can
      // be chosen the selection stays put.
      int next = (this.selected + step * i + count * i) % count;
      if (this.canChoose(next)) {
        this.selected = next;
        break;
      }
    }
    // After wrapping from the last item to the first, this sets top back to 0.
    if (this.selected < this.top) {
      this.top = this.selected;
    }
    else if (this.selected >= this.top + this.rows) {
      this.top = this.selected - this.rows + 1;
    }
    this.canvas.repaint();
  }

  public int getSelectedIndex() {
    return this.selected;
  }

  public int getReturnState() {
    return this.returnState;
  }

  public String getItemLabel(int index) {
    return this.item(index).label;
  }

  public String getItemUrl(int index) {
    return this.item(index).url;
  }

  public int getItemValue(int index) {
    return this.item(index).value;
  }

  // Separators and greyed items alike are never chosen.
  public boolean isSeparator(int index) {
    return !this.canChoose(index);
  }

  public void setText(String text) {
    // Text is wrapped to the screen width less 32, inside the box, which is the screen width less
    // 24.
    this.lines = ImageUtil.wrap(text == null ? "" : text, ChatCanvas.smallFont, this.textWidth());
    this.layout();
  }

  public void setMessage(String text) {
    this.setText(text);
  }

  // The progress alert adds a row of moving dots under its text until it is closed.
  public void startAnimation() {
    // Set before the thread starts, or run would find it false and end at once.
    this.animating = true;
    new Thread(this).start();
  }

  public void close() {
    this.animating = false;
  }

  public void run() {
    while (this.animating) {
      // frame cycles 0 to 3 and paint draws frame + 1 dots, so 1 to 4 dots show in turn.
      this.frame = (this.frame + 1) % 4;
      this.canvas.repaint();
      try {
        // close takes effect at the next wake, up to 400 ms later.
        Thread.sleep(400L);
      }
      catch (Exception e) {}
    }
  }

  private int textWidth() {
    return ChatCanvas.screenWidth - 32;
  }

  private int rowHeight() {
    return ChatCanvas.lineHeight + 2;
  }

  private void layout() {
    this.width = ChatCanvas.screenWidth - 24;
    // While animating, text mode reserves one extra row for the dots.
    int count = this.lines != null ? this.lines.size() + (this.animating ? 1 : 0) : this.items.size();
    int titleHeight = this.rowHeight() + 2;
    // At least 1 row and no more than fit. With listHeight 280 and lineHeight 14: row 16, title
    // 18, (280 - 12 - 18) / 16 = 15 rows; with 3 items rows is 3 and height 18 + 48 + 4 = 70.
    this.rows = Math.max(1, Math.min(count, (ChatCanvas.listHeight - 12 - titleHeight) / this.rowHeight()));
    this.height = titleHeight + this.rows * this.rowHeight() + 4;
  }

  public void paint(Graphics g) {
    // Laid out again on each paint, so an animation started after setText gets its dots row.
    this.layout();
    int x = (ChatCanvas.screenWidth - this.width) / 2;
    // Centred within the list area, which starts at listTop.
    int y = (ChatCanvas.listHeight - this.height) / 2 + ChatCanvas.listTop;
    int rowHeight = this.rowHeight();
    g.setFont(ChatCanvas.smallFont);
    g.setColor(255, 255, 255);
    g.fillRect(x, y, this.width, this.height);
    g.setColor(142, 179, 231);
    g.fillRect(x, y, this.width, rowHeight + 2);
    g.setColor(0, 0, 0);
    g.drawString(ChatCanvas.truncateText(this.title == null ? "" : this.title, this.width - 8, g),
                 x + 4, y + 2, Graphics.LEFT | Graphics.TOP);
    int rowY = y + rowHeight + 4;
    if (this.lines != null) {
      // Lines past rows are not drawn; text mode does not scroll.
      for (int i = 0; i < this.rows && i < this.lines.size(); i++) {
        g.drawString((String) this.lines.elementAt(i), x + 4, rowY + i * rowHeight,
                     Graphics.LEFT | Graphics.TOP);
      }
      if (this.animating) {
        for (int i = 0; i <= this.frame; i++) {
          // Dots are 4 pixels square, 8 apart, on the row after the last line of text.
          g.fillRect(x + 4 + i * 8, rowY + this.lines.size() * rowHeight + rowHeight / 2, 4, 4);
        }
      }
    }
    else {
      for (int i = this.top; i < this.items.size() && i < this.top + this.rows; i++) {
        Item item = this.item(i);
        if (item.label == null) {
          g.setColor(136, 170, 221);
          g.drawLine(x + 4, rowY + rowHeight / 2, x + this.width - 5, rowY + rowHeight / 2);
        }
        else {
          if (i == this.selected) {
            g.setColor(188, 212, 246);
            g.fillRect(x + 2, rowY, this.width - 4, rowHeight);
          }
          int textX = x + 4;
          if (item.icon >= 0) {
            g.drawRGB(ChatCanvas.getTileRgb(item.icon), 0, 12, textX, rowY + (rowHeight - 12) / 2, 12, 12,
                      true);
            textX += 14;
          }
          // info is drawn right-aligned, and the label is cut to the space left of it.
          int infoWidth = item.info == null ? 0 : g.getFont().stringWidth(item.info) + 4;
          if (item.state == 2) {
            g.setColor(160, 160, 160);
          }
          else {
            g.setColor(0, 0, 0);
          }
          g.drawString(ChatCanvas.truncateText(item.label, x + this.width - 4 - infoWidth - textX, g),
                       textX, rowY + 1, Graphics.LEFT | Graphics.TOP);
          if (item.info != null) {
            g.drawString(item.info, x + this.width - 4, rowY + 1, Graphics.RIGHT | Graphics.TOP);
          }
        }
        rowY += rowHeight;
      }
      if (this.top > 0) {
        ChatCanvas.drawTriangleUp(g, x + this.width - 8, y + rowHeight + 4);
      }
      if (this.top + this.rows < this.items.size()) {
        ChatCanvas.drawTriangleDown(g, x + this.width - 8, y + this.height - 2);
      }
    }
    g.setColor(51, 85, 153);
    // One pixel is taken off because drawRect covers width + 1 pixels.
    g.drawRect(x, y, this.width - 1, this.height - 1);
  }
}
