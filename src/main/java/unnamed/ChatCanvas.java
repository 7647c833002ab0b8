/*
 * Runs the client's single full-screen canvas. It draws the screen named by the static
 * currentScreen, overlays the menu or alert named by menuState, rebuilds the soft keys on each
 * paint, and turns commands and key presses into ConnectionManager requests. A thread started by
 * the constructor waits out the splash, builds the views, menus and connection in initUi, and then
 * serves camera calibration, cache clearing and the busy blink. Multi-step flows share the static
 * formContext, which tells the next Next or Back what the open text box, dialog or form step was.
 * Settings, camera results, background and recent rooms persist in record stores, each holding one
 * value as record 1.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is the CommandListener for itself, for the camera form and for every text box it
 * creates, and it is the Runnable for the background thread. Its monitor is shared by the wait
 * calls in run and the notify calls in beginBusy, paint and the menu handlers.
 */
public class ChatCanvas extends Canvas implements CommandListener, Runnable {
  public static int screenWidth;
  public static int screenHeight;
  /**
   * listTop is the y where the list area starts, just under the header band. The constructor sets
   * it once to fontHeight + 4, and listHeight is the rest of the screen. Menus are centred in this
   * area, and the blink repaints only the band above it.
   */
  public static int listTop;
  public static int listHeight;
  /**
   * Queue of incoming contact requests, each a String[]. Element 0 is sent back when accepting or
   * rejecting, and element 1 is opened as a page by "Lihat user". Only the first element is read.
   * paint turns it into the request form when the list or a chat is showing. Access is
   * synchronized on the vector.
   */
  public Vector pendingContacts = new Vector();
  private Main midlet;
  public ContactListView contactList = null;
  public GroupListView groupList = null;
  private CameraCapture cameraCapture = null;
  private ConnectionManager connection = null;
  private ChatLoader chatLoader = null;
  private GalleryPicker galleryPicker = null;
  public Form cameraForm = new Form("Kamera");
  public static int emoticonsEnabled = 1;
  public FormView currentForm = null;
  public FormView secondaryForm = null;
  public ChatView chatView = null;
  public Contact selectedGroup;
  public Contact selectedContact;
  public Vector chatRooms = new Vector();
  /**
   * Files offered to the user, used as a stack. getPendingFile and removePendingFile both work on
   * the last element, so the newest offer is shown and answered first. Every access locks the
   * vector, because both paint and command handling reach it.
   */
  private Vector pendingFiles = new Vector();
  /**
   * Count of outstanding busy periods; blinking stays on while the count is above zero. beginBusy
   * and endBusy change it under this object's lock, and resetBusy sets it to zero. An endBusy
   * without a matching beginBusy leaves it negative until the next reset.
   */
  public int busyCount = 0;
  public static int totalImages = 0;
  public static int loadedImages = 0;
  /**
   * While this is true, run toggles blinkOn every 750 ms and repaints the header band instead of
   * waiting idle.
   */
  public static boolean blinking = false;
  /**
   * True until run has waited out the splash. While it is set, paint draws only the background and
   * "Memuat..". run calls initUi once, when it clears the flag.
   */
  public static boolean showingSplash = true;
  /**
   * Set when camera calibration starts. run then takes one snapshot per pass until calibrationStep
   * passes 8, or until Back on the progress menu clears the flag.
   */
  public static boolean calibrating = false;
  public static boolean cacheClearRequested = false;
  public static int menuMode = 1;
  /**
   * Resolution index, 1 to 8, that run tests next during calibration. The progress text shows it
   * times ten, and 9 marks the end.
   */
  public static int calibrationStep = 1;
  /**
   * Which IM account the account menus, sign-in and profile fields refer to: 85, 86, 87 or 88.
   * connect tries them in that order and sends them as the codes 2, 4, 6 and 3.
   */
  public int imType = 1;
  public static String originalNumber;
  public static boolean accountActivated;
  public static boolean imOption1 = false;
  public static boolean imOption2 = false;
  public static boolean imOption3 = false;
  public static boolean imOption4 = false;
  public static boolean imEnabled85 = false;
  public static boolean imEnabled86 = false;
  public static boolean imEnabled88 = false;
  public static boolean imEnabled87 = false;
  public static boolean showOfflineContacts = false;
  /**
   * Page number of the chat room list. showChatRooms resets it to 1, and the next-page and
   * previous-page entries change it before they send the request.
   */
  public static int roomPage = 1;
  public static String phoneModel = null;
  public static int fixedCameraSize = 0;
  /**
   * Announcement shown after login by onLoginStep. With pendingNoticeType 1 the text in
   * pendingNotice is shown as an alert; otherwise noticeUrl is opened as a page.
   */
  public static String pendingNotice = null;
  public static byte pendingNoticeType = 1;
  /**
   * Info queued for paint. Type 1 text is shown as an Info alert, and any other type is opened as
   * a page URL. paint clears it once handled.
   */
  public static String pendingInfo = null;
  public static byte pendingInfoType = 1;
  public static String pendingText = null;
  public static String pendingTitle = null;
  public static boolean pendingFlag = false;
  private String roomSearch;
  /**
   * Sign-in stage read by Back and by error handling. 0: onLoginStep walks the IM types. 1:
   * automatic connect. 2: the IM menus are used by hand. 3: an IM account is being removed. 4:
   * connect found no type left, or the manual details form was cancelled.
   */
  public int loginState = 0;
  public static boolean selectionBusy = false;
  private static boolean pageHasSelection = false;
  /**
   * Progress of the page held by chatLoader. 0 means waiting, 1 data ready to lay out, 2 images
   * loading, 3 done. paint moves it forward. openPage and accepting a file reset it to 0. Page
   * scrolling keys act only once it is above 1.
   */
  public static int imageLoadState = 0;
  public static Vector roomMembers = new Vector();
  public static Vector publicRooms = new Vector();
  public static Vector imList1 = new Vector();
  public static Vector imList4 = new Vector();
  public static Vector imList6 = new Vector();
  public static Vector imList5 = new Vector();
  public static Vector imList8 = new Vector();
  public static Vector extraList = new Vector();
  /**
   * Pixel cache keyed by Integer. Keys 0 to 41 hold 12 by 12 tiles and key 42 the background. Each
   * value is an int[] of ARGB values in row order, as Image.getRGB returns them.
   */
  public static Hashtable imageCache = new Hashtable();
  public boolean blinkOn = false;
  private Thread uiThread;
  /**
   * Which menu or alert is open; 0 means none. getActiveMenu maps it to a Menu, paint picks the
   * soft keys from it, and Back and Select dispatch on it before they look at the screen.
   */
  private int menuState = 0;
  /**
   * Context of the open text box, dialog or form step. showTextInput and the menu handlers set it.
   * Next and Back read it to decide what the entered text or the confirmed dialog means, so each
   * new flow must set it before opening its input.
   */
  public static int formContext = 0;
  private TextBox inputBox;
  public Display display;
  public static String inputText = "";
  public static String callBackNumber = "";
  private static boolean addToContacts = false;
  private static boolean shareNumber = false;
  /**
   * Screen shown under any menu. paint chooses the view and soft keys from it, and the key and
   * command handlers branch on it. Form screens rebuild currentForm whenever its type differs from
   * this value.
   */
  public static int currentScreen;
  public static String statusText = "";
  public ChatItem profileRecord = null;
  public static boolean customConnection = false;
  public static String pasteUrl = null;
  public static String noticeUrl = null;
  public static String accountUrl = null;
  public static String communityUrl = null;
  public static String profileUrl = null;
  public static String photoUrl = null;
  public static String mailUrl = null;
  public static int resultCode = 0;
  public static Image tileSheet = null;
  /**
   * Scratch array for the tile being cut. A new array is made for each tile and stored in
   * imageCache, so cached tiles never share one.
   */
  private static int[] tileBuffer;
  /**
   * All the store helpers share this field and close it in finally, so they are synchronized on
   * the class and never run at the same time.
   */
  public static RecordStore recordStore = null;
  public static String inputBuffer = null;
  public static int savedColor = 0;
  public static int imageWidth = 0;
  public static int imageHeight = 0;
  /**
   * The fields from here to currentFieldFilled are static scratch for the handlers. selectedEntry
   * and pendingContact hold a chat entry being acted on. The rest are reset and filled by the form
   * validation scan before the form's request is sent.
   */
  private static ContactEntry selectedEntry = null;
  private static Contact pendingContact = null;
  private static String[] pageSelection = null;
  private static String[] acceptedRequest = null;
  private static RecordEnumeration recordEnum = null;
  private static boolean formValid = true;
  private static boolean sharePhone = false;
  private static String usernameValue = null;
  private static String passwordValue = null;
  private static String phoneValue = null;
  private static String destNumber = null;
  private static String originalValue = null;
  private static String roomName = null;
  private static String nickValue = null;
  private static String displayName = null;
  private static String imAddress1 = null;
  private static String imAddress2 = null;
  private static String imAddress3 = null;
  private static String imAddress4 = null;
  private static String serverValue = null;
  private static String portValue = null;
  private static String currentFieldName = null;
  private static String currentFieldValue = null;
  private static boolean currentFieldFilled = false;
  private Command closeCommand;
  private Command optionsCommand;
  private Command writeCommand;
  private Command backCommand;
  private Command selectCommand;
  private Command nextCommand;
  private Command sendCommand;
  private Command editCommand;
  private Command finishCommand;
  private Command exitCommand;
  /**
   * Command that FIRE runs on most screens. paint resets it together with each soft key set, and
   * showTextInput and the write command point it at the text box's Next or Send.
   */
  private Command defaultCommand;
  private Command unblockCommand;
  private Command takeCommand;
  private Command blankCommand;
  private Command okCommand;
  private Command noCommand;
  private Command insertCommand;
  private Command insertIconCommand;
  private Command insertUsernameCommand;
  public Menu mainMenu;
  public Menu groupMenu;
  public Menu settingsMenu;
  public Menu groupPicker;
  public Menu roomMenu;
  public Menu letterMenu;
  public Menu confirmDialog;
  public Menu genericMenu;
  public Menu progressAlert = null;
  public Menu errorAlert = null;
  public Menu infoAlert = null;
  public static String amountLabel = "Jumlah (AUD$)";
  /**
   * A 1 by 1 off-screen Graphics, used to read font metrics before the canvas is ever painted.
   */
  public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
  public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  public int fontHeight = 0;
  /**
   * Row height for text: the small font's height, or its baseline plus 3 when the reported height
   * is 5 or less.
   */
  public static int lineHeight = 0;
  /**
   * Emoticon size read from setting 12, whose first-use default is 12.
   */
  public static int emoticonSize = 12;

  /**
   * The thread is started before the rest of the setup. run first waits while showingSplash is
   * set, so the work in initUi comes after the splash has been painted, or after 10 seconds.
   * Screen size and font metrics are read here into static fields.
   */
  public ChatCanvas(Main midlet) {
    this.midlet = midlet;
    uiThread = new Thread(this);
    uiThread.start();
    display = Display.getDisplay(this.midlet);
    screenWidth = getWidth();
    screenHeight = getHeight();

    // Determine the height of the font.
    measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    fontHeight = measureFontHeight(measureGraphics);

    // Example: a small font with baseline 11 gives fontHeight 11 and listTop 15, and on a 320
    // pixel screen listHeight is 305.
    listTop = fontHeight + 4;
    listHeight = screenHeight - listTop;
    // Some fonts report a height of 5 or less; for those, the baseline plus 3 is used as the line
    // height.
    if (measureGraphics.getFont().getHeight() > 5) {
      lineHeight = measureGraphics.getFont().getHeight();
    }
    else {
      lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
    }

    // The first readSetting(12) on a new device stores and returns 12.
    emoticonSize = ChatCanvas.readSetting(12);
    loadBackgroundImage();
  }

  /**
   * Returns the baseline position when it is above 4, else the full font height. A font with
   * baseline 11 and height 14 gives 11.
   */
  public static int measureFontHeight(Graphics g) {
    return g.getFont().getBaselinePosition() <= 4 ? g.getFont().
        getHeight() : g.getFont().getBaselinePosition();
  }

  /**
   * Builds the background's ARGB array under cache key 42 and records its size in imageWidth and
   * imageHeight. Bytes saved by saveBackgroundBytes win; with none saved, the bundled resource is
   * used. A decode failure leaves the old cache entry and size untouched, so the method can run
   * again after a new background is saved.
   */
  public static void loadBackgroundImage() {
    try {
      byte[] dat;
      Image image;
      if ((dat = loadBackgroundBytes()) != null) {
        image = Image.createImage(dat, 0, dat.length);
      }
      else {
        image = Image.createImage("/k.png");
      }
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
      int[] bg = new int[imageWidth * imageHeight];
      image.getRGB(bg, 0, imageWidth, 0, 0, imageWidth, imageHeight);
      // Key 42 is the slot paint reads while the splash shows. The old array is dropped before the
      // new one is put.
      imageCache.remove(new Integer(42));
      imageCache.put(new Integer(42), bg);
    }
    catch (Exception e) {}
  }

  // Tile 42 is the splash/background image, tiles 0..41 are cut from /j.png.
  public static int[] getTileRgb(int tile) {
    // Cuts a tile on its first request. The sheet is loaded, one 12 by 12 block is copied out, and
    // the sheet is released afterwards, so every new tile reloads it. Tile 42 is never cut here
    // and returns whatever loadBackgroundImage cached. Indexes outside 0 to 42 return null.
    if (tile >= 0 && tile <= 42) {
      if (tile != 42 && imageCache.get(new Integer(tile)) == null) {
        tileSheet = null;
        try {
          tileSheet = Image.createImage("/j.png");
        }
        catch (Exception e) {}
        tileBuffer = new int[144];
        // Tiles run down columns of four: x is tile / 4 times 12, and y is tile % 4 times 12.
        // Example: tile 9 gives x 24 and y 12, the second cell of the third column.
        tileSheet.getRGB(tileBuffer, 0, 12, tile / 4 * 12, tile % 4 * 12, 12, 12);
        imageCache.put(new Integer(tile), tileBuffer);
        tileSheet = null;
      }
      return (int[]) imageCache.get(new Integer(tile));
    }
    return null;
  }

  /**
   * Starts a busy period. The first call after blinking stopped sets blinking and notifies run, so
   * run leaves its idle wait and starts toggling blinkOn. Later calls only raise the count. Pair
   * each call with endBusy.
   */
  public void beginBusy() {
    synchronized (this) {
      this.busyCount++;
      if (!blinking) {
        blinking = true;
        try {
          this.notify();
        }
        catch (Exception e) {}
      }
    }
  }

  /**
   * Ends one busy period. blinking is cleared when the count drops to 0 or below, and run falls
   * back to its idle wait on its next pass.
   */
  public void endBusy() {
    synchronized (this) {
      this.busyCount--;
      if (this.busyCount <= 0) {
        blinking = false;
      }
    }
  }

  /**
   * Clears the count and blinking at once, however many beginBusy calls are still unmatched.
   */
  public void resetBusy() {
    synchronized (this) {
      this.busyCount = 0;
      blinking = false;
    }
  }

  /**
   * Hands incoming page bytes to the current ChatLoader. When none is open, for example after
   * Close set chatLoader to null, the bytes are dropped.
   */
  public void onDataReceived(byte[] data, int dataStart, int dataLen) {
    if (this.chatLoader != null) {
      this.chatLoader.onData(data, dataStart, dataLen);
    }
  }

  /**
   * Sets the open menu id that getActiveMenu, paint and the command handlers read. It does not
   * repaint.
   */
  public void setState(int value) {
    this.menuState = value;
  }

  public int getState() {
    return this.menuState;
  }

  public void openPage(String url, String filename, int screen) {
    // Each page gets a new ChatLoader, so data from onDataReceived goes to the page most recently
    // opened. State 0 shows "Memuat..", and menuState 0 closes any open menu. The request is
    // sent before load() starts.
    imageLoadState = 0;
    this.chatLoader = new ChatLoader(this, this.connection);
    // storeName is static and is set here from the URL by ImageUtil.toKey. Accepting an offered
    // file creates a loader without setting it.
    ChatLoader.storeName = ImageUtil.toKey(url);
    currentScreen = screen;
    this.menuState = 0;
    this.connection.send((short) 998, url, filename);
    this.chatLoader.load();
    this.repaint();
  }

  /**
   * Gives the label for the four IM types 85 to 88 and null for any other value. Account menu
   * titles and progress texts use it.
   */
  public String getImTypeLabel() {
    if (this.imType == 85) {
      return " ";
    }
    if (this.imType == 86) {
      return " ";
    }
    if (this.imType == 87) {
      return " ";
    }
    if (this.imType == 88) {
      return " ";
    }
    return null;
  }

  /**
   * Builds everything that needs the connection and the views; run calls it once, after the
   * splash. groupList comes first because ContactListView takes it, and the menus are built before
   * the connection starts. The start screen is chosen last: the login form (15) when
   * ConnectionManager.hasAccounts is true, otherwise the start form (49). Setting 11 is read into
   * emoticonsEnabled here.
   */
  private void initUi() {
    this.groupList = new GroupListView(this);
    this.contactList = new ContactListView(this, this.groupList);
    this.sendCommand = new Command("Kirim", Command.OK, 1);
    this.optionsCommand = new Command("Pilihan", Command.OK, 1);
    this.selectCommand = new Command("Pilih", Command.OK, 1);
    this.editCommand = new Command("Ubah", Command.OK, 1);
    this.nextCommand = new Command("Lanjut", Command.OK, 1);
    this.finishCommand = new Command("Finish", Command.OK, 1);
    this.unblockCommand = new Command("Lepas blok", Command.OK, 1);
    this.blankCommand = new Command(" ", Command.OK, 1);
    this.takeCommand = new Command("Ambil", Command.OK, 1);
    this.writeCommand = new Command("Tulis", Command.BACK, 1);
    this.closeCommand = new Command("Tutup", Command.BACK, 1);
    this.backCommand = new Command("Kembali", Command.BACK, 1);
    this.exitCommand = new Command("Exit", Command.BACK, 1);
    this.okCommand = new Command("Ok", Command.OK, 1);
    this.noCommand = new Command("No", Command.BACK, 1);
    this.insertCommand = new Command("Masukkan", Command.OK, 1);
    this.insertIconCommand = new Command("Masukkan icon", Command.OK, 1);
    this.insertUsernameCommand = new Command("Masukkan username", Command.OK, 1);
    this.setCommandListener(this);
    buildMainMenus();
    this.cameraForm.addCommand(takeCommand);
    this.cameraForm.addCommand(closeCommand);
    this.cameraForm.setCommandListener(this);
    this.connection = new ConnectionManager(this, this.midlet, this.groupList, this.contactList);
    this.connection.start();
    emoticonsEnabled = ChatCanvas.readSetting(11);
    if (ConnectionManager.hasAccounts()) {
      this.currentForm = new FormView("mig33", 15, null);
      // The saved password is passed only when setting 1 is not 0; otherwise the form gets null
      // for it.
      this.currentForm.setCredentials(ConnectionManager.credentials[0],
                                      (ChatCanvas.readSetting(1) == 0) ?
                                      null : ConnectionManager.credentials[1]);
      currentScreen = 15;
    }
    else {
      this.secondaryForm = new FormView("mig33", 49, null);
      currentScreen = 49;
    }
    this.chatView = new ChatView(this);
  }

  public void buildMainMenus() {
    // setItem at position 0 sets the first entry of the main and group menus each time they are
    // opened.
    this.mainMenu = new Menu(this, 1, "Pilihan", 0);
    this.mainMenu.addItem( -1, "Chat", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, null, (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Buat panggilan", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Kirim SMS", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Ajak teman", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Buku tempelku", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Atur kehadiran", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, null, (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Lihat proses", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Lihat rincian", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "mig33 Community", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Tambah kontak", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Tambah grup", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Hapus kontak", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Pindah ke grup", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, null, (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Profil ku", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Akun ku", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "IM lain", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Pengaturan", (byte) 1, null, -1);
    this.mainMenu.addItem( -1, "Exit", (byte) 1, null, -1);

    this.groupMenu = new Menu(this, 2, "Pilihan", 0);
    this.groupMenu.addItem( -1, "Collapse", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, null, (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Buat panggilan", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Kirim SMS", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Ajak teman", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Buku tempelku", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Atur kehadiran", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, null, (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "mig33 Community", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Tambah kontak", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Tambah grup", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Beri nama grup", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Hapus grup", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, null, (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Profil ku", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Akun ku", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "IM lain", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Pengaturan", (byte) 1, null, -1);
    this.groupMenu.addItem( -1, "Exit", (byte) 1, null, -1);

    this.roomMenu = new Menu(this, 10, "Pilihan", 0);
    this.roomMenu.addItem( -1, "Buka ruang chat", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, null, (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Buat panggilan", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Kirim SMS", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Ajak teman", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Buku tempelku", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Atur kehadiran", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, null, (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "mig33 Community", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Tambah kontak", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Tambah grup", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, null, (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Profil ku", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Akun ku", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "IM lain", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Pengaturan", (byte) 1, null, -1);
    this.roomMenu.addItem( -1, "Exit", (byte) 1, null, -1);

    this.letterMenu = new Menu(this, 39, "Pilihan", 0);
    this.letterMenu.addItem( -1, "Buka surat", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, null, (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Buat panggilan", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Kirim SMS", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Tambah kontak", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Ajak teman", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, null, (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Akun ku", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Buku tempelku", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "mig33 Community", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "IM lain", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, null, (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Tambah grup", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Atur kehadiran", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Pengaturan", (byte) 1, null, -1);
    this.letterMenu.addItem( -1, "Exit", (byte) 1, null, -1);

    // Later setItem calls rely on the positions of these settings entries: 0, 1, 3 and 4. The
    // camera entries get type byte 2 instead of 1 when ImageUtil.hasCamera is false. The
    // connection entry is created with byte 2 and the text HTTP until the settings menu is opened.
    this.settingsMenu = new Menu(this, 3, "Pengaturan", 0);
    this.settingsMenu.addItem( -1, "Simpan sandi", (byte) 1, "ON", -1);
    this.settingsMenu.addItem( -1, "Suara", (byte) 1,
                              (ChatCanvas.readSetting(2) == 1) ?
                              "ON" : "OFF", -1);
    this.settingsMenu.addItem( -1, "Blocked Users", (byte) 1, null, -1);
    this.settingsMenu.addItem( -1, "Arus Conn.", (byte) 2, "HTTP", -1);
    this.settingsMenu.addItem( -1, "Emoticons", (byte) 1,
                              (ChatCanvas.readSetting(11) == 1) ?
                              "ON" : "OFF", -1);
    this.settingsMenu.addItem( -1, "Bersihkan chace", (byte) 1, null, -1);
    this.settingsMenu.addItem( -1, "Pengaturan kamera",
                              (ImageUtil.hasCamera()) ? (byte) 1 : (byte) 2,
                              null, -1);
    this.settingsMenu.addItem( -1, "Uji kamera",
                              (ImageUtil.hasCamera()) ? (byte) 1 : (byte) 2,
                              null, -1);
    this.settingsMenu.addItem( -1, "Tentang mig33", (byte) 1, null, -1);
  }

  /**
   * Paints one frame. During the splash only the background and the loading text are drawn, and
   * the notify lets run end its splash wait. After the splash, pending requests and info are
   * turned into screens first. Then the view for currentScreen is drawn, then the open menu on
   * top, and last the soft keys are rebuilt for the state now in place.
   */
  public void paint(Graphics g) {
    if (showingSplash) {
      // The image is centred. On a 240 by 320 screen, a 100 by 80 image is drawn at (70, 120). The
      // loadBackgroundImage call in the constructor fills tile 42 before this runs.
      g.drawRGB(getTileRgb(42), 0, imageWidth,
                screenWidth / 2 - imageWidth / 2,
                screenHeight / 2 - imageHeight / 2,
                imageWidth, imageHeight, true);
      g.drawString("Memuat..", screenWidth / 2, screenHeight / 2,
                   Graphics.HCENTER | Graphics.TOP);
      synchronized (this) {
        try {
          this.notify();
        }
        catch (Exception e) {}
      }
    }
    else {
      // A waiting contact request interrupts the list or chat screen. The first queued request
      // becomes the request form (screen 8), and any open menu is closed. The request is read here
      // but not removed.
      if (!this.pendingContacts.isEmpty() &&
          (currentScreen == 10 || currentScreen == 6)) {
        synchronized (this.pendingContacts) {
          String[] contactInfo = (String[]) this.pendingContacts.firstElement();
          this.secondaryForm = new FormView("Meminta kontak", 8, contactInfo[0]);
          currentScreen = 8;
          this.setState(0);
        }
      }
      else if (pendingInfo != null && this.display.getCurrent() != this.inputBox) {
        // Pending info waits while the text box is on screen. Type 1 is shown as an Info alert.
        // Any other type is opened as a page, and paint returns at once because openPage has
        // already changed the screen and asked for a repaint.
        if (pendingInfoType != 1) {
          this.openPage(pendingInfo, null, 48);
          pendingInfo = null;
          return;
        }
        this.showAlert(pendingInfo, 43, "Info", 0, currentScreen, 20);
        pendingInfo = null;
      }
      // Screens 10 and 6 draw the list; 44, 46 and 48 the loaded page; 45 the camera; 47 the
      // gallery; 7 the code picker drawn by ChatView. Every other number draws one of the two
      // forms.
      if (currentScreen != 10 && currentScreen != 6) {
        if (currentScreen != 44 && currentScreen != 48 && currentScreen != 46) {
          if (currentScreen == 45) {
            // The camera view is painted only once capture has started, when CameraCapture.state
            // is at least 1.
            if (this.cameraCapture.state >= 1) {
              this.cameraCapture.paint(g);
            }
          }
          else if (currentScreen == 47) {
            this.galleryPicker.paint(g);
          }
          else if (currentScreen == 7) {
            this.chatView.paint(g);
          }
          else {
            // currentForm is rebuilt only when the screen moves to a different form type, so typed
            // values survive repaints. Screens not listed here keep whatever currentForm already
            // holds. The login form (15) is refilled with the saved credentials each time it is
            // rebuilt, and gets the password only when setting 1 is 1.
            if (this.currentForm == null || this.currentForm.type != currentScreen) {
              switch (currentScreen) {
                case 3:
                  this.currentForm = new FormView("Tambah kontak", currentScreen, null);
                  break;
                case 4:
                  this.currentForm = new FormView("Tambah kontak mig33", currentScreen, null);
                  break;
                case 9:
                  this.currentForm = new FormView("Rincian kontak", currentScreen, null);
                  break;
                case 11:
                  this.currentForm = new FormView("bikin ruang chat", currentScreen, null);
                  break;
                case 13:
                  this.currentForm = new FormView("Jenis sambungan", currentScreen, null);
                  break;
                case 14:
                  this.currentForm = new FormView("Lupa rincian", currentScreen, null);
                  break;
                case 15:
                  this.currentForm = new FormView("Login", currentScreen, null);
                  ConnectionManager.hasAccounts();
                  this.currentForm.setCredentials(ConnectionManager.credentials[0],
                                                  (readSetting(1) == 1) ?
                                                  ConnectionManager.credentials[1] : null);
                  break;
                case 17:
                  this.currentForm = new FormView("Buat panggilan", currentScreen, null);
                  break;
                case 22:
                  this.currentForm = new FormView(this.imType == 85 ? " " :
                                                  this.imType == 86 ? " " :
                                                  this.imType == 88 ? " " : " ",
                                                  currentScreen, this.getImTypeLabel());
                  break;
                case 23:
                  this.currentForm = new FormView("Ajak teman", currentScreen, null);
                  break;
                case 30:
                  this.currentForm = new FormView("Pendaftaran", currentScreen, null);
                  break;
                case 34:
                  this.currentForm = new FormView("Cari ruang", currentScreen, null);
                  break;
                case 40:
                  this.currentForm = new FormView("Kirim kode lagi", currentScreen, null);
                  break;
                case 41:
                  this.currentForm = new FormView("Bukti akun", currentScreen, null);
                  break;
                case 42:
                  this.currentForm = new FormView(customConnection ? "Jenis sambungan" : "mig33",
                                                  currentScreen, null);
                  break;
                case 43:
                  this.currentForm = new FormView("Selamat datang di mig33", currentScreen, null);
                  break;
                default:
                  break;
              }
            }
            // secondaryForm is built here for screens 1, 8 and 49. Screens 12, 18, 35 and 36 also
            // paint it below but are never built here, so whoever switches to them must set
            // secondaryForm first.
            if (this.secondaryForm == null || this.secondaryForm.type != currentScreen) {
              if (currentScreen == 8) {
                this.secondaryForm = new FormView("Meminta kontak", currentScreen, " ");
              }
              else if (currentScreen == 1) {
                this.secondaryForm = new FormView("Tentang mig33", currentScreen, null);
              }
              else if (currentScreen == 49) {
                this.secondaryForm = new FormView("mig33", currentScreen, null);
              }
            }
            switch (currentScreen) {
              case 1:
              case 8:
              case 12:
              case 18:
              case 35:
              case 36:
              case 49:
                this.secondaryForm.paint(g);
                break;
              default:
                this.currentForm.paint(g);
                break;
            }
          }
        }
        else {
          // Page progress. State 0 only shows "Memuat..". In state 1 the data is laid out once: it
          // moves to 2 with an image count when there are images, otherwise straight to 3. State 2
          // moves to 3 only when loadedImages exceeds totalImages: with totalImages 3 it shows
          // "Memuat gambar3/3" while loadedImages is 3 and switches at 4. A layout exception also
          // ends in state 3, with "Error loading".
          if (imageLoadState == 0) {
            ChatLoader.loadingStatus = "Memuat..";
          }
          else if (imageLoadState == 1 && ChatLoader.loadedData != null) {
            try {
              this.chatLoader.layout(g);
              if (totalImages > 0) {
                ChatLoader.loadingStatus = "Memuat gambar" + loadedImages + "/" + totalImages;
                imageLoadState = 2;
              }
              else {
                imageLoadState = 3;
              }
            }
            catch (Exception quiet) {
              imageLoadState = 3;
              ChatLoader.loadingStatus = "Error loading";
            }
          }
          else if (imageLoadState == 2) {
            if (loadedImages > totalImages) {
              ChatLoader.loadingStatus = "Pemuatan lengkap";
              imageLoadState = 3;
            }
            else {
              ChatLoader.loadingStatus = "Memuat gambar" + loadedImages + "/" + totalImages;
            }
          }
          // finish is called on every paint while the state is 3, not just once.
          if (imageLoadState == 3) {
            this.chatLoader.finish();
          }
          // pageHasSelection keeps drawPage's result. The page options menu offers "Lanjut" only
          // while it is true.
          pageHasSelection = this.chatLoader.drawPage(g);
        }
      }
      else {
        // List screen. contactList paints first, then a framed white panel fills the area below
        // listTop and drawing is clipped to its inside. With no entry selected (index -1) the
        // group list is drawn; otherwise the selected chat entry draws itself. The frame is drawn
        // after the offer check: darker lines on the top and left, lighter ones on the right and
        // bottom.
        this.contactList.paint(g);
        g.setColor(142, 179, 231);
        g.fillRect(0, listTop, screenWidth, screenHeight - listTop);
        g.setColor(255, 255, 255);
        g.fillRect(2, listTop + 2, screenWidth - 4, listHeight - 4);
        g.setClip(2, listTop + 2, screenWidth - 4, listHeight - 4);
        if (this.contactList.getSelectedIndex() == -1) {
          this.groupList.paint(g);
        }
        else {
          this.contactList.getItemAt(this.contactList.getSelectedIndex()).paint(g);
        }
        // An offered file becomes the "File diterima" prompt (state 37), showing field 4 of the
        // newest offer. The check runs on every list paint, so the prompt keeps coming back until
        // Ok or No removes the offer.
        synchronized (this.pendingFiles) {
          if (!this.pendingFiles.isEmpty()) {
            ChatItem item = this.getPendingFile();
            this.genericMenu = new Menu(this, 37, "File diterima", 0);
            this.genericMenu.setText(item.getField((short) 4));
            this.setState(37);
          }
        }
        g.setColor(51, 85, 153);
        g.drawLine(2, listTop + listHeight - 2, 2, listTop + 2);
        g.drawLine(2, listTop + 2, screenWidth - 2, listTop + 2);
        g.setColor(136, 170, 221);
        g.drawLine(screenWidth - 2, listTop + 2, screenWidth - 2, listTop + listHeight - 2);
        g.drawLine(screenWidth - 2, listTop + listHeight - 2, 2, listTop + listHeight - 2);
      }
      // The open menu is centred in the list area, with a grey copy offset 3 pixels right and down
      // as a shadow. Example: a 200 by 100 menu on a 240 by 320 screen with listTop 15 has its
      // shadow at (23, 120) and sits at (20, 117). The clip is left on the menu's box.
      Menu menu = this.getActiveMenu();
      if (menu != null) {
        g.setColor(160, 160, 160);
        g.fillRect((screenWidth - menu.width) / 2 + 3,
                   (listHeight - menu.height) / 2 + listTop + 3,
                   menu.width,
                   menu.height);
        g.setClip((screenWidth - menu.width) / 2,
                  (listHeight - menu.height) / 2 + listTop,
                  menu.width,
                  menu.height);
        menu.paint(g);
      }
      this.removeCommand(this.selectCommand);
      this.removeCommand(this.optionsCommand);
      this.removeCommand(this.writeCommand);
      this.removeCommand(this.closeCommand);
      this.removeCommand(this.finishCommand);
      this.removeCommand(this.editCommand);
      this.removeCommand(this.nextCommand);
      this.removeCommand(this.exitCommand);
      this.removeCommand(this.backCommand);
      this.removeCommand(this.unblockCommand);
      this.removeCommand(this.blankCommand);
      this.removeCommand(this.takeCommand);
      this.removeCommand(this.okCommand);
      this.removeCommand(this.noCommand);
      this.removeCommand(this.insertCommand);
      // Soft keys are rebuilt on every paint. All are removed first, then the set for the open
      // menu (menuState) is added, or, when no menu is open, the set for currentScreen.
      // defaultCommand is what FIRE triggers in keyPressed.
      if (this.menuState > 0) {
        // States 20, 21, 23, 37 and 40 add their own keys and return, skipping the shared Back
        // added after the switch. State 37 sets no defaultCommand, so FIRE keeps the previous one.
        switch (this.menuState) {
          case 8:
            this.addCommand(this.finishCommand);
            this.defaultCommand = this.finishCommand;
            break;
          case 20:
            this.addCommand(this.nextCommand);
            this.defaultCommand = this.nextCommand;
            return;
          case 21:
          case 23:
          case 40:
            this.addCommand(this.blankCommand);
            this.addCommand(this.backCommand);
            this.defaultCommand = this.backCommand;
            return;
          case 22:
            this.addCommand(this.nextCommand);
            this.defaultCommand = this.nextCommand;
            break;
          case 34:
            this.addCommand(this.unblockCommand);
            this.defaultCommand = this.unblockCommand;
            break;
          case 37:
            this.addCommand(this.okCommand);
            this.addCommand(this.noCommand);
            return;
          default:
            this.addCommand(this.selectCommand);
            this.defaultCommand = this.selectCommand;
            break;
        }
        this.addCommand(this.backCommand);
      }
      else {
        switch (currentScreen) {
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
            this.addCommand(this.blankCommand);
            this.addCommand(this.closeCommand);
            this.defaultCommand = this.closeCommand;
            break;
          case 3:
          case 4:
          case 9:
          case 11:
          case 13:
          case 14:
          case 15:
          case 17:
          case 22:
          case 23:
          case 30:
          case 34:
          case 40:
          case 41:
          case 42:
          case 43:
            // Form screens get Next when the focused item is type 5 and Edit otherwise. Back is
            // added except on 41, 15 and 42. Exit is added on 15, and on 42 when the form has the
            // start title that paint and the start form's Next give it. Screen 42 titled "Jenis
            // sambungan" gets Back instead.
            if (this.currentForm.getItemType(this.currentForm.getFocusIndex()) == 5) {
              this.addCommand(this.nextCommand);
              this.defaultCommand = this.nextCommand;
            }
            else {
              this.addCommand(this.editCommand);
              this.defaultCommand = this.editCommand;
            }
            if (currentScreen != 41 && currentScreen != 15 && currentScreen != 42) {
              this.addCommand(this.backCommand);
            }
            if (currentScreen != 15 &&
                (currentScreen != 42 || !this.currentForm.title.equals("mig33"))) {
              if (currentScreen == 42 && this.currentForm.title.equals("Jenis sambungan")) {
                this.addCommand(this.backCommand);
              }
              break;
            }
            this.addCommand(this.exitCommand);
            break;
          case 6:
            this.addCommand(this.optionsCommand);
            this.addCommand(this.writeCommand);
            this.defaultCommand = this.writeCommand;
            break;
          case 7:
            this.defaultCommand = this.insertCommand;
            this.addCommand(this.insertCommand);
            this.addCommand(this.closeCommand);
            break;
          case 8:
            if (this.secondaryForm.getItemType(this.secondaryForm.getFocusIndex()) == 5) {
              this.addCommand(this.nextCommand);
              this.defaultCommand = this.nextCommand;
              break;
            }
            this.addCommand(this.editCommand);
            this.defaultCommand = this.editCommand;
            break;
          case 10:
            this.addCommand(this.optionsCommand);
            this.defaultCommand = this.optionsCommand;
            break;
          case 44:
          case 46:
          case 48:
            // Page screens. While a page selection is in progress (selectionBusy), Select ends it
            // and Back is shown. Otherwise Options opens the page menu and Close leaves the page.
            if (selectionBusy) {
              this.addCommand(this.selectCommand);
              this.defaultCommand = this.selectCommand;
              this.addCommand(this.backCommand);
              break;
            }
            this.addCommand(this.optionsCommand);
            this.defaultCommand = this.optionsCommand;
            this.addCommand(this.closeCommand);
            break;
          case 45:
            // The camera screen offers Next only in CameraCapture.state 2; Close is shown in every
            // state.
            if (this.cameraCapture.state == 2) {
              this.addCommand(this.nextCommand);
              this.defaultCommand = this.nextCommand;
            }
            this.addCommand(this.closeCommand);
            break;
          case 47:
            // Gallery. In state 0, Next opens the selected item. In other states Next appears only
            // once selectedData holds an image; until then a blank key is shown and FIRE maps to
            // Back.
            if (this.galleryPicker.state == 0) {
              this.addCommand(this.nextCommand);
              this.addCommand(this.closeCommand);
              this.defaultCommand = this.nextCommand;
              break;
            }
            if (this.galleryPicker.selectedData != null) {
              this.addCommand(this.nextCommand);
              this.defaultCommand = this.nextCommand;
            }
            else {
              this.addCommand(this.blankCommand);
              this.defaultCommand = this.backCommand;
            }
            this.addCommand(this.backCommand);
            break;
          case 49:
            this.defaultCommand = this.nextCommand;
            this.addCommand(this.nextCommand);
            this.addCommand(this.exitCommand);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Clears the status text waiting in chatView, which lets sendStatusText send again.
   */
  public void clearInput() {
    this.chatView.pendingStatus = null;
  }

  /**
   * Trims each text and splits it on single spaces into ChatView.words1 and words2; a null text
   * just empties its list. Runs of spaces give empty words: "a  b" becomes "a", "" and "b". Each
   * list is filled under its own lock, so a reader holding that lock never sees a half-built list.
   */
  public void splitWords(String text1, String text2) {
    int start = 0;
    synchronized (ChatView.words1) {
      ChatView.words1.removeAllElements();
      if (text1 != null) {
        String trimmed = text1.trim();
        int space;
        // Each pass takes the text up to the next space, or to the end when none is left, and
        // restarts just past that space.
        for (; start < trimmed.length(); start = space + 1) {
          space = trimmed.indexOf(" ", start);
          if (space == -1) {
            space = trimmed.length();
          }
          ChatView.words1.addElement(trimmed.substring(start, space));
        }
      }
    }
    start = 0;
    synchronized (ChatView.words2) {
      ChatView.words2.removeAllElements();
      if (text2 != null) {
        String trimmed = text2.trim();
        int space;
        for (; start < trimmed.length(); start = space + 1) {
          space = trimmed.indexOf(" ", start);
          if (space == -1) {
            space = trimmed.length();
          }
          ChatView.words2.addElement(trimmed.substring(start, space));
        }
      }
    }
  }

  /**
   * Reads an integer setting stored as decimal text in record 1 of the store for its key. The
   * first read of a key writes its default: 3, 4, 5 and 7 from the matching imEnabled flag; 6, 8,
   * 9, 13 and 14 as 0; 12 as 12; any other key as 1. Key 10 stores nothing and returns -1. On
   * failure the current value is returned; an unknown key fails at once and yields 1. Example: the
   * first readSetting(2) stores "1" and returns 1.
   */
  public static synchronized int readSetting(int setting) {
    int value = 1;
    recordStore = null;
    try {
      switch (setting) {
        case 1:
          recordStore = RecordStore.openRecordStore("Simpan sandi", true);
          break;
        case 2:
          recordStore = RecordStore.openRecordStore("Suara", true);
          break;
        case 3:
          recordStore = RecordStore.openRecordStore(" ", true);
          break;
        case 4:
          recordStore = RecordStore.openRecordStore(" ", true);
          break;
        case 5:
          recordStore = RecordStore.openRecordStore(" ", true);
          break;
        case 6:
          recordStore = RecordStore.openRecordStore("Tapilkan kontak offline", true);
          break;
        case 7:
          recordStore = RecordStore.openRecordStore(" ", true);
          break;
        case 8:
          recordStore = RecordStore.openRecordStore("Pengaturan kamera", true);
          break;
        case 9:
          recordStore = RecordStore.openRecordStore("Kamera kalibrasi", true);
          break;
        case 10:
          recordStore = RecordStore.openRecordStore("TCP", true);
          break;
        case 11:
          recordStore = RecordStore.openRecordStore("Emoticons", true);
          break;
        case 12:
          recordStore = RecordStore.openRecordStore("Emoticon Size", true);
          break;
        case 13:
          recordStore = RecordStore.openRecordStore("Sembunyi", true);
          break;
        case 14:
          recordStore = RecordStore.openRecordStore("Wallpaper", true);
          break;
        default:
          break;
      }
      if (recordStore.getNumRecords() == 0) {
        // First use: store the default for this setting.
        if (setting == 3) {
          value = imEnabled87 ? 1 : 0;
        }
        else if (setting == 4) {
          value = imEnabled85 ? 1 : 0;
        }
        else if (setting == 5) {
          value = imEnabled86 ? 1 : 0;
        }
        else if (setting != 6 && setting != 8 && setting != 9 && setting != 13 && setting != 14) {
          if (setting == 7) {
            value = imEnabled88 ? 1 : 0;
          }
          else {
            if (setting == 10) {
              // Key 10 stays empty until its first write, and the -1 is compared with Main.tcpMode
              // in onLoginStep.
              return -1;
            }
            if (setting == 12) {
              value = 12;
            }
          }
        }
        else {
          value = 0;
        }
        byte[] bytes = String.valueOf(value).getBytes();
        recordStore.addRecord(bytes, 0, bytes.length);
        return value;
      }
      // A record that does not parse as an integer throws and ends in the catch, which returns 1.
      return Integer.parseInt(new String(recordStore.getRecord(1)));
    }
    catch (Exception e) {
      return value;
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Returns the saved background bytes, or null when none were saved or the store fails.
   */
  public static synchronized byte[] loadBackgroundBytes() {
    recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("Latar", true);
      if (recordStore.getNumRecords() == 0) {
        return null;
      }
      return recordStore.getRecord(1);
    }
    catch (Exception e) {
      return null;
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Saves background bytes as record 1, adding it the first time and replacing it after that.
   * Errors, including a null array, are swallowed. loadBackgroundImage must run afterwards for the
   * cached image to change.
   */
  public static synchronized void saveBackgroundBytes(byte[] img) {
    recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("Latar", true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(img, 0, img.length);
      }
      else {
        recordStore.setRecord(1, img, 0, img.length);
      }
    }
    catch (Exception e) {}
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Writes an integer setting as decimal text into record 1. For every key but 10, the record must
   * already exist; readSetting creates it on its first read of that key. Otherwise setRecord
   * throws, the exception is swallowed and nothing is stored. Key 10 adds its record on the first
   * write, because readSetting leaves it empty. Example: writeSetting(2, 0) after a read replaces
   * "1" with "0".
   */
  public static synchronized void writeSetting(int setting, int value) {
    recordStore = null;
    try {
      switch (setting) {
        case 1:
          recordStore = RecordStore.openRecordStore("Simpan sandi", true);
          break;
        case 2:
          recordStore = RecordStore.openRecordStore("Suara", true);
          break;
        case 3:
          recordStore = RecordStore.openRecordStore(" ", true);
          break;
        case 4:
          recordStore = RecordStore.openRecordStore(" ", true);
          break;
        case 5:
          recordStore = RecordStore.openRecordStore(" ", true);
          break;
        case 6:
          recordStore = RecordStore.openRecordStore("Tapilkan kontak offline", true);
          break;
        case 7:
          recordStore = RecordStore.openRecordStore(" ", true);
          break;
        case 8:
          recordStore = RecordStore.openRecordStore("Pengaturan kamera", true);
          break;
        case 9:
          recordStore = RecordStore.openRecordStore("Kamera kalibrasi", true);
          break;
        case 10:
          recordStore = RecordStore.openRecordStore("TCP", true);
          break;
        case 11:
          recordStore = RecordStore.openRecordStore("Emoticons", true);
          break;
        case 12:
          recordStore = RecordStore.openRecordStore("Emoticon Size", true);
          break;
        case 13:
          recordStore = RecordStore.openRecordStore("Sembunyi", true);
          break;
        case 14:
          recordStore = RecordStore.openRecordStore("Wallpaper", true);
          break;
        default:
          break;
      }
      byte[] bytes = String.valueOf(value).getBytes();
      if (setting == 10 && recordStore.getNumRecords() == 0) {
        recordStore.addRecord(bytes, 0, bytes.length);
      }
      else {
        recordStore.setRecord(1, bytes, 0, bytes.length);
      }
    }
    catch (Exception e) {}
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Stores whether a snapshot at a resolution worked, 1 or 0, in a store named after that
   * resolution's query text; key 3, for example, is 288 by 352. The record is added on the first
   * write and replaced later. Keys outside 1 to 8 fail silently.
   */
  public static synchronized void writeCameraSize(int setting, int value) {
    recordStore = null;
    try {
      switch (setting) {
        case 1:
          recordStore = RecordStore.openRecordStore("&width=120&height=160", true);
          break;
        case 2:
          recordStore = RecordStore.openRecordStore("&width=240&height=320", true);
          break;
        case 3:
          recordStore = RecordStore.openRecordStore("&width=288&height=352", true);
          break;
        case 4:
          recordStore = RecordStore.openRecordStore("&width=480&height=640", true);
          break;
        case 5:
          recordStore = RecordStore.openRecordStore("&width=160&height=120", true);
          break;
        case 6:
          recordStore = RecordStore.openRecordStore("&width=320&height=240", true);
          break;
        case 7:
          recordStore = RecordStore.openRecordStore("&width=352&height=288", true);
          break;
        case 8:
          recordStore = RecordStore.openRecordStore("&width=640&height=480", true);
          break;
        default:
          break;
      }
      byte[] bytes = String.valueOf(value).getBytes();
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(bytes, 0, bytes.length);
      }
      else {
        recordStore.setRecord(1, bytes, 0, bytes.length);
      }
    }
    catch (Exception e) {}
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Returns the stored result for a resolution: 0 when never tested, failed or unreadable. The
   * first read stores 0, so later writes replace that record.
   */
  public static synchronized int readCameraSize(int setting) {
    int value = 0;
    recordStore = null;
    try {
      switch (setting) {
        case 1:
          recordStore = RecordStore.openRecordStore("&width=120&height=160", true);
          break;
        case 2:
          recordStore = RecordStore.openRecordStore("&width=240&height=320", true);
          break;
        case 3:
          recordStore = RecordStore.openRecordStore("&width=288&height=352", true);
          break;
        case 4:
          recordStore = RecordStore.openRecordStore("&width=480&height=640", true);
          break;
        case 5:
          recordStore = RecordStore.openRecordStore("&width=160&height=120", true);
          break;
        case 6:
          recordStore = RecordStore.openRecordStore("&width=320&height=240", true);
          break;
        case 7:
          recordStore = RecordStore.openRecordStore("&width=352&height=288", true);
          break;
        case 8:
          recordStore = RecordStore.openRecordStore("&width=640&height=480", true);
          break;
        default:
          break;
      }
      if (recordStore.getNumRecords() == 0) {
        byte[] bytes = String.valueOf(value).getBytes();
        recordStore.addRecord(bytes, 0, bytes.length);
      }
      else {
        value = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    }
    catch (Exception e) {}
    finally {
      closeStore(recordStore);
    }
    return value;
  }

  // Tries a snapshot at the given resolution and remembers whether it worked.
  public boolean captureSnapshot(int setting) {
    // Picks the image capture locator when the phone's model string contains one of three listed
    // names, and the video locator otherwise. phoneModel must be set, or the outer catch returns
    // false. With fixedCameraSize 1, the preview is forced to a fixed size, which is smaller for
    // one listed model.
    Player player = null;
    String param = null;
    try {
      if (phoneModel.indexOf("Nokia5300") != -1 ||
          phoneModel.indexOf("Nokia6233") != -1 ||
          phoneModel.indexOf("Nokia6085") != -1) {
        player = Manager.createPlayer("capture://image");
      }
      else {
        player = Manager.createPlayer("capture://video");
      }
      player.realize();
      VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
      videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
      if (fixedCameraSize == 1) {
        if (phoneModel.indexOf("EricssonW300c") >= 0) {
          videoControl.setDisplaySize(116, 108);
        }
        else {
          videoControl.setDisplaySize(120, 160);
        }
      }
      player.start();
      switch (setting) {
        case 1:
          param = "&width=120&height=160";
          break;
        case 2:
          param = "&width=240&height=320";
          break;
        case 3:
          param = "&width=288&height=352";
          break;
        case 4:
          param = "&width=480&height=640";
          break;
        case 5:
          param = "&width=160&height=120";
          break;
        case 6:
          param = "&width=320&height=240";
          break;
        case 7:
          param = "&width=352&height=288";
          break;
        case 8:
          param = "&width=640&height=480";
          break;
        default:
          break;
      }
      // The result is stored whether the snapshot works (1) or throws (0), and the method still
      // returns true. It returns false only when the player cannot be set up, and then nothing is
      // stored. Keys outside 1 to 8 leave param null and store nothing. The finally block stops
      // and closes any player it created.
      try {
        if (param != null) {
          videoControl.getSnapshot("encoding=jpeg" + param);
          writeCameraSize(setting, 1);
        }
      }
      catch (Exception quiet) {
        writeCameraSize(setting, 0);
      }
    }
    catch (Exception quiet) {
      return false;
    }
    finally {
      if (player != null) {
        try {
          player.stop();
        }
        catch (Exception quiet) {}
        player.close();
      }
    }
    return true;
  }

  /**
   * Reads the server (key 1) or port (key 2) string from record 1. Returns null when nothing was
   * saved, for any other key, or on error.
   */
  public static synchronized String readServerSetting(int setting) {
    recordStore = null;
    try {
      switch (setting) {
        case 1:
          recordStore = RecordStore.openRecordStore("Server", true);
          break;
        case 2:
          recordStore = RecordStore.openRecordStore("Port", true);
          break;
        default:
          break;
      }
      if (recordStore.getNumRecords() == 0) {
        return null;
      }
      return new String(recordStore.getRecord(1));
    }
    catch (Exception e) {
      return null;
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Saves the server or port string as record 1. A null value or any other key fails silently.
   */
  public static synchronized void writeServerSetting(int setting, String value) {
    recordStore = null;
    try {
      switch (setting) {
        case 1:
          recordStore = RecordStore.openRecordStore("Server", true);
          break;
        case 2:
          recordStore = RecordStore.openRecordStore("Port", true);
          break;
        default:
          break;
      }
      byte[] bytes = value.getBytes();
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(bytes, 0, bytes.length);
      }
      else {
        recordStore.setRecord(1, bytes, 0, bytes.length);
      }
    }
    catch (Exception e) {}
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Closes a store if one was opened and ignores errors, so finally blocks can pass a null store.
   */
  public static void closeStore(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception quiet) {}
  }

  /**
   * Adds a room name to the recent-rooms store. A name already stored (exact match by compareTo)
   * ends the call with no change. Otherwise the name is added. Once the store holds 5 records, the
   * last id from the enumeration made before the add is deleted, so a store of 4 stays at 4.
   * Example: with 4 names stored, a fifth is added and one record is removed again.
   */
  public static synchronized void addRecentEntry(String room) {
    recordStore = null;
    recordEnum = null;
    try {
      recordStore = RecordStore.openRecordStore("frms", true);
      recordEnum = recordStore.enumerateRecords(null, null, false);
      // nextRecord is called once per record, so this walks the enumeration exactly once.
      for (int i = 1; i <= recordStore.getNumRecords(); i++) {
        if (room.compareTo(new String(recordEnum.nextRecord())) == 0) {
          return;
        }
      }
      // reset rewinds the enumeration so it can be walked again to find the id to delete.
      recordEnum.reset();
      recordStore.addRecord(room.getBytes(), 0, room.getBytes().length);
      if (recordStore.getNumRecords() >= 5) {
        int lastId = 0;
        while (recordEnum.hasNextElement()) {
          lastId = recordEnum.nextRecordId();
        }
        recordStore.deleteRecord(lastId);
      }
    }
    catch (Exception e) {}
    finally {
      closeStore(recordStore);
      if (recordEnum != null) {
        recordEnum.destroy();
      }
    }
  }

  /**
   * Joins every stored recent room into one string, each prefixed by ";". Two records "lobby" and
   * "music" give ";lobby;music". A missing store (it is opened without create) or any error
   * returns what was gathered so far, "" at worst.
   */
  private static synchronized String joinRecentRooms() {
    String rooms = "";
    recordStore = null;
    recordEnum = null;
    try {
      recordStore = RecordStore.openRecordStore("frms", false);
      recordEnum = recordStore.enumerateRecords(null, null, false);
      while (recordEnum.hasNextElement()) {
        rooms += ";" + new String(recordEnum.nextRecord());
      }
      return rooms;
    }
    catch (Exception e) {
    }
    finally {
      closeStore(recordStore);
      if (recordEnum != null) {
        recordEnum.destroy();
      }
    }
    return rooms;
  }

  /**
   * Shows a message as a menu over the screen currentID. menuID 20 goes into infoAlert and any
   * other id into errorAlert, so getActiveMenu finds it only for 20 and 21, the ids the callers
   * here use. context becomes formContext, which Next on the alert reads. returnState is kept in
   * the menu for Back.
   */
  public void showAlert(String text, int context, String title, int returnState, int currentID,
                        int menuID) {
    formContext = context;
    currentScreen = currentID;
    if (menuID == 20) {
      this.infoAlert = new Menu(this, menuID, title, returnState);
      this.infoAlert.setText(text);
    }
    else {
      this.errorAlert = new Menu(this, menuID, title, returnState);
      this.errorAlert.setText(text);
    }
    this.setState(menuID);
  }

  /**
   * Opens the progress alert (state 23) and brings the canvas to the front, since callers include
   * text box and camera flows. Back on it restores returnState and cancels the pending request.
   * The method is synchronized on this object.
   */
  public synchronized void showProgress(String title, int returnState, String alertText) {
    this.setState(23);
    this.progressAlert = new Menu(this, 23, title, returnState);
    this.progressAlert.setText(alertText);
    this.display.setCurrent(this);
    this.progressAlert.startAnimation();
  }

  /**
   * Builds the account menu (state 24) for the current imType, with the open state as its return
   * state. The last entry gets type byte 1 only when that type's imEnabled flag is set, and 2
   * otherwise. Example: imType 86 with imEnabled86 false gives byte 2.
   */
  public synchronized void buildAccountMenu() {
    boolean enabled = false;
    if (this.imType == 85) {
      if (imEnabled85) {
        enabled = true;
      }
    }
    else if (this.imType == 86) {
      if (imEnabled86) {
        enabled = true;
      }
    }
    else if (this.imType == 87) {
      if (imEnabled87) {
        enabled = true;
      }
    }
    else if (this.imType == 88 && imEnabled88) {
      enabled = true;
    }
    this.genericMenu = new Menu(this, 24, getImTypeLabel(), this.getState());
    this.genericMenu.addItem( -1, "Sign In", (byte) 1, null, -1);
    this.genericMenu.addItem( -1, "Sign Out", (byte) 1, null, -1);
    this.genericMenu.addItem( -1, null, (byte) 1, null, -1);
    this.genericMenu.addItem( -1, "Tambah/Ubah IM", (byte) 1, null, -1);
    this.genericMenu.addItem( -1, " ", enabled ? (byte) 1 : (byte) 2, null, -1);
    this.setState(24);
  }

  /**
   * Lists the four IM types with values 85 to 88. Selecting one sets imType to its value and opens
   * the account menu.
   */
  public void buildImMenu() {
    this.genericMenu = new Menu(this, 27, "IMs", 0);
    this.genericMenu.addItem( -1, " ", (byte) 1, null, 85);
    this.genericMenu.addItem( -1, " ", (byte) 1, null, 86);
    this.genericMenu.addItem( -1, " ", (byte) 1, null, 87);
    this.genericMenu.addItem( -1, " ", (byte) 1, null, 88);
    this.setState(27);
  }

  /**
   * Builds the camera menu (state 36, returning to settings 3). Entry values 0 to 8 equal their
   * positions, so saving getSelectedIndex into setting 8 saves the value. The entry matching
   * setting 8 is starred. Each resolution gets type byte 2 when its stored result is 0, else 1.
   * Example: setting 8 equal to 2 stars "240x320".
   */
  public void buildCameraMenu() {
    int pos = readSetting(8);
    this.genericMenu = new Menu(this, 36, "Pengaturan kamera", 3);
    this.genericMenu.addItem( -1, "Kamera standar", (byte) 1, (pos == 0) ? "*" : null, 0);
    this.genericMenu.addItem( -1, "120x160",
                             (readCameraSize(1) == 0) ? (byte) 2 : (byte) 1,
                             (pos == 1) ? "*" : null, 1);
    this.genericMenu.addItem( -1, "240x320",
                             (readCameraSize(2) == 0) ? (byte) 2 : (byte) 1,
                             (pos == 2) ? "*" : null, 2);
    this.genericMenu.addItem( -1, "288x352",
                             (readCameraSize(3) == 0) ? (byte) 2 : (byte) 1,
                             (pos == 3) ? "*" : null, 3);
    this.genericMenu.addItem( -1, "480x640",
                             (readCameraSize(4) == 0) ? (byte) 2 : (byte) 1,
                             (pos == 4) ? "*" : null, 4);
    this.genericMenu.addItem( -1, "160x120",
                             (readCameraSize(5) == 0) ? (byte) 2 : (byte) 1,
                             (pos == 5) ? "*" : null, 5);
    this.genericMenu.addItem( -1, "320x240",
                             (readCameraSize(6) == 0) ? (byte) 2 : (byte) 1,
                             (pos == 6) ? "*" : null, 6);
    this.genericMenu.addItem( -1, "352x288",
                             (readCameraSize(7) == 0) ? (byte) 2 : (byte) 1,
                             (pos == 7) ? "*" : null, 7);
    this.genericMenu.addItem( -1, "640x480",
                             (readCameraSize(8) == 0) ? (byte) 2 : (byte) 1,
                             (pos == 8) ? "*" : null, 8);
    this.setState(36);
  }

  /**
   * Runs the post-login steps from currentStep onward and stops at the first that applies. Step 0
   * warns when setting 10 holds TCP while HTTP is in use. Step 1 sends an account that is not
   * activated to screen 41. Step 2 shows a pending announcement. Step 3 asks for IM details or
   * connects. Dismissing the step 0 info runs step 1 (formContext 20), and closing the
   * announcement runs step 3 (formContext 14). Example: onLoginStep(2) with no announcement goes
   * straight to step 3.
   */
  public synchronized void onLoginStep(int currentStep) {
    if (currentStep == 0 && readSetting(10) == Main.tcpMode && Main.connectionMode == Main.httpMode) {
      this.showAlert("Koneksimu sekarang dihubungkan melalui HTTP sebagai ganti TCP.",
                     20, "Info", 0, currentScreen, 20);
    }
    else if (currentStep <= 1 && !accountActivated) {
      currentScreen = 41;
      addToContacts = false;
    }
    else if (currentStep <= 2 && (pendingNotice != null || noticeUrl != null)) {
      if (pendingNoticeType == 1) {
        this.showAlert(pendingNotice, 14, "Pengumuman", 0, currentScreen, 20);
      }
      else {
        formContext = 14;
        this.openPage(noticeUrl, null, 48);
      }
    }
    else if (currentStep <= 3) {
      // Step 3 takes the first type, in the order 85, 86, 87, 88, whose setting is 1 but whose
      // imEnabled flag is false. It opens the details form (22) for that type and clears
      // currentForm so paint rebuilds it. When no type qualifies, loginState 1 starts automatic
      // sign-in through connect, beginning at type 85.
      this.imType = 85;
      this.loginState = 0;
      this.setState(0);
      if (readSetting(4) == 1 && !imEnabled85) {
        currentScreen = 22;
        this.currentForm = null;
        this.imType = 85;
      }
      else if (readSetting(5) == 1 && !imEnabled86) {
        currentScreen = 22;
        this.currentForm = null;
        this.imType = 86;
      }
      else if (readSetting(3) == 1 && !imEnabled87) {
        currentScreen = 22;
        this.currentForm = null;
        this.imType = 87;
      }
      else if (readSetting(7) == 1 && !imEnabled88) {
        currentScreen = 22;
        this.currentForm = null;
        this.imType = 88;
      }
      else {
        this.loginState = 1;
        currentScreen = 10;
        this.imType = 85;
        this.connect();
      }
    }
  }

  public synchronized void connect() {
    // The <= tests make a call with imType 85 try 85, 86, 87 and 88 in that order, sending code 2,
    // 4, 6 or 3 for the first type whose setting is 1. A higher imType skips the earlier types.
    // The type tried is kept in imType, so an error can turn its setting off and go on from it.
    // When none qualifies, loginState becomes 4 and the list is shown.
    if (readSetting(4) == 1 && this.imType == 85) {
      showProgress("Sambung", 0, " ");
      this.connection.send((short) 206, 2, 1, showOfflineContacts);
    }
    else if (readSetting(5) == 1 && this.imType <= 86) {
      this.imType = 86;
      showProgress("Sambung", 0, " ");
      this.connection.send((short) 206, 4, 1, showOfflineContacts);
    }
    else if (readSetting(3) == 1 && this.imType <= 87) {
      this.imType = 87;
      showProgress("Sambung", 0, " ");
      this.connection.send((short) 206, 6, 1, showOfflineContacts);
    }
    else if (readSetting(7) == 1 && this.imType <= 88) {
      this.imType = 88;
      showProgress("Sambung", 0, " ");
      this.connection.send((short) 206, 3, 1, showOfflineContacts);
    }
    else {
      this.loginState = 4;
      currentScreen = 10;
      this.setState(0);
    }
  }

  /**
   * Shortens text to fit width and ends it with "...". The prefix grows one character at a time
   * while it is narrower than width minus the width of "...", and keeps at least one character.
   * Example: with width 60 and "..." 9 wide, the loop stops at the first prefix 51 or more wide,
   * and that prefix plus "..." is returned. Text that already fits is returned unchanged.
   */
  public static final String truncateText(String text, int width, Graphics g) {
    if (g.getFont().stringWidth(text) <= width) {
      return text;
    }
    int i = 1;
    while (i < text.length() &&
           g.getFont().stringWidth(text.substring(0, i)) < width - g.getFont().stringWidth("...")) {
      i++;
    }
    return text.substring(0, i).concat("...");
  }

  /**
   * Forwards a selection change to the chat entry list; show is passed through as it is.
   */
  public void setListSelection(int index, int show) {
    this.contactList.setSelection(index, show);
  }

  // Some phones append a NUL to phone-number input.
  private void trimTrailingNull() {
    // Only one trailing character is removed, and only from phone-number boxes.
    if (this.inputBox.getConstraints() == TextField.PHONENUMBER &&
        this.inputBox.getString().length() > 0 &&
        this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\0') {
      this.inputBox.setString(this.inputBox.getString().substring(0,
          this.inputBox.getString().length() - 1));
    }
  }

  /**
   * Builds the chat room menu (state 7) from chatRooms. Each room shows field 1 with "(a/b)" from
   * its numbers 4 and 3 and has value -1. A separator follows, then the more-rooms (1), search (2)
   * and create (3) entries, then any publicRooms entries with their URLs. Select acts on these
   * values. roomPage restarts at 1.
   */
  public void showChatRooms() {
    roomPage = 1;
    this.genericMenu = new Menu(this, 7, "ruang chat", 0);
    for (int i = 0; i < this.chatRooms.size(); i++) {
      ChatItem room = (ChatItem) this.chatRooms.elementAt(i);
      this.genericMenu.addItem(40, room.getField((short) 1), (byte) 1,
                               "(" + room.getNumber((short) 4) + "/" + room.getNumber((short) 3) + ")",
                               -1);
    }
    this.genericMenu.addItem( -1, null, (byte) 1, null, -1);
    this.genericMenu.addItem( -1, "ruang chat selanjutnya", (byte) 1, null, 1);
    this.genericMenu.addItem( -1, "Cari", (byte) 1, null, 2);
    this.genericMenu.addItem( -1, "bikin ruang chat", (byte) 1, null, 3);
    if (publicRooms.size() > 0) {
      for (int i = 0; i < publicRooms.size(); i++) {
        ListItem room = (ListItem) publicRooms.elementAt(i);
        this.genericMenu.addItem( -1, room.text, room.url, (byte) 1, room.value);
      }
    }
    currentScreen = 10;
    this.setState(7);
  }

  /**
   * Fills groupPicker (state 8) with each group's name and id and returns the count. Callers open
   * the picker only when there is more than one group; with one, they take item 0's value
   * directly.
   */
  private int showGroupPicker(String label, int returnState) {
    this.groupPicker = new Menu(this, 8, label, returnState);
    Vector groups = this.groupList.getGroups();
    for (int i = 0; i < groups.size(); i++) {
      this.groupPicker.addItem( -1, ((Contact) groups.elementAt(i)).groupName, (byte) 1, null,
                               ((Contact) groups.elementAt(i)).groupId);
    }
    return this.groupPicker.size();
  }

  /**
   * Builds the options menu (state 29) for the selected chat entry. Type 3 entries get room
   * actions and the roomMembers links. Type 2 entries get add, invite, photo and leave. Other
   * entries get what fits what they hold, plus the link list for their IM type. Link items carry
   * URLs, which Select checks before labels. selectedEntry is cleared again at the end.
   */
  private void showContactMenu() {
    selectedEntry = this.contactList.getItemAt(this.contactList.getSelectedIndex());
    Vector source = null;
    this.setState(29);
    this.genericMenu = new Menu(this, 29, "Pilihan", 0);
    this.genericMenu.addItem( -1, "Lihat profil user", (byte) 1, null, -1);
    if (selectedEntry.getType() == 3) {
      this.genericMenu.addItem( -1, "kujum", (byte) 1, null, -1);
      this.genericMenu.addItem( -1, "nyepak nick", (byte) 1, null, -1);
      this.genericMenu.addItem( -1, "kabur ah..", (byte) 1, null, -1);
      source = roomMembers;
    }
    else if (selectedEntry.getType() == 2) {
      this.genericMenu.addItem( -1, "Tambah ke daftar kontak", (byte) 1, null, -1);
      this.genericMenu.addItem( -1, "ajak teman..", (byte) 1, null, -1);
      this.genericMenu.addItem( -1, "kirim foto", (byte) 1, null, -1);
      this.genericMenu.addItem( -1, "udahan ah,cape", (byte) 1, null, -1);
    }
    else {
      // "Tambah ke daftar kontak" is offered only for entries without a contact id (-1), and
      // invite and block only when an IM user name is known.
      if (selectedEntry.getContactId() == -1) {
        this.genericMenu.addItem( -1, "Tambah ke daftar kontak", (byte) 1, null, -1);
      }
      if (selectedEntry.getImUser() != null) {
        this.genericMenu.addItem( -1, "ajak teman..", (byte) 1, null, -1);
        this.genericMenu.addItem( -1, "Block User", (byte) 1, null, -1);
      }
      this.genericMenu.addItem( -1, "kirim foto", (byte) 1, null, -1);
      this.genericMenu.addItem( -1, "udahan ah,cape", (byte) 1, null, -1);
      // IM types 1, 4, 5, 6 and 8 each have a link list; other types get none.
      switch (selectedEntry.getImType()) {
        case 1:
          source = imList1;
          break;
        case 4:
          source = imList4;
          break;
        case 5:
          source = imList5;
          break;
        case 6:
          source = imList6;
          break;
        case 8:
          source = imList8;
          break;
        default:
          break;
      }
    }
    if (source != null) {
      for (int i = 0; i < source.size(); i++) {
        ListItem item = (ListItem) source.elementAt(i);
        this.genericMenu.addItem( -1, item.text, item.url, (byte) 1, item.value);
      }
    }
    selectedEntry = null;
    this.display.setCurrent(this);
  }

  /**
   * Returns to the menu that belongs to the selected row's kind: kind 0 the group menu (2), 1 the
   * contact menu (1), 3 the room menu (10), 4 the letter menu (39). Other kinds leave menuState as
   * it is.
   */
  private void returnToList() {
    switch (this.groupList.getRow(this.groupList.getSelectedIndex()).kind) {
      case 0:
        setState(2);
        break;
      case 1:
        setState(1);
        break;
      case 3:
        setState(10);
        break;
      case 4:
        setState(39);
        break;
      default:
        break;
    }
  }

  /**
   * Sends a status text only when none is waiting. pendingStatus marks the one in flight until
   * clearInput resets it, and calls made in the meantime are dropped.
   */
  public synchronized void sendStatusText(String statusText) {
    if (this.chatView.pendingStatus == null) {
      this.chatView.pendingStatus = statusText;
      this.connection.send((short) 913, statusText);
    }
  }

  /**
   * True when the current text box holds at least one character; inputBox must exist.
   */
  public boolean hasInput() {
    if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Handles every soft key, matching each command by identity. Back, Select and Next then branch
   * on menuState first, next on whether a text box is showing (using formContext), and last on
   * currentScreen. Some branches call commandAction again with another command to chain steps.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == this.blankCommand) {
      return;
    }
    if (command == this.insertIconCommand) {
      currentScreen = 7;
      this.display.setCurrent(this);
      this.repaint();
    }
    else if (command == this.insertUsernameCommand) {
      // Asks for the member list of the current room (type 3, code 707) or group chat (type 2,
      // code 754), with formContext 44. A name picked in member list menu 33 while formContext is
      // 44 is then appended to the message, and Back from that list returns to the text box.
      currentScreen = 6;
      selectedEntry = this.contactList.getItemAt(this.contactList.getSelectedIndex());
      if (selectedEntry.getType() == 3 || selectedEntry.getType() == 2) {
        formContext = 44;
        this.showProgress("Lihat profil user", 0, "liat orang jalan-jalan");
        if (selectedEntry.getType() == 3) {
          this.connection.send((short) 707, selectedEntry.getRoomName());
        }
        else {
          this.connection.send((short) 754, selectedEntry.getRoomName());
        }
      }
      selectedEntry = null;
    }
    else if (command == this.insertCommand) {
      // The code selected in ChatView is appended to whatever has been typed.
      inputBuffer = this.inputBox.getString();
      if (this.hasInput()) {
        // The code is added with a trailing space, so typing can continue straight after it.
        inputBuffer = inputBuffer.concat(this.chatView.getSelectedCode() + " ");
      }
      else {
        inputBuffer = this.chatView.getSelectedCode() + " ";
      }
      this.inputBox.setString(inputBuffer);
      this.display.setCurrent(this.inputBox);
    }
    else if (command == this.okCommand) {
      // Accepts the newest offered file. A fresh loader is made, page screen 48 is shown, request
      // code 998 is sent with the offer's field 5, and the offer is removed.
      imageLoadState = 0;
      this.chatLoader = new ChatLoader(this, this.connection);
      // The offer in paint, which may run on another thread, cannot come between these lines.
      synchronized (this.pendingFiles) {
        currentScreen = 48;
        this.menuState = 0;
        this.connection.send((short) 998, this.getPendingFile().getField((short) 5));
        this.removePendingFile();
      }
      this.chatLoader.load();
      this.repaint();
    }
    else if (command == this.noCommand) {
      // Declining drops the newest offer and closes the prompt; an older offer, if any, is shown
      // by the next list paint.
      synchronized (this.pendingFiles) {
        this.setState(0);
        this.removePendingFile();
      }
      this.repaint();
    }
    else if (command == this.takeCommand) {
      // Starting capture brings the canvas back to the front, so paint can draw the camera view
      // once state is 1.
      this.cameraCapture.state = 1;
      this.display.setCurrent(this);
      this.cameraCapture.start();
      this.repaint();
    }
    else if (command == this.closeCommand) {
      // Close depends on the screen. Info screens go back to the screen they came from. Page
      // screens cancel the request and drop the loader. Camera and gallery return to the page when
      // a loader exists, else to the chat (6), or to the list (10) when no entry is selected (-1).
      switch (currentScreen) {
        case 1:
          currentScreen = 10;
          this.setState(3);
          break;
        case 7:
          currentScreen = 6;
          this.display.setCurrent(this.inputBox);
          break;
        case 12:
          currentScreen = 11;
          break;
        case 18:
          currentScreen = this.currentForm.type;
          break;
        case 35:
          currentScreen = 34;
          break;
        case 36:
          currentScreen = 30;
          break;
        case 44:
        case 46:
        case 48:
          this.connection.cancelRequest();
          this.chatLoader.finish();
          // formContext 14 marks a login announcement page, so closing it continues the login at
          // step 3.
          if (formContext == 14) {
            formContext = 0;
            this.onLoginStep(3);
          }
          else if (this.contactList.getSelectedIndex() == -1) {
            currentScreen = 10;
          }
          else {
            currentScreen = 6;
          }
          // With chatLoader null, page data that arrives later in onDataReceived is dropped.
          this.chatLoader = null;
          break;
        case 45:
          if (this.chatLoader != null) {
            currentScreen = 48;
          }
          else if (this.contactList.getSelectedIndex() == -1) {
            currentScreen = 10;
          }
          else {
            currentScreen = 6;
          }
          this.display.setCurrent(this);
          this.cameraCapture.cancel();
          this.cameraCapture = null;
          break;
        case 47:
          if (this.chatLoader != null) {
            currentScreen = 48;
          }
          else if (this.contactList.getSelectedIndex() == -1) {
            currentScreen = 10;
          }
          else {
            currentScreen = 6;
          }
          this.galleryPicker = null;
          break;
        default:
          break;
      }
      this.repaint();
    }
    else if (command == this.optionsCommand) {
      // Options on the chat screen opens the entry menu. On the list it opens the menu for the
      // selected row's kind, with the first entry set for that row. A group with no members gets
      // "Expand" with byte 2. A contact at presence 99 gets "Kirim surat" when a mail URL and a
      // username exist; otherwise it gets "Chat" with byte 2.
      if (currentScreen == 6) {
        this.showContactMenu();
      }
      else if (currentScreen == 10) {
        Contact selected = this.groupList.getRow(this.groupList.getSelectedIndex());
        if (selected.kind == 3) {
          this.setState(10);
          this.roomMenu.show();
        }
        else if (selected.kind == 4) {
          this.setState(39);
          this.letterMenu.show();
        }
        else if (selected.kind == 0) {
          if (selected.memberCount == 0) {
            this.groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1, null);
          }
          else {
            this.groupMenu.setItem(0, -1, selected.collapsed ? "Expand" : "Collapse",
                                   (byte) 1, null, -1, null);
          }
          this.setState(2);
          this.groupMenu.show();
        }
        else if (selected.kind == 1) {
          if (selected.presence != 99) {
            this.mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
          }
          else if (mailUrl != null && selected.username != null) {
            this.mainMenu.setItem(0, -1, "Kirim surat", (byte) 1, null, -1, null);
          }
          else {
            this.mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
          }
          this.setState(1);
          this.mainMenu.show();
        }
      }
      else if (currentScreen == 48 || currentScreen == 44 || currentScreen == 46) {
        // The page options menu (state 38) returns to the current state. "Lanjut" is offered only
        // when the last drawPage reported a selection.
        this.genericMenu = new Menu(this, 38, "Pilihan", this.getState());
        if (pageHasSelection) {
          this.genericMenu.addItem( -1, "Lanjut", (byte) 0, null, -1);
        }
        this.genericMenu.addItem( -1, "males tutup aja", (byte) 0, null, -1);
        this.setState(38);
      }
      this.repaint();
    }
    else if (command == this.unblockCommand) {
      // Unblocks the user selected in the blocked users list; the item's label is the name passed
      // to setBlocked.
      this.showProgress("Blocked Users", this.getState(),
                        "Melepas blok" + this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()));
      this.connection.setBlocked(this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()), false);
    }
    else if (command == this.backCommand) {
      // Back with a menu open closes it or steps back by menu id. With a text box open it follows
      // formContext. Otherwise it moves back from the current screen.
      if (this.menuState > 0) {
        switch (this.menuState) {
          case 1:
          case 2:
          case 10:
          case 29:
            this.setState(0);
            break;
          case 3:
          case 9:
          case 25:
          case 27:
            this.returnToList();
            break;
          case 7:
            // The last entry of the room menu decides. After showChatRooms with no public rooms
            // its value is 3, and Back goes to the room options (10). A last value of -1 or above
            // 3 rebuilds the list with showChatRooms instead.
            if (this.genericMenu.getItemValue(this.genericMenu.size() - 1) <= 3 &&
                this.genericMenu.getItemValue(this.genericMenu.size() - 1) != -1) {
              this.setState(10);
            }
            else {
              this.showChatRooms();
            }
            break;
          case 8:
            // Back from the group picker returns to the picker's return state, or closes menus
            // when that value is -1.
            this.setState(this.groupPicker.getReturnState() == -1 ? 0 :
                          this.groupPicker.getReturnState());
            break;
          case 21:
            // An error alert built with return state -1 goes back to login (15) and resets the
            // entry list. Return states 7 and 29 rebuild the menus they name, because those live
            // in genericMenu, which may have been replaced since.
            if (this.errorAlert.getReturnState() == -1) {
              currentScreen = 15;
              this.contactList.reset();
              this.setState(0);
              break;
            }
            this.setState(this.errorAlert.getReturnState());
            if (this.errorAlert.getReturnState() == 7) {
              this.showChatRooms();
            }
            else if (this.errorAlert.getReturnState() == 29) {
              this.showContactMenu();
            }
            // During automatic sign-in (loginState 1), dismissing an error turns off the current
            // type's setting and tries the next type: 85 moves to 86, 86 to 87 and 87 to 88. Type
            // 88 ends on the list.
            if (this.loginState == 1) {
              if (this.imType == 85) {
                this.imType = 86;
                writeSetting(4, 0);
                this.connect();
              }
              else if (this.imType == 86) {
                this.imType = 87;
                writeSetting(5, 0);
                this.connect();
              }
              else if (this.imType == 87) {
                this.imType = 88;
                writeSetting(3, 0);
                this.connect();
              }
              else {
                writeSetting(7, 0);
                currentScreen = 10;
                this.setState(0);
              }
            }
            break;
          case 22:
            // A confirm opened from the account menu (return state 24) rebuilds that menu so its
            // entries are current; any other confirm just restores its return state.
            if (this.confirmDialog.getReturnState() == 24) {
              this.buildAccountMenu();
            }
            else {
              this.setState(this.confirmDialog.getReturnState());
            }
            break;
          case 23:
            // Cancelling a progress alert restores its return state, cancels the pending request
            // and stops the animation.
            this.setState(this.progressAlert.getReturnState());
            this.connection.cancelRequest();
            this.progressAlert.close();
            break;
          case 24:
            // Back from the account menu opens the IM type list and sets loginState 2 for manual
            // use.
            this.loginState = 2;
            this.buildImMenu();
            break;
          case 28:
            // Back from the photo source menu goes to the page when one is open, else back to the
            // entry options.
            if (this.chatLoader != null) {
              currentScreen = 48;
              this.setState(0);
            }
            else {
              this.setState(29);
              this.showContactMenu();
            }
            break;
          case 30:
          case 31:
          case 32:
          case 33:
          case 35:
            // Back from the member or invite lists goes to the entry options, except when a list
            // was opened to insert a name (formContext 44); then the message box comes back.
            if (formContext != 44) {
              this.showContactMenu();
            }
            else {
              this.menuState = 0;
              formContext = 7;
              this.display.setCurrent(this.inputBox);
            }
            break;
          case 34:
            this.setState(3);
            break;
          case 40:
            // calibrating false stops run() from taking further snapshots. Setting 9 stays 0, so
            // calibration runs again the next time it is opened.
            calibrationStep = 9;
            calibrating = false;
            this.setState(3);
            break;
          default:
            // Every other menu id is held in genericMenu, and that menu's own return state is
            // restored.
            this.setState(this.getActiveMenu().getReturnState());
            break;
        }
      }
      else if (this.display.getCurrent() == this.inputBox) {
        // Back in a text box follows formContext. The SMS steps and the add-by-phone steps reopen
        // the previous box with its text and return at once. Other contexts restore a screen or
        // menu and show the canvas again.
        switch (formContext) {
          case 0:
          case 1:
            this.returnToList();
            break;
          case 2:
            // formContext 2 is the phone step of an SMS, so Back reopens the message step with the
            // text kept in inputText.
            this.showTextInput("Pesan SMS:", inputText != null ? inputText : "", 160, TextField.ANY, 1);
            return;
          case 4:
            currentScreen = 3;
            break;
          case 5:
            this.showTextInput("Nomor telepon", "", 320, TextField.PHONENUMBER, 4);
            return;
          case 6:
            currentScreen = 17;
            break;
          case 10:
            this.setState(2);
            break;
          case 13:
            currentScreen = 41;
            break;
          case 15:
            currentScreen = 40;
            break;
          case 38:
            this.showContactMenu();
            break;
          default:
            break;
        }
        this.display.setCurrent(this);
      }
      else if (this.menuState != -1 && currentScreen != 14 &&
               currentScreen != 42 && currentScreen != 30) {
        // Back on a plain screen. Screens 14, 42 and 30, and menuState -1, go to the login
        // screen instead.
        switch (currentScreen) {
          // The call, contact and invite forms go back to the list. The add-by-username form goes
          // back to the add-contact form or to the chat. The details form goes back to the entry
          // options or the list. The room forms go back to the room list.
          case 3:
          case 17:
          case 23:
            this.returnToList();
            currentScreen = 10;
            break;
          case 4:
            if (this.contactList.getSelectedIndex() == -1) {
              currentScreen = 3;
              break;
            }
            currentScreen = 6;
            break;
          case 9:
            if (this.contactList.getSelectedIndex() != -1) {
              this.showContactMenu();
              break;
            }
            this.returnToList();
            currentScreen = 10;
            break;
          case 11:
          case 34:
            this.showChatRooms();
            break;
          case 13:
            currentScreen = 42;
            break;
          case 22:
            // Back on the IM details form. During the login walk (loginState 0), the type's
            // setting is turned off and step 3 carries on with the next type. From the account
            // menu (loginState 2), the form is dropped and the account menu rebuilt.
            if (this.loginState == 0) {
              switch (this.imType) {
                case 85:
                  writeSetting(4, 0);
                  break;
                case 86:
                  writeSetting(5, 0);
                  break;
                case 87:
                  writeSetting(3, 0);
                  break;
                case 88:
                  writeSetting(7, 0);
                  break;
                default:
                  break;
              }
              this.onLoginStep(3);
            }
            else if (this.loginState == 2) {
              this.loginState = 4;
              currentScreen = 10;
              this.buildAccountMenu();
            }
            break;
          case 40:
            currentScreen = 41;
            break;
          case 44:
          case 48:
            selectionBusy = false;
            break;
          case 47:
            // Back on the gallery returns from a chosen image to browsing.
            this.galleryPicker.state = 0;
            this.galleryPicker.selectedData = null;
            this.galleryPicker.statusMessage = "Proses..";
            break;
          default:
            break;
        }
      }
      else {
        // menuState -1, and the screens 14, 42 and 30, fall back to the login screen.
        currentScreen = 15;
        this.setState(0);
      }
      this.repaint();
    }
    else if (command == this.selectCommand) {
      // Select acts on the open menu and ignores separators. When no menu is open or a page
      // selection is in progress, it ends the page selection instead.
      Menu activeMenu = this.getActiveMenu();
      if (activeMenu != null && !selectionBusy) {
        if (!activeMenu.isSeparator(activeMenu.getSelectedIndex())) {
          String label = activeMenu.getItemLabel(activeMenu.getSelectedIndex());
          switch (this.menuState) {
            case 1:
            case 2:
            case 3:
            case 10:
            case 39: {
              // Entries in these menus that carry a URL open it as a page with context appended:
              // the contact menu adds "cid=" and "pres=", the group menu "gid=". Example: contact
              // id 12 at presence 1 opens the URL plus "cid=12&pres=1". Entries without a URL go
              // on to the label dispatch below.
              String openUrl = activeMenu.getItemUrl(activeMenu.getSelectedIndex());
              if (openUrl != null) {
                if (this.menuState == 1) {
                  this.selectedContact = this.groupList.getRow(this.groupList.getSelectedIndex());
                  this.openPage(openUrl + "cid=" + this.selectedContact.id +
                                "&pres=" + this.selectedContact.presence, null, 48);
                }
                else if (this.menuState == 2) {
                  this.selectedGroup = this.groupList.getRow(this.groupList.getSelectedIndex());
                  this.openPage(openUrl + "gid=" + this.selectedGroup.groupId, null, 48);
                }
                else {
                  this.openPage(openUrl, null, 48);
                }
                return;
              }
              break;
            }
            case 7:
              if (this.genericMenu.getItemUrl(this.genericMenu.getSelectedIndex()) != null) {
                String rooms = joinRecentRooms();
                String params = "";
                int start = 0;
                int index = 1;
                // This splits the joined list on ";" into f1, f2, ... parameters. The leading ";"
                // from joinRecentRooms makes the first value empty, so ";a;b" becomes
                // "f1=&f2=a&f3=b". The parameters are appended to the item URL with no separator
                // in between.
                while (rooms != null && start < rooms.length()) {
                  int separator = rooms.indexOf(";", start);
                  if (separator == -1) {
                    separator = rooms.length();
                  }
                  if (params.length() == 0) {
                    params = params + "f" + index + "=" + rooms.substring(start, separator);
                  }
                  else {
                    params = params + "&f" + index + "=" + rooms.substring(start, separator);
                  }
                  start = separator + 1;
                  index++;
                }
                this.openPage(this.genericMenu.getItemUrl(this.genericMenu.getSelectedIndex()) + params,
                              null, 48);
                return;
              }
              // Entries without a URL act by value. -1 joins the room named by the label. 1
              // requests the first page of all rooms. 2 opens the search form and 3 the create
              // form. 4 and 5 fetch the next and previous page of the current search.
              if (this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex()) != -1) {
                if (this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex()) == 1) {
                  this.roomSearch = null;
                  this.showProgress("ruang chat", 0, "Menerima..");
                  this.connection.requestRooms(null, -1, null);
                }
                else if (this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex()) == 2) {
                  currentScreen = 34;
                  this.setState(0);
                }
                else if (this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex()) == 3) {
                  this.roomSearch = null;
                  currentScreen = 11;
                  this.setState(0);
                }
                else if (this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex()) == 4) {
                  this.showProgress("ruang chat", 0, "Menerima..");
                  // roomSearch holds the search term, so paging continues the search. roomPage is
                  // changed before the request.
                  this.connection.requestRooms(this.roomSearch,
                                               ++roomPage, null);
                }
                else if (this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex()) == 5) {
                  this.showProgress("ruang chat", 0, "Menerima..");
                  this.connection.requestRooms(this.roomSearch,
                                               --roomPage, null);
                }
                this.repaint();
              }
              else {
                // Joining first records the room among the recent rooms, then shows progress that
                // returns to the room list (7) and sends join request 703 with the room name.
                this.addRecentEntry(this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()));
                this.showProgress("ruang chat", 7, "mulai jalan-jalan");
                this.connection.send((short) 703,
                                     this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()));
              }
              return;
            case 9:
              // The presence values come from the menu: 1, 4, 3 or 99.
              this.showProgress("Kehadiran", 0, "Ubah kehadiran");
              this.connection.setPresence(this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex()));
              return;
            case 25:
              // Opens the chat with the selected contact over the channel value picked in the Chat
              // menu.
              this.contactList.openChat(this.selectedContact,
                                        this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex()), 1);
              this.repaint();
              return;
            case 27:
              this.imType = this.genericMenu.getItemValue(this.genericMenu.getSelectedIndex());
              this.buildAccountMenu();
              this.repaint();
              return;
            case 28:
              // "Dari kamera" opens the camera form. If CameraCapture fails to start, the canvas
              // comes back with an error, to the page when formContext is 26 and to the chat
              // otherwise. "Dari gudang" starts a GalleryPicker at page 0. "Dari buku" opens
              // photoUrl, first fetching it with info request 6 when it is not known yet.
              if (this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()).equals("Dari kamera")) {
                try {
                  currentScreen = 45;
                  this.menuState = 0;
                  this.cameraForm.deleteAll();
                  this.cameraCapture = new CameraCapture(this);
                  this.display.setCurrent(this.cameraForm);
                }
                catch (Exception e) {
                  this.display.setCurrent(this);
                  if (formContext == 26) {
                    currentScreen = 48;
                  }
                  else {
                    currentScreen = 6;
                  }
                  this.showAlert("Ooops. Sungguh sial kita mendeteksi bahwa telepon mu tidak mendukung " +
                                 "untuk mengambil gambar dari aplikasi itu. Silahkan menghubungi mig33 atau silahkan " +
                                 "hubungi pak Arjuna untuk mengkonfirmasikan." + e.getMessage(),
                                 formContext, "Error", 0, 6, 21);
                  this.repaint();
                }
              }
              else if (this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()).equals("Dari gudang")) {
                currentScreen = 47;
                this.menuState = 0;
                this.galleryPicker = new GalleryPicker(this);
                this.galleryPicker.page = 0;
                this.galleryPicker.start();
                this.repaint();
              }
              else if (this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()).equals("Dari buku")) {
                if (photoUrl == null) {
                  this.showProgress("kirim foto", this.getState(), "Menerima info..");
                  this.connection.requestUserInfo((byte) 6, null);
                }
                else {
                  this.openPage(photoUrl, null, 48);
                  this.repaint();
                }
              }
              return;
            case 29: {
              String contactLabel = this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex());
              // Link items get the entry's identity appended: "roomName=" for room entries,
              // "gcid=" for group chats, "imType=" and "&cid=" for the rest. Example: imType 1
              // with contact id 7 appends "imType=1&cid=7".
              if (this.genericMenu.getItemUrl(this.genericMenu.getSelectedIndex()) != null) {
                selectedEntry = this.contactList.getItemAt(this.contactList.getSelectedIndex());
                String params;
                if (selectedEntry.getType() == 3) {
                  params = "roomName=" + selectedEntry.getRoomName();
                }
                else if (selectedEntry.getType() == 2) {
                  params = "gcid=" + selectedEntry.getRoomName();
                }
                else {
                  params = "imType=" + selectedEntry.getImType() + "&cid=" + selectedEntry.getContactId();
                }
                this.openPage(this.genericMenu.getItemUrl(this.genericMenu.getSelectedIndex()) + params,
                              null, 48);
                return;
              }
              // The profile view asks for the room members (707), the group chat info (754) or the
              // user's info by IM user name. For the first two, formContext is set to 40 before
              // the request goes out.
              if (contactLabel.equals("Lihat profil user")) {
                selectedEntry = this.contactList.getItemAt(this.contactList.getSelectedIndex());
                if (selectedEntry.getType() == 3) {
                  formContext = 40;
                  this.showProgress("Lihat profil user", this.getState(), "liat orang jalan-jalan");
                  this.connection.send((short) 707, selectedEntry.getRoomName());
                }
                else if (selectedEntry.getType() == 2) {
                  formContext = 40;
                  this.showProgress("kumpul kebo", 0, "Menerima info..");
                  this.connection.send((short) 754, selectedEntry.getRoomName());
                }
                else if (selectedEntry.getImUser() != null) {
                  this.showProgress("Lihat proses", this.getState(), "Menerima info..");
                  this.connection.requestUserInfo((byte) 2, selectedEntry.getImUser());
                }
                selectedEntry = null;
              }
              else if (contactLabel.equals("ajak teman..")) {
                // The invite list holds person rows (kind 1) that have a username, are not at
                // presence 99 and are not the logged-in user. It is built under the group list's
                // lock. An empty list shows a warning that returns to the entry options.
                this.genericMenu = new Menu(this, 32, "ajak teman..", 0);
                synchronized (this.groupList) {
                  int count = this.groupList.size();
                  for (int i = 0; i < count; i++) {
                    if (this.groupList.getRow(i).kind == 1 &&
                        this.groupList.getRow(i).username != null &&
                        this.groupList.getRow(i).migPresence != 99 &&
                        !this.groupList.getRow(i).username.equals(ConnectionManager.credentials[0])) {
                      this.genericMenu.addItem( -1, this.groupList.getRow(i).username, (byte) 1, null, -1);
                    }
                  }
                }
                if (this.genericMenu.size() == 0) {
                  this.showAlert("None of your contacts are online.", formContext, "Awas!", 29,
                                 currentScreen, 21);
                }
                else {
                  this.setState(32);
                }
              }
              else if (contactLabel.equals("kujum")) {
                // Both room actions request the member list (707). They differ only in title and
                // in formContext, 41 or 39.
                formContext = 41;
                this.showProgress("kujum", 29, "Menerima..");
                this.connection.send((short) 707,
                                     this.contactList.getItemAt(this.contactList.getSelectedIndex()).getRoomName());
              }
              else if (contactLabel.equals("nyepak nick")) {
                formContext = 39;
                this.showProgress("nyepak nick", 29, "Menerima..");
                this.connection.send((short) 707,
                                     this.contactList.getItemAt(this.contactList.getSelectedIndex()).getRoomName());
              }
              else if (contactLabel.equals("kabur ah..")) {
                this.showProgress("kabur ah..", 0, "Proses..");
                this.connection.send((short) 704,
                                     this.contactList.getItemAt(this.contactList.getSelectedIndex()).getRoomName());
              }
              else if (contactLabel.equals("Tambah ke daftar kontak")) {
                // Adding needs a username. With a known IM user name, the add form (4) opens
                // filled in. Otherwise the group chat info is requested with formContext 42, and a
                // name picked in the list that follows (state 35) opens the form.
                if (this.contactList.getItemAt(this.contactList.getSelectedIndex()).getImUser() != null) {
                  this.currentForm = new FormView("Tambah kontak mig33", 4,
                      this.contactList.getItemAt(this.contactList.getSelectedIndex()).getImUser());
                  currentScreen = 4;
                  this.setState(0);
                }
                else {
                  formContext = 42;
                  this.showProgress("kumpul kebo", 0, "Menerima info..");
                  this.connection.send((short) 754,
                                       this.contactList.getItemAt(this.contactList.getSelectedIndex()).getRoomName());
                }
              }
              else if (contactLabel.equals("Block User")) {
                // Blocking asks for confirmation first; Next on the confirm, with formContext 35,
                // sends the block.
                formContext = 35;
                this.confirmDialog = new Menu(this, 22, "Block User", this.getState());
                this.confirmDialog.setText("yang bener mau ngeblock" +
                    this.contactList.getItemAt(this.contactList.getSelectedIndex()).getImUser() + " ?");
                this.setState(22);
              }
              else if (contactLabel.equals("udahan ah,cape")) {
                // Leaving a group chat (type 2) goes through the server with code 753; other
                // entries are closed locally.
                if (this.contactList.getItemAt(this.contactList.getSelectedIndex()).getType() == 2) {
                  this.showProgress("kabur ah..", 0, "kabur ah..");
                  this.connection.send((short) 753,
                                       this.contactList.getItemAt(this.contactList.getSelectedIndex()).getRoomName());
                }
                else {
                  this.contactList.leave();
                  this.setState(0);
                }
              }
              else if (contactLabel.equals("kirim foto")) {
                this.genericMenu = new Menu(this, 28, "kirim foto", this.getState());
                // formContext -1 marks a photo for the current chat, as opposed to 26 for an
                // upload from a page. Next on the camera or gallery reads it.
                formContext = -1;
                this.genericMenu.addItem( -1, "Dari kamera",
                                         ImageUtil.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                this.genericMenu.addItem( -1, "Dari gudang",
                                         ImageUtil.hasGallery() ? (byte) 1 : (byte) 2, null, -1);
                this.genericMenu.addItem( -1, "Dari buku", (byte) 1, null, -1);
                this.setState(28);
              }
              this.repaint();
              return;
            }
            case 30:
              // Kicks the chosen member from the selected room.
              this.showProgress("nyepak nick", 0, "Meminta nyepak..");
              this.connection.kick(this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()),
                                   this.contactList.getItemAt(this.contactList.getSelectedIndex()).getRoomName());
              return;
            case 31:
              // The first entry opens a box for any username (formContext 38); the other entries
              // open a chat with the chosen name directly.
              if (this.genericMenu.getSelectedIndex() == 0) {
                this.showTextInput("Masukkan username", "", 320, TextField.ANY, 38);
              }
              else {
                // A temporary contact is built from the chosen name, and field 57 holds the name
                // as well.
                pendingContact = new Contact(this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()),
                                             1, 1, 0);
                pendingContact.addField(57, this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()));
                this.contactList.openChat(pendingContact, 1, 1);
                this.setState(0);
                this.repaint();
              }
              return;
            case 32:
              // Invites the chosen user to the entry's room, or, when the entry has no room name,
              // with the entry's IM user.
              this.showProgress("ajak teman..", this.getState(), "mulai nambah dosa...");
              this.connection.invite(
                  this.contactList.getItemAt(this.contactList.getSelectedIndex()).getRoomName() != null ?
                  null : this.contactList.getItemAt(this.contactList.getSelectedIndex()).getImUser(),
                  this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()),
                  this.contactList.getItemAt(this.contactList.getSelectedIndex()).getRoomName());
              return;
            case 33:
              // With formContext 44, the chosen name is appended to the trimmed message and the
              // text box returns in message mode (7). Otherwise the user's info is requested.
              if (formContext == 44) {
                inputText = this.inputBox.getString().trim();
                this.inputBox.setString(inputText + " " +
                                        this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()));
                this.menuState = 0;
                formContext = 7;
                this.display.setCurrent(this.inputBox);
              }
              else {
                this.showProgress("Lihat proses", this.getState(), "Menerima info..");
                this.connection.requestUserInfo((byte) 2,
                                                this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()));
              }
              return;
            case 35:
              // Only the add-contact flow (formContext 42) acts on a chosen name here; any other
              // choice just repaints.
              if (formContext == 42) {
                this.currentForm = new FormView("Tambah kontak mig33", 4,
                    this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()));
                currentScreen = 4;
                this.setState(0);
              }
              this.repaint();
              return;
            case 36:
              writeSetting(8, this.genericMenu.getSelectedIndex());
              this.setState(this.genericMenu.getReturnState());
              this.repaint();
              return;
            case 38:
              // Either close entry leaves the page for the list and drops the loader. "Lanjut"
              // closes the menu and runs Next on the page selection.
              if (!this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()).equals("udahan ah,cape") &&
                  !this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()).equals("males tutup aja")) {
                if (this.genericMenu.getItemLabel(this.genericMenu.getSelectedIndex()).equals("Lanjut")) {
                  this.setState(0);
                  this.commandAction(this.nextCommand, this);
                }
              }
              else {
                currentScreen = 10;
                this.setState(0);
                this.chatLoader = null;
              }
              this.repaint();
              return;
            default:
              break;
          }
          // Label dispatch for entries shared by several menus. "Chat" collects the channels the
          // contact can use now: the own network when the contact has a username and is not at
          // presence 99, then each enabled IM account that is set and not at 99, with the values
          // 4, 6, 8 and 5 in that order. Two or more channels open a channel menu (25); one opens
          // the chat directly; none opens with value 1. Example: only the second IM account
          // available gives value 6.
          if (label.compareTo("Chat") == 0) {
            int option = 1;
            this.selectedContact = this.groupList.getRow(this.groupList.getSelectedIndex());
            this.genericMenu = new Menu(this, 25, "Chat", this.getState());
            if (this.selectedContact.username != null && this.selectedContact.migPresence != 99) {
              this.genericMenu.addItem( -1, "mig33 chat", (byte) 1, null, 1);
            }
            if (imOption1 && this.selectedContact.imAccount1 != null && this.selectedContact.imPresence1 != 99) {
              this.genericMenu.addItem( -1, " ", (byte) 1, null, 4);
              option = 4;
            }
            if (imOption2 && this.selectedContact.imAccount2 != null && this.selectedContact.imPresence2 != 99) {
              this.genericMenu.addItem( -1, " ", (byte) 1, null, 6);
              option = 6;
            }
            if (imOption4 && this.selectedContact.imAccount4 != null && this.selectedContact.imPresence4 != 99) {
              this.genericMenu.addItem( -1, " ", (byte) 1, null, 8);
              option = 8;
            }
            if (imOption3 && this.selectedContact.imAccount3 != null && this.selectedContact.imPresence3 != 99) {
              this.genericMenu.addItem( -1, " ", (byte) 1, null, 5);
              option = 5;
            }
            if (this.genericMenu.size() > 1) {
              this.setState(25);
            }
            else {
              this.contactList.openChat(this.selectedContact, option, 1);
            }
            this.repaint();
          }
          else if (label.compareTo("Kirim surat") == 0) {
            this.selectedContact = this.groupList.getRow(this.groupList.getSelectedIndex());
            // The letter box uses formContext 8; Next then sends the text to the contact's
            // username.
            this.showTextInput("Tulis pesan:", null, 320, TextField.ANY, 8);
            this.menuState = 0;
          }
          else if (label.compareTo("Lihat proses") == 0) {
            String user = this.groupList.getRow(this.groupList.getSelectedIndex()).username;
            if (user == null) {
              return;
            }
            this.showProgress("Lihat proses", this.getState(), "Menerima info..");
            this.connection.requestUserInfo((byte) 2, user);
          }
          else {
            // The details form is filled by matching item labels to the contact's fields; items of
            // other types are skipped.
            if (label.compareTo("Lihat rincian") == 0) {
              this.selectedContact = this.groupList.getRow(this.groupList.getSelectedIndex());
              this.currentForm = new FormView("Rincian kontak", 9, null);
              for (int i = 0; i < this.currentForm.getItemCount(); i++) {
                if (this.currentForm.getItemType(i) == 0) {
                  if (this.currentForm.getItemLabel(i).compareTo("Tampilan nama") == 0) {
                    this.currentForm.setItemText(i, this.selectedContact.name);
                  }
                  else if (this.currentForm.getItemLabel(i).compareTo("mig33 Username") == 0 &&
                           this.selectedContact.username != null) {
                    this.currentForm.setItemText(i, this.selectedContact.username);
                  }
                  else if (this.currentForm.getItemLabel(i).compareTo("Nomor telepon") == 0) {
                    this.currentForm.setItemText(i, this.selectedContact.phone);
                  }
                  else if (this.currentForm.getItemLabel(i).compareTo(" ") == 0) {
                    this.currentForm.setItemText(i, this.selectedContact.imAccount1);
                  }
                  else if (this.currentForm.getItemLabel(i).compareTo(" ") == 0) {
                    this.currentForm.setItemText(i, this.selectedContact.imAccount2);
                  }
                  else if (this.currentForm.getItemLabel(i).compareTo(" ") == 0) {
                    this.currentForm.setItemText(i, this.selectedContact.imAccount3);
                  }
                  else if (this.currentForm.getItemLabel(i).compareTo(" ") == 0) {
                    this.currentForm.setItemText(i, this.selectedContact.imAccount4);
                  }
                }
              }
              currentScreen = 9;
              this.setState(0);
              this.repaint();
              return;
            }
            // Sign in and sign out use the same type codes as connect: 85 gives 2, 86 gives 4, 88
            // gives 3 and anything else 6.
            if (label.compareTo("Sign In") == 0) {
              showProgress("Sambung", this.getState(), "Sambung ke" + this.getImTypeLabel());
              this.connection.send((short) 206,
                                   this.imType == 85 ? 2 : this.imType == 86 ? 4 : this.imType == 88 ? 3 : 6,
                                   1, showOfflineContacts);
            }
            else if (label.compareTo("Sign Out") == 0) {
              showProgress("Dc", this.getState(), "Dc dari" + this.getImTypeLabel());
              this.connection.send((short) 302,
                                   this.imType == 85 ? 2 : this.imType == 86 ? 4 : this.imType == 88 ? 3 : 6,
                                   -1, false);
            }
            else if (label.compareTo("Tambah/Ubah IM") == 0) {
              // Editing an IM account needs the profile. Without one it is fetched with code 905.
              // With one, the details form (22) opens with that type's user name and password
              // fields (15/16, 18/19, 24/25 or 21/22), empty when missing.
              this.loginState = 2;
              if (this.profileRecord == null) {
                this.showProgress(" ", this.getState(), "Menerima info..");
                this.connection.send((short) 905);
              }
              else {
                if (this.imType == 85) {
                  this.currentForm = new FormView(" ", 22, " ");
                  this.currentForm.setCredentials(
                      this.profileRecord.getField((short) 15) != null ? this.profileRecord.getField((short) 15) : "",
                      this.profileRecord.getField((short) 16) != null ? this.profileRecord.getField((short) 16) : "");
                }
                else if (this.imType == 86) {
                  this.currentForm = new FormView(" ", 22, " ");
                  this.currentForm.setCredentials(
                      this.profileRecord.getField((short) 18) != null ? this.profileRecord.getField((short) 18) : "",
                      this.profileRecord.getField((short) 19) != null ? this.profileRecord.getField((short) 19) : "");
                }
                else if (this.imType == 87) {
                  this.currentForm = new FormView(" ", 22, " ");
                  this.currentForm.setCredentials(
                      this.profileRecord.getField((short) 24) != null ? this.profileRecord.getField((short) 24) : "",
                      this.profileRecord.getField((short) 25) != null ? this.profileRecord.getField((short) 25) : "");
                }
                else if (this.imType == 88) {
                  this.currentForm = new FormView(" ", 22, " ");
                  this.currentForm.setCredentials(
                      this.profileRecord.getField((short) 21) != null ? this.profileRecord.getField((short) 21) : "",
                      this.profileRecord.getField((short) 22) != null ? this.profileRecord.getField((short) 22) : "");
                }
                currentScreen = 22;
                this.setState(0);
                this.repaint();
              }
            }
            else if (label.compareTo("Buka ruang chat") == 0) {
              // Opening the room list clears the cached rooms and sends a fresh request with no
              // search.
              this.roomSearch = null;
              this.chatRooms.removeAllElements();
              this.showProgress("ruang chat", 0, "Menerima..");
              // The room list request carries the recently joined rooms from joinRecentRooms.
              this.connection.requestRooms(null, -1, joinRecentRooms());
            }
            else if (label.compareTo("Buka surat") == 0) {
              this.openPage(mailUrl, null, 48);
              this.repaint();
            }
            else if (label.compareTo("Expand") == 0) {
              // Expanding is done under the group list's lock; collapsing also refreshes the list.
              synchronized (this.groupList) {
                this.groupList.setCollapsed(false, this.groupList.getSelectedIndex());
              }
              this.setState(0);
              this.repaint();
            }
            else if (label.compareTo("Collapse") == 0) {
              this.groupList.setCollapsed(true, this.groupList.getSelectedIndex());
              this.groupList.refresh(true);
              this.setState(0);
              this.repaint();
            }
            else if (label.compareTo("Hapus kontak") == 0) {
              // Deleting a contact asks first, and the warning gains a sentence when any IM
              // account is set. Next with formContext 21 sends code 406 with the contact id.
              formContext = 21;
              this.selectedContact = this.groupList.getRow(this.groupList.getSelectedIndex());
              this.confirmDialog = new Menu(this, 22, "Hapus kontak", this.getState());
              this.confirmDialog.setText("Kamu akan menghapus \"" + this.selectedContact.name +
                                         "\" dari daftar kontakmu." +
                                         (this.selectedContact.imAccount1 == null &&
                                          this.selectedContact.imAccount2 == null &&
                                          this.selectedContact.imAccount3 == null &&
                                          this.selectedContact.imAccount4 == null ? "" :
                                          "Ini akan juga menghapus kontak IM dari desktop mu."));
              this.setState(22);
              this.repaint();
            }
            else if (label.compareTo("Hapus grup") == 0) {
              this.selectedGroup = this.groupList.getRow(this.groupList.getSelectedIndex());
              // A group can be deleted only when it has no members and is not the last group;
              // otherwise a warning returns to the group menu (2). Next on the confirm sends code
              // 409.
              if (this.selectedGroup.memberCount == 0) {
                if (this.groupList.getGroups().size() > 1) {
                  formContext = 22;
                  this.confirmDialog = new Menu(this, 22, "Hapus grup", this.getState());
                  this.confirmDialog.setText("Kamu akan menghapus grup \"" + this.selectedGroup.groupName +
                                             "\" dari daftar kontakmu.");
                  this.setState(22);
                }
                else {
                  this.showAlert("Kamu harus punya sedikitnya satu grup.", formContext, "Awas!", 2,
                                 currentScreen, 21);
                }
              }
              else {
                this.showAlert("Grup harus kosong dan harus tidak ada file tersembunyi.", formContext,
                               "Awas!", 2, currentScreen, 21);
              }
              this.repaint();
            }
            else if (label.compareTo("Exit") == 0) {
              // Exit logs out with code 300 first.
              this.showProgress("Logout", 0, "Logging Out...");
              this.connection.send((short) 300);
            }
            else if (label.compareTo("Tentang mig33") == 0) {
              currentScreen = 1;
              this.setState(0);
              this.repaint();
            }
            else if (label.compareTo("Buat panggilan") == 0) {
              // The call form needs an activated account. The destination is filled from a person
              // row's phone and the origin from originalNumber. When the destination was filled,
              // focus moves from the origin field on to the next type 5 item. Without activation,
              // a confirm sets formContext 23 and addToContacts: its Next leads to activation
              // (41), and "Ingat aku nanti" there returns to the list.
              if (accountActivated) {
                boolean isSet = false;
                currentScreen = 17;
                this.setState(0);
                this.currentForm = new FormView("Buat panggilan", 17, null);
                Contact target = this.groupList.getRow(this.groupList.getSelectedIndex());
                for (int i = 0; i < this.currentForm.getItemCount(); i++) {
                  if (this.currentForm.getItemType(i) == 0) {
                    if (this.currentForm.getItemLabel(i) != null &&
                        this.currentForm.getItemLabel(i).equals("Nomor tujuan")) {
                      if (target.kind == 1 && target.phone != null) {
                        this.currentForm.setItemText(i, target.phone);
                        isSet = true;
                      }
                    }
                    else if (this.currentForm.getItemLabel(i) != null &&
                             this.currentForm.getItemLabel(i).equals("Nomor asli")) {
                      this.currentForm.setItemText(i, originalNumber);
                      if (isSet) {
                        for (; this.currentForm.getItemType(i) != 5; i++) {}
                        this.currentForm.setFocusIndex(i);
                      }
                    }
                  }
                }
              }
              else {
                addToContacts = true;
                this.confirmDialog = new Menu(this, 22, "Info", this.getState());
                this.confirmDialog.setText("Kamu harus mengaktipkan akun mu dulu.");
                this.setState(22);
                formContext = 23;
              }
              this.repaint();
            }
            else if (label.compareTo("Tambah kontak") == 0) {
              currentScreen = 3;
              this.setState(0);
              this.repaint();
            }
            else if (label.compareTo("Ajak teman") == 0) {
              currentScreen = 23;
              this.setState(0);
              this.repaint();
            }
            else if (label.compareTo("Buku tempelku") == 0) {
              if (pasteUrl == null) {
                this.showProgress("Buku tempelku", this.getState(), "Menerima info..");
                this.connection.requestUserInfo((byte) 1, null);
              }
              else {
                this.openPage(pasteUrl, null, 48);
                this.repaint();
              }
            }
            else if (label.compareTo("mig33 Community") == 0) {
              if (communityUrl == null) {
                this.showProgress("mig33 Community", this.getState(), "Menerima info..");
                this.connection.requestUserInfo((byte) 5, null);
              }
              else {
                this.openPage(communityUrl, null, 48);
                this.repaint();
              }
            }
            else if (label.compareTo("Tambah grup") != 0 && label.compareTo("Beri nama grup") != 0) {
              // SMS is a two-box flow: message (formContext 1), then phone number (2), filled with
              // the row's phone when the row is a person. It needs an activated account as well.
              if (label.compareTo("Kirim SMS") == 0) {
                if (accountActivated) {
                  formContext = 1;
                  this.selectedContact = null;
                  this.selectedGroup = null;
                  if (this.groupList.getRow(this.groupList.getSelectedIndex()).kind == 1) {
                    this.selectedContact = this.groupList.getRow(this.groupList.getSelectedIndex());
                  }
                  this.setState(0);
                  this.showTextInput("Pesan SMS:", "", 160, TextField.ANY, 1);
                }
                else {
                  addToContacts = true;
                  formContext = 23;
                  this.confirmDialog = new Menu(this, 22, "Info", this.getState());
                  this.confirmDialog.setText("Kamu harus mengaktipkan akun mu dulu.");
                  this.setState(22);
                  this.repaint();
                }
              }
              else if (label.compareTo("Pengaturan") == 0) {
                this.setState(3);
                this.settingsMenu.show();
                // The setItem positions 0, 1, 3 and 4 match the order of the settings entries
                // in buildMainMenus.
                this.settingsMenu.setItem(3, -1, "Arus Conn.", (byte) 2,
                                          Main.connectionMode == Main.httpMode ? "HTTP" : "TCP", -1, null);
                this.repaint();
              }
              else if (label.compareTo("Pindah ke grup") == 0) {
                this.selectedContact = this.groupList.getRow(this.groupList.getSelectedIndex());
                this.showGroupPicker("Tambah ke grup", this.getState());
                this.setState(8);
                this.repaint();
              }
              else if (label.compareTo("Atur kehadiran") == 0) {
                this.genericMenu = new Menu(this, 9, "Kehadiran", 0);
                this.genericMenu.addItem(8, "Online", (byte) 1, null, 1);
                this.genericMenu.addItem(9, "Dijalan", (byte) 1, null, 4);
                this.genericMenu.addItem(10, "Sibuk", (byte) 1, null, 3);
                this.genericMenu.addItem(11, "Seperti offline", (byte) 1, null, 99);
                this.setState(9);
                this.repaint();
              }
              else if (label.compareTo("IM lain") == 0) {
                this.buildImMenu();
                this.repaint();
              }
              else if (label.compareTo("Simpan sandi") == 0) {
                // Each toggle reads the stored value, writes the opposite and shows what is read
                // back, so the label matches the store even when the write fails.
                writeSetting(1, readSetting(1) == 1 ? 0 : 1);
                this.settingsMenu.setItem(0, -1, "Simpan sandi", (byte) 1,
                                          readSetting(1) == 1 ? "ON" : "OFF", -1, null);
                this.setState(3);
                this.repaint();
              }
              else if (label.compareTo("Suara") == 0) {
                writeSetting(2, readSetting(2) == 1 ? 0 : 1);
                this.settingsMenu.setItem(1, -1, "Suara", (byte) 1,
                                          readSetting(2) == 1 ? "ON" : "OFF", -1, null);
                this.setState(3);
                this.repaint();
              }
              else if (label.compareTo("Emoticons") == 0) {
                // Emoticons keep their state in emoticonsEnabled and write it through; the label
                // follows the flag.
                emoticonsEnabled = (emoticonsEnabled == 1) ? 0 : 1;
                writeSetting(11, emoticonsEnabled);
                this.settingsMenu.setItem(4, -1, "Emoticons", (byte) 1,
                                          emoticonsEnabled == 1 ? "ON" : "OFF", -1, null);
                this.setState(3);
                this.repaint();
              }
              else if (label.compareTo("Bersihkan chace") == 0) {
                this.showProgress("Bersihkan chace", this.getState(), "Proses..");
                // run() does the clearing and then closes the progress alert. The notify wakes it
                // from its idle wait.
                cacheClearRequested = true;
                synchronized (this) {
                  try {
                    this.notify();
                  }
                  catch (Exception e) {}
                }
                this.repaint();
              }
              else if (label.compareTo("Akun ku") == 0) {
                if (accountUrl == null) {
                  this.showProgress("Akun ku", this.getState(), "Menerima info..");
                  this.connection.requestUserInfo((byte) 4, null);
                }
                else {
                  this.openPage(accountUrl, null, 48);
                  this.repaint();
                }
              }
              else if (label.compareTo("Profil ku") == 0) {
                if (profileUrl == null) {
                  this.showProgress("Profil ku", this.getState(), "Menerima info..");
                  this.connection.requestUserInfo((byte) 3, null);
                }
                else {
                  this.openPage(profileUrl, null, 48);
                  this.repaint();
                }
              }
              else if (label.compareTo(" ") == 0) {
                // The entry whose label is a single space asks to remove the current IM account.
                // Next on the confirm (formContext 30) clears that account's fields and sends the
                // profile; Back returns to the account menu (24).
                formContext = 30;
                this.confirmDialog = new Menu(this, 22, " ", 24);
                this.confirmDialog.setText("Memindahkan" + this.getImTypeLabel() + "\r\n" +
                                           this.getImTypeLabel() +
                                           " menghubungi seperti halnya rincian login mu untuk messenger itu.");
                this.setState(22);
                this.repaint();
              }
              else if (label.compareTo("Blocked Users") == 0) {
                this.showProgress("Blocked Users", this.getState(), "Menerima..");
                this.connection.requestBlocked();
              }
              else if (label.compareTo("Pengaturan kamera") == 0 || label.compareTo("Uji kamera") == 0) {
                // "Uji kamera" clears setting 9 to force a new calibration; "Pengaturan kamera"
                // calibrates only when setting 9 is 0. Starting sets calibrating and wakes run,
                // and the text starts at 10%.
                if (label.compareTo("Uji kamera") == 0) {
                  writeSetting(9, 0);
                }
                calibrationStep = 1;
                if (readSetting(9) == 0) {
                  // Calibration runs in run(), one resolution per pass.
                  calibrating = true;
                  this.genericMenu = new Menu(this, 40, "Pengaturan kamera", 3);
                  this.genericMenu.setText("Silahkan tunggu.." + calibrationStep * 10 + "%");
                  this.setState(40);
                  synchronized (this) {
                    try {
                      this.notify();
                    }
                    catch (Exception e) {}
                  }
                }
                else {
                  this.buildCameraMenu();
                  this.repaint();
                }
              }
            }
            else {
              // Both group names are typed in a text box: formContext 0 creates a group, 10
              // renames the selected one.
              if (label.compareTo("Tambah grup") == 0) {
                formContext = 0;
              }
              else if (label.compareTo("Beri nama grup") == 0) {
                formContext = 10;
                this.selectedGroup = this.groupList.getRow(this.groupList.getSelectedIndex());
              }
              this.setState(0);
              this.showTextInput(label.equals("Tambah grup") ? "Nama grup" : "Nama grup baru",
                                 "", 320, TextField.ANY, formContext);
            }
          }
        }
      }
      else {
        this.chatLoader.endSelection();
        selectionBusy = false;
        this.repaint();
      }
    }
    else if (command == this.writeCommand) {
      // Opens a new message box for the selected entry each time, with Send as the FIRE target.
      // Group chats and rooms (types 2 and 3) also get the name insertion command.
      formContext = 7;
      this.setState(0);
      this.inputBox = new TextBox("", "", 320, TextField.ANY);
      this.inputBox.addCommand(this.sendCommand);
      this.inputBox.addCommand(this.backCommand);
      this.inputBox.addCommand(this.insertIconCommand);
      if (this.contactList.getItemAt(this.contactList.getSelectedIndex()).getType() == 2 ||
          this.contactList.getItemAt(this.contactList.getSelectedIndex()).getType() == 3) {
        this.inputBox.addCommand(this.insertUsernameCommand);
      }
      this.inputBox.setCommandListener(this);
      this.inputBox.setTitle("Tulis pesan:");
      this.display.setCurrent(this.inputBox);
      this.defaultCommand = this.sendCommand;
    }
    else if (command != this.nextCommand && command != this.sendCommand) {
      // Finish confirms the group picker. On screen 3 it adds a contact by phone and name, on 10
      // it moves the contact, on 4 it adds by username, and on 8 it accepts the request, each with
      // the chosen group id.
      if (command == this.finishCommand) {
        if (currentScreen == 3) {
          if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Nomor telepon")) {
            this.showProgress("Tambah kontak", 8, "Proses..");
            this.connection.addFriend(this.inputBox.getString(), inputText, null, null, null, null, null,
                                      this.groupPicker.getItemValue(this.groupPicker.getSelectedIndex()), false);
          }
        }
        else if (currentScreen == 10) {
          this.showProgress("Pindah ke grup", 8, "Proses..");
          this.connection.moveContact(this.selectedContact.id,
                                      this.groupPicker.getItemValue(this.groupPicker.getSelectedIndex()));
        }
        else if (currentScreen == 4) {
          this.showProgress("Tambah kontak", 0, "Proses..");
          this.connection.addFriend(null, null, inputText, null, null, null, null,
                                    this.groupPicker.getItemValue(this.groupPicker.getSelectedIndex()),
                                    addToContacts);
        }
        else if (currentScreen == 8) {
          String[] request = (String[]) this.pendingContacts.firstElement();
          this.showProgress("Terima kontak", 0, "Proses..");
          this.connection.acceptContact(request[0], addToContacts, shareNumber,
                                        this.groupPicker.getItemValue(this.groupPicker.getSelectedIndex()));
        }
      }
      else if (command == this.editCommand) {
        // Edit on a form. Text items (types 0 and 1) open a text box with the item's label and
        // text, type 6 items toggle their check, and other types do nothing. formContext tells
        // where the text returns to: 11 for details, 9 for login, 25 for IM details, and 50 for
        // the other two screens.
        formContext = 50;
        switch (currentScreen) {
          case 4:
          case 9:
          case 15:
          case 22:
          case 30:
            if (this.currentForm.getItemType(this.currentForm.getFocusIndex()) != 0 &&
                this.currentForm.getItemType(this.currentForm.getFocusIndex()) != 1) {
              if (this.currentForm.getItemType(this.currentForm.getFocusIndex()) == 6) {
                this.currentForm.setItemChecked(this.currentForm.getFocusIndex(),
                    !this.currentForm.isItemChecked(this.currentForm.getFocusIndex()));
                this.repaint();
              }
              break;
            }
            if (currentScreen == 9) {
              formContext = 11;
            }
            else if (currentScreen == 15) {
              formContext = 9;
            }
            else if (currentScreen == 22) {
              formContext = 25;
            }
            // The password field is masked on every form except registration (screen 30), where it
            // is shown as typed.
            this.showTextInput(this.currentForm.getItemLabel(this.currentForm.getFocusIndex()),
                               this.currentForm.getItemText(this.currentForm.getFocusIndex()) != null ?
                               this.currentForm.getItemText(this.currentForm.getFocusIndex()) : "",
                               320,
                               this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Nomor telepon") ? TextField.PHONENUMBER :
                               this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Sandi") &&
                               currentScreen != 30 ? TextField.PASSWORD : TextField.ANY,
                               formContext);
            break;
          case 8:
            this.secondaryForm.setItemChecked(this.secondaryForm.getFocusIndex(),
                !this.secondaryForm.isItemChecked(this.secondaryForm.getFocusIndex()));
            this.repaint();
            break;
          default: {
            // Other forms use formContext 27. Phone input is required on the call (6), resend code
            // (15) and forgotten details (24) forms, and on the invite form's phone field.
            formContext = 27;
            int constraint = TextField.ANY;
            if (currentScreen == 23) {
              if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Nomor telepon")) {
                constraint = TextField.PHONENUMBER;
              }
            }
            else if (currentScreen == 17) {
              formContext = 6;
              constraint = TextField.PHONENUMBER;
            }
            else if (currentScreen == 40) {
              formContext = 15;
              constraint = TextField.PHONENUMBER;
            }
            else if (currentScreen == 14) {
              formContext = 24;
              constraint = TextField.PHONENUMBER;
            }
            else if (currentScreen == 13 &&
                     this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Port")) {
              // The port can only be digits.
              constraint = TextField.NUMERIC;
            }
            this.showTextInput(this.currentForm.getItemLabel(this.currentForm.getFocusIndex()),
                               this.currentForm.getItemText(this.currentForm.getFocusIndex()) != null ?
                               this.currentForm.getItemText(this.currentForm.getFocusIndex()) : "",
                               320, constraint, formContext);
            break;
          }
        }
      }
      else if (command == this.exitCommand) {
        // Exit logs out first, except on the login, connection and start screens (15, 42 and 49),
        // where the app closes at once.
        if (currentScreen != 15 && currentScreen != 42 && currentScreen != 49) {
          this.showProgress("Logout", 0, "Logging Out...");
          this.connection.send((short) 300);
        }
        else {
          this.midlet.exit();
        }
      }
    }
    else if (this.menuState > 0) {
      // Next on an alert or confirm acts on formContext. 14 clears the announcement and continues
      // at step 3. 20 continues at step 1. 21 and 22 delete a contact or group. 35 blocks. 30
      // removes an IM account. 43 returns the info alert to its state.
      switch (formContext) {
        case 12:
        case 16:
          this.setState(0);
          if (formContext == 12) {
            currentScreen = 15;
          }
          break;
        case 14:
          pendingNotice = null;
          this.setState(0);
          formContext = 0;
          this.onLoginStep(3);
          break;
        // The number in the box is sent with code 205 after any trailing NUL is cut.
        case 15:
          if (this.hasInput()) {
            trimTrailingNull();
            this.showProgress("Kirim kode lagi", 0, "Permintaan Pengesahan Kode...");
            this.connection.send((short) 205, this.inputBox.getString());
          }
          return;
        // Unless addToContacts is set, login continues at step 1; with it set, the flag is cleared
        // and the list is shown.
        case 18:
          if (!addToContacts) {
            this.onLoginStep(1);
            break;
          }
          addToContacts = false;
          currentScreen = 10;
          this.setState(0);
          break;
        case 19:
          this.setState(3);
          break;
        case 20:
          this.setState(0);
          this.onLoginStep(1);
          break;
        case 21:
          this.showProgress("Hapus kontak", 0, "Proses..");
          this.connection.send((short) 406, this.selectedContact.id);
          return;
        case 22:
          this.showProgress("Hapus grup", 0, "Proses..");
          this.connection.send((short) 409, this.selectedGroup.groupId);
          return;
        case 23:
          currentScreen = 41;
          this.setState(0);
          break;
        case 29:
          this.showProgress("Buat panggilan", 0, "Meminta telp balik");
          this.connection.requestCallBack(inputText, callBackNumber, 0);
          break;
        case 30:
          // Removing an IM account sends empty user name and password fields for the type, on a
          // new profile record (code 906) when none was loaded.
          this.loginState = 3;
          if (this.profileRecord == null) {
            this.profileRecord = new ChatItem((short) 906);
          }
          if (this.imType == 85) {
            this.showProgress(" ", this.getState(), " ");
            this.profileRecord.addField(new ProfileField((short) 15, ""));
            this.profileRecord.addField(new ProfileField((short) 16, ""));
          }
          else if (this.imType == 86) {
            this.showProgress(" ", this.getState(), " ");
            this.profileRecord.addField(new ProfileField((short) 18, ""));
            this.profileRecord.addField(new ProfileField((short) 19, ""));
          }
          else if (this.imType == 88) {
            this.showProgress(" ", this.getState(), " ");
            this.profileRecord.addField(new ProfileField((short) 21, ""));
            this.profileRecord.addField(new ProfileField((short) 22, ""));
          }
          else if (this.imType == 87) {
            this.showProgress(" ", this.getState(), " ");
            this.profileRecord.addField(new ProfileField((short) 24, ""));
            this.profileRecord.addField(new ProfileField((short) 25, ""));
          }
          this.connection.updateProfile();
          break;
        case 35:
          this.showProgress("Block User", 29, "Proses..");
          this.connection.setBlocked(this.contactList.getItemAt(this.contactList.getSelectedIndex()).getImUser(),
                                     true);
          break;
        case 38:
          if (this.hasInput()) {
            // The username typed in this box opens a chat, lower-cased.
            pendingContact = new Contact(this.inputBox.getString().toLowerCase(), 1, 1, 0);
            pendingContact.addField(57, this.inputBox.getString().toLowerCase());
            this.contactList.openChat(pendingContact, 1, 1);
            this.display.setCurrent(this);
          }
          break;
        case 43:
          this.setState(this.infoAlert.getReturnState());
          break;
        case 46:
          this.setState(0);
          this.commandAction(this.nextCommand, this);
          break;
        default:
          break;
      }
      this.repaint();
    }
    else if (this.display.getCurrent() == this.inputBox) {
      // Next in a text box follows formContext: the steps of the add-contact, SMS, group and
      // letter flows, form field edits, chat messages, codes and page input.
      switch (formContext) {
        case 0:
        case 8:
        case 10:
          // Creating (0) or renaming (10) a group, and sending a letter (8), need text; without it
          // the box stays open.
          if (this.hasInput()) {
            if (formContext == 0) {
              this.showProgress("Tambah grup", 0, "Proses..");
              this.connection.createGroup(this.inputBox.getString());
            }
            else if (formContext == 10) {
              this.showProgress("Perbarui", 0, "Proses..");
              this.connection.renameGroup(this.inputBox.getString(), this.selectedGroup.groupId);
            }
            else if (formContext == 8) {
              this.showProgress("Kirim surat", 0, "Proses..");
              this.connection.sendMessage((short) 9, this.selectedContact.username, this.selectedContact.id,
                                          this.inputBox.getString(), null, (short) 1);
            }
          }
          return;
        case 1:
          // First SMS step: the message is kept in inputText and the phone step opens.
          inputText = this.inputBox.getString();
          this.showTextInput("Nomor telepon",
                             this.selectedContact != null && this.selectedContact.phone != null ?
                             this.selectedContact.phone : "",
                             320, TextField.PHONENUMBER, 2);
          return;
        case 2:
          if (this.hasInput()) {
            trimTrailingNull();
            this.showProgress("SMS", 0, "Pengiriman SMS..");
            this.connection.sendMessage((short) 2, this.inputBox.getString(), -1, inputText, null, (short) 1);
          }
          return;
        case 4:
          if (this.hasInput()) {
            trimTrailingNull();
            inputText = this.inputBox.getString();
            this.showTextInput("Tampilan nama", "", 320, TextField.ANY, 5);
          }
          return;
        case 5:
          // Last step of adding by phone. With more than one group the picker opens; otherwise the
          // contact is added to the only group.
          if (this.showGroupPicker("Tambah ke grup", this.getState()) > 1) {
            this.setState(8);
            break;
          }
          this.showProgress("Tambah kontak", 0, "Proses..");
          this.connection.addFriend(this.inputBox.getString(), inputText, null, null, null, null, null,
                                    this.groupPicker.getItemValue(0), false);
          return;
        case 6:
        case 9:
        case 11:
        case 15:
        case 24:
        case 25:
        case 27:
          // Text edited for a form item is written back to it. A box titled "Username" is
          // lower-cased; other text first has any trailing NUL cut.
          if (this.inputBox.getTitle().equals("Username")) {
            this.currentForm.setItemText(this.currentForm.getFocusIndex(),
                                         this.inputBox.getString().toLowerCase());
            break;
          }
          trimTrailingNull();
          this.currentForm.setItemText(this.currentForm.getFocusIndex(), this.inputBox.getString());
          break;
        case 7: {
          // Sending a message. Text not starting with "/" is shown in the chat first. The message
          // then goes to the room name, else to the contact id and address, else to the IM user
          // name, and the chat screen (6) is shown. Empty text keeps the box open.
          String input = this.inputBox.getString().trim();
          if (input.length() > 0) {
            synchronized (this.contactList) {
              selectedEntry = this.contactList.getItemAt(this.contactList.getSelectedIndex());
              if (!input.startsWith("/")) {
                selectedEntry.addMessage(0, ConnectionManager.credentials[0], input,
                                         this.chatView.parseMessage(input), (short) 1);
              }
              if (selectedEntry.getRoomName() != null) {
                this.connection.sendMessage((short) selectedEntry.getImType(), selectedEntry.getRoomName(),
                                            input, selectedEntry.getType(), null, (short) 1);
              }
              else if (selectedEntry.getContactId() != -1) {
                this.connection.sendMessage((short) selectedEntry.getImType(), selectedEntry.getAddress(),
                                            selectedEntry.getContactId(), input, null, (short) 1);
              }
              else if (selectedEntry.getImUser() != null) {
                this.connection.sendMessage((short) selectedEntry.getImType(), selectedEntry.getImUser(),
                                            -1, input, null, (short) 1);
              }
            }
            currentScreen = 6;
            break;
          }
          return;
        }
        case 13:
          // The activation code is sent with code 204.
          if (this.hasInput()) {
            this.showProgress("Bukti akun", 0, "Proses..");
            this.connection.send((short) 204, this.inputBox.getString());
          }
          break;
        case 31:
          if (this.hasInput()) {
            this.showProgress("Tambah kontak", 0, "Proses..");
            // The label of the focused form item decides which address argument of addFriend
            // carries the trimmed text.
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals(" ")) {
              this.connection.addFriend(null, null, null, null, this.inputBox.getString().trim(),
                                        null, null, -1, false);
            }
            else if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals(" ")) {
              this.connection.addFriend(null, null, null, null, null, this.inputBox.getString().trim(),
                                        null, -1, false);
            }
            else if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals(" ")) {
              this.connection.addFriend(null, null, null, null, null, null,
                                        this.inputBox.getString().trim(), -1, false);
            }
            else if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals(" ")) {
              this.connection.addFriend(null, null, null, this.inputBox.getString().trim(), null, null,
                                        null, -1, false);
            }
          }
          return;
        case 47:
          // Text for a page input field goes to the loader.
          this.chatLoader.submitInput(this.inputBox.getString());
          break;
        case 50:
          // Username fields are stored lower-cased; all other fields are stored as typed.
          if (!this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("mig33 Username") &&
              !this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Username penerima")) {
            this.currentForm.setItemText(this.currentForm.getFocusIndex(), this.inputBox.getString());
            break;
          }
          this.currentForm.setItemText(this.currentForm.getFocusIndex(),
                                       this.inputBox.getString().toLowerCase());
          break;
        default:
          break;
      }
      this.display.setCurrent(this);
      this.repaint();
    }
    else {
      // Next on a form acts on the focused item. Help, navigation and special items are handled
      // first; any other item submits the form after validation.
      switch (currentScreen) {
        case 3:
        case 4:
        case 9:
        case 11:
        case 13:
        case 14:
        case 15:
        case 17:
        case 22:
        case 23:
        case 30:
        case 34:
        case 40:
        case 41:
          this.errorAlert = new Menu(this, 21, "Error", 0);
          // Help codes by form: call 4, registration 5, create room 2, room search 1.
          if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).compareTo("bantuan?") == 0) {
            if (currentScreen == 17) {
              this.showProgress("Buat panggilan", 0, "Menerima bantuan");
              this.connection.requestHelp(4);
            }
            else if (currentScreen == 30) {
              this.showProgress("Pendaftaran", 0, "Menerima bantuan");
              this.connection.requestHelp(5);
            }
            else if (currentScreen == 11) {
              this.showProgress("bikin ruang chat", 0, "Menerima bantuan");
              this.connection.requestHelp(2);
            }
            else if (currentScreen == 34) {
              this.showProgress("Cari ruang", 0, "Menerima bantuan");
              this.connection.requestHelp(1);
            }
          }
          else if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("mig33")) {
            currentScreen = 4;
          }
          else {
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Nomor telepon") &&
                this.currentForm.getItemType(this.currentForm.getFocusIndex()) == 5) {
              this.showTextInput("Nomor telepon", "", 320, TextField.PHONENUMBER, 4);
              return;
            }
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals(" ")) {
              this.showTextInput(" ", "", 320, TextField.ANY, 31);
              return;
            }
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals(" ")) {
              this.showTextInput(" ", "", 320, TextField.ANY, 31);
              return;
            }
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals(" ")) {
              this.showTextInput(" ", "", 320, TextField.ANY, 31);
              return;
            }
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals(" ") &&
                currentScreen == 3) {
              this.showTextInput(" ", "", 320, TextField.ANY, 31);
              return;
            }
            // Choosing "Jenis sambungan" sets customConnection, so paint titles the connection
            // form accordingly.
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Jenis sambungan")) {
              customConnection = true;
              currentScreen = 42;
              this.repaint();
              return;
            }
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Masukkan kode")) {
              this.showTextInput("Masukkan kode", "", 320, TextField.NUMERIC, 13);
              return;
            }
            if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Kirim kode lagi")) {
              currentScreen = 40;
            }
            else if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Ingat aku nanti")) {
              // "Ingat aku nanti" skips activation. During login it continues at step 2. When
              // reached from the call or SMS menu (addToContacts set), it returns to the list.
              if (!addToContacts) {
                this.onLoginStep(2);
              }
              else {
                addToContacts = false;
                currentScreen = 10;
              }
            }
            else if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Lupa rincian")) {
              currentScreen = 14;
            }
            else if (!this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Daftar")) {
              // Collect and validate the form fields.
              formValid = true;
              sharePhone = false;
              usernameValue = null;
              passwordValue = null;
              phoneValue = null;
              destNumber = null;
              originalValue = null;
              roomName = null;
              nickValue = null;
              displayName = null;
              imAddress1 = null;
              imAddress2 = null;
              imAddress3 = null;
              imAddress4 = null;
              serverValue = null;
              portValue = null;
              currentFieldName = null;
              currentFieldValue = null;
              currentFieldFilled = false;
              // Items are checked in order, and the scan stops at the first required field left
              // empty, putting "<label> diperlukan." in errorAlert. Username, name, password,
              // destination, origin, room, server and port fields are required. The other username
              // field and the phone are optional only on the details form (9). Checkboxes are
              // saved as they are reached, so any before a failing field stay saved.
              for (int i = 0; i < this.currentForm.getItemCount(); i++) {
                currentFieldName = this.currentForm.getItemLabel(i);
                currentFieldValue = this.currentForm.getItemText(i);
                currentFieldFilled = currentFieldValue != null && currentFieldValue.length() > 0;
                if (this.currentForm.getItemType(i) == 0) {
                  if (currentFieldName.equals("Username") || currentFieldName.equals("Username penerima")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    usernameValue = this.currentForm.getItemText(i);
                    if (currentScreen == 15) {
                      nickValue = currentFieldValue;
                    }
                  }
                  else if (currentFieldName.equals("Tampilan nama") || currentFieldName.equals("Nama kamu")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    displayName = currentFieldValue;
                  }
                  else if (currentFieldName.equals("mig33 Username")) {
                    if (currentFieldFilled) {
                      nickValue = currentFieldValue;
                    }
                    else if (currentScreen != 9) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                  }
                  else if (currentFieldName.equals(" ")) {
                    if (currentFieldFilled) {
                      imAddress1 = currentFieldValue;
                    }
                  }
                  else if (currentFieldName.equals(" ")) {
                    if (currentFieldFilled) {
                      imAddress2 = currentFieldValue;
                    }
                  }
                  else if (currentFieldName.equals(" ")) {
                    if (currentFieldFilled) {
                      imAddress4 = currentFieldValue;
                    }
                  }
                  else if (currentFieldName.equals(" ")) {
                    if (currentFieldFilled) {
                      imAddress3 = currentFieldValue;
                    }
                  }
                  else if (currentFieldName.equals("Sandi")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    passwordValue = currentFieldValue;
                  }
                  else if (currentFieldName.equals("Nomor telepon")) {
                    if (currentFieldFilled) {
                      phoneValue = currentFieldValue;
                    }
                    else if (currentScreen != 9) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                  }
                  else if (currentFieldName.equals("Nomor tujuan")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    destNumber = currentFieldValue;
                  }
                  else if (currentFieldName.equals("Nomor asli")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    originalValue = currentFieldValue;
                  }
                  else if (currentFieldName.equals("Nama ruang") || currentFieldName.equals("Nama ruang baru")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    roomName = currentFieldValue;
                  }
                  else if (currentFieldName.equals("Server")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    serverValue = currentFieldValue;
                  }
                  else if (currentFieldName.equals("Port")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    portValue = currentFieldValue;
                  }
                }
                else if (this.currentForm.getItemType(i) == 1) {
                  if (currentFieldName.equals("Sandi")) {
                    if (!currentFieldFilled) {
                      formValid = false;
                      this.errorAlert.setMessage(currentFieldName + " diperlukan.");
                      break;
                    }
                    passwordValue = currentFieldValue;
                  }
                }
                else if (this.currentForm.getItemType(i) == 6) {
                  // Type 6 items: "TC" must be checked. The others set sharePhone, or write
                  // settings 1 or 13, or write the IM and offline settings chosen by label, with
                  // key 6 as the fallback.
                  if (this.currentForm.getItemText(i).equals("TC")) {
                    if (!this.currentForm.isItemChecked(i)) {
                      formValid = false;
                      this.errorAlert.setMessage("saya setuju dengan sesajennya mbah pak Arjuna");
                      break;
                    }
                  }
                  else if (this.currentForm.getItemText(i).equals("Berbagi telp")) {
                    sharePhone = this.currentForm.isItemChecked(i);
                  }
                  else if (this.currentForm.getItemText(i).equals("Simpan sandi")) {
                    writeSetting(1, this.currentForm.isItemChecked(i) ? 1 : 0);
                    this.settingsMenu.setItem(0, -1, "Simpan sandi", (byte) 1,
                                              readSetting(1) == 1 ? "ON" : "OFF", -1, null);
                  }
                  else if (this.currentForm.getItemText(i).equals("Sembunyi")) {
                    writeSetting(13, this.currentForm.isItemChecked(i) ? 1 : 0);
                  }
                  else {
                    int settingKey;
                    if (this.currentForm.getItemLabel(i).equals(" ")) {
                      settingKey = 4;
                    }
                    else if (this.currentForm.getItemLabel(i).equals(" ")) {
                      settingKey = 5;
                    }
                    else if (this.currentForm.getItemLabel(i).equals(" ")) {
                      settingKey = 7;
                    }
                    else if (this.currentForm.getItemLabel(i).equals(" ")) {
                      settingKey = 3;
                    }
                    else {
                      settingKey = 6;
                    }
                    writeSetting(settingKey, this.currentForm.isItemChecked(i) ? 1 : 0);
                    if (this.currentForm.getItemLabel(i).equals("Tampilkan kontak offline")) {
                      showOfflineContacts = this.currentForm.isItemChecked(i);
                    }
                  }
                }
              }
              // A valid form sends its request: add by username, update details, create room, test
              // a manual server, ask for forgotten details, log in, request a call back, save IM
              // details, invite, register, search rooms or resend the code.
              if (formValid) {
                switch (currentScreen) {
                  case 4:
                    inputText = nickValue;
                    addToContacts = sharePhone;
                    if (this.showGroupPicker("Tambah ke grup", this.getState()) > 1) {
                      this.setState(8);
                      this.repaint();
                      break;
                    }
                    this.showProgress("Tambah kontak", 0, "Proses..");
                    this.connection.addFriend(null, null, nickValue, null, null, null, null,
                                              this.groupPicker.getItemValue(0), sharePhone);
                    break;
                  case 9:
                    this.showProgress("Perbarui rincian", 0, "Proses..");
                    this.connection.updateDetails(displayName, phoneValue, nickValue, imAddress1,
                                                  imAddress3, imAddress2, imAddress4,
                                                  this.selectedContact.id, this.selectedContact.groupId);
                    break;
                  case 11:
                    this.showProgress("bikin ruang chat", 0, "Proses..");
                    this.connection.send((short) 705, roomName);
                    break;
                  case 13:
                    // A manual server forces TCP, stores host and port in ServerConfig and pings
                    // with code 2.
                    Main.connectionMode = Main.tcpMode;
                    ServerConfig.host = serverValue;
                    ServerConfig.port = portValue;
                    this.showProgress("Ping", 0, "Uji sambungan..");
                    this.connection.send((short) 2);
                    break;
                  case 14:
                    this.showProgress("Lupa rincian", 0, "Meminta info..");
                    this.connection.requestAccountInfo(phoneValue);
                    break;
                  case 15:
                    this.showProgress("Login", 0, "bentar dunk ah..");
                    this.connection.login(nickValue, passwordValue);
                    break;
                  case 17:
                    this.showProgress("Buat panggilan", 0, "Menerima info..");
                    this.connection.requestCallBack(originalValue, destNumber, 1);
                    break;
                  case 22:
                    if (this.profileRecord == null) {
                      this.profileRecord = new ChatItem((short) 906);
                    }
                    // IM details add the user name, the password and a zero byte field for the
                    // type: 15/16/17, 18/19/20, 24/25/26 or 21/22/23.
                    if (this.imType == 85) {
                      this.showProgress(" ", this.getState(), "Proses..");
                      this.profileRecord.addField(new ProfileField((short) 15, usernameValue));
                      this.profileRecord.addField(new ProfileField((short) 16, passwordValue));
                      this.profileRecord.addField(new ProfileField((short) 17, (byte) 0));
                    }
                    else if (this.imType == 86) {
                      this.showProgress(" ", this.getState(), "Proses..");
                      this.profileRecord.addField(new ProfileField((short) 18, usernameValue));
                      this.profileRecord.addField(new ProfileField((short) 19, passwordValue));
                      this.profileRecord.addField(new ProfileField((short) 20, (byte) 0));
                    }
                    else if (this.imType == 87) {
                      this.showProgress(" ", this.getState(), "Proses..");
                      this.profileRecord.addField(new ProfileField((short) 24, usernameValue));
                      this.profileRecord.addField(new ProfileField((short) 25, passwordValue));
                      this.profileRecord.addField(new ProfileField((short) 26, (byte) 0));
                    }
                    else if (this.imType == 88) {
                      this.showProgress(" ", this.getState(), "Proses..");
                      this.profileRecord.addField(new ProfileField((short) 21, usernameValue));
                      this.profileRecord.addField(new ProfileField((short) 22, passwordValue));
                      this.profileRecord.addField(new ProfileField((short) 23, (byte) 0));
                    }
                    this.connection.updateProfile();
                    break;
                  case 23:
                    this.showProgress("Ajak teman", 0, "Proses..");
                    this.connection.inviteFriend(phoneValue, displayName);
                    break;
                  case 30:
                    this.showProgress("Pendaftaran", 0, "Pendaftaran User");
                    this.connection.register(usernameValue, passwordValue, phoneValue);
                    break;
                  case 34:
                    this.genericMenu = null;
                    this.roomSearch = roomName;
                    this.showProgress("Cari ruang", 0, "Menerima info..");
                    this.connection.requestRooms(roomName, -1, null);
                    break;
                  case 40:
                    this.showProgress("Kirim kode lagi", 0, "Proses..");
                    this.connection.send((short) 205, phoneValue);
                    break;
                  default:
                    break;
                }
              }
              else {
                // An invalid form shows errorAlert (21), which holds the message for the first
                // missing field.
                this.setState(21);
              }
            }
            else {
              currentScreen = 30;
            }
          }
          this.repaint();
          break;
        case 8:
          // Contact request form. "Terima" accepts with both checkboxes counted as on unless
          // unchecked, going through the picker when there are several groups. "Tolak" rejects
          // with code 414. "Lihat user" opens the requester's page.
          if (this.secondaryForm.getItemLabel(this.secondaryForm.getFocusIndex()).equals("Terima")) {
            addToContacts = true;
            shareNumber = true;
            for (int i = 0; i < this.secondaryForm.getItemCount(); i++) {
              if (this.secondaryForm.getItemType(i) == 6) {
                if (this.secondaryForm.getItemText(i).equals("Tambah ke daftar kontak")) {
                  if (!this.secondaryForm.isItemChecked(i)) {
                    addToContacts = false;
                  }
                }
                else if (this.secondaryForm.getItemText(i).equals("Berbagi telp") &&
                         !this.secondaryForm.isItemChecked(i)) {
                  shareNumber = false;
                }
              }
            }
            if (this.showGroupPicker("Tambah ke grup", this.getState()) > 1) {
              this.setState(8);
              this.display.setCurrent(this);
              this.repaint();
              break;
            }
            this.showProgress("Terima kontak", 0, "Proses..");
            synchronized (this.pendingContacts) {
              acceptedRequest = (String[]) this.pendingContacts.firstElement();
              this.connection.acceptContact(acceptedRequest[0], addToContacts, shareNumber,
                                            this.groupPicker.getItemValue(0));
            }
            break;
          }
          if (this.secondaryForm.getItemLabel(this.secondaryForm.getFocusIndex()).equals("Tolak")) {
            this.showProgress("Meminta kontak", 0, "Proses..");
            synchronized (this.pendingContacts) {
              String[] request = (String[]) this.pendingContacts.firstElement();
              this.connection.send((short) 414, request[0]);
            }
            break;
          }
          if (this.secondaryForm.getItemLabel(this.secondaryForm.getFocusIndex()).equals("Lihat user")) {
            synchronized (this.pendingContacts) {
              this.openPage(((String[]) this.pendingContacts.firstElement())[1], null, 48);
            }
            this.repaint();
          }
          break;
        case 42:
          // Connection choice. "Manual" opens the server form (13). HTTP is saved to setting 10;
          // any other choice selects TCP without saving it. Both then ping with code 2.
          if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Manual")) {
            currentScreen = 13;
            this.repaint();
            return;
          }
          if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("HTTP")) {
            Main.connectionMode = Main.httpMode;
            writeSetting(10, Main.connectionMode);
          }
          else {
            Main.connectionMode = Main.tcpMode;
          }
          this.showProgress("Sambungan", 0, "bentar dunk ah..");
          this.connection.send((short) 2);
          break;
        case 43:
          if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Login")) {
            currentScreen = 15;
          }
          else if (this.currentForm.getItemLabel(this.currentForm.getFocusIndex()).equals("Pendaftaran")) {
            currentScreen = 30;
          }
          this.repaint();
          break;
        case 44:
        case 46:
        case 48:
          // Page selection, where element 0 is the action. "2" sends element 1 as a photo message
          // to the entry. "0" and "1" open element 1 as a page, with element 2 as the filename.
          // "4" hands element 1 to platformRequest and then exits. Anything else opens the upload
          // source menu with formContext 26.
          pageSelection = this.chatLoader.getSelection();
          if (pageSelection != null) {
            if (pageSelection[0].equals("2")) {
              synchronized (this.contactList) {
                selectedEntry = this.contactList.getItemAt(this.contactList.getSelectedIndex());
                selectedEntry.addMessage(0, ConnectionManager.credentials[0], "Proses pengiriman foto..", null,
                                         (short) 1);
                if (selectedEntry.getContactId() != -1) {
                  this.connection.sendMessage((short) selectedEntry.getImType(), selectedEntry.getAddress(),
                                              selectedEntry.getContactId(), pageSelection[1], null, (short) 5);
                }
                else if (selectedEntry.getRoomName() != null) {
                  this.connection.sendMessage((short) selectedEntry.getImType(), selectedEntry.getRoomName(),
                                              pageSelection[1], selectedEntry.getType(), null, (short) 5);
                }
              }
              currentScreen = 6;
            }
            else if (!pageSelection[0].equals("0") && !pageSelection[0].equals("1")) {
              if (pageSelection[0].equals("4")) {
                try {
                  this.midlet.platformRequest(pageSelection[1]);
                  this.midlet.exit();
                }
                catch (Exception e) {
                  this.showAlert("Tidak mampu untuk memohon browser:" + e.getMessage(), formContext,
                                 "Error", 0, currentScreen, 21);
                }
              }
              else {
                this.genericMenu = new Menu(this, 28, "Upload foto", this.getState());
                formContext = 26;
                this.genericMenu.addItem( -1, "Dari kamera",
                                         ImageUtil.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                this.genericMenu.addItem( -1, "Dari gudang",
                                         ImageUtil.hasGallery() ? (byte) 1 : (byte) 2, null, -1);
                this.setState(28);
              }
            }
            else {
              this.openPage(pageSelection[1], pageSelection[2], 48);
            }
          }
          this.repaint();
          break;
        case 45:
        case 47:
          // On the gallery in state 0, Next opens the selected item. Otherwise the camera or
          // gallery image is sent to the chat (formContext -1) or uploaded (26).
          if (currentScreen == 47 && this.galleryPicker.state == 0) {
            this.galleryPicker.openSelected();
            break;
          }
          if (formContext == -1) {
            synchronized (this.contactList) {
              selectedEntry = this.contactList.getItemAt(this.contactList.getSelectedIndex());
              selectedEntry.addMessage(0, ConnectionManager.credentials[0], "Proses pengiriman foto..", null,
                                       (short) 1);
              if (selectedEntry.getContactId() != -1) {
                this.connection.sendMessage((short) selectedEntry.getImType(), selectedEntry.getAddress(),
                                            selectedEntry.getContactId(), "Proses pengiriman foto..",
                                            currentScreen == 45 ? this.cameraCapture.capturedData :
                                            this.galleryPicker.selectedData,
                                            (short) 2);
              }
              else if (selectedEntry.getRoomName() != null) {
                this.connection.sendMessage((short) selectedEntry.getImType(), selectedEntry.getRoomName(),
                                            null, selectedEntry.getType(),
                                            currentScreen == 45 ? this.cameraCapture.capturedData :
                                            this.galleryPicker.selectedData,
                                            (short) 2);
              }
            }
            currentScreen = 6;
          }
          else if (formContext == 26) {
            // The upload type is element 0 of the page's selection, with 3 sent as 1: "3" gives 1
            // and "2" gives 2. Without a page the type is 1; with a page but no selection, nothing
            // happens.
            short photoType = 1;
            if (this.chatLoader != null) {
              String[] selection = this.chatLoader.getSelection();
              if (selection == null) {
                return;
              }
              photoType = Short.parseShort(selection[0]);
              if (photoType == 3) {
                photoType = 1;
              }
            }
            this.showProgress("Upload foto", 0, "Proses..");
            this.connection.uploadPhoto((short) 1,
                                        currentScreen == 45 ? this.cameraCapture.capturedData :
                                        this.galleryPicker.selectedData,
                                        photoType);
            currentScreen = 48;
            formContext = -1;
          }
          this.repaint();
          break;
        case 49:
          // Next on the start form opens the connection form (42).
          this.currentForm = new FormView("mig33", 42, null);
          currentScreen = 42;
          this.repaint();
          break;
        default:
          break;
      }
    }
  }

  public void showTextInput(String title, String initialValue, int maxSize, int constraint,
                            int id) {
    // Each call makes a new box, so only Next and Back are on it. formContext is set before the
    // box is shown, and Next or Back on the box reads it.
    this.inputBox = new TextBox(title, initialValue, maxSize, constraint);
    this.inputBox.setCommandListener(this);
    this.inputBox.removeCommand(this.editCommand);
    this.inputBox.removeCommand(this.finishCommand);
    this.inputBox.removeCommand(this.sendCommand);
    this.inputBox.removeCommand(this.insertIconCommand);
    this.inputBox.removeCommand(this.insertUsernameCommand);
    this.inputBox.addCommand(this.nextCommand);
    this.inputBox.addCommand(this.backCommand);
    formContext = id;
    this.display.setCurrent(this.inputBox);
    this.defaultCommand = this.nextCommand;
  }

  /**
   * Maps game actions. Up and Down move in the open menu or scroll the screen. Left and Right page
   * or switch chats. FIRE runs the default. The number keys 1, 3, 7 and 9 page or jump.
   */
  public void keyPressed(int keyCode) {
    switch (this.getGameAction(keyCode)) {
      case Canvas.UP:
        // List and chat moves repaint only the area below listTop.
        if (this.menuState > 0) {
          this.getActiveMenu().moveUp();
          this.repaint();
          break;
        }
        switch (currentScreen) {
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
          case 49:
            this.secondaryForm.scrollUp();
            this.repaint();
            break;
          case 6:
            if (this.contactList.getItemAt(this.contactList.getSelectedIndex()).scrollUp()) {
              this.repaint(0, listTop, screenWidth, screenHeight - listTop);
            }
            break;
          case 7:
            if (this.chatView.scrollUp()) {
              this.repaint();
            }
            break;
          case 10:
            this.groupList.moveUp();
            this.repaint(0, listTop, screenWidth, screenHeight - listTop);
            break;
          case 44:
          case 48:
            if (imageLoadState > 1) {
              this.chatLoader.scrollUp();
              this.repaint();
            }
            break;
          case 47:
            this.galleryPicker.moveUp();
            break;
          default:
            (currentScreen == 8 ? this.secondaryForm : this.currentForm).focusPrevious();
            this.repaint();
            break;
        }
        break;
      case Canvas.LEFT:
        // With no menu open on the list or chat, Left and Right call contactList.scroll(1) and
        // scroll(2). On pages they change page once loading has passed state 1. On the gallery and
        // the code picker they move or page.
        if (this.getState() == 0 && (currentScreen == 10 || currentScreen == 6)) {
          this.contactList.scroll(1);
          break;
        }
        if (currentScreen != 48 && currentScreen != 44) {
          if (currentScreen == 47) {
            if (this.galleryPicker.moveLeft()) {
              this.repaint();
            }
            break;
          }
          if (currentScreen == 7 && this.chatView.pageUp()) {
            this.repaint();
          }
          break;
        }
        if (imageLoadState > 1 && this.chatLoader.prevPage()) {
          this.repaint();
        }
        break;
      case Canvas.RIGHT:
        if (this.getState() == 0 && (currentScreen == 10 || currentScreen == 6)) {
          this.contactList.scroll(2);
          break;
        }
        if (currentScreen != 48 && currentScreen != 44) {
          if (currentScreen == 47) {
            if (this.galleryPicker.moveRight()) {
              this.repaint();
            }
            break;
          }
          if (currentScreen == 7 && this.chatView.pageDown()) {
            this.repaint();
          }
          break;
        }
        if (imageLoadState > 1 && this.chatLoader.nextPage()) {
          this.repaint();
        }
        break;
      case Canvas.DOWN:
        if (this.getState() > 0) {
          this.getActiveMenu().moveDown();
          break;
        }
        switch (currentScreen) {
          case 1:
          case 12:
          case 18:
          case 35:
          case 36:
          case 49:
            this.secondaryForm.scrollDown();
            this.repaint();
            break;
          case 6:
            if (this.contactList.getItemAt(this.contactList.getSelectedIndex()).scrollDown()) {
              this.repaint(0, listTop, screenWidth, screenHeight - listTop);
            }
            break;
          case 7:
            if (this.chatView.scrollDown()) {
              this.repaint();
            }
            break;
          case 10:
            this.groupList.moveDown();
            this.repaint(0, listTop, screenWidth, screenHeight - listTop);
            break;
          case 44:
          case 48:
            if (imageLoadState > 1) {
              this.chatLoader.scrollDown();
            }
            break;
          case 47:
            this.galleryPicker.moveDown();
            break;
          default:
            (currentScreen == 8 ? this.secondaryForm : this.currentForm).focusNext();
            this.repaint();
            break;
        }
        break;
      case Canvas.FIRE:
        // FIRE on the list with no menu open sets up the row's menu and its first entry, then runs
        // Options and Select, so the selected entry acts without a second key press. Here "Chat"
        // gets byte 2 only when the contact is online at presence 99.
        if (currentScreen == 10 && this.getState() == 0) {
          Contact selected = this.groupList.getRow(this.groupList.getSelectedIndex());
          if (selected.kind == 3) {
            this.setState(10);
            this.roomMenu.show();
          }
          else if (selected.kind == 4) {
            this.setState(39);
            this.letterMenu.show();
          }
          else if (selected.kind == 1) {
            this.setState(1);
            boolean chatEnabled = !(selected.isOnline() && selected.presence == 99);
            if (mailUrl != null) {
              if (chatEnabled) {
                this.mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
              }
              else if (selected.username != null) {
                this.mainMenu.setItem(0, -1, "Kirim surat", (byte) 1, null, -1, null);
              }
              else {
                this.mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
              }
            }
            else {
              this.mainMenu.setItem(0, -1, "Chat", chatEnabled ? (byte) 1 : (byte) 2, null, -1, null);
            }
            this.mainMenu.show();
          }
          else if (selected.kind == 0) {
            this.setState(2);
            this.groupMenu.show();
          }
          this.commandAction(this.optionsCommand, this);
          this.commandAction(this.selectCommand, this);
          break;
        }
        // Elsewhere FIRE runs defaultCommand, except on pages. There, during a selection it ends
        // the selection; with a menu open it runs the default; otherwise it opens the page menu
        // and runs Select on it.
        if (currentScreen != 48 && currentScreen != 44 && currentScreen != 46) {
          if (this.defaultCommand != null) {
            this.commandAction(this.defaultCommand, this);
          }
          break;
        }
        if (selectionBusy) {
          this.commandAction(this.selectCommand, this);
          break;
        }
        if (this.defaultCommand != null && this.getState() != 0) {
          this.commandAction(this.defaultCommand, this);
          break;
        }
        this.commandAction(this.optionsCommand, this);
        this.commandAction(this.selectCommand, this);
        break;
      default:
        // Number keys act only when no menu is open. On the list, 3 and 9 page up and down, and 1
        // and 7 jump to the ends. On the code picker, 9 and 3 step through matches. On a loaded
        // page, 9 and 3 page.
        if (this.getState() == 0) {
          if (currentScreen == 10) {
            if (keyCode == KEY_NUM3) {
              this.groupList.pageUp();
            }
            else if (keyCode == KEY_NUM9) {
              this.groupList.pageDown();
            }
            else if (keyCode == KEY_NUM1) {
              this.groupList.jumpTop();
            }
            else if (keyCode == KEY_NUM7) {
              this.groupList.jumpBottom();
            }
            break;
          }
          if (currentScreen != 48 && currentScreen != 46 && currentScreen != 44) {
            if (currentScreen == 7) {
              if (keyCode == KEY_NUM9) {
                if (this.chatView.nextMatch()) {
                  this.repaint();
                }
              }
              else if (keyCode == KEY_NUM3 && this.chatView.prevMatch()) {
                this.repaint();
              }
            }
            break;
          }
          if (keyCode == KEY_NUM9) {
            this.chatLoader.pageDown();
          }
          else if (keyCode == KEY_NUM3) {
            this.chatLoader.pageUp();
          }
        }
        break;
    }
  }

  /**
   * Maps menuState to its menu: null for 0, the fixed menus for their own ids, and genericMenu for
   * every other id. This is why menus built in genericMenu use ids outside the fixed set.
   */
  private Menu getActiveMenu() {
    switch (this.getState()) {
      case 0:
        return null;
      case 1:
        return this.mainMenu;
      case 2:
        return this.groupMenu;
      case 3:
        return this.settingsMenu;
      case 8:
        return this.groupPicker;
      case 10:
        return this.roomMenu;
      case 20:
        return this.infoAlert;
      case 21:
        return this.errorAlert;
      case 22:
        return this.confirmDialog;
      case 23:
        return this.progressAlert;
      case 39:
        return this.letterMenu;
      default:
        return this.genericMenu;
    }
  }

  /**
   * Draws a small black triangle and restores the color. Rows are 2, 4, 6 and 8 pixels wide. The
   * first row runs from x to x+1 at y, and each next row is one lower and one pixel wider on each
   * side, so the tip is at the top.
   */
  public static void drawTriangleUp(Graphics g, int x, int y) {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(x, y, x + 1 + 2 * i, y);
      x--;
      y++;
    }
    g.setColor(savedColor);
  }

  /**
   * The same shape upside down. It starts one row above y, and each wider row is one row higher,
   * so the tip is at the bottom, at y-1.
   */
  public static void drawTriangleDown(Graphics g, int x, int y) {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    y--;
    for (int i = 0; i < 4; i++) {
      g.drawLine(x, y, x + 1 + 2 * i, y);
      x--;
      y--;
    }
    g.setColor(savedColor);
  }

  /**
   * Columns 2, 4, 6 and 8 pixels tall. The first runs from y to y+1 at x, and each next one is one
   * pixel right and one longer at each end, so the narrow end is on the left, at x.
   */
  public static void drawTriangleRight(Graphics g, int x, int y) {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(x, y, x, y + 2 * i + 1);
      x++;
      y--;
    }
    g.setColor(savedColor);
  }

  /**
   * Mirror of drawTriangleRight. It starts at x-1, and each taller column is one pixel further
   * left, so the narrow end is on the right, at x-1.
   */
  public static void drawTriangleLeft(Graphics g, int x, int y) {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    x--;
    for (int i = 0; i < 4; i++) {
      g.drawLine(x, y, x, y + 2 * i + 1);
      x--;
      y--;
    }
    g.setColor(savedColor);
  }

  /**
   * Adds a file offer; the next list paint shows it.
   */
  public void addPendingFile(ChatItem file) {
    synchronized (this.pendingFiles) {
      this.pendingFiles.addElement(file);
    }
  }

  /**
   * Removes the newest offer; the vector must not be empty.
   */
  public void removePendingFile() {
    synchronized (this.pendingFiles) {
      this.pendingFiles.removeElementAt(this.pendingFiles.size() - 1);
    }
  }

  /**
   * Returns the newest offer, or null when none is waiting.
   */
  public ChatItem getPendingFile() {
    synchronized (this.pendingFiles) {
      if (this.pendingFiles.size() > 0) {
        return (ChatItem) this.pendingFiles.elementAt(this.pendingFiles.size() - 1);
      }
      return null;
    }
  }

  /**
   * Background loop. Each pass handles the first that applies of splash, calibration, cache
   * clearing and blinking, or else waits idle.
   */
  public void run() {
    while (true) {
      // The splash ends after at most 10 seconds, or sooner when paint notifies after drawing it.
      // initUi then runs on this thread.
      if (showingSplash) {
        synchronized (this) {
          try {
            this.wait(10000L);
          }
          catch (Exception e) {}
        }
        showingSplash = false;
        this.initUi();
        this.repaint();
      }
      else if (calibrating) {
        // One resolution per pass: captureSnapshot stores its result and the step moves on, so the
        // text reaches 90% after the eighth. Then setting 9 records the calibration as done, and
        // the camera menu replaces the progress menu.
        if (calibrationStep <= 8) {
          this.captureSnapshot(calibrationStep);
          calibrationStep++;
          this.genericMenu.setMessage("Silahkan tunggu.." + calibrationStep * 10 + "%");
        }
        else {
          calibrating = false;
          writeSetting(9, 1);
          this.buildCameraMenu();
        }
        this.repaint();
      }
      else if (cacheClearRequested) {
        // The cache is cleared on this thread; then the progress alert closes and the settings
        // menu (3) opens.
        ChatView.clearCache();
        cacheClearRequested = false;
        this.progressAlert.close();
        this.setState(3);
        this.repaint();
      }
      else if (blinking) {
        // Blinking flips blinkOn and repaints only the band above listTop every 750 ms, without
        // waiting on the monitor. Flags set meanwhile are seen on the next pass.
        this.blinkOn = !this.blinkOn;
        this.repaint(0, 0, screenWidth, listTop);
        try {
          Thread.sleep(750L);
        }
        catch (Exception e) {}
      }
      else {
        synchronized (this) {
          try {
            // When idle, the thread sleeps up to thirty seconds. beginBusy, paint on the splash,
            // the camera calibration start and a cache clearing all notify to wake it early.
            this.wait(30000L);
          }
          catch (Exception e) {}
        }
      }
    }
  }
}
