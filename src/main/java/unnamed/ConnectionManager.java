package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;

/**
 * Talks to the server in ChatItem packets, over a socket (TCP) or by HTTP POSTs of the same
 * packets, which also bring back what the server has queued for this session. Each request has
 * its own number (seq); the server answers it with packet 1 (done) or 0 (error, field 1 the
 * text), after any items of the answer. Packets with seq 0 come from the server on its own.
 *
 * Requests and their fields:
 * 2 ping; 200 login (1 username, 2 password, 3 hidden); 201 register (1 username, 2 password,
 * 3 phone); 202 account details (3 phone); 203 help (1 topic); 204 verify (1 code); 205 resend
 * code (1 phone); 206 IM sign in (1 network, 2 flag, 3 offline shown); 300 logout; 302 IM sign out
 * (1 network); 401 add contact (1 name, 2 phone, 3 username, 4-7 IM addresses, 8 group, 9 share);
 * 402 contact details (as 401, 10 contact id); 403 move (1 contact id, 8 group); 404 new group
 * (1 name); 405 rename group (1 name, 8 group); 406 delete contact (1 id); 407 accept (3 username,
 * 8 group, 9 share, 10 add); 408 presence (1); 409 delete group (1 id); 410 block (3 username,
 * 2 blocked); 411 blocked users; 414 decline (1 username); 500 message (1 type, 2 to, 3 contact
 * id, 4 text, 5 bytes, 6 kind, 7 chat type); 501 call-back (1 from, 2 to, 3 quote only); 502
 * invite a friend (1 phone, 2 name); 503 page URL (1 which, 2 username); 700 rooms (1 search,
 * 2 page, 3 recent rooms); 703 join, 704 leave, 705 create (1 room); 706 kick (1 user, 2 room);
 * 707 room members (1 room); 750 invite into a group chat (1 chat partner, 2 invitee, 3 group
 * chat); 753 leave, 754 members of a group chat (1 id); 905 profile; 906 profile update (its
 * fields); 998 page or image (1 URL, 2 file name; the answer's field 5 holds the bytes); 999
 * upload a photo (1 type, 3 photo type, 5 bytes).
 *
 * From the server: 100 a list row (54 kind, 50-66 the Contact fields) and 104 the list's end;
 * 110 contact request (1 username, 2 their page); 120 message (1 type, 2 from, 3 text, 6 kind,
 * 7 chat type, 8 room or group chat, 9 sender); 121 received file (4 text, 5 URL); 130 info
 * (1 text, 2 type); 131 removed from a room (1 room); 140 emoticon codes (1, 2); 150 link (1 list,
 * 2 text, 3 URL, 4 value). Items: 701 room (1 name, 3 capacity, 4 members), 708 member and 412
 * blocked user (1 name).
 */
public class ConnectionManager implements Runnable {
  public static String[] credentials = new String[2];
  /**
   * The account's details from the login answer: [0] the name.
   */
  public static String[] accountDetails = new String[1];
  private ChatCanvas canvas;
  private Main midlet;
  private GroupListView groupList;
  private ContactListView contactList;
  private Vector outgoing = new Vector();
  private Hashtable pending = new Hashtable();
  private Vector items = new Vector();
  private Vector newGroups = new Vector();
  private Vector newContacts = new Vector();
  private int lastSeq = 0;
  private String session;
  private boolean loggedIn = false;
  private StreamConnection socket = null;
  private String socketAddress = null;
  private DataInputStream input;
  private DataOutputStream output;
  private boolean tcpWorked = false;

  public ConnectionManager(ChatCanvas canvas, Main midlet, GroupListView groupList,
                           ContactListView contactList) {
    this.canvas = canvas;
    this.midlet = midlet;
    this.groupList = groupList;
    this.contactList = contactList;
    this.session = Long.toString(System.currentTimeMillis(), 36) + new Random().nextInt(1000000);
    ServerConfig.load(midlet);
  }

  /**
   * Reads the saved account into credentials and says whether there is one.
   */
  public static boolean hasAccounts() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Akun", true);
      if (store.getNumRecords() < 2) {
        return false;
      }
      credentials[0] = new String(store.getRecord(1), "UTF-8");
      credentials[1] = new String(store.getRecord(2), "UTF-8");
      return true;
    }
    catch (Exception e) {
      return false;
    }
    finally {
      ChatCanvas.closeStore(store);
    }
  }

  private static void saveAccount() {
    RecordStore store = null;
    try {
      RecordStore.deleteRecordStore("Akun");
    }
    catch (Exception e) {}
    try {
      store = RecordStore.openRecordStore("Akun", true);
      for (int i = 0; i < 2; i++) {
        byte[] bytes = credentials[i].getBytes("UTF-8");
        store.addRecord(bytes, 0, bytes.length);
      }
    }
    catch (Exception e) {}
    finally {
      ChatCanvas.closeStore(store);
    }
  }

  public void start() {
    new Thread(this).start();
  }

  // The connection's thread: sends what is queued, and over HTTP polls while logged in.
  public void run() {
    while (true) {
      Vector batch = new Vector();
      synchronized (this) {
        if (this.outgoing.isEmpty()) {
          try {
            this.wait(this.loggedIn && Main.connectionMode == Main.httpMode ? 1500L : 30000L);
          }
          catch (InterruptedException e) {}
        }
        for (int i = 0; i < this.outgoing.size(); i++) {
          batch.addElement(this.outgoing.elementAt(i));
        }
        this.outgoing.removeAllElements();
      }
      try {
        if (Main.connectionMode == Main.tcpMode) {
          this.sendTcp(batch);
        }
        else if (!batch.isEmpty() || this.loggedIn) {
          this.post(batch);
        }
      }
      catch (IOException e) {
        this.failed(batch);
      }
    }
  }

  private void sendTcp(Vector batch) throws IOException {
    String address = ServerConfig.host + ":" + ServerConfig.port;
    if (this.socket == null || !address.equals(this.socketAddress)) {
      this.closeSocket();
      try {
        this.socket = (StreamConnection) Connector.open("socket://" + address);
        this.output = this.socket.openDataOutputStream();
        this.input = this.socket.openDataInputStream();
      }
      catch (IOException e) {
        this.fallBack(batch);
        return;
      }
      this.socketAddress = address;
      this.tcpWorked = false;
      final DataInputStream in = this.input;
      new Thread() {
        public void run() {
          readTcp(in);
        }
      }.start();
    }
    try {
      for (int i = 0; i < batch.size(); i++) {
        ((ChatItem) batch.elementAt(i)).write(this.output);
      }
      this.output.flush();
    }
    catch (IOException e) {
      this.closeSocket();
      if (this.tcpWorked) {
        throw e;
      }
      this.fallBack(batch);
    }
  }

  private void readTcp(DataInputStream in) {
    try {
      while (true) {
        ChatItem item = ChatItem.read(in);
        if (!this.tcpWorked) {
          // TCP is recorded once it has worked, so that a later fallback to HTTP is told.
          this.tcpWorked = true;
          ChatCanvas.writeSetting(10, Main.tcpMode);
        }
        this.receive(item);
      }
    }
    catch (IOException e) {
      if (in != this.input) {
        return;
      }
      this.closeSocket();
      if (!this.tcpWorked) {
        // A server that drops the socket before answering is taken as TCP not working.
        Vector unanswered = new Vector();
        for (Enumeration requests = this.pending.elements(); requests.hasMoreElements(); ) {
          unanswered.addElement(requests.nextElement());
        }
        this.fallBack(unanswered);
      }
      else if (this.loggedIn) {
        this.loggedIn = false;
        this.error("Sambungan ke server terputus.", -1);
      }
    }
  }

  private synchronized void closeSocket() {
    try {
      if (this.socket != null) {
        this.socket.close();
      }
    }
    catch (IOException e) {}
    this.socket = null;
    this.socketAddress = null;
  }

  // TCP cannot be had: the packets go again by HTTP.
  private synchronized void fallBack(Vector batch) {
    Main.connectionMode = Main.httpMode;
    for (int i = batch.size() - 1; i >= 0; i--) {
      if (!this.outgoing.contains(batch.elementAt(i))) {
        this.outgoing.insertElementAt(batch.elementAt(i), 0);
      }
    }
    this.notify();
  }

  private void post(Vector batch) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    for (int i = 0; i < batch.size(); i++) {
      ((ChatItem) batch.elementAt(i)).write(out);
    }
    HttpConnection connection = null;
    InputStream in = null;
    try {
      connection = (HttpConnection) Connector.open("http://" + ServerConfig.host + ":" +
                                                   ServerConfig.port + "/?s=" + this.session);
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      byte[] bytes = body.toByteArray();
      connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
      OutputStream stream = connection.openOutputStream();
      stream.write(bytes);
      stream.close();
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      in = connection.openInputStream();
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) > 0; ) {
        reply.write(buffer, 0, n);
      }
      DataInputStream packets = new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
      while (packets.available() > 0) {
        this.receive(ChatItem.read(packets));
      }
    }
    finally {
      if (in != null) {
        in.close();
      }
      if (connection != null) {
        connection.close();
      }
    }
  }

  // Requests that could not be sent end as an error.
  private void failed(Vector batch) {
    boolean told = false;
    for (int i = 0; i < batch.size(); i++) {
      ChatItem request = (ChatItem) batch.elementAt(i);
      if (this.pending.remove(new Integer(request.seq)) != null) {
        this.canvas.endBusy();
        if (!told) {
          told = true;
          this.error("Tidak bisa menyambung ke server.", request.type == 200 ? -1 : -2);
        }
      }
    }
  }

  /**
   * Shows an error alert. Back on it returns to value, and -2 stands for the state the progress
   * alert would return to.
   */
  private void error(String text, int value) {
    if (value == -2) {
      value = this.canvas.getState() == 23 ? this.canvas.progressAlert.getReturnState() : 0;
    }
    if (this.canvas.progressAlert != null) {
      this.canvas.progressAlert.close();
    }
    this.canvas.display.setCurrent(this.canvas);
    this.canvas.showAlert(text, ChatCanvas.formContext, "Error", value, ChatCanvas.currentScreen, 21);
    this.canvas.repaint();
  }

  private void send(ChatItem request) {
    this.canvas.beginBusy();
    synchronized (this) {
      request.seq = ++this.lastSeq;
      this.pending.put(new Integer(request.seq), request);
      this.outgoing.addElement(request);
      this.notify();
    }
  }

  public void send(short type) {
    this.send(new ChatItem(type));
  }

  public void send(short type, String text) {
    this.send(new ChatItem(type).add(1, text));
  }

  public void send(short type, String url, String filename) {
    this.send(new ChatItem(type).add(1, url).add(2, filename));
  }

  public void send(short type, int id) {
    this.send(new ChatItem(type).add(1, String.valueOf(id)));
  }

  public void send(short type, int network, int flag, boolean offline) {
    this.send(new ChatItem(type).add(1, String.valueOf(network)).add(2, String.valueOf(flag))
              .add(3, offline ? "1" : "0"));
  }

  // The answer to the latest request is dropped when it comes.
  public synchronized void cancelRequest() {
    int latest = 0;
    for (Enumeration keys = this.pending.keys(); keys.hasMoreElements(); ) {
      latest = Math.max(latest, ((Integer) keys.nextElement()).intValue());
    }
    if (this.pending.remove(new Integer(latest)) != null) {
      this.canvas.endBusy();
    }
  }

  public void login(String username, String password) {
    this.send(new ChatItem((short) 200).add(1, username).add(2, password)
              .add(3, String.valueOf(ChatCanvas.readSetting(13))));
  }

  public void register(String username, String password, String phone) {
    this.send(new ChatItem((short) 201).add(1, username).add(2, password).add(3, phone));
  }

  public void requestAccountInfo(String phone) {
    this.send(new ChatItem((short) 202).add(3, phone));
  }

  public void requestHelp(int topic) {
    this.send((short) 203, topic);
  }

  public void requestRooms(String search, int page, String recent) {
    this.send(new ChatItem((short) 700).add(1, search).add(2, String.valueOf(page)).add(3, recent));
  }

  public void requestUserInfo(byte what, String username) {
    this.send(new ChatItem((short) 503).add(1, String.valueOf(what)).add(2, username));
  }

  public void requestBlocked() {
    this.send((short) 411);
  }

  public void setBlocked(String username, boolean blocked) {
    this.send(new ChatItem((short) 410).add(3, username).add(2, blocked ? "1" : "0"));
  }

  public void kick(String username, String room) {
    this.send((short) 706, username, room);
  }

  public void invite(String imUser, String invitee, String room) {
    this.send(new ChatItem((short) 750).add(1, imUser).add(2, invitee).add(3, room));
  }

  private ChatItem details(int type, String name, String phone, String username, String im1,
                           String im2, String im3, String im4, int groupId) {
    return new ChatItem((short) type).add(1, name).add(2, phone).add(3, username).add(4, im1)
        .add(5, im2).add(6, im3).add(7, im4).add(8, String.valueOf(groupId));
  }

  // The four IM addresses are the contact's imAccount1 to imAccount4.
  public void addFriend(String name, String phone, String username, String im1, String im2,
                        String im3, String im4, int groupId, boolean share) {
    this.send(this.details(401, name, phone, username, im1, im2, im3, im4, groupId)
              .add(9, share ? "1" : "0"));
  }

  public void updateDetails(String name, String phone, String username, String im1, String im3,
                            String im2, String im4, int id, int groupId) {
    this.send(this.details(402, name, phone, username, im1, im2, im3, im4, groupId)
              .add(10, String.valueOf(id)));
  }

  public void moveContact(int id, int groupId) {
    this.send(new ChatItem((short) 403).add(1, String.valueOf(id)).add(8, String.valueOf(groupId)));
  }

  public void acceptContact(String username, boolean add, boolean share, int groupId) {
    this.send(new ChatItem((short) 407).add(3, username).add(8, String.valueOf(groupId))
              .add(9, share ? "1" : "0").add(10, add ? "1" : "0"));
  }

  public void createGroup(String name) {
    this.send((short) 404, name);
  }

  public void renameGroup(String name, int groupId) {
    this.send(new ChatItem((short) 405).add(1, name).add(8, String.valueOf(groupId)));
  }

  public void setPresence(int presence) {
    this.send((short) 408, presence);
  }

  private ChatItem message(short type, String to, String text, byte[] data, short kind) {
    ChatItem item = new ChatItem((short) 500).add(1, String.valueOf(type)).add(2, to).add(4, text)
        .add(6, String.valueOf(kind));
    if (data != null) {
      item.addField(new ProfileField((short) 5, data));
    }
    return item;
  }

  // To a contact (by address and id, -1 when not on the list), an SMS number or mail.
  public void sendMessage(short type, String to, int id, String text, byte[] data, short kind) {
    this.send(this.message(type, to, text, data, kind).add(3, String.valueOf(id)));
  }

  // Into a group chat (entryType 2) or a room (3).
  public void sendMessage(short type, String room, String text, int entryType, byte[] data,
                          short kind) {
    this.send(this.message(type, room, text, data, kind).add(7, String.valueOf(entryType)));
  }

  public void requestCallBack(String source, String destination, int quote) {
    this.send(new ChatItem((short) 501).add(1, source).add(2, destination)
              .add(3, String.valueOf(quote)));
  }

  public void inviteFriend(String phone, String name) {
    this.send(new ChatItem((short) 502).add(1, phone).add(2, name));
  }

  // Sends the edited profile back, as packet 906.
  public void updateProfile() {
    ChatItem profile = this.canvas.profileRecord;
    profile.type = 906;
    this.send(profile);
  }

  public void uploadPhoto(short type, byte[] data, short photoType) {
    ChatItem item = new ChatItem((short) 999).add(1, String.valueOf(type))
        .add(3, String.valueOf(photoType));
    item.addField(new ProfileField((short) 5, data));
    this.send(item);
  }

  private void receive(ChatItem item) {
    if (item.seq == 0) {
      this.push(item);
      return;
    }
    ChatItem request = (ChatItem) this.pending.get(new Integer(item.seq));
    if (request == null) {
      // The request was cancelled.
      return;
    }
    if (item.type > 1) {
      this.items.addElement(item);
      return;
    }
    this.pending.remove(new Integer(item.seq));
    this.canvas.endBusy();
    Vector answer = this.items;
    this.items = new Vector();
    if (item.type == 0) {
      this.error(item.getField((short) 1), request.type == 200 ? -1 : -2);
      return;
    }
    if (this.canvas.getState() == 23) {
      this.canvas.progressAlert.close();
      this.canvas.setState(0);
    }
    this.done(request, item, answer);
    this.canvas.repaint();
  }

  private void info(String text, int context, int screen) {
    this.canvas.showAlert(text, context, "Info", 0, screen, 20);
  }

  // The screen behind a form that is done: the open chat, or the list.
  private int listScreen() {
    return this.contactList.getSelectedIndex() == -1 ? 10 : 6;
  }

  private void done(ChatItem request, ChatItem reply, Vector answer) {
    String text = reply.getField((short) 1);
    switch (request.type) {
      case 2:
        // A server typed into form 13 that answers is kept for the next start.
        if (ChatCanvas.currentScreen == 13) {
          ChatCanvas.writeServerSetting(1, ServerConfig.host);
          ChatCanvas.writeServerSetting(2, ServerConfig.port);
        }
        ChatCanvas.currentScreen = 43;
        break;
      case 200:
      case 201:
        this.loggedIn = true;
        credentials[0] = request.getField((short) 1);
        credentials[1] = request.getField((short) 2);
        saveAccount();
        ChatCanvas.accountActivated = reply.getNumber((short) 10) == 1;
        ChatCanvas.originalNumber = reply.getField((short) 11);
        ChatCanvas.pasteUrl = reply.getField((short) 12);
        ChatCanvas.accountUrl = reply.getField((short) 13);
        ChatCanvas.communityUrl = reply.getField((short) 14);
        ChatCanvas.profileUrl = reply.getField((short) 15);
        ChatCanvas.photoUrl = reply.getField((short) 16);
        ChatCanvas.mailUrl = reply.getField((short) 17);
        ChatCanvas.pendingNotice = reply.getField((short) 18);
        ChatCanvas.pendingNoticeType = (byte) reply.getNumber((short) 19);
        ChatCanvas.noticeUrl = reply.getField((short) 20);
        accountDetails[0] = reply.getField((short) 21);
        ChatCanvas.currentScreen = 10;
        this.groupList.refresh(false);
        this.canvas.onLoginStep(0);
        break;
      case 202:
        this.info(text, 12, ChatCanvas.currentScreen);
        break;
      case 203: {
        // Help topics 1, 2, 4 and 5 belong to forms 34, 11, 17 and 30, whose help screens are 35,
        // 12, 18 and 36.
        int topic = request.getNumber((short) 1);
        int screen = topic == 1 ? 35 : topic == 2 ? 12 : topic == 4 ? 18 : 36;
        this.canvas.secondaryForm = new FormView("Bantuan", screen, text);
        ChatCanvas.currentScreen = screen;
        break;
      }
      case 204:
        ChatCanvas.accountActivated = true;
        this.info(text, 18, ChatCanvas.currentScreen);
        break;
      case 205:
        this.info(text, 16, 41);
        break;
      case 206:
        this.setIm(request.getNumber((short) 1), true);
        this.nextIm(request.getNumber((short) 1));
        break;
      case 300:
        this.loggedIn = false;
        this.contactList.reset();
        this.midlet.exit();
        break;
      case 302:
        this.setIm(request.getNumber((short) 1), false);
        this.canvas.buildAccountMenu();
        break;
      case 401:
      case 402:
        ChatCanvas.currentScreen = this.listScreen();
        break;
      case 407:
      case 414:
        synchronized (this.canvas.pendingContacts) {
          this.canvas.pendingContacts.removeElementAt(0);
        }
        ChatCanvas.currentScreen = this.listScreen();
        break;
      case 410:
      case 411:
        // Blocking from a chat ends there; the list of blocked users follows the others.
        if (request.type == 410 && request.getNumber((short) 2) == 1) {
          break;
        }
        if (answer.isEmpty()) {
          this.canvas.showAlert("Tidak ada user yang diblok.", ChatCanvas.formContext, "Blocked Users", 3,
                                ChatCanvas.currentScreen, 21);
          break;
        }
        this.canvas.genericMenu = new Menu(this.canvas, 34, "Blocked Users", 3);
        this.addNames(answer);
        this.canvas.setState(34);
        break;
      case 501:
        if (request.getNumber((short) 3) == 1) {
          // The quote is confirmed (context 29) before the call is placed.
          ChatCanvas.inputText = request.getField((short) 1);
          ChatCanvas.callBackNumber = request.getField((short) 2);
          this.canvas.confirmDialog = new Menu(this.canvas, 22, "Buat panggilan", 0);
          this.canvas.confirmDialog.setText(text);
          ChatCanvas.formContext = 29;
          this.canvas.setState(22);
        }
        else {
          this.info(text, 16, 10);
        }
        break;
      case 502:
        ChatCanvas.currentScreen = 10;
        break;
      case 503:
        this.userInfo(request.getNumber((short) 1), text);
        break;
      case 700:
        this.rooms(request, reply, answer);
        break;
      case 703:
      case 705:
        this.contactList.openChat(new Contact(text, 3, 1, 0), 1, 1);
        break;
      case 704:
      case 753:
        this.contactList.leave();
        break;
      case 707:
      case 754:
        this.members(request.getField((short) 1), answer);
        break;
      case 750:
        // Inviting from a one-to-one chat makes a new group chat, which opens.
        if (request.getField((short) 3) == null) {
          this.contactList.openChat(new Contact(text, 2, 1, 0), 1, 1);
        }
        break;
      case 905:
        this.showImForm(reply);
        break;
      case 906:
        this.profileSaved();
        break;
      case 998: {
        byte[] data = reply.getData((short) 5);
        this.canvas.onDataReceived(data, 0, data.length);
        break;
      }
      default:
        break;
    }
  }

  private void addNames(Vector answer) {
    for (int i = 0; i < answer.size(); i++) {
      String name = ((ChatItem) answer.elementAt(i)).getField((short) 1);
      if (!name.equals(credentials[0])) {
        this.canvas.genericMenu.addItem( -1, name, (byte) 1, null, -1);
      }
    }
  }

  /**
   * IM networks by their code: 4 is the first (imType 86), 6 the second (87), 2 the third (85)
   * and 3 the fourth (88); imOption1 to imOption4 follow the same order.
   */
  private void setIm(int network, boolean on) {
    if (network == 4) {
      ChatCanvas.imEnabled86 = on;
      ChatCanvas.imOption1 = on;
    }
    else if (network == 6) {
      ChatCanvas.imEnabled87 = on;
      ChatCanvas.imOption2 = on;
    }
    else if (network == 2) {
      ChatCanvas.imEnabled85 = on;
      ChatCanvas.imOption3 = on;
    }
    else {
      ChatCanvas.imEnabled88 = on;
      ChatCanvas.imOption4 = on;
    }
  }

  private static int networkOf(int imType) {
    return imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6;
  }

  /**
   * After a sign-in: automatic sign-in (loginState 1) goes on with the next type, the login's
   * credential forms (0) with the next form, and the account menu is shown again otherwise.
   */
  private void nextIm(int network) {
    if (this.canvas.loginState == 1) {
      this.canvas.imType = (network == 2 ? 85 : network == 4 ? 86 : network == 6 ? 87 : 88) + 1;
      this.canvas.connect();
    }
    else if (this.canvas.loginState == 0) {
      this.canvas.onLoginStep(3);
    }
    else {
      this.canvas.buildAccountMenu();
    }
  }

  // Form 22 with the credentials the profile holds for the current IM type.
  private void showImForm(ChatItem profile) {
    this.canvas.profileRecord = profile;
    int imType = this.canvas.imType;
    short field = (short) (imType == 85 ? 15 : imType == 86 ? 18 : imType == 87 ? 24 : 21);
    this.canvas.currentForm = new FormView(" ", 22, " ");
    this.canvas.currentForm.setCredentials(
        profile.getField(field) != null ? profile.getField(field) : "",
        profile.getField((short) (field + 1)) != null ? profile.getField((short) (field + 1)) : "");
    ChatCanvas.currentScreen = 22;
  }

  /**
   * A saved profile: during login the IM signs in with it; a removal (loginState 3) signs it out.
   */
  private void profileSaved() {
    if (this.canvas.loginState == 0) {
      this.canvas.showProgress("Sambung", 0, "Sambung ke" + this.canvas.getImTypeLabel());
      this.send((short) 206, networkOf(this.canvas.imType), 1, ChatCanvas.showOfflineContacts);
      return;
    }
    if (this.canvas.loginState == 3) {
      this.setIm(networkOf(this.canvas.imType), false);
    }
    this.canvas.loginState = 4;
    ChatCanvas.currentScreen = 10;
    this.canvas.buildAccountMenu();
  }

  // Page URLs: 1 the paste book, 3 the profile, 4 the account, 5 Community, 6 the photo book, and
  // 2 a user's page, which is not kept.
  private void userInfo(int what, String url) {
    if (what == 1) {
      ChatCanvas.pasteUrl = url;
    }
    else if (what == 3) {
      ChatCanvas.profileUrl = url;
    }
    else if (what == 4) {
      ChatCanvas.accountUrl = url;
    }
    else if (what == 5) {
      ChatCanvas.communityUrl = url;
    }
    else if (what == 6) {
      ChatCanvas.photoUrl = url;
    }
    this.canvas.openPage(url, null, 48);
  }

  /**
   * The first room list, asked for with the recent rooms, goes to chatRooms. A full list or a
   * search comes in pages, with items that ask for the next (4) and previous (5) page.
   */
  private void rooms(ChatItem request, ChatItem reply, Vector answer) {
    if (request.getField((short) 3) != null) {
      this.canvas.chatRooms.removeAllElements();
      for (int i = 0; i < answer.size(); i++) {
        this.canvas.chatRooms.addElement(answer.elementAt(i));
      }
      this.canvas.showChatRooms();
      return;
    }
    int page = reply.getNumber((short) 1);
    ChatCanvas.roomPage = page;
    this.canvas.genericMenu = new Menu(this.canvas, 7, "ruang chat", 10);
    for (int i = 0; i < answer.size(); i++) {
      ChatItem room = (ChatItem) answer.elementAt(i);
      this.canvas.genericMenu.addItem(40, room.getField((short) 1), (byte) 1,
                                      "(" + room.getNumber((short) 4) + "/" + room.getNumber((short) 3) + ")", -1);
    }
    if (reply.getNumber((short) 2) == 1 || page > 1) {
      this.canvas.genericMenu.addItem( -1, null, (byte) 1, null, -1);
    }
    if (reply.getNumber((short) 2) == 1) {
      this.canvas.genericMenu.addItem( -1, "Selanjutnya", (byte) 1, null, 4);
    }
    if (page > 1) {
      this.canvas.genericMenu.addItem( -1, "Sebelumnya", (byte) 1, null, 5);
    }
    ChatCanvas.currentScreen = 10;
    this.canvas.setState(7);
  }

  /**
   * The members of a room or group chat, as the list that formContext asks for: 39 to kick (30),
   * 41 for a private chat (31, whose first row asks for a username), 42 to add to the list (35),
   * and the names (33) otherwise.
   */
  private void members(String room, Vector answer) {
    int context = ChatCanvas.formContext;
    int state = context == 39 ? 30 : context == 41 ? 31 : context == 42 ? 35 : 33;
    this.canvas.genericMenu = new Menu(this.canvas, state, room, 29);
    if (state == 31) {
      this.canvas.genericMenu.addItem( -1, "Masukkan username", (byte) 1, null, -1);
    }
    this.addNames(answer);
    if (this.canvas.genericMenu.size() == 0) {
      this.canvas.showAlert("Tidak ada user lain.", context, room, 29, ChatCanvas.currentScreen, 21);
      return;
    }
    this.canvas.genericMenu.show();
    this.canvas.setState(state);
  }

  private void push(ChatItem item) {
    switch (item.type) {
      case 100: {
        Contact row = new Contact(item.getField((short) 53), item.getNumber((short) 54), 99, -1);
        for (int i = 0; i < item.fields.size(); i++) {
          ProfileField field = (ProfileField) item.fields.elementAt(i);
          row.addField(field.id, field.text);
        }
        (row.kind == 0 ? this.newGroups : this.newContacts).addElement(row);
        break;
      }
      case 104:
        this.groupList.setList(this.newGroups, this.newContacts);
        this.newGroups = new Vector();
        this.newContacts = new Vector();
        break;
      case 110:
        this.canvas.pendingContacts.addElement(
            new String[] {item.getField((short) 1), item.getField((short) 2)});
        break;
      case 120:
        this.message(item);
        break;
      case 121:
        this.canvas.addPendingFile(item);
        break;
      case 130:
        ChatCanvas.pendingInfoType = (byte) item.getNumber((short) 2);
        ChatCanvas.pendingInfo = item.getField((short) 1);
        break;
      case 131: {
        int index = this.contactList.find(3, 1, item.getField((short) 1));
        if (index != -1) {
          this.contactList.setSelection(index, 0);
          this.contactList.leave();
        }
        break;
      }
      case 140:
        this.canvas.splitWords(item.getField((short) 1), item.getField((short) 2));
        break;
      case 150:
        this.link(item.getNumber((short) 1), new ListItem(item.getField((short) 2),
            item.getField((short) 3), item.getNumber((short) 4)));
        break;
      default:
        break;
    }
    this.canvas.repaint();
  }

  /**
   * A server link: list 0 goes into the contact, group, rooms-row, mail-row and settings menus; 1,
   * 4, 5, 6 and 8 are the chat menus of those IM types, 7 the rooms and 9 a room's options.
   */
  private void link(int list, ListItem link) {
    if (list == 0) {
      Menu[] menus = {this.canvas.mainMenu, this.canvas.groupMenu, this.canvas.roomMenu,
          this.canvas.letterMenu, this.canvas.settingsMenu};
      for (int i = 0; i < menus.length; i++) {
        menus[i].addItem( -1, link.text, link.url, (byte) 1, link.value);
      }
    }
    else {
      (list == 1 ? ChatCanvas.imList1 : list == 4 ? ChatCanvas.imList4 : list == 5 ? ChatCanvas.imList5 :
       list == 6 ? ChatCanvas.imList6 : list == 8 ? ChatCanvas.imList8 : list == 7 ? ChatCanvas.publicRooms :
       ChatCanvas.roomMembers).addElement(link);
    }
  }

  /**
   * A message goes to the chat it belongs to, opened without being shown when it is not open yet:
   * the room or group chat, or the sender, found on the list by username or IM address when there.
   */
  private void message(ChatItem item) {
    int type = item.getNumber((short) 1);
    int chatType = item.getNumber((short) 7);
    String from = item.getField((short) 2);
    Contact contact = null;
    if (chatType == 2 || chatType == 3) {
      contact = new Contact(item.getField((short) 8), chatType, 1, 0);
    }
    else {
      // The address field of each IM type: 57 the username, 59 to 62 the IM accounts.
      int field = type == 4 ? 59 : type == 6 ? 60 : type == 5 ? 61 : type == 8 ? 62 : 57;
      Vector contacts = this.groupList.getContacts();
      for (int i = 0; i < contacts.size(); i++) {
        ContactEntry entry = new ContactEntry((Contact) contacts.elementAt(i), type);
        if (from.equals(entry.getAddress())) {
          contact = (Contact) contacts.elementAt(i);
        }
      }
      if (contact == null) {
        contact = new Contact(from, 1, 1, 0);
        contact.addField(field, from);
      }
    }
    String text = item.getField((short) 3);
    ContactEntry entry = this.contactList.openChat(contact, type, 0);
    entry.addMessage(1, item.getField((short) 9), text, this.canvas.chatView.parseMessage(text),
                     (short) item.getNumber((short) 6));
    if (ChatCanvas.readSetting(2) == 1) {
      AlertType.INFO.playSound(this.canvas.display);
    }
  }
}
