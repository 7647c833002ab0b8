/*
 * Finds JPEG and PNG files under every file-system root on a background thread, then lets the user
 * page through their names and load one as an image. run picks its job from state: with 0 it walks
 * the roots recursively and fills files, with 1 it reads the file at selected into photo and
 * selectedData. openSelected sets state to 1 before starting the thread, so that order matters.
 * Key moves all go through select, which acts only in state 0 and works out page from the index.
 * paint shows one of three views: the loaded photo, a page of file names, or statusMessage.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Picks a photo from the phone's files (screen 47), read through JSR-75. State 0 lists the image
 * files a page at a time; 1 reads the chosen one into selectedData and shows it, with
 * statusMessage while it is read.
 */
public class GalleryPicker implements Runnable {
  /**
   * 0 while listing files, 1 once a file was chosen; run and paint branch on it, and nothing in
   * this class sets it back to 0.
   */
  public int state = 0;
  /**
   * Zero-based; the title shows it as page + 1.
   */
  public int page = 0;
  /**
   * Set only after Image.createImage succeeds, so a non-null value means photo is ready to draw
   * too.
   */
  public byte[] selectedData = null;
  /**
   * Shown while files is still null, when no image was found, or with the read error.
   */
  public String statusMessage = "Proses..";
  private ChatCanvas canvas;
  /**
   * Null until the first listing finishes; count treats null as an empty list.
   */
  private Vector files = null;
  private int selected = 0;
  private Image photo = null;

  public GalleryPicker(ChatCanvas canvas) {
    this.canvas = canvas;
  }

  // Lists the files on its own thread; state 0 reads them in, state 1 the chosen one.
  public void start() {
    new Thread(this).start();
  }

  public void run() {
    if (this.state == 0) {
      Vector found = new Vector();
      for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements(); ) {
        this.find("file:///" + roots.nextElement(), found);
      }
      this.files = found;
      // Cleared when files were found, since paint then draws the list instead of this text.
      this.statusMessage = found.isEmpty() ? "Tidak ada foto." : "";
    }
    else {
      this.read((String) this.files.elementAt(this.selected));
    }
    this.canvas.repaint();
  }

  // The JPEG and PNG files in a folder and the folders under it.
  private void find(String url, Vector found) {
    FileConnection folder = null;
    try {
      folder = (FileConnection) Connector.open(url, Connector.READ);
      for (Enumeration names = folder.list(); names.hasMoreElements(); ) {
        String name = (String) names.nextElement();
        String lower = name.toLowerCase();
        // FileConnection.list ends folder names with "/", so those are searched in turn and their
        // paths keep the full URL.
        if (name.endsWith("/")) {
          this.find(url + name, found);
        }
        else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
          found.addElement(url + name);
        }
      }
    }
    catch (Exception e) {}
    finally {
      close(folder);
    }
  }

  private void read(String url) {
    FileConnection file = null;
    try {
      file = (FileConnection) Connector.open(url, Connector.READ);
      byte[] data = new byte[(int) file.fileSize()];
      InputStream in = file.openInputStream();
      // read may return fewer bytes than asked, so done advances by each count until the buffer is
      // full or read returns 0 or -1.
      for (int done = 0, n; done < data.length && (n = in.read(data, done, data.length - done)) > 0; done += n) {}
      in.close();
      // An undecodable file throws here, which leaves selectedData unset and puts the error in
      // statusMessage.
      this.photo = Image.createImage(data, 0, data.length);
      this.selectedData = data;
    }
    catch (Exception e) {
      this.statusMessage = "Gagal membaca: " + e.getMessage();
    }
    finally {
      close(file);
    }
  }

  /**
   * Errors from close are ignored, so a finally block cannot replace the outcome of the read or
   * listing.
   */
  private static void close(FileConnection connection) {
    try {
      if (connection != null) {
        connection.close();
      }
    }
    catch (Exception e) {}
  }

  private int rowHeight() {
    return ChatCanvas.lineHeight + 2;
  }

  private int pageSize() {
    // Rows that fit below the title, keeping one row spare. With screenHeight 320, listTop 20 and
    // row height 16: (320 - 20 - 16) / 16 = 17 rows.
    return (ChatCanvas.screenHeight - ChatCanvas.listTop - this.rowHeight()) / this.rowHeight();
  }

  private int count() {
    return this.files == null ? 0 : this.files.size();
  }

  // Selects a file, kept inside the list, and turns to its page.
  private boolean select(int index) {
    // Clamped first, so moving past either end lands on the first or last file. With no files, min
    // gives -1, max gives 0, and the count check below returns false.
    index = Math.max(0, Math.min(index, this.count() - 1));
    // False means nothing changed, which is how moveLeft and moveRight report that there is no
    // page further.
    if (this.state != 0 || index == this.selected || this.count() == 0) {
      return false;
    }
    this.selected = index;
    // With 17 rows a page, file 35 is on page 35 / 17 = 2.
    this.page = index / this.pageSize();
    this.canvas.repaint();
    return true;
  }

  public void moveUp() {
    this.select(this.selected - 1);
  }

  public void moveDown() {
    this.select(this.selected + 1);
  }

  public boolean moveLeft() {
    // Asks for the first file of the previous page; on page 0 the negative index is clamped to 0.
    return this.select((this.page - 1) * this.pageSize());
  }

  public boolean moveRight() {
    // On the last page the index is clamped to the last file.
    return this.select((this.page + 1) * this.pageSize());
  }

  public void openSelected() {
    if (this.count() > 0) {
      // Must be set before start, since run reads state to choose between listing and reading.
      this.state = 1;
      this.start();
      this.canvas.repaint();
    }
  }

  public void paint(Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
    g.setFont(ChatCanvas.smallFont);
    // While the read is under way, or after it failed, selectedData is null and the last branch
    // shows statusMessage instead.
    if (this.state == 1 && this.selectedData != null) {
      g.drawImage(this.photo, ChatCanvas.screenWidth / 2, (ChatCanvas.screenHeight + ChatCanvas.listTop) / 2,
                  Graphics.HCENTER | Graphics.VCENTER);
    }
    else if (this.state == 0 && this.count() > 0) {
      int y = ChatCanvas.listTop + 2;
      // Only the current page is drawn: from page * pageSize up to the next page's first index or
      // the end of the list.
      for (int i = this.page * this.pageSize(); i < this.count() && i < (this.page + 1) * this.pageSize(); i++) {
        String url = (String) this.files.elementAt(i);
        if (i == this.selected) {
          g.setColor(188, 212, 246);
          g.fillRect(2, y, ChatCanvas.screenWidth - 4, this.rowHeight());
        }
        g.setColor(0, 0, 0);
        g.drawString(ChatCanvas.truncateText(url.substring(url.lastIndexOf('/') + 1), ChatCanvas.screenWidth - 8, g),
                     4, y + 1, Graphics.LEFT | Graphics.TOP);
        y += this.rowHeight();
      }
    }
    else {
      g.setColor(0, 0, 0);
      g.drawString(this.statusMessage, 4, ChatCanvas.listTop + 4, Graphics.LEFT | Graphics.TOP);
    }
    ImageUtil.drawTitle(g, "Gudang " + (this.page + 1), ChatCanvas.listTop, false);
  }
}
