/*
 * Holds the groups and contacts from the server and flattens them into rows, the list the contact
 * screen draws and moves through. setList and setCollapsed rebuild rows through refresh, which
 * also keeps the selection and scroll position inside the new rows through moveTo. Contacts are
 * matched to groups by groupId, and each group row carries its member count and folded flag. Most
 * methods are synchronized on the view, so a rebuild does not interleave with a paint or a lookup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The rows of the contact list: each group followed by its contacts, then the chat-rooms row and,
 * while a mail page exists, the mail row.
 */
public class GroupListView {
  private ChatCanvas canvas;
  private Vector groups = new Vector();
  private Vector contacts = new Vector();
  private Vector rows = new Vector();
  /**
   * Fixed rows kept across rebuilds and appended after all the groups.
   */
  private Contact roomsRow = new Contact("ruang chat", 3, 1, -1);
  private Contact mailRow = new Contact("Surat", 4, 1, -1);
  /**
   * Index into rows; top is the first row drawn.
   */
  private int selected = 0;
  private int top = 0;

  public GroupListView(ChatCanvas canvas) {
    this.canvas = canvas;
    // Builds the rows once so the chat-rooms row exists before any list arrives, without
    // repainting.
    this.refresh(false);
  }

  /**
   * Takes a new list from the server. A group that was folded stays folded.
   */
  public synchronized void setList(Vector newGroups, Vector newContacts) {
    for (int i = 0; i < newGroups.size(); i++) {
      Contact group = (Contact) newGroups.elementAt(i);
      for (int j = 0; j < this.groups.size(); j++) {
        // Matching is by groupId against the old groups; a new group with no match keeps the flag
        // it came with.
        if (((Contact) this.groups.elementAt(j)).groupId == group.groupId) {
          group.collapsed = ((Contact) this.groups.elementAt(j)).collapsed;
        }
      }
    }
    this.groups = newGroups;
    this.contacts = newContacts;
    this.refresh(true);
  }

  public synchronized Vector getContacts() {
    return this.contacts;
  }

  public synchronized Contact getRow(int row) {
    return (Contact) this.rows.elementAt(row);
  }

  public int getSelectedIndex() {
    return this.selected;
  }

  public synchronized int size() {
    return this.rows.size();
  }

  public synchronized Vector getGroups() {
    return this.groups;
  }

  // While collapsed is true the group's contacts are left out of the rows.
  public synchronized void setCollapsed(boolean value, int row) {
    // Only group rows are affected, since refresh reads collapsed from groups alone.
    this.getRow(row).collapsed = value;
    this.refresh(false);
  }

  /**
   * Builds the rows again. Offline contacts are listed only while showOfflineContacts is on.
   */
  public synchronized void refresh(boolean repaint) {
    this.rows = new Vector();
    for (int i = 0; i < this.groups.size(); i++) {
      Contact group = (Contact) this.groups.elementAt(i);
      // Reset and recounted on each rebuild, so the count includes members hidden by folding or by
      // the offline filter.
      group.memberCount = 0;
      this.rows.addElement(group);
      for (int j = 0; j < this.contacts.size(); j++) {
        Contact contact = (Contact) this.contacts.elementAt(j);
        // A contact whose groupId matches no group ends up in no row.
        if (contact.groupId == group.groupId) {
          contact.groupName = group.groupName;
          group.memberCount++;
          if (!group.collapsed && (ChatCanvas.showOfflineContacts || contact.isOnline())) {
            this.rows.addElement(contact);
          }
        }
      }
    }
    this.rows.addElement(this.roomsRow);
    if (ChatCanvas.mailUrl != null) {
      this.rows.addElement(this.mailRow);
    }
    // Keeps the selection valid after the rows shrink: 10 rows down to 6 with row 8 selected
    // selects row 5.
    this.moveTo(this.selected);
    if (repaint) {
      this.canvas.repaint();
    }
  }

  private int rowHeight() {
    // At least 12 so the 12-pixel icons fit, plus 2 pixels of spacing.
    return Math.max(ChatCanvas.lineHeight, 12) + 2;
  }

  private int visibleRows() {
    // With listHeight 280 and lineHeight 14: row height 16, so (280 - 4) / 16 = 17 rows fit.
    return (ChatCanvas.listHeight - 4) / this.rowHeight();
  }

  // Selects a row, kept inside the list, and scrolls it into view.
  private synchronized void moveTo(int row) {
    // rows always holds at least the chat-rooms row, so size - 1 is never negative.
    this.selected = Math.max(0, Math.min(row, this.rows.size() - 1));
    if (this.selected < this.top) {
      this.top = this.selected;
    }
    else if (this.selected >= this.top + this.visibleRows()) {
      // Scrolls down just enough that the selected row is the last one shown.
      this.top = this.selected - this.visibleRows() + 1;
    }
    // When fewer rows exist than fit, size - visibleRows is negative and top becomes 0.
    this.top = Math.max(0, Math.min(this.top, this.rows.size() - this.visibleRows()));
  }

  public void moveUp() {
    this.moveTo(this.selected - 1);
  }

  public void moveDown() {
    this.moveTo(this.selected + 1);
  }

  public void pageUp() {
    this.moveTo(this.selected - this.visibleRows());
    this.canvas.repaint();
  }

  public void pageDown() {
    this.moveTo(this.selected + this.visibleRows());
    this.canvas.repaint();
  }

  public void jumpTop() {
    this.moveTo(0);
    this.canvas.repaint();
  }

  public void jumpBottom() {
    this.moveTo(this.rows.size() - 1);
    this.canvas.repaint();
  }

  // Presence tiles: 8 online, 9 away, 10 busy, 11 offline.
  private static int presenceTile(int presence) {
    return presence == 1 ? 8 : presence == 4 ? 9 : presence == 3 ? 10 : 11;
  }

  public synchronized void paint(Graphics g) {
    int rowHeight = this.rowHeight();
    int y = ChatCanvas.listTop + 2;
    g.setFont(ChatCanvas.smallFont);
    for (int i = this.top; i < this.rows.size() && i < this.top + this.visibleRows(); i++) {
      Contact row = (Contact) this.rows.elementAt(i);
      if (i == this.selected) {
        g.setColor(188, 212, 246);
        g.fillRect(3, y + 1, ChatCanvas.screenWidth - 6, rowHeight - 1);
      }
      g.setColor(0, 0, 0);
      String text = row.name;
      int x = 18;
      // Kind 0 is a group row: its name with member count and a fold triangle, set 4 pixels
      // further left.
      if (row.kind == 0) {
        text = row.groupName + " (" + row.memberCount + ")";
        x = 14;
        if (row.collapsed) {
          ChatCanvas.drawTriangleRight(g, 6, y + rowHeight / 2);
        }
        else {
          ChatCanvas.drawTriangleDown(g, 7, y + rowHeight / 2 + 2);
        }
      }
      else {
        // Other rows get a 12 by 12 tile: the presence tile for kind 1 contacts, tile 40 for the
        // rest.
        g.drawRGB(ChatCanvas.getTileRgb(row.kind == 1 ? presenceTile(row.presence) : 40), 0, 12, 4,
                  y + (rowHeight - 12) / 2, 12, 12, true);
      }
      g.drawString(ChatCanvas.truncateText(text, ChatCanvas.screenWidth - x - 6, g), x, y + 1,
                   Graphics.LEFT | Graphics.TOP);
      y += rowHeight;
    }
    // The arrows show that rows lie above or below the window.
    if (this.top > 0) {
      ChatCanvas.drawTriangleUp(g, ChatCanvas.screenWidth - 8, ChatCanvas.listTop + 4);
    }
    if (this.top + this.visibleRows() < this.rows.size()) {
      ChatCanvas.drawTriangleDown(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 4);
    }
  }
}
