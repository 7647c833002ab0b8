/*
 * Listens on one port, and each accepted socket gets its own thread that peeks at the first four
 * bytes. A "POST" is handled as HTTP: the body's packets run against a session looked up by the
 * "s=" value of the path, and the reply carries that session's queued items. Other connections,
 * when streams is true, become packet streams answered as they arrive. All packets go through the
 * synchronized handle, which refuses types other than 2 and 200 to 203 until a login. Changes to
 * presence, contacts or IM sign-ins resend the contact list to each online user.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import unnamed.ChatItem;
import unnamed.ProfileField;

/**
 * Stand-in for the chat server, which cannot be had: plain Java SE, state in memory while it
 * runs. It speaks the client's packets (see ConnectionManager) on one port, as a stream or in HTTP
 * POSTs, and keeps users, contacts, groups, presence, rooms, group chats, mail, photos and pages.
 * The hosts behind it are not rebuilt: SMS and calls are printed on its console, and the IM
 * networks are answered by the stand-in itself from the credentials users keep in their profile.
 *
 * Usage: ChatServer PORT [NOTICE [page]]: a notice goes with each login, as a page with "page".
 */
public class ChatServer {
  public PrintStream console = System.out;
  private final int port;
  /** A notice sent with each login: as text, or as a page with noticePage. */
  public String notice;
  public boolean noticePage;
  private ServerSocket listener;
  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<String, Session> httpSessions = new HashMap<>();
  private final Map<String, Room> rooms = new LinkedHashMap<>();
  private final Map<String, Set<String>> groupChats = new HashMap<>();
  private final List<byte[]> photos = new ArrayList<>();
  private final List<String> photoOwners = new ArrayList<>();
  private final Random random = new Random();
  private int nextId = 1;
  /** False drops stream connections, as a network that lets only HTTP through does. */
  public boolean streams = true;

  static final String[] HELP = {null,
      "Cari ruang: tulis sebagian nama ruang, lalu Cari. Hasilnya datang per halaman.",
      "Buat ruang: pilih nama yang belum dipakai. Kamu jadi pemilik ruang itu.", null,
      "Buat panggilan: tulis nomor tujuan dan nomor asli mu. Kami menelepon keduanya.",
      "Pendaftaran: pilih username dan sandi, tulis nomor telepon dengan kode negara.\n\n"
      + "Kode pengesahan dikirim lewat SMS."};
  static final String WORDS1 = ":) :( :D ;) :P :O (y) (n)";
  static final String WORDS2 = "(senyum) (sedih) (tawa) (kedip) (lidah) (kaget) (ok) (tidak)";
  static final int PAGE_SIZE = 5;

  static class Group {
    int id;
    String name;
  }

  static class Entry {
    int id;
    int groupId;
    String name;
    String username;
    String phone;
    String[] ims = new String[5];
  }

  class User {
    String name;
    String password;
    String phone;
    String code;
    boolean activated;
    int presence = 1;
    String displayName = "";
    String gender = "pria";
    Session session;
    final List<Group> groups = new ArrayList<>();
    final List<Entry> contacts = new ArrayList<>();
    final Set<String> allowed = new LinkedHashSet<>();
    final Set<String> sharesWith = new LinkedHashSet<>();
    final Set<String> blocked = new LinkedHashSet<>();
    final Set<String> requests = new LinkedHashSet<>();
    final String[][] ims = new String[5][];
    final Set<Integer> imOnline = new LinkedHashSet<>();
    final List<Integer> photos = new ArrayList<>();
    final List<String> mail = new ArrayList<>();

    int presence() {
      return session == null ? 99 : presence;
    }

    String imAddress(int network) {
      return ims[network] != null && imOnline.contains(network) ? ims[network][0] : null;
    }
  }

  static class Room {
    String name;
    String owner;
    final Set<String> members = new LinkedHashSet<>();
    int capacity = 40;
  }

  /** A client: a socket's stream, or the queue an HTTP client collects with each POST. */
  static class Session {
    User user;
    DataOutputStream out;
    final List<ChatItem> queue = new ArrayList<>();

    synchronized void send(ChatItem item) {
      if (out == null) {
        queue.add(item);
        return;
      }
      try {
        item.write(out);
        out.flush();
      }
      catch (IOException e) {
        out = null;
      }
    }
  }

  public ChatServer(int port, String notice, boolean noticePage) {
    this.port = port;
    this.notice = notice;
    this.noticePage = noticePage;
  }

  public static void main(String[] args) throws IOException {
    ChatServer server = new ChatServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
                                       args.length > 2 && args[2].equals("page"));
    server.start();
    server.console.println("Server stand-in on port " + args[0]);
  }

  public void start() throws IOException {
    listener = new ServerSocket(port);
    Thread thread = new Thread(() -> {
      while (!listener.isClosed()) {
        try {
          Socket socket = listener.accept();
          new Thread(() -> serve(socket)).start();
        }
        catch (IOException e) {
          return;
        }
      }
    });
    thread.start();
  }

  public void stop() throws IOException {
    listener.close();
  }

  private void serve(Socket socket) {
    Session session = null;
    try (Socket s = socket) {
      InputStream in = new BufferedInputStream(s.getInputStream());
      in.mark(4);
      byte[] start = new byte[4];
      int read = in.read(start);
      in.reset();
      if (read == 4 && new String(start, "ISO-8859-1").equals("POST")) {
        http(in, s.getOutputStream());
        return;
      }
      if (!streams) {
        return;
      }
      session = new Session();
      session.out = new DataOutputStream(s.getOutputStream());
      DataInputStream packets = new DataInputStream(in);
      while (true) {
        handle(session, ChatItem.read(packets));
      }
    }
    catch (IOException e) {
      if (session != null) {
        ended(session);
      }
    }
  }

  private void http(InputStream in, OutputStream out) throws IOException {
    String path = line(in).split(" ")[1];
    int length = 0;
    for (String header; !(header = line(in)).isEmpty(); ) {
      if (header.toLowerCase().startsWith("content-length:")) {
        length = Integer.parseInt(header.substring(15).trim());
      }
    }
    byte[] body = new byte[length];
    new DataInputStream(in).readFully(body);
    String id = path.contains("s=") ? path.substring(path.indexOf("s=") + 2) : "";
    Session session;
    synchronized (this) {
      session = httpSessions.computeIfAbsent(id, key -> new Session());
    }
    DataInputStream packets = new DataInputStream(new ByteArrayInputStream(body));
    while (packets.available() > 0) {
      handle(session, ChatItem.read(packets));
    }
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    synchronized (session) {
      DataOutputStream data = new DataOutputStream(reply);
      for (ChatItem item : session.queue) {
        item.write(data);
      }
      session.queue.clear();
    }
    out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
               + reply.size() + "\r\n\r\n").getBytes("ISO-8859-1"));
    reply.writeTo(out);
    out.flush();
  }

  private static String line(InputStream in) throws IOException {
    StringBuilder text = new StringBuilder();
    for (int c; (c = in.read()) != -1 && c != '\n'; ) {
      if (c != '\r') {
        text.append((char) c);
      }
    }
    return text.toString();
  }

  private synchronized void ended(Session session) {
    User user = session.user;
    if (user != null && user.session == session) {
      user.session = null;
      user.imOnline.clear();
      sendLists();
    }
  }

  // Packets.

  public static ChatItem packet(int type, Object... fields) {
    ChatItem item = new ChatItem((short) type);
    for (int i = 0; i < fields.length; i += 2) {
      if (fields[i + 1] instanceof byte[]) {
        item.addField(new ProfileField((short) (int) (Integer) fields[i], (byte[]) fields[i + 1]));
      }
      else if (fields[i + 1] != null) {
        item.add((Integer) fields[i], String.valueOf(fields[i + 1]));
      }
    }
    return item;
  }

  private static void answer(Session session, ChatItem request, ChatItem item) {
    item.seq = request.seq;
    session.send(item);
  }

  private static void ok(Session session, ChatItem request, Object... fields) {
    answer(session, request, packet(1, fields));
  }

  private static void fail(Session session, ChatItem request, String text) {
    answer(session, request, packet(0, 1, text));
  }

  private void push(User user, ChatItem item) {
    if (user != null && user.session != null) {
      user.session.send(item);
    }
  }

  private void sms(String phone, String text) {
    console.println("SMS to " + phone + ": " + text);
  }

  // Requests.

  private synchronized void handle(Session session, ChatItem r) {
    User user = session.user;
    short type = r.type;
    if (user == null && type != 2 && (type < 200 || type > 203)) {
      fail(session, r, "Silahkan login dulu.");
      return;
    }
    String f1 = r.getField((short) 1);
    String f2 = r.getField((short) 2);
    String f3 = r.getField((short) 3);
    switch (type) {
      case 2:
        ok(session, r);
        break;
      case 200:
        login(session, r, users.get(f1), f2, "1".equals(f3));
        break;
      case 201:
        register(session, r, f1, f2, f3);
        break;
      case 202: {
        User owner = users.values().stream().filter(u -> f3 != null && f3.equals(u.phone))
            .findFirst().orElse(null);
        if (owner == null) {
          fail(session, r, "Nomor " + f3 + " tidak terdaftar.");
          break;
        }
        sms(owner.phone, "Username: " + owner.name + " Sandi: " + owner.password);
        ok(session, r, 1, "Username dan sandi mu telah dikirim ke " + owner.phone + ".");
        break;
      }
      case 203:
        ok(session, r, 1, HELP[Integer.parseInt(f1)]);
        break;
      case 204:
        if (!f1.equals(user.code)) {
          fail(session, r, "Kode pengesahan salah.");
          break;
        }
        user.activated = true;
        ok(session, r, 1, "Akun mu sudah aktif.");
        break;
      case 205:
        user.phone = f1;
        sendCode(user);
        ok(session, r, 1, "Kode pengesahan dikirim ke " + f1 + ".");
        break;
      case 206: {
        int network = network(Integer.parseInt(f1), true);
        if (user.ims[network] == null) {
          fail(session, r, "Belum ada akun untuk IM itu.");
          break;
        }
        user.imOnline.add(network);
        ok(session, r);
        sendLists();
        break;
      }
      case 300:
        ok(session, r);
        user.session = null;
        user.imOnline.clear();
        session.user = null;
        sendLists();
        break;
      case 302:
        user.imOnline.remove(network(Integer.parseInt(f1), true));
        ok(session, r);
        sendLists();
        break;
      case 401:
      case 402:
        contact(session, r, user);
        break;
      case 403: {
        Entry entry = entry(user, Integer.parseInt(f1));
        entry.groupId = group(user, r.getNumber((short) 8)).id;
        listChanged(session, r, user);
        break;
      }
      case 404: {
        Group group = new Group();
        group.id = nextId++;
        group.name = f1;
        user.groups.add(group);
        listChanged(session, r, user);
        break;
      }
      case 405:
        group(user, r.getNumber((short) 8)).name = f1;
        listChanged(session, r, user);
        break;
      case 406:
        user.contacts.remove(entry(user, Integer.parseInt(f1)));
        listChanged(session, r, user);
        break;
      case 407:
        accept(session, r, user, users.get(f3));
        break;
      case 408:
        user.presence = Integer.parseInt(f1);
        ok(session, r);
        sendLists();
        break;
      case 409: {
        Group group = group(user, Integer.parseInt(f1));
        if (user.groups.size() < 2 || user.contacts.stream().anyMatch(e -> e.groupId == group.id)) {
          fail(session, r, "Grup harus kosong, dan satu grup harus tetap ada.");
          break;
        }
        user.groups.remove(group);
        listChanged(session, r, user);
        break;
      }
      case 410:
        if ("1".equals(f2)) {
          user.blocked.add(f3);
        }
        else {
          user.blocked.remove(f3);
        }
        sendLists();
        // fall through: the answer lists the users still blocked
      case 411:
        for (String name : user.blocked) {
          answer(session, r, packet(412, 1, name));
        }
        ok(session, r);
        break;
      case 414:
        user.requests.remove(f1);
        push(users.get(f1), packet(130, 1, user.name + " menolak permintaan kontakmu.", 2, 1));
        ok(session, r);
        break;
      case 500:
        message(session, r, user);
        break;
      case 501:
        if ("1".equals(f3)) {
          String rate = f2.length() > 3 && f1.length() > 3 && f2.startsWith(f1.substring(0, 3)) ?
              "0.10" : "0.30";
          ok(session, r, 1, "Panggilan dari " + f1 + " ke " + f2 + ": AUD$" + rate + " per menit. Lanjut?");
        }
        else {
          console.println("CALL " + f1 + " -> " + f2 + " for " + user.name);
          ok(session, r, 1, "Kami sedang menelepon " + f1 + ", lalu " + f2 + ".");
        }
        break;
      case 502:
        sms(f1, user.name + " mengajak kamu bergabung." + (f2 != null ? " " + f2 : ""));
        ok(session, r);
        break;
      case 503: {
        String[] pages = {null, "/paste", "/user?u=" + f2, "/profile", "/account", "/community",
            "/photos"};
        if (f1.equals("2") && !users.containsKey(f2)) {
          fail(session, r, "User " + f2 + " tidak ada.");
          break;
        }
        ok(session, r, 1, pages[Integer.parseInt(f1)]);
        break;
      }
      case 700:
        rooms(session, r, f1, Integer.parseInt(f2), f3);
        break;
      case 703:
      case 705: {
        Room room = rooms.get(f1);
        if (type == 705 && room != null) {
          fail(session, r, "Nama ruang " + f1 + " sudah dipakai.");
          break;
        }
        if (type == 705) {
          room = new Room();
          room.name = f1;
          room.owner = user.name;
          rooms.put(f1, room);
        }
        if (room == null || room.members.size() >= room.capacity) {
          fail(session, r, room == null ? "Ruang " + f1 + " tidak ada." : "Ruang " + f1 + " penuh.");
          break;
        }
        room.members.add(user.name);
        ok(session, r, 1, room.name);
        break;
      }
      case 704:
        if (rooms.containsKey(f1)) {
          rooms.get(f1).members.remove(user.name);
        }
        ok(session, r);
        break;
      case 706: {
        Room room = rooms.get(f2);
        if (!user.name.equals(room.owner)) {
          fail(session, r, "Hanya pemilik ruang yang bisa menendang.");
          break;
        }
        room.members.remove(f1);
        push(users.get(f1), packet(131, 1, room.name));
        push(users.get(f1), packet(130, 1, "Kamu ditendang dari ruang " + room.name + ".", 2, 1));
        relay(room.members, user.name, 3, room.name, f1 + " ditendang dari ruang.");
        ok(session, r);
        break;
      }
      case 707:
      case 754: {
        Set<String> members = type == 707 ? (rooms.containsKey(f1) ? rooms.get(f1).members : null) :
            groupChats.get(f1);
        if (members == null) {
          fail(session, r, f1 + " tidak ada.");
          break;
        }
        for (String name : members) {
          answer(session, r, packet(708, 1, name));
        }
        ok(session, r);
        break;
      }
      case 750: {
        String id = f3;
        if (id == null) {
          id = "chat" + nextId++;
          groupChats.put(id, new LinkedHashSet<>(List.of(user.name, f1)));
        }
        groupChats.get(id).add(f2);
        relay(groupChats.get(id), user.name, 2, id, user.name + " mengajak " + f2 + ".");
        ok(session, r, 1, id);
        break;
      }
      case 753:
        groupChats.get(f1).remove(user.name);
        relay(groupChats.get(f1), user.name, 2, f1, user.name + " keluar.");
        ok(session, r);
        break;
      case 905: {
        List<Object> fields = new ArrayList<>();
        for (int network = 1; network <= 4; network++) {
          int base = credentialField(network);
          fields.addAll(List.of(base, user.ims[network] == null ? "" : user.ims[network][0],
                                base + 1, user.ims[network] == null ? "" : user.ims[network][1],
                                base + 2, "0"));
        }
        ok(session, r, fields.toArray());
        break;
      }
      case 906:
        for (int network = 1; network <= 4; network++) {
          String name = r.getField((short) credentialField(network));
          if (name != null) {
            user.ims[network] = name.isEmpty() ? null :
                new String[] {name, r.getField((short) (credentialField(network) + 1))};
            if (name.isEmpty()) {
              user.imOnline.remove(network);
            }
          }
        }
        ok(session, r);
        sendLists();
        break;
      case 998:
        ok(session, r, 5, new Pages(this, user).open(f1, f2));
        break;
      case 999:
        user.photos.add(storePhoto(user, r.getData((short) 5)));
        ok(session, r);
        break;
      default:
        fail(session, r, "Permintaan " + type + " tidak dikenal.");
        break;
    }
  }

  /**
   * The IM networks, numbered 1 to 4 as the client's imAccount1 to imAccount4, by the code a
   * sign-in sends (4, 6, 2, 3) or the message type a chat on them sends (4, 6, 5, 8).
   */
  static int network(int code, boolean signIn) {
    int[] codes = signIn ? new int[] {0, 4, 6, 2, 3} : new int[] {0, 4, 6, 5, 8};
    for (int network = 1; network <= 4; network++) {
      if (codes[network] == code) {
        return network;
      }
    }
    return 0;
  }

  // The profile field of each network's username; its password follows it.
  static int credentialField(int network) {
    return new int[] {0, 18, 24, 15, 21}[network];
  }

  private void login(Session session, ChatItem r, User user, String password, boolean hidden) {
    if (user == null || !user.password.equals(password)) {
      fail(session, r, "Username atau sandi salah.");
      return;
    }
    if (user.session != null && user.session != session) {
      user.session.user = null;
    }
    session.user = user;
    user.session = session;
    user.presence = hidden ? 99 : 1;
    user.imOnline.clear();
    ok(session, r, 10, user.activated ? 1 : 0, 11, user.phone, 12, "/paste", 13, "/account",
       14, "/community", 15, "/profile", 16, "/photos", 17, "/mail",
       18, noticePage ? null : notice, 19, noticePage ? 2 : 1, 20, noticePage ? "/notice" : null,
       21, user.displayName.isEmpty() ? user.name : user.displayName);
    sendLists();
    push(user, packet(140, 1, WORDS1, 2, WORDS2));
    String[][] links = {{"0", "Info"}, {"1", "Info"}, {"4", "Info"}, {"5", "Info"}, {"6", "Info"},
        {"8", "Info"}, {"7", "Semua ruang"}, {"9", "Info ruang"}};
    for (String[] link : links) {
      push(user, packet(150, 1, link[0], 2, link[1], 3, link[0].equals("7") ? "/rooms?" : "/info?", 4, 0));
    }
    for (String from : user.requests) {
      push(user, packet(110, 1, from, 2, "/user?u=" + from));
    }
  }

  private void register(Session session, ChatItem r, String name, String password, String phone) {
    if (name == null || password == null || phone == null) {
      fail(session, r, "Username, sandi dan nomor telepon diperlukan.");
      return;
    }
    if (users.containsKey(name)) {
      fail(session, r, "Username " + name + " sudah dipakai.");
      return;
    }
    User user = new User();
    user.name = name;
    user.password = password;
    user.phone = phone;
    Group group = new Group();
    group.id = nextId++;
    group.name = "Teman";
    user.groups.add(group);
    users.put(name, user);
    sendCode(user);
    login(session, r, user, password, false);
  }

  private void sendCode(User user) {
    user.code = String.valueOf(1000 + random.nextInt(9000));
    sms(user.phone, "Kode pengesahan mu: " + user.code);
  }

  private static Entry entry(User user, int id) {
    return user.contacts.stream().filter(e -> e.id == id).findFirst().orElseThrow();
  }

  // The group with that id, or the first one.
  private static Group group(User user, int id) {
    return user.groups.stream().filter(g -> g.id == id).findFirst().orElse(user.groups.get(0));
  }

  private void listChanged(Session session, ChatItem r, User user) {
    ok(session, r);
    sendList(user);
  }

  /** Adds a contact (401: by username, phone number or IM address) or changes one (402). */
  private void contact(Session session, ChatItem r, User user) {
    String name = r.getField((short) 1);
    String username = r.getField((short) 3);
    Entry entry;
    if (r.type == 402) {
      entry = entry(user, r.getNumber((short) 10));
    }
    else {
      if (username != null && (!users.containsKey(username) || username.equals(user.name))) {
        fail(session, r, "User " + username + " tidak ada.");
        return;
      }
      if (username != null && user.contacts.stream().anyMatch(e -> username.equals(e.username))) {
        fail(session, r, username + " sudah ada di daftar kontakmu.");
        return;
      }
      entry = new Entry();
      entry.id = nextId++;
      user.contacts.add(entry);
    }
    entry.name = name != null ? name : username;
    entry.phone = r.getField((short) 2);
    entry.username = username;
    for (int network = 1; network <= 4; network++) {
      entry.ims[network] = r.getField((short) (3 + network));
      if (entry.name == null) {
        entry.name = entry.ims[network];
      }
    }
    entry.groupId = group(user, r.getNumber((short) 8)).id;
    if (r.type == 401 && username != null) {
      user.allowed.add(username);
      if ("1".equals(r.getField((short) 9))) {
        user.sharesWith.add(username);
      }
      User other = users.get(username);
      if (other.contacts.stream().noneMatch(e -> user.name.equals(e.username))) {
        other.requests.add(user.name);
        push(other, packet(110, 1, user.name, 2, "/user?u=" + user.name));
      }
    }
    ok(session, r);
    sendLists();
  }

  private void accept(Session session, ChatItem r, User user, User from) {
    user.requests.remove(from.name);
    user.allowed.add(from.name);
    if ("1".equals(r.getField((short) 9))) {
      user.sharesWith.add(from.name);
    }
    if ("1".equals(r.getField((short) 10)) &&
        user.contacts.stream().noneMatch(e -> from.name.equals(e.username))) {
      Entry entry = new Entry();
      entry.id = nextId++;
      entry.name = from.name;
      entry.username = from.name;
      entry.groupId = group(user, r.getNumber((short) 8)).id;
      user.contacts.add(entry);
    }
    push(from, packet(130, 1, user.name + " menerima permintaan kontakmu.", 2, 1));
    ok(session, r);
    sendLists();
  }

  /** Each online user's list again, so presence and IM changes reach those who list them. */
  private void sendLists() {
    for (User user : users.values()) {
      if (user.session != null) {
        sendList(user);
      }
    }
  }

  private void sendList(User user) {
    for (Group group : user.groups) {
      push(user, packet(100, 54, 0, 51, group.id, 52, group.name, 53, group.name));
    }
    for (Entry entry : user.contacts) {
      User other = entry.username == null ? null : users.get(entry.username);
      int mig = other != null && other.allowed.contains(user.name) &&
          !other.blocked.contains(user.name) ? other.presence() : 99;
      int presence = mig;
      int[] imPresence = new int[5];
      for (int network = 1; network <= 4; network++) {
        imPresence[network] = 99;
        User holder = imHolder(network, entry.ims[network]);
        if (user.imAddress(network) != null && holder != null) {
          imPresence[network] = holder.presence();
        }
        if (presence == 99) {
          presence = imPresence[network];
        }
      }
      String phone = entry.phone != null ? entry.phone :
          other != null && other.sharesWith.contains(user.name) ? other.phone : null;
      push(user, packet(100, 54, 1, 50, entry.id, 51, entry.groupId, 53, entry.name,
                        57, entry.username, 58, phone, 55, presence, 56, mig,
                        59, entry.ims[1], 60, entry.ims[2], 61, entry.ims[3], 62, entry.ims[4],
                        63, imPresence[1], 64, imPresence[2], 65, imPresence[3], 66, imPresence[4]));
    }
    push(user, packet(104));
  }

  // The user signed in on that IM network with that address.
  private User imHolder(int network, String address) {
    for (User user : users.values()) {
      if (address != null && address.equals(user.imAddress(network))) {
        return user;
      }
    }
    return null;
  }

  private int storePhoto(User owner, byte[] data) {
    photos.add(data);
    photoOwners.add(owner.name);
    return photos.size() - 1;
  }

  // Sends a room's or group chat's members a message from one of them.
  private void relay(Set<String> members, String from, int chatType, String room, String text) {
    for (String name : members) {
      if (!name.equals(from)) {
        push(users.get(name), packet(120, 1, 1, 2, from, 3, text, 6, 1, 7, chatType, 8, room, 9, from));
      }
    }
  }

  /**
   * A message: an SMS (type 2), mail (9), into a room or group chat, or to one user, by username
   * (or the contact's id) or by IM address on the network its type names. A photo (kind 2) or a
   * page item (kind 5) reaches the other side as a received file.
   */
  private void message(Session session, ChatItem r, User user) {
    int type = r.getNumber((short) 1);
    int chatType = r.getNumber((short) 7);
    int kind = r.getNumber((short) 6);
    String to = r.getField((short) 2);
    String text = r.getField((short) 4);
    if (kind == 2) {
      text = "/file?id=" + storePhoto(user, r.getData((short) 5));
    }
    if (type == 2) {
      sms(to, text + " (dari " + user.name + ")");
      ok(session, r);
      return;
    }
    List<User> targets = new ArrayList<>();
    String from = user.name;
    if (chatType == 2 || chatType == 3) {
      Set<String> members = chatType == 3 ? (rooms.containsKey(to) ? rooms.get(to).members : null) :
          groupChats.get(to);
      if (members == null || !members.contains(user.name)) {
        fail(session, r, "Kamu tidak ada di " + to + ".");
        return;
      }
      members.stream().filter(name -> !name.equals(user.name)).forEach(name -> targets.add(users.get(name)));
    }
    else if (type == 1 || type == 9) {
      if (to == null && r.getNumber((short) 3) != -1) {
        to = entry(user, r.getNumber((short) 3)).username;
      }
      User target = to == null ? null : users.get(to);
      if (target == null) {
        fail(session, r, "User " + to + " tidak ada.");
        return;
      }
      if (target.blocked.contains(user.name)) {
        fail(session, r, to + " memblok kamu.");
        return;
      }
      if (type == 9) {
        target.mail.add(user.name + ": " + text);
        push(target, packet(130, 1, "/mail", 2, 2));
        ok(session, r);
        return;
      }
      if (target.session == null) {
        fail(session, r, to + " sedang offline.");
        return;
      }
      targets.add(target);
    }
    else {
      int network = network(type, false);
      from = user.imAddress(network);
      User target = imHolder(network, to);
      if (from == null || target == null) {
        fail(session, r, from == null ? "Kamu belum masuk ke IM itu." : to + " sedang offline.");
        return;
      }
      targets.add(target);
    }
    for (User target : targets) {
      if (kind == 2 || kind == 5) {
        push(target, packet(121, 4, user.name + " mengirim file.", 5, text));
      }
      else {
        push(target, packet(120, 1, type, 2, from, 3, text, 6, kind, 7, chatType, 8,
                            chatType > 1 ? to : null, 9, from));
      }
    }
    ok(session, r);
  }

  /**
   * Rooms: the first list (asked for with the recent rooms) holds those that still exist, or the
   * fullest ones; a full list or a search comes a page at a time.
   */
  private void rooms(Session session, ChatItem r, String search, int page, String recent) {
    List<Room> found = new ArrayList<>();
    if (recent != null) {
      for (String name : recent.split(";")) {
        if (rooms.containsKey(name)) {
          found.add(rooms.get(name));
        }
      }
      if (found.isEmpty()) {
        rooms.values().stream().sorted((a, b) -> b.members.size() - a.members.size())
            .limit(PAGE_SIZE).forEach(found::add);
      }
      page = 1;
    }
    else {
      for (Room room : rooms.values()) {
        if (search == null || room.name.toLowerCase().contains(search.toLowerCase())) {
          found.add(room);
        }
      }
      if (found.isEmpty()) {
        fail(session, r, "Ruang tidak ditemukan.");
        return;
      }
      page = Math.max(1, Math.min(page, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE));
    }
    int from = recent != null ? 0 : (page - 1) * PAGE_SIZE;
    for (Room room : found.subList(from, recent != null ? found.size() :
                                   Math.min(found.size(), from + PAGE_SIZE))) {
      answer(session, r, packet(701, 1, room.name, 3, room.capacity, 4, room.members.size()));
    }
    ok(session, r, 1, page, 2, recent == null && found.size() > page * PAGE_SIZE ? 1 : 0);
  }

  static String decode(String text) {
    try {
      return URLDecoder.decode(text, "UTF-8");
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The pages, in the format ChatLoader reads: one element a line, T the title, t text, i an image
   * URL, l a link (code|URL|file name|label), f an input field (name|label|value) and c a choice
   * field (name|label|options...).
   */
  static class Pages {
    final ChatServer server;
    final User user;
    final StringBuilder page = new StringBuilder();
    final Map<String, String> params = new HashMap<>();

    Pages(ChatServer server, User user) {
      this.server = server;
      this.user = user;
    }

    Pages line(String kind, String... parts) {
      page.append(kind).append(String.join("|", parts)).append('\n');
      return this;
    }

    byte[] open(String url, String filename) {
      String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
      if (url.contains("?")) {
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
          if (pair.contains("=")) {
            params.put(pair.substring(0, pair.indexOf('=')), decode(pair.substring(pair.indexOf('=') + 1)));
          }
        }
      }
      if (path.equals("/photo")) {
        int id = Integer.parseInt(params.getOrDefault("id", "-1"));
        return id >= 0 && id < server.photos.size() ? server.photos.get(id) : new byte[0];
      }
      build(path, filename);
      return page.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private void build(String path, String filename) {
      User other = server.users.get(params.getOrDefault("u", ""));
      switch (path) {
        case "/user":
          if (other == null) {
            break;
          }
          line("T", other.name).line("t", "Nama: " + (other.displayName.isEmpty() ? other.name : other.displayName))
              .line("t", "Kehadiran: " + presenceName(other.presence()))
              .line("l", "0", "/add?u=" + other.name, "", "Tambah ke daftar kontak")
              .line("f", "pesan", "Pesan", "").line("l", "0", "/send?u=" + other.name, "", "Chat");
          return;
        case "/add":
          if (other == null) {
            break;
          }
          server.handle(user.session, packet(401, 3, other.name));
          line("T", other.name).line("t", other.name + " diminta masuk ke daftar kontakmu.");
          return;
        case "/send":
          if (other == null || other.session == null) {
            break;
          }
          server.push(other, packet(120, 1, 1, 2, user.name, 3, params.getOrDefault("pesan", ""), 6, 1, 9, user.name));
          line("T", other.name).line("t", "Pesan terkirim ke " + other.name + ".");
          return;
        case "/profile":
          if (params.containsKey("save")) {
            user.displayName = params.getOrDefault("nama", user.displayName);
            user.gender = params.getOrDefault("kelamin", user.gender);
          }
          line("T", "Profil ku").line("t", "Username: " + user.name).line("t", "Kelamin: " + user.gender)
              .line("f", "nama", "Nama", user.displayName).line("c", "kelamin", "Kelamin", user.gender,
                  user.gender.equals("pria") ? "wanita" : "pria")
              .line("l", "0", "/profile?save=1", "", "Simpan");
          return;
        case "/account":
          line("T", "Akun ku").line("t", "Username: " + user.name).line("t", "Telepon: " + user.phone)
              .line("t", "Aktif: " + (user.activated ? "ya" : "belum"))
              .line("t", "Foto: " + user.photos.size()).line("l", "4", "http://localhost/", "", "Situs web");
          return;
        case "/community":
          line("T", "Community");
          for (User member : server.users.values()) {
            line("l", "0", "/user?u=" + member.name, "", member.name + " (" + presenceName(member.presence()) + ")");
          }
          return;
        case "/paste":
        case "/photos":
          line("T", path.equals("/paste") ? "Buku tempelku" : "Buku foto");
          for (int id : user.photos) {
            line("i", "/photo?id=" + id);
            if (path.equals("/photos")) {
              line("l", "2", "/file?id=" + id, "", "Kirim ke chat");
            }
            line("l", "1", "/file?id=" + id, "foto" + id + ".jpg", "Simpan foto" + id);
          }
          line("l", "3", "/upload", "", "Upload foto");
          return;
        case "/mail":
          line("T", "Surat");
          user.mail.forEach(mail -> line("t", mail));
          return;
        case "/notice":
          line("T", "Pengumuman").line("t", String.valueOf(server.notice));
          return;
        case "/file": {
          int id = Integer.parseInt(params.getOrDefault("id", "-1"));
          if (id < 0 || id >= server.photos.size()) {
            break;
          }
          line("T", filename != null ? filename : "File").line("i", "/photo?id=" + id)
              .line("t", "Dari " + server.photoOwners.get(id));
          return;
        }
        case "/info":
          info();
          return;
        case "/rooms":
          line("T", "Semua ruang");
          server.rooms.values().forEach(room -> line("t", room.name + " (" + room.members.size() + "/" + room.capacity + ")"));
          return;
        default:
          break;
      }
      page.setLength(0);
      line("T", "Error").line("t", "Halaman tidak ditemukan.");
    }

    // The server links' page: what it shows follows the parameters the client appended.
    private void info() {
      if (params.containsKey("roomName") && server.rooms.containsKey(params.get("roomName"))) {
        Room room = server.rooms.get(params.get("roomName"));
        line("T", room.name).line("t", "Pemilik: " + room.owner)
            .line("t", "Anggota: " + room.members.size() + "/" + room.capacity);
      }
      else if (params.containsKey("gid")) {
        Group group = group(user, Integer.parseInt(params.get("gid")));
        line("T", group.name);
        user.contacts.stream().filter(e -> e.groupId == group.id).forEach(e -> line("t", e.name));
      }
      else if (params.containsKey("cid") && !params.get("cid").equals("-1")) {
        Entry entry = entry(user, Integer.parseInt(params.get("cid")));
        line("T", entry.name).line("t", "Username: " + entry.username).line("t", "Telepon: " + (entry.phone == null ? "-" : entry.phone));
        if (params.containsKey("pres")) {
          line("t", "Kehadiran: " + presenceName(Integer.parseInt(params.get("pres"))));
        }
      }
      else {
        line("T", user.name).line("t", "Kontak: " + user.contacts.size()).line("t", "Grup: " + user.groups.size());
      }
    }

    static String presenceName(int presence) {
      return presence == 1 ? "Online" : presence == 4 ? "Dijalan" : presence == 3 ? "Sibuk" : "Offline";
    }
  }
}
