package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;

import server.ChatServer;

/** Tests against the server stand-in, started on a free port of this machine for each test. */
public abstract class ServerTest {
  protected ChatServer server;
  protected int port;
  protected final ByteArrayOutputStream console = new ByteArrayOutputStream();

  @Before
  public void startServer() throws Exception {
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    server = new ChatServer(port, null, false);
    server.console = new PrintStream(console, true);
    server.start();
  }

  @After
  public void stopServer() throws Exception {
    server.stop();
  }

  protected static String phoneOf(String name) {
    return "62" + Math.abs(name.hashCode() % 1000000);
  }

  /** What the stand-in last printed to that number, as the SMS gateway's stand-in. */
  protected String sms(String phone) {
    Matcher sms = Pattern.compile("SMS to " + phone + ": (.*)").matcher(console.toString());
    String last = null;
    while (sms.find()) {
      last = sms.group(1);
    }
    return last;
  }

  protected String code(String phone) {
    return sms(phone).replaceAll("\\D", "");
  }

  /** ika online, and hana listing her and the offline users named. */
  protected Client ika(String... offline) throws Exception {
    Client ika = user("ika");
    try (Client hana = user("hana")) {
      hana.request(401, 3, "ika");
      for (String name : offline) {
        user(name).close();
        hana.request(401, 3, name);
      }
    }
    ika.await(110);
    ika.request(407, 3, "hana", 10, 0);
    return ika;
  }

  /** A new, verified user, logged in by a client of the stand-in. */
  protected Client user(String name) throws Exception {
    Client client = new Client(port);
    client.request(201, 1, name, 2, "pw", 3, phoneOf(name));
    client.request(204, 1, code(phoneOf(name)));
    return client;
  }

  /** The app from its start: the connection test over TCP, then the login form. */
  protected Phone welcome(Phone phone) throws Exception {
    phone.awaitScreen(49);
    phone.soft("Lanjut");
    phone.choose("TCP");
    phone.awaitScreen(43);
    phone.choose("Login");
    phone.awaitScreen(15);
    return phone;
  }

  /** The app logged in as a new user, on its contact list. */
  protected Phone app(String name) throws Exception {
    user(name).close();
    return login(name);
  }

  /** The app logged in as that user, on its contact list. */
  protected Phone login(String name, String... options) throws Exception {
    return login(Phone.start(port), name, options);
  }

  protected Phone login(Phone phone, String name, String... options) throws Exception {
    welcome(phone);
    phone.fill("Username", name);
    phone.fill("Sandi", "pw");
    for (String option : options) {
      phone.choose(option);
    }
    phone.choose("Login");
    phone.awaitScreen(10);
    return phone;
  }
}
