package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The server address. A server kept from the manual form (13) wins over the MIDlet's "Server" and
 * "Port" attributes.
 */
public class ServerConfig {
  public static String host = null;
  public static String port = null;

  public static void load(MIDlet midlet) {
    host = ChatCanvas.readServerSetting(1);
    port = ChatCanvas.readServerSetting(2);
    if (host == null || port == null) {
      host = midlet.getAppProperty("Server");
      port = midlet.getAppProperty("Port");
    }
  }
}
