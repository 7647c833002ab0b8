package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Shows a page the server sends for a URL (screens 48, 44 and 46). The page format is text, one
 * element a line, its first character the kind:
 * T the title; t text; i an image, by its URL; l a link, "code|URL|file name|label"; f an input
 * field, "name|label|value"; c a choice field, "name|label|option|option...".
 * Link codes: 0 and 1 open a page (1 names a file), 2 sends the item into the open chat, 4 opens
 * the URL outside the app, and 3 and the other codes upload a photo of that type. The values of
 * the page's fields and choices go with the links that open a page. Images are fetched after the
 * page, one at a time, and kept in the record store named storeName, one record each, so the page
 * takes them from there when it is opened again.
 */
public class ChatLoader {
  public static String storeName = null;
  public static String loadingStatus = "";
  public static byte[] loadedData = null;
  private ChatCanvas canvas;
  private ConnectionManager connection;
  private String title = "";
  /**
   * The page's elements, each split at "|": [0] holds the kind character and the first part.
   */
  private Vector elements = new Vector();
  private Vector values = new Vector();
  private Vector images = new Vector();
  private Vector imageUrls = new Vector();
  /**
   * The laid out lines: {element index, text}, and text null for an image.
   */
  private Vector lines = new Vector();
  private int selected = -1;
  private int top = 0;
  private int choice = 0;
  private int fetching = 0;
  private boolean finished = false;

  public ChatLoader(ChatCanvas canvas, ConnectionManager connection) {
    this.canvas = canvas;
    this.connection = connection;
    // A page opened by its URL names its store after this; one without (a received file) is not cached.
    storeName = null;
  }

  // A new page is on its way: nothing of the last one is shown.
  public void load() {
    loadedData = null;
    ChatCanvas.totalImages = 0;
    ChatCanvas.loadedImages = 0;
    loadingStatus = "Memuat..";
  }

  private static boolean isImage(byte[] data, int start, int length) {
    return length == 0 || (data[start] & 0xFF) == 0x89 || (data[start] & 0xFF) == 0xFF;
  }

  /**
   * The page first, then its images in turn. Bytes that fit neither are dropped.
   */
  public synchronized void onData(byte[] data, int start, int length) {
    boolean image = isImage(data, start, length);
    if (loadedData == null && !image) {
      loadedData = new byte[length];
      System.arraycopy(data, start, loadedData, 0, length);
      this.parse();
      ChatCanvas.totalImages = this.imageUrls.size();
      ChatCanvas.loadedImages = 1;
      ChatCanvas.imageLoadState = 1;
      loadingStatus = "";
      this.fetchImages();
    }
    else if (loadedData != null && image && !this.finished && this.fetching < this.imageUrls.size()) {
      byte[] bytes = new byte[length];
      System.arraycopy(data, start, bytes, 0, length);
      this.store(bytes);
      this.imageLoaded(bytes);
      this.fetchImages();
    }
    this.canvas.repaint();
  }

  private void parse() {
    String text;
    try {
      text = new String(loadedData, "UTF-8");
    }
    catch (Exception e) {
      text = new String(loadedData);
    }
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      if (end > start) {
        String line = text.substring(start, end);
        Vector parts = new Vector();
        int from = 1;
        for (int bar; (bar = line.indexOf('|', from)) != -1; from = bar + 1) {
          parts.addElement(line.substring(from, bar));
        }
        parts.addElement(line.substring(from));
        char kind = line.charAt(0);
        if (kind == 'T') {
          this.title = (String) parts.elementAt(0);
        }
        else {
          parts.insertElementAt(String.valueOf(kind), 0);
          this.elements.addElement(parts);
          // A field starts with its value, a choice with its first option.
          this.values.addElement(kind == 'f' || kind == 'c' ? parts.elementAt(3) : null);
          if (kind == 'i') {
            this.imageUrls.addElement(parts.elementAt(1));
          }
        }
      }
      start = end + 1;
    }
    for (int i = 0; i < this.imageUrls.size(); i++) {
      this.images.addElement(null);
    }
    this.selected = this.nextSelectable(-1, 1);
  }

  // Takes the images the cache holds, and asks the server for the first one it does not.
  private void fetchImages() {
    while (!this.finished && this.fetching < this.imageUrls.size()) {
      byte[] cached = this.cached(this.fetching + 1);
      if (cached == null) {
        this.connection.send((short) 998, (String) this.imageUrls.elementAt(this.fetching), null);
        return;
      }
      this.imageLoaded(cached);
    }
  }

  private void imageLoaded(byte[] bytes) {
    try {
      this.images.setElementAt(Image.createImage(bytes, 0, bytes.length), this.fetching);
    }
    catch (Exception e) {}
    this.fetching++;
    ChatCanvas.loadedImages++;
  }

  private byte[] cached(int record) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      return record <= store.getNumRecords() ? store.getRecord(record) : null;
    }
    catch (Exception e) {
      return null;
    }
    finally {
      ChatCanvas.closeStore(store);
    }
  }

  private void store(byte[] bytes) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      store.addRecord(bytes, 0, bytes.length);
    }
    catch (Exception e) {}
    finally {
      ChatCanvas.closeStore(store);
    }
  }

  private char kind(int element) {
    return ((String) ((Vector) this.elements.elementAt(element)).elementAt(0)).charAt(0);
  }

  private String part(int element, int index) {
    Vector parts = (Vector) this.elements.elementAt(element);
    return index < parts.size() ? (String) parts.elementAt(index) : "";
  }

  private boolean selectable(int element) {
    return this.kind(element) == 'l' || this.kind(element) == 'f' || this.kind(element) == 'c';
  }

  private int nextSelectable(int from, int step) {
    for (int i = from + step; i >= 0 && i < this.elements.size(); i += step) {
      if (this.selectable(i)) {
        return i;
      }
    }
    return -1;
  }

  private String text(int element) {
    switch (this.kind(element)) {
      case 'l':
        return this.part(element, 4);
      case 'f':
        return this.part(element, 2) + ": [" + this.values.elementAt(element) + "]";
      case 'c':
        String value = (String) this.values.elementAt(element);
        if (ChatCanvas.selectionBusy && element == this.selected) {
          value = this.part(element, 3 + this.choice);
        }
        return this.part(element, 2) + ": < " + value + " >";
      default:
        return this.part(element, 1);
    }
  }

  /**
   * Lays the page out into lines once it has come.
   */
  public synchronized void layout(Graphics g) {
    this.lines = new Vector();
    int image = 0;
    for (int i = 0; i < this.elements.size(); i++) {
      if (this.kind(i) == 'i') {
        this.lines.addElement(new Object[] {new Integer(i), new Integer(image++)});
        continue;
      }
      Vector wrapped = ImageUtil.wrap(this.text(i), ChatCanvas.smallFont, ChatCanvas.screenWidth - 8);
      for (int j = 0; j < wrapped.size(); j++) {
        this.lines.addElement(new Object[] {new Integer(i), wrapped.elementAt(j)});
      }
    }
  }

  private int element(int line) {
    return ((Integer) ((Object[]) this.lines.elementAt(line))[0]).intValue();
  }

  private int height(int line) {
    Object content = ((Object[]) this.lines.elementAt(line))[1];
    if (content instanceof Integer) {
      Image image = (Image) this.images.elementAt(((Integer) content).intValue());
      return image == null ? ChatCanvas.lineHeight : image.getHeight() + 2;
    }
    return ChatCanvas.lineHeight;
  }

  private int pageBottom() {
    return ChatCanvas.screenHeight - ChatCanvas.lineHeight - 2;
  }

  // The last line that fits when the page is drawn from line first.
  private int lastVisible(int first) {
    int y = ChatCanvas.listTop;
    int line = first;
    while (line < this.lines.size() && y + this.height(line) <= this.pageBottom()) {
      y += this.height(line++);
    }
    return Math.max(first, line - 1);
  }

  /**
   * Draws the page from its top line, the selected element marked, with the loading status at the
   * bottom. Says whether "Lanjut" applies: whether a link or field is selected.
   */
  public synchronized boolean drawPage(Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
    g.setFont(ChatCanvas.smallFont);
    if (loadedData != null) {
      this.layout(g);
    }
    int y = ChatCanvas.listTop;
    for (int line = this.top; loadedData != null && line < this.lines.size() && y < this.pageBottom(); line++) {
      Object[] content = (Object[]) this.lines.elementAt(line);
      int element = this.element(line);
      if (element == this.selected) {
        g.setColor(188, 212, 246);
        g.fillRect(2, y, ChatCanvas.screenWidth - 4, this.height(line));
      }
      if (content[1] instanceof Integer) {
        Image image = (Image) this.images.elementAt(((Integer) content[1]).intValue());
        if (image != null) {
          g.drawImage(image, 4, y + 1, Graphics.LEFT | Graphics.TOP);
        }
      }
      else {
        g.setColor(this.kind(element) == 'l' ? 0x0000CC : 0);
        g.drawString((String) content[1], 4, y, Graphics.LEFT | Graphics.TOP);
      }
      y += this.height(line);
    }
    ImageUtil.drawTitle(g, this.title, ChatCanvas.listTop, false);
    g.setColor(142, 179, 231);
    g.fillRect(0, this.pageBottom(), ChatCanvas.screenWidth, ChatCanvas.screenHeight - this.pageBottom());
    g.setColor(0, 0, 0);
    g.drawString(loadingStatus, 4, this.pageBottom() + 1, Graphics.LEFT | Graphics.TOP);
    return this.selected != -1;
  }

  // The images still to come are not fetched any more.
  public void finish() {
    this.finished = true;
  }

  private int firstLine(int element) {
    for (int line = 0; line < this.lines.size(); line++) {
      if (this.element(line) == element) {
        return line;
      }
    }
    return 0;
  }

  // Moves the selection to the next element that can be chosen, or the page a line, when none is
  // in view. During a choice, it moves through the options instead.
  private void move(int step) {
    if (ChatCanvas.selectionBusy) {
      int count = ((Vector) this.elements.elementAt(this.selected)).size() - 3;
      this.choice = (this.choice + step + count) % count;
    }
    else {
      int next = this.nextSelectable(this.selected, step);
      int last = this.lastVisible(this.top);
      if (next != -1 && (step > 0 ? this.firstLine(next) <= last + 1 : this.firstLine(next) >= this.top - 1)) {
        this.selected = next;
      }
      else {
        this.top = Math.max(0, Math.min(this.top + step, this.lines.size() - 1));
      }
      int line = this.firstLine(this.selected);
      if (this.selected != -1 && line < this.top) {
        this.top = line;
      }
      while (this.selected != -1 && this.firstLine(this.selected) > this.lastVisible(this.top)) {
        this.top++;
      }
    }
    this.canvas.repaint();
  }

  public synchronized void scrollUp() {
    this.move( -1);
  }

  public synchronized void scrollDown() {
    this.move(1);
  }

  // A screenful up or down; the selection follows into view.
  private void page(int step) {
    if (step > 0) {
      this.top = Math.min(this.lastVisible(this.top) + 1, this.endTop());
    }
    else {
      int end = this.top - 1;
      while (this.top > 0 && this.lastVisible(this.top - 1) >= end) {
        this.top--;
      }
    }
    if (this.selected != -1 && (this.firstLine(this.selected) < this.top ||
                                this.firstLine(this.selected) > this.lastVisible(this.top))) {
      int next = this.nextSelectable(this.element(this.top) - 1, 1);
      this.selected = next != -1 && this.firstLine(next) <= this.lastVisible(this.top) ? next : this.selected;
    }
    this.canvas.repaint();
  }

  public synchronized void pageUp() {
    this.page( -1);
  }

  public synchronized void pageDown() {
    this.page(1);
  }

  // The top and the end of the page.
  public synchronized boolean prevPage() {
    boolean moved = this.top > 0;
    this.top = 0;
    this.selected = this.nextSelectable( -1, 1);
    return moved;
  }

  // The top line that shows the page's end.
  private int endTop() {
    int end = 0;
    while (this.lastVisible(end) < this.lines.size() - 1) {
      end++;
    }
    return end;
  }

  public synchronized boolean nextPage() {
    int end = this.endTop();
    boolean moved = end != this.top;
    this.top = end;
    int last = this.nextSelectable(this.elements.size(), -1);
    this.selected = last != -1 && this.firstLine(last) >= this.top ? last : this.selected;
    return moved;
  }

  /**
   * The selected link as {code, URL, file name}, the values of the page's fields and choices added
   * to a link that opens a page. A field opens the text box (context 47) and a choice starts the
   * selection; both give null.
   */
  public synchronized String[] getSelection() {
    if (this.selected == -1) {
      return null;
    }
    if (this.kind(this.selected) == 'f') {
      this.canvas.showTextInput(this.part(this.selected, 2), (String) this.values.elementAt(this.selected),
                                320, TextField.ANY, 47);
      return null;
    }
    if (this.kind(this.selected) == 'c') {
      // The selection starts at the choice's value.
      ChatCanvas.selectionBusy = true;
      Vector parts = (Vector) this.elements.elementAt(this.selected);
      this.choice = Math.max(0, parts.indexOf(this.values.elementAt(this.selected), 3) - 3);
      return null;
    }
    String code = this.part(this.selected, 1);
    String url = this.part(this.selected, 2);
    if (code.equals("0")) {
      for (int i = 0; i < this.elements.size(); i++) {
        if (this.values.elementAt(i) != null) {
          url += (url.indexOf('?') == -1 ? "?" : url.endsWith("?") || url.endsWith("&") ? "" : "&") +
              this.part(i, 1) + "=" + encode((String) this.values.elementAt(i));
        }
      }
    }
    String filename = this.part(this.selected, 3);
    return new String[] {code, url, filename.length() > 0 ? filename : null};
  }

  private static String encode(String text) {
    StringBuffer out = new StringBuffer();
    byte[] bytes;
    try {
      bytes = text.getBytes("UTF-8");
    }
    catch (Exception e) {
      bytes = text.getBytes();
    }
    for (int i = 0; i < bytes.length; i++) {
      char c = (char) (bytes[i] & 0xFF);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        out.append(c);
      }
      else {
        out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return out.toString();
  }

  // The option moved to during the selection becomes the choice's value.
  public synchronized void endSelection() {
    this.values.setElementAt(this.part(this.selected, 3 + this.choice), this.selected);
  }

  public synchronized void submitInput(String text) {
    this.values.setElementAt(text, this.selected);
  }
}
