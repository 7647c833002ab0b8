/*
 * Builds a scrollable form from a vertical list of items: input and password fields, static text
 * lines, separators, buttons and check options. The constructor picks a fixed layout by form type,
 * then sets the first visible window and the initial focus. A window of item indexes, from
 * scrollOffset to visibleEnd, is kept in step with the focus by the focus and scroll methods.
 * Paint draws either down from that window's top or up from its bottom, chosen by scrollMode. Item
 * heights come from static fields set when a form is built, and remainingAfterItem and the draw
 * methods use the same per-type heights, so the window arithmetic matches what is drawn.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A lightweight form made of text lines, input fields, buttons and options.
 */
public class FormView {

    /**
     * End colour of the button gradient, which runs from white at a button's top row to this tint
     * at its bottom row.
     */
    private static final int tintRed = 0xBC;
    private static final int tintGreen = 0xD4;
    private static final int tintBlue = 0xF6;

    /**
     * Set to fieldHeight in the constructor; item painting starts here, and the title is drawn
     * over the band above it.
     */
    public static int topY; // space reserved for the title

    /**
     * These heights are static, so building any FormView resets them for every instance from the
     * current measuring font.
     */
    public static int buttonHeight;
    /**
     * Height taken by a separator item, which draws nothing.
     */
    public static int separatorHeight = 3;
    public static int textLineHeight; //the height of a static text line
    public static int fieldHeight;
    public static int itemHeight;
    public static int padding = 4;
    /**
     * Computed once at construction from the screen width, and used as the wrap width for text
     * lines; option lines wrap to 19 + padding less.
     */
    private int textWidth = ChatCanvas.screenWidth - 6;
    /**
     * Width of an input frame, 20 less than the text width.
     */
    private int fieldWidth = textWidth - 20;
    /**
     * Holds the ListItem2 entries in display order; every index used by the focus, scroll and
     * paint methods is an index into this vector.
     */
    private Vector items = new Vector();
    public String title;
    public int type;
    /**
     * Index of the focused item, written only through setFocusIndex.
     */
    private int focusIndex = 0;
    private int scrollOffset = 0; // point of the form which we start rendering items
    private int visibleEnd = 0; // point of the form where we finish rendering items
    private int scrollMode = 0; // 0- paint from top, 1 - paint from bottom
    

    /**
     * The type code selects one fixed layout in the switch below; arg fills the layouts that use
     * it, and for the free-text types it is split into lines.
     */
    public FormView(String title, int type, String arg) {
        super();
        this.title = title;
        this.type = type;
        // Fields, option rows and text lines share one height: the font height plus 2. For a 12
        // pixel font this is 14, and buttons get 16.
        fieldHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
        itemHeight = fieldHeight;
        textLineHeight = fieldHeight;

        topY = fieldHeight;
        buttonHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;

        switch (type) {
            case 3:
                addWrappedText("Jenis kontak:");
                items.addElement(new ListItem2(false, null, 5, "mig33"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Nomor telepon"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, " "));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, " "));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, " "));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, " "));
                break;
            case 4:
                addLabeledField("mig33 Username", arg);
                addWrappedOption("Berbagi nomot telepon", false, "Berbagi telp");
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Lanjut"));
                break;
            case 8:
                addWrappedText(arg + " telah menambahkan kamu ke daftar kontaknya.");
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Terima"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Tolak"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, arg, 5, "Lihat user"));
                items.addElement(new ListItem2(false, null, 4, null));

                addWrappedOption("Tambah " + arg + " ke daftar kontak ku.", true, "Tambah ke daftar kontak");
                addWrappedOption("Berbagi nomot telepon dengan " + arg, false, "Berbagi telp");
                break;
            case 49:
                addWrappedText("kanta mig33 untuk pertama kali. Kita akan melaksanakan beberapa test untuk memastikan bahwa telepon diatur dengan tepat.");

                break;
            case 22:
                items.addElement(new ListItem2(false, null, 2, "Username"));
                if (arg.equals(" ")) {
                    addWrappedText("(e.g. user@mail.com)");
                }

                items.addElement(new ListItem2(false, null, 0, "Username"));
                items.addElement(new ListItem2(false, null, 4, null));

                items.addElement(new ListItem2(false, null, 2, "Sandi"));
                items.addElement(new ListItem2(false, null, 1, "Sandi"));
                items.addElement(new ListItem2(false, null, 4, null));

                items.addElement(new ListItem2(false, null, 5, "Simpan"));


                break;
            case 9:
                addLabeledField("Tampilan nama", null);
                addLabeledField("mig33 Username", null);
                addLabeledField("Nomor telepon", null);
                addLabeledField(" ", null);
                addLabeledField(" ", null);
                addLabeledField(" ", null);
                addLabeledField(" ", null);
                items.addElement(new ListItem2(false, null, 5, "Perbarui"));
                break;
            case 13:
                addLabeledField("Server", ServerConfig.host);
                addLabeledField("Port", ServerConfig.port);
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Sambung"));
                break;
            case 1:
                addWrappedText("Ver: " + Main.version);
                addWrappedText("Web: www.mig33.com");
                addWrappedText("Wap: wap.mig33.com");
                items.addElement(new ListItem2(false, null, 4, null));
                addWrappedText("Copyright 2008 by kanta labs.");
                
                break;
            case 43:
                addWrappedText("Menggunakan uji sambungan" + (Main.connectionMode == Main.tcpMode ? "TCP" : "HTTP") + " sukses. Silahkan pilih:");
                items.addElement(new ListItem2(false, null, 5, "Login"));
                addWrappedText("Atau");
                items.addElement(new ListItem2(false, null, 5, "Pendaftaran"));
                items.addElement(new ListItem2(false, null, 4, null));

                break;
            case 42:
                addWrappedText("Tolong pilih jenis koneksi mu di bawah. Jika kamu tidak paham, pilih TCP dulu. Atau hubungi kanta");
                items.addElement(new ListItem2(false, null, 5, "TCP"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "HTTP"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Manual"));

                break;
            case 41:
                addWrappedText("Masukkan kode pengesahan untuk membuat panggilan, mengirim SMS dan menerima kredit gratis!");
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Masukkan kode"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Kirim kode lagi"));

                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Ingat aku nanti"));

                break;
            case 40:
                addWrappedText("Ini adalah nomor teleponmu. Silahkan ubah jika salah.");
                items.addElement(new ListItem2(false, null, 4, null));
                addLabeledField("Nomor telepon", ChatCanvas.originalNumber);
                items.addElement(new ListItem2(false, null, 5, "Lanjut"));
                break;
            case 14:
                addWrappedText("Username dan sandi mu akan dikirim melalui SMS ke nomor yang kamu daftarkan.");
                items.addElement(new ListItem2(false, null, 4, null));
                addLabeledField("Nomor telepon", ChatCanvas.originalNumber);
                items.addElement(new ListItem2(false, null, 5, "Lanjut"));
                break;
            case 15:

                addLabeledField("Username", null);

                items.addElement(new ListItem2(false, null, 2, "Sandi"));
                items.addElement(new ListItem2(false, null, 1, "Sandi"));

                addWrappedOption("Simpan sandi", ChatCanvas.readSetting(1) == 1, "Simpan sandi");
                addWrappedOption("Sembunyi", ChatCanvas.readSetting(13) == 1, "Sembunyi");

                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Login"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Daftar"));

                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Lupa rincian"));
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Jenis sambungan"));
                items.addElement(new ListItem2(false, null, 4, null));
                addWrappedText("Sambung ke:");
                addWrappedOption(" ", ChatCanvas.readSetting(4) == 1, " ");
                addWrappedOption(" ", ChatCanvas.readSetting(5) == 1, " ");
                addWrappedOption(" ", ChatCanvas.readSetting(3) == 1, " ");
                addWrappedOption(" ", ChatCanvas.readSetting(7) == 1, " ");
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 4, null));
                addWrappedOption("Tampilkan kontak offline", ChatCanvas.readSetting(6) == 1, "Tampilkan kontak offline");
                break;
            case 34:
                addLabeledField("Nama ruang", arg);
                items.addElement(new ListItem2(false, null, 5, "Cari"));
                items.addElement(new ListItem2(false, null, 5, "bantuan?"));
                break;
            case 11:
                addLabeledField("Nama ruang baru", null);
                items.addElement(new ListItem2(false, null, 5, "Buat"));
                items.addElement(new ListItem2(false, null, 5, "bantuan?"));
                break;
            case 18:
            case 36:
            case 12:
            case 35:
                // For example, arg "a\n\nb" gives the text line "a", then a separator for the
                // empty middle line, then the text line "b".
                int lineBreak = 0; // position of the next line break

                // Splits arg on "\n". The next start is just past the newline found at
                // lineBreak. A trailing newline ends the loop with no extra item.
                for (int i = 0; i < arg.length(); i = arg.indexOf("\n", lineBreak) + 1) {
                    // A -1 here means no newline is left, so the rest of arg is wrapped as the
                    // last text and the loop ends.
                    lineBreak = arg.indexOf("\n", i);
                    if (lineBreak == -1) {
                        addWrappedText(arg.substring(i, arg.length()));
                        break;
                    }
                    if (arg.substring(i, lineBreak) != null && arg.substring(i, lineBreak).length() != 0) {
                        addWrappedText(arg.substring(i, lineBreak));
                    }
                    else {
                        items.addElement(new ListItem2(false, null, 4, null));

                    }
                }
                break;
            case 17:
                addLabeledField("Nomor tujuan", null);
                addLabeledField("Nomor asli", null);
                items.addElement(new ListItem2(false, null, 5, "Panggil sekarang"));
                items.addElement(new ListItem2(false, null, 5, "bantuan?"));
                break;
            case 23:
                addWrappedText("Undang para teman mu untuk bergabung dengan mig33. Dapatkan bonus kredit ketika mereka mengaktipkan akun mereka.");
                items.addElement(new ListItem2(false, null, 4, null));
                addLabeledField("Nomor telepon", null);
                addLabeledField(" ", ConnectionManager.accountDetails[0]);
                items.addElement(new ListItem2(false, null, 5, "Ajak teman"));
                break;
            case 30:
                addLabeledField("Username", null);
                addLabeledField("Sandi", null);

                items.addElement(new ListItem2(false, null, 2, "Nomor telepon"));
                items.addElement(new ListItem2(false, null, 2, "(Inc. Kode Negara)"));
                items.addElement(new ListItem2(false, null, 0, "Nomor telepon"));
                items.addElement(new ListItem2(false, null, 4, null));
                addWrappedOption("saya setuju kanta dengan persyaratan mig33", true, "TC");
                items.addElement(new ListItem2(false, null, 4, null));
                items.addElement(new ListItem2(false, null, 5, "Submit"));
                items.addElement(new ListItem2(false, null, 5, "bantuan?"));
                break;
        }
                
        // Rendering begins with the first item; the loop below finds how far the first screen
        // reaches.
        scrollOffset = 0;

        // Space left below the title. Each item's height is taken off it until it goes negative.
        int y = ChatCanvas.screenHeight - topY;
        int i;

        for (i = 0; i < items.size(); i++) {
            y = remainingAfterItem(i, y);
            if (y < 0) {
                break;
            }
        }
        // If an item overflowed, visibleEnd is that item, which is partly visible at the bottom.
        // Otherwise the loop ran past the end, and i - 1 is the last item. For example, with 86
        // pixels free, four 16 pixel fields leave 22, and a fifth leaves 6.
        visibleEnd = y < 0 ? i : i - 1;


        // This local shadows the field, and the chosen index reaches the field only through
        // setFocusIndex below.
        int focusIndex = 0;
        switch (type) {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                focusIndex = scrollOffset;
                break;
            case 15:
            case 40:
                // Focus starts on the first button. The search has no upper bound, so the layouts
                // for these types must contain a button.
                while (getItemType(focusIndex) != 5) {
                    focusIndex++;
                }
                break;
            default:
                // Focus starts on the first field, password field or button. The type is read
                // before the bound check, so the search relies on the layout containing one of
                // these.
                while (getItemType(focusIndex) != 5 && getItemType(focusIndex) != 0 && getItemType(focusIndex) != 1 && focusIndex < items.size()) {
                    focusIndex++;
                }
                break;
        }

       
        // Goes through setFocusIndex so the window moves if the chosen item lies past visibleEnd.
        setFocusIndex(focusIndex);
        

    }

    /**
     * Adds three items: a text line showing the label, an input field carrying the same label
     * (setCredentials matches fields by it), and a separator.
     */
    private void addLabeledField(String label, String text) {
        items.addElement(new ListItem2(false, null, 2, label)); // label
        items.addElement(new ListItem2(false, text, 0, label)); // field
        items.addElement(new ListItem2(false, null, 4, null)); // separator
    }

    /**
     * Shifts the window down one item and switches to bottom-anchored painting.
     */
    public void scrollDown() {
        synchronized (this) {
            // Whether the form overflows is judged by a flat estimate of textLineHeight + 1 per
            // item, not by the real per-type heights.
            if (visibleEnd <= getItemCount() - 1 && ChatCanvas.screenHeight - topY - getItemCount() * (textLineHeight + 1) < 0) {
                // At the last item the window stays put, but scrollMode is still set to 1.
                if (visibleEnd != getItemCount() - 1) {
                    visibleEnd++;
                    scrollOffset++;
                }
                scrollMode = 1;
            }
        }
    }

    /**
     * Moves focus to the next field, password field, button, or option line that has an icon, and
     * recomputes the window when that target lies at or below visibleEnd.
     */
    public void focusNext() {
        synchronized (this) {


            if (getFocusIndex() < getItemCount() - 1) {

                // Option lines without an icon are skipped in the search. They are the
                // continuation lines of a wrapped option.
                int fieldIndex = getFocusIndex() + 1;

                while (fieldIndex <= getItemCount() - 1 && getItemType(fieldIndex) != 0
                        && getItemType(fieldIndex) != 1 && getItemType(fieldIndex) != 5
                        && (getItemType(fieldIndex) != 6
                        || (getItemType(fieldIndex) == 6 && !hasItemIcon(fieldIndex)))) {
                    fieldIndex++;
                }

                // No focusable item lies below, so focus and window stay as they are.
                if (fieldIndex > getItemCount() - 1) {
                    return;
                }

                // The target is at or below the last visible item, so the window is rebuilt so
                // that it ends on the target.
                if (fieldIndex >= this.visibleEnd) {
                    setFocusIndex(fieldIndex);

                    // For a wrapped option, the window's end is moved past its iconless
                    // continuation lines so the whole option shows.
                    if (getItemType(fieldIndex) == 6) {
                        while (fieldIndex + 1 <= getItemCount() - 1 && getItemType(fieldIndex + 1) == 6 && !hasItemIcon(fieldIndex + 1)) {
                            fieldIndex++;
                        }
                    }

                    // This overrides the visibleEnd that setFocusIndex set just above, so the call
                    // order here matters.
                    visibleEnd = fieldIndex;

                    int y = ChatCanvas.screenHeight - topY;
                    int i;

                    // Walks upward from the new end, taking off heights, to find the first item
                    // that still fits on the screen.
                    for (i = visibleEnd; i >= 0; i--) {
                        y = remainingAfterItem(i, y);

                        if (y < 0) {
                            break;
                        }
                    }

                    // Everything up to visibleEnd fits, so the loop ran down to i = -1 and
                    // scrollOffset becomes 0, drawn from the top.
                    if (y >= 0) {
                        scrollOffset = i + 1;
                        scrollMode = 0;
                    }
                    else {
                        // Item i overflowed at the top and is only partly visible, so painting is
                        // anchored to the bottom and item i is cut at the top edge.
                        scrollOffset = i;
                        scrollMode = 1;
                    }

                }
                else {
                    // The target is already on screen, so only the focus moves.
                    setFocusIndex(fieldIndex);
                }

            }

        }
    }

    /**
     * Scrolls the form up by one item if it does not fit on the screen.
     */
    public void scrollUp() {
        // The scrollOffset >= 0 test always passes, since scrollOffset is never made negative
        // here.
        synchronized (this) {

            if (scrollOffset >= 0) {
                int y = ChatCanvas.screenHeight - topY;
                int i;

                // check whether the whole form fits on the screen
                for (i = 0; i < getItemCount(); i++) {
                    y = remainingAfterItem(i, y);
                    if (y < 0) {
                        break;
                    }
                }

                // The window moves up only when the whole form is taller than the space below the
                // title. Drawing then switches back to top-anchored.
                if (y < 0) {
                    if (scrollOffset > 0) {
                        visibleEnd--;
                        scrollOffset--;
                    }
                    scrollMode = 0;
                }
            }
        }
    }

    /**
     * Moves the focus to the previous focusable item, scrolling if needed.
     */
    public void focusPrevious() {
        // The backward search stops at index 0 without testing it, and the move happens only when
        // fieldIndex > 0, so this method never focuses the first item.
        synchronized (this) {
            if (getFocusIndex() > 0) {
                int fieldIndex = getFocusIndex() - 1;

                // Skips separators, text lines and iconless option continuation lines.
                while (fieldIndex > 0 && (getItemType(fieldIndex) == 4
                        || getItemType(fieldIndex) == 2
                        || (getItemType(fieldIndex) == 6 && !hasItemIcon(fieldIndex)))) {
                    fieldIndex--;
                }

                if (fieldIndex > 0) {
                    setFocusIndex(fieldIndex);

                    // include the labels and separators right above the focused item
                    while (fieldIndex - 1 >= 0 && (getItemType(fieldIndex - 1) == 4
                            || getItemType(fieldIndex - 1) == 2)) {
                        fieldIndex--;
                    }

                    // the item starts above the visible part: scroll it to the top
                    if (fieldIndex <= scrollOffset) {
                        // The window now starts at the label or separator above the focused item,
                        // so that context shows at the top.
                        scrollOffset = fieldIndex;

                        int y = ChatCanvas.screenHeight - topY;
                        int i;

                        // Recomputes visibleEnd as the first item that overflows below, or the
                        // item count if everything from here fits.
                        for (i = scrollOffset; i < getItemCount(); i++) {
                            y = remainingAfterItem(i, y);

                            if (y < 0) {
                                break;
                            }
                        }

                        visibleEnd = i;
                        scrollMode = 0;
                    }

                } // exists non-option element above current focus
            } // current focus is not 0

        }
    }

    /**
     * Returns y less the height that item i takes on screen, matching what the draw methods
     * return. Unhandled types return 0, not y.
     */
    private int remainingAfterItem(int i, int y) {
        switch (getItemType(i)) {
            case 0: 
            case 1: // 0 ->  input field, 1 -> password field
                // For example, a field takes fieldHeight + 2. With fieldHeight 14, y = 86 becomes
                // 70.
                return y - (fieldHeight + 2);

            case 4: //static separator height
                return y - separatorHeight;

            case 5: // buttons
                return y - (buttonHeight + 2);

            case 6: // options
                return y - (itemHeight + 2);

            case 2:
                return y - (textLineHeight + 1);

        } // switch


        return 0;
    }

    /**
     * Replaces the username and password fields, matched by their labels, with new items holding
     * the given values, and moves focus to the first empty one.
     */
    public synchronized void setCredentials(String username, String password) {
        int firstEmptyIndex = -1; // points at the empty credentials field to focus
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemType(i) == 0 || getItemType(i) == 1) {
                // A username field always takes the value and the input-field type, even if the
                // item it replaces was a password field.
                if (getItemLabel(i).equals("Username")) {
                    items.setElementAt(new ListItem2(false, username, 0, "Username"), i);
                    if (username == null || username.length() == 0) {
                        firstEmptyIndex = i;
                    }
                }

                else if (getItemLabel(i).equals("Sandi")) {
                    items.setElementAt(new ListItem2(false, password, 1, "Sandi"), i);
                    // An empty password is recorded only if no empty field was found earlier,
                    // while an empty username always records its index.
                    if ((password == null || password.length() == 0) && firstEmptyIndex == -1) {
                        firstEmptyIndex = i;
                    }
                }

            }

            else if ((getItemType(i) == 5 && firstEmptyIndex != -1)) {
                // The focus jump happens when a button is reached after an empty field has been
                // found. An empty field that has no button after it is never focused.
                setFocusIndex(firstEmptyIndex);

            }
        }

    }

    /**
     * All item accessors lock this form, the same lock the focus and scroll methods use, so they
     * can be called from those methods while the lock is held.
     */
    public synchronized int getItemCount() {
        return items.size();
    }

    public synchronized int getFocusIndex() {
        return focusIndex;
    }

    public synchronized int getItemType(int index) {
        return ((ListItem2) items.elementAt(index)).type;
    }

    public synchronized boolean hasItemIcon(int index) {
        return ((ListItem2) items.elementAt(index)).hasIcon;
    }

    public synchronized boolean isItemChecked(int index) {
        return ((ListItem2) items.elementAt(index)).checked;
    }

    public synchronized void setItemChecked(int index, boolean value) {
        ((ListItem2) items.elementAt(index)).checked = value;
    }

    public synchronized void setItemText(int index, String value) {
        ((ListItem2) items.elementAt(index)).text = value;
    }

    public synchronized String getItemText(int index) {
        return ((ListItem2) items.elementAt(index)).text;
    }

    public synchronized String getItemLabel(int index) {
        return ((ListItem2) items.elementAt(index)).label;
    }

    /**
     * Clears the screen to white, draws the optional picture, then draws the items in the current
     * scroll mode.
     */
    public synchronized void paint(Graphics g) {
        Font f;

        // The button drawing measures label width with g's current font, so setting the small font
        // here keeps the width and the drawn label in step.
        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);

        // Type 42 draws a picture tile centred in the area below the title, behind the items.
        if (type == 42) {
            g.drawRGB(ChatCanvas.getTileRgb(42), 0, ChatCanvas.imageWidth, (ChatCanvas.screenWidth - 6) / 2 - ChatCanvas.imageWidth / 2, topY + ((ChatCanvas.screenHeight - topY) / 2) - ChatCanvas.imageHeight / 2, ChatCanvas.imageWidth, ChatCanvas.imageHeight, true);
        }

        if (scrollMode == 0) {
            paintFromTop(g);
        }
        else {
            paintFromBottom(g);
        }
    }

    /**
     * Draws items down from scrollOffset, starting just below the title, until the screen bottom
     * is passed or the items run out.
     */
    private void paintFromTop(Graphics g) {
        int y = topY;

        // Each draw call returns the height it took, so y is always the top of the next item.
        for (int i = scrollOffset; y <= ChatCanvas.screenHeight && i <= getItemCount() - 1; i++) {
            g.setStrokeStyle(Graphics.SOLID);

            switch (((ListItem2) items.elementAt(i)).type) {
                case 0:
                    y += drawTextField(g, ((ListItem2) items.elementAt(i)).text, y, i == getFocusIndex(), false);
                    break;
                case 1:
                    y += drawTextField(g, ((ListItem2) items.elementAt(i)).text, y, i == getFocusIndex(), true);
                    break;
                case 2:
                    y += drawTextLine(g, ((ListItem2) items.elementAt(i)).label, y);
                    break;
                case 4:
                    y += separatorHeight;
                    break;
                case 5:
                    y += drawButton(g, ((ListItem2) items.elementAt(i)).label, padding + 2, y, i == getFocusIndex());
                    break;
                case 6:
                    y += drawCheckItem(g, ((ListItem2) items.elementAt(i)).label, padding + 2, y, i == getFocusIndex(), ((ListItem2) items.elementAt(i)).hasIcon, ((ListItem2) items.elementAt(i)).checked);
                    break;
            }
        }

        // The title is drawn after the items, so it covers anything drawn into the band above
        // topY.
        ImageUtil.drawTitle(g, title, topY, false);

        if (scrollOffset > 0) {
            ChatCanvas.drawTriangleUp(g, ChatCanvas.screenWidth - 8, topY + 4);
        }
        // y past the bottom edge means the last drawn item was clipped or more follow, so a down
        // arrow is shown.
        if (y > ChatCanvas.screenHeight) {
            ChatCanvas.drawTriangleDown(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 7);
        }

    }

    private void paintFromBottom(Graphics g) {

        // y is the top of the item being drawn. The item at visibleEnd ends two pixels above the
        // bottom edge, and each item above is placed its own height above the one below it.
        int y = remainingAfterItem(this.visibleEnd, ChatCanvas.screenHeight - 2);

        // Items are drawn from visibleEnd upward. The loop stops once an item's top is above the
        // screen, after drawing that partly visible item.
        for (int i = this.visibleEnd; y >= 0 && i >= 0; i--) {
            switch (((ListItem2) items.elementAt(i)).type) {
                case 0:
                    drawTextField(g, ((ListItem2) items.elementAt(i)).text, y, i == getFocusIndex(), false);
                    break;
                case 1:
                    drawTextField(g, ((ListItem2) items.elementAt(i)).text, y, i == getFocusIndex(), true);
                    break;
                case 2:
                    drawTextLine(g, ((ListItem2) items.elementAt(i)).label, y);
                    break;
                case 5:
                    drawButton(g, ((ListItem2) items.elementAt(i)).label, padding + 2, y, i == getFocusIndex());
                    break;
                case 6:
                    drawCheckItem(g, ((ListItem2) items.elementAt(i)).label, padding + 2, y, i == getFocusIndex(), ((ListItem2) items.elementAt(i)).hasIcon, ((ListItem2) items.elementAt(i)).checked);
                    break;
            } // switch
            // Moves y up by the height of the item above, so that item ends where this one begins.
            // Separators draw nothing but still take their height here.
            if (i > 0) {
                y = remainingAfterItem(i - 1, y);
            }
        } // loop through items


        // Drawn last so it covers any item that was drawn up into the title band.
        ImageUtil.drawTitle(g, title, topY, false);

        // Arrows are shown only when the window did not reach past the top. The down arrow also
        // needs items left after visibleEnd.
        if (y < 0) {
            if (scrollOffset >= 0) {
                ChatCanvas.drawTriangleUp(g, ChatCanvas.screenWidth - 8, topY + 4);
            }
            if (this.visibleEnd != getItemCount() - 1) {
                ChatCanvas.drawTriangleDown(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 7);
            }
        }
    }

    // Draws an option style item into the graphics

    private int drawCheckItem(Graphics g, String label, int x, int y, boolean selected, boolean hasIcon, boolean checked) {

        g.setColor(0, 0, 0);
        // Options with an icon pick one of four 12 by 12 tiles by focus and check state. Lines
        // without an icon show only text, with the same indent.
        if (hasIcon) { //has icon
            if (selected) { //selected
                g.drawRGB(ChatCanvas.getTileRgb(checked ? 3 : 2), 0, 12, x, y + 2, 12, 12, true);

            }
            else {
                g.drawRGB(ChatCanvas.getTileRgb(checked ? 1 : 0), 0, 12, x, y + 2, 12, 12, true);
            }
        }

        // The text is centred vertically in the item height, to the right of the 12 pixel icon
        // slot.
        g.drawString(label, x + padding + 12, y + itemHeight / 2 - ChatCanvas.measureFontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
        // Equals the option height taken in remainingAfterItem.
        return itemHeight + 2;
    }

    /**
     * Draws a label at the left padding, centred in the text line height, and returns the height
     * taken.
     */
    private int drawTextLine(Graphics g, String label, int y) {
        g.setColor(0, 0, 0);
        g.drawString(label, padding, y + textLineHeight / 2 - ChatCanvas.measureFontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
        return textLineHeight + 1;
    }

    /**
     * Draws a framed input box with a focus frame when selected, and returns fieldHeight + 2 to
     * match remainingAfterItem.
     */
    private int drawTextField(Graphics g, String text, int y, boolean selected, boolean mask) {
        //        left, right, top, bottom
        ImageUtil.drawFrame(g, padding, padding + fieldWidth, y, y + fieldHeight);

        if (selected) {

            ImageUtil.drawFocusFrame(g, padding, padding + fieldWidth, y, y + fieldHeight);
        }

        if (text != null && text.length() > 0) {
            // Masking writes one '*' per character, so the length is shown but not the content.
            if (mask) {
                StringBuffer stars = new StringBuffer();

                for (int i = 0; i < text.length(); i++) {
                    stars.append('*');
                }
                text = stars.toString();
            }

            g.setColor(0, 0, 0);
            // The text is cut to fit inside the frame, leaving 6 pixels of margin.
            g.drawString(ChatCanvas.truncateText(text, fieldWidth - 6, g), padding + 4, y + fieldHeight / 2 - ChatCanvas.measureFontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);

        }

        return fieldHeight + 2;
    }

    /**
     * Draws a button sized to its label, with a vertical gradient fill and a focus frame when
     * selected, and returns buttonHeight + 2.
     */
    private int drawButton(Graphics g, String label, int x, int y, boolean selected) {

        Font f = g.getFont();
        // The width comes from g's font at entry, which paint sets to the same small font used for
        // the label below.
        int width = f.stringWidth(label);

        ImageUtil.drawFrame(g, x, x + width + 10, y, y + buttonHeight);
        // One horizontal line per inner row, each coloured by its position between the first and
        // last inner rows.
        for (int i = y + 1; i <= y + buttonHeight - 1; i++) {
            int[] rgb = ContactListView.blendGradient(0xff, 0xff, 0xff, tintRed, tintGreen, tintBlue, i, y + 1, y + buttonHeight - 1);

            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(x + 1, i, x + width + 10 - 1, i);
        }

        if (selected) {
            ImageUtil.drawFocusFrame(g, x, x + width + 10, y, y + buttonHeight);
        }

        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(0, 0, 0);
        g.drawString(label, x + 6, y + (buttonHeight - ChatCanvas.measureFontHeight(g)) / 2, Graphics.LEFT | Graphics.TOP);
        return buttonHeight + 2;

    }

    /**
     * Moves focus, and shifts the window when the new index is outside it. scrollOffset moves by
     * only one when focus jumps past the end, so callers such as focusNext rebuild the window
     * after this call.
     */
    public synchronized void setFocusIndex(int focusIndex) {
        if (focusIndex > visibleEnd) {
            scrollOffset++;
            visibleEnd = focusIndex;
        }

        else if (focusIndex < scrollOffset) {
            // The window's start jumps to the focus, while its end drops by just one.
            scrollOffset = focusIndex;
            visibleEnd--;
        }

        this.focusIndex = focusIndex;
    }

    /**
     * Word-wraps text into text-line items no wider than textWidth, measured with the measuring
     * font.
     */
    public synchronized void addWrappedText(String text) {
        int space = 0; // search position for the next " "
        int wordCount = 0;
        String word = "";
        String line = "";
        //count the words
        if (text.length() > 0) {
            // Counts words as spaces + 1. indexOf returns -1 after the last space, ++space makes it
            // 0, and the loop ends. For example, "a b c" gives wordCount = 3, while an empty text
            // gives 0 words and adds no lines.
            do {
                wordCount++;
                space = text.indexOf(" ", space);
            }
            while (++space > 0);
        }

        // Every word but the last ends at the next space, and the last word runs to the end of the
        // text.
        int wordStart = 0;
        for (int i = 0; i < wordCount; i++) {
            //get word
            if (i < wordCount - 1) {
                word = text.substring(wordStart, text.indexOf(" ", wordStart));
                wordStart = text.indexOf(" ", wordStart) + 1;
            }
            else {
                word = text.substring(wordStart, text.length());
            }

            // A word joins the current line only if the line plus a space plus the word still
            // fits.
            if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= textWidth) {
                line = line.concat(" " + word);
            }
            else if (line.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(word) <= textWidth) {
                line = line.concat(word);
            }
            else {
                // Emits the finished line and starts a new one with the word. An over-wide first
                // word reaches here with an empty line, so an empty text item comes before it.
                items.addElement(new ListItem2(false, null, 2, line));
                line = word;
            }
            // After the last word, the line built so far is always emitted.
            if (i + 1 == wordCount) {
                items.addElement(new ListItem2(false, null, 2, line));
            }
        }

    }

    /**
     * Word-wraps an option label into option items of type 6, each sharing the icon flag and name,
     * with lines narrowed by 19 + padding for the icon.
     */
    public synchronized void addWrappedOption(String text, boolean icon, String name) {
        int space = 0;
        int wordCount = 0;
        String word = "";
        String line = "";
        // True only for the first line emitted. Each emit sets it to false, so continuation lines
        // are built with false.
        boolean firstOption = true;

        if (text.length() > 0) {
            do {
                wordCount++;
                space = text.indexOf(" ", space);
            }
            while (++space > 0);
        }

        int wordStart = 0;
        for (int i = 0; i < wordCount; i++) {
            //get word
            if (i < wordCount - 1) {
                word = text.substring(wordStart, text.indexOf(" ", wordStart));
                wordStart = text.indexOf(" ", wordStart) + 1;
            }
            else {
                word = text.substring(wordStart, text.length());

            }
            // The available width is textWidth less the icon slot and padding. For example, with
            // textWidth 170 and padding 4, option lines get 147 pixels.
            if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= textWidth - 19 - padding) { //19 = width of drawn icon + separation
                line = line.concat(" " + word);
            }
            else if (line.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(word) <= textWidth - 19 - padding) {
                line = line.concat(word);
            }
            else {
                // Emits the option line that is full and starts the next line with the current
                // word.
                items.addElement(new ListItem2(firstOption, icon, name, 6, line));
                firstOption = false;
                line = word;
            }
            // The final word closes the option by emitting whatever line remains.
            if (i + 1 == wordCount) {
                items.addElement(new ListItem2(firstOption, icon, name, 6, line));
                firstOption = false;

            }
        }

    }
}
