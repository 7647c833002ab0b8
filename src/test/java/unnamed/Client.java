package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ChatServer;

/** Another user: a client of the server stand-in that speaks the app's packets over TCP. */
public class Client implements AutoCloseable {
  private final Socket socket;
  private final DataOutputStream out;
  private final List<ChatItem> pushes = new ArrayList<>();
  private final BlockingQueue<ChatItem> answers = new LinkedBlockingQueue<>();
  /** The items that came with the last answer. */
  public final List<ChatItem> items = new ArrayList<>();
  private int seq = 0;

  public Client(int port) throws Exception {
    socket = new Socket("localhost", port);
    out = new DataOutputStream(socket.getOutputStream());
    DataInputStream in = new DataInputStream(socket.getInputStream());
    Thread reader = new Thread(() -> {
      try {
        while (true) {
          ChatItem item = ChatItem.read(in);
          if (item.seq != 0) {
            answers.add(item);
            continue;
          }
          synchronized (pushes) {
            pushes.add(item);
          }
        }
      }
      catch (Exception e) {
        return;
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  /** Sends a request of fields (id, value, ...) and returns its answer: 1 done or 0 an error. */
  public synchronized ChatItem request(int type, Object... fields) throws Exception {
    ChatItem request = ChatServer.packet(type, fields);
    request.seq = ++seq;
    request.write(out);
    out.flush();
    items.clear();
    while (true) {
      ChatItem item = answers.poll(10, TimeUnit.SECONDS);
      if (item == null || item.type <= 1) {
        return item;
      }
      items.add(item);
    }
  }

  /** The first packet of that type the server has sent on its own, waited for if none came yet. */
  public ChatItem await(int type) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      synchronized (pushes) {
        for (int i = 0; i < pushes.size(); i++) {
          if (pushes.get(i).type == type) {
            return pushes.remove(i);
          }
        }
      }
    }
    throw new AssertionError("no packet " + type);
  }

  /** Waits for a list from the server that holds the row "name presence", and drops the lists till then. */
  public void awaitRow(String row) throws Exception {
    List<String> last = null;
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      synchronized (pushes) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < pushes.size(); i++) {
          ChatItem item = pushes.get(i);
          if (item.type == 100) {
            rows.add(item.getField((short) 53) + " " + item.getField((short) 55));
          }
          else if (item.type == 104) {
            last = rows;
            if (rows.contains(row)) {
              pushes.subList(0, i + 1).removeIf(p -> p.type == 100 || p.type == 104);
              return;
            }
            rows = new ArrayList<>();
          }
        }
      }
    }
    throw new AssertionError("no row " + row + " in " + last);
  }

  @Override
  public void close() throws Exception {
    socket.close();
  }
}
