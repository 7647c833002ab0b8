package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import com.projectgoth.Roshan.Main;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The app in MicroEmulator, in a JVM of its own, worked as a user works it: keys, soft keys by
 * their labels and text typed into the text box. eval reads the app's state along a path of
 * fields, methods and indexes from the ChatCanvas. The phone's record stores live in its home.
 */
public class Phone implements AutoCloseable {
  private final Process process;
  private final PrintWriter commands;
  private final BufferedReader replies;
  public final File home;

  private Phone(File home, int port, boolean camera) throws Exception {
    this.home = home;
    File jad = new File(home, "app.jad");
    String text = new String(Files.readAllBytes(new File("app.jad").toPath()), "UTF-8");
    Files.write(jad.toPath(), text.replaceAll("Port: \\d+", "Port: " + port).getBytes("UTF-8"));
    ProcessBuilder builder = new ProcessBuilder("java", "-Djava.awt.headless=true",
        "-Duser.home=" + home, "-Dsupports.video.capture=" + camera, "-cp",
        System.getProperty("java.class.path"), Phone.class.getName(), jad.getPath());
    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
    process = builder.start();
    commands = new PrintWriter(process.getOutputStream(), true);
    replies = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
    call("started");
  }

  /** Starts the app against a server on this machine; the same home keeps the phone's stores. */
  public static Phone start(File home, int port) throws Exception {
    return new Phone(home, port, true);
  }

  public static Phone start(int port) throws Exception {
    return start(port, true);
  }

  /** A phone that reports a camera, or none. */
  public static Phone start(int port, boolean camera) throws Exception {
    return new Phone(Files.createTempDirectory("phone").toFile(), port, camera);
  }

  private synchronized String call(String command) throws Exception {
    commands.println(command);
    for (String line; (line = replies.readLine()) != null; ) {
      if (line.startsWith("@@ ")) {
        return line.substring(3).replace("\\n", "\n");
      }
    }
    throw new IllegalStateException("the app ended");
  }

  /** UP, DOWN, LEFT, RIGHT, FIRE or a digit. */
  public void key(String key) throws Exception {
    call("key " + key);
  }

  public void soft(String label) throws Exception {
    String reply = call("soft " + label);
    if (!reply.isEmpty()) {
      throw new AssertionError(reply);
    }
  }

  public void type(String text) throws Exception {
    call("type " + text);
  }

  public String eval(String path) throws Exception {
    return call("eval " + path);
  }

  /** The screen painted anew, a character a row: '#' a row with ink, '.' a blank one. */
  public String screenRows() throws Exception {
    return call("screen");
  }

  /** Waits up to fifteen seconds for the path to read the value, and fails with what it read. */
  public void await(String path, String value) throws Exception {
    String last = null;
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
      if (value.equals(last = eval(path))) {
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError(path + " reads " + last + ", not " + value);
  }

  public void awaitScreen(int screen) throws Exception {
    await("currentScreen", String.valueOf(screen));
  }

  /** Whether the app's MIDlet is still running. */
  public boolean running() throws Exception {
    return !eval("").equals("null");
  }

  /** The labels of the open menu or alert, or its text lines. */
  public List<String> menu() throws Exception {
    List<String> labels = new ArrayList<>();
    int size = Integer.parseInt(eval("getActiveMenu().size()"));
    for (int i = 0; i < size; i++) {
      String label = eval("getActiveMenu().getItemLabel(" + i + ")");
      labels.add(label.equals("null") ? null : label);
    }
    return labels;
  }

  /** The text of the open alert, its lines joined. */
  public String alertText() throws Exception {
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < Integer.parseInt(eval("getActiveMenu().lines.size()")); i++) {
      lines.add(eval("getActiveMenu().lines." + i));
    }
    return String.join(" ", lines);
  }

  private String focused() throws Exception {
    if (!eval("getState()").equals("0")) {
      return eval("getActiveMenu().getItemLabel(" + eval("getActiveMenu().getSelectedIndex()") + ")");
    }
    String form = eval("currentScreen").equals("8") ? "secondaryForm" : "currentForm";
    return eval(form + ".getItemLabel(" + eval(form + ".getFocusIndex()") + ")");
  }

  /** Moves the focus of a form from its top, or the selection of a menu, to the label and presses it. */
  public void choose(String label) throws Exception {
    if (eval("getState()").equals("0")) {
      String form = eval("currentScreen").equals("8") ? "secondaryForm" : "currentForm";
      for (String last = null, now; !(now = eval(form + ".getFocusIndex()")).equals(last); last = now) {
        key("UP");
      }
    }
    for (int i = 0; i < 40; i++) {
      if (label.equals(focused())) {
        key("FIRE");
        return;
      }
      key("DOWN");
    }
    throw new AssertionError("no " + label);
  }

  /** Selects the contact list's row of that name (a group's, a contact's or a chat's). */
  public void selectRow(String name) throws Exception {
    key("1");
    for (int i = 0; i < 30; i++, key("DOWN")) {
      if (name.equals(eval("groupList.getRow(" + eval("groupList.getSelectedIndex()") + ").name"))) {
        return;
      }
    }
    throw new AssertionError("no row " + name);
  }

  /** The names of the contact list's rows. */
  public List<String> rows() throws Exception {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < Integer.parseInt(eval("groupList.size()")); i++) {
      names.add(eval("groupList.getRow(" + i + ").name"));
    }
    return names;
  }

  public void awaitRows(String rows) throws Exception {
    for (long end = System.currentTimeMillis() + 15000; !rows().toString().equals(rows); Thread.sleep(100)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("rows are " + rows());
      }
    }
  }

  /** Edits the form field with that label: Edit, the text typed, Next. */
  public void fill(String label, String text) throws Exception {
    choose(label);
    type(text);
    soft("Lanjut");
  }

  @Override
  public void close() throws Exception {
    process.destroy();
    process.waitFor();
  }

  // The app's side: starts the emulator and answers the commands, one line each.
  public static void main(String[] args) throws Exception {
    org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
        "--impl", "org.microemu.cldc.file.FileSystem", "com.projectgoth.Roshan.Main",
        "--propertiesjad", args[0]});
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    PrintWriter output = new PrintWriter(new java.io.OutputStreamWriter(System.out, "UTF-8"), true);
    for (String line; (line = input.readLine()) != null; ) {
      String reply;
      try {
        reply = String.valueOf(run(line));
      }
      catch (Throwable e) {
        reply = "error " + e + (e.getCause() != null ? " " + e.getCause() : "");
      }
      output.println("@@ " + reply.replace("\n", "\\n"));
    }
    System.exit(0);
  }

  private static Object run(String line) throws Exception {
    String verb = line.split(" ", 2)[0];
    String arg = line.contains(" ") ? line.substring(verb.length() + 1) : "";
    if (verb.equals("started")) {
      while (canvas() == null || !Boolean.FALSE.equals(read(canvas(), "showingSplash"))) {
        Thread.sleep(100);
      }
      return settle("");
    }
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    Displayable current = display.getCurrent();
    if (verb.equals("key")) {
      String[] names = {"UP", "DOWN", "LEFT", "RIGHT", "FIRE"};
      int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
      int code = arg.charAt(0);
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(arg)) {
          code = canvas().getKeyCode(actions[i]);
        }
      }
      display.keyPressed(code);
      display.keyReleased(code);
      return settle("");
    }
    if (verb.equals("soft")) {
      // Soft keys are set when the screen is painted, so a new screen's keys may come a little later.
      for (int i = 0; i < 30; i++, Thread.sleep(100), current = display.getCurrent()) {
        Vector<?> commands;
        try {
          commands = (Vector<?>) call(current, "getCommands", new Object[0]);
        }
        catch (Exception e) {
          continue; // painting was changing them
        }
        for (Object command : commands) {
          if (((Command) command).getLabel().equals(arg)) {
            display.commandAction((Command) command, current);
            return settle("");
          }
        }
      }
      return "no soft key " + arg + " on " + current.getTitle();
    }
    if (verb.equals("screen")) {
      // Items drawn past the bottom edge land in the image's lower half; the arrows' columns at
      // the right edge are left out.
      Image image = Image.createImage(canvas().getWidth(), canvas().getHeight() * 2);
      canvas().paint(image.getGraphics());
      int[] row = new int[image.getWidth() - 16];
      StringBuilder rows = new StringBuilder();
      for (int y = 0; y < canvas().getHeight(); y++) {
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        char ink = '.';
        for (int i = 0; i < row.length; i++) {
          ink = (row[i] & 0xffffff) != 0xffffff ? '#' : ink;
        }
        rows.append(ink);
      }
      return rows;
    }
    if (verb.equals("type")) {
      ((TextBox) current).setString(arg);
      return settle("");
    }
    Object value = canvas();
    for (String part : arg.isEmpty() ? new String[0] : arg.split("\\.(?![^(]*\\))")) {
      value = part.matches("\\d+") ? (value instanceof Object[] ? ((Object[]) value)[Integer.parseInt(part)] :
          ((Vector<?>) value).elementAt(Integer.parseInt(part))) :
          part.endsWith(")") ? call(value, part.substring(0, part.indexOf('(')),
              part.endsWith("()") ? new Object[0] : args(part)) : read(value, part);
    }
    return value instanceof String[] ? String.join(",", (String[]) value) : value;
  }

  private static Object[] args(String part) {
    String[] texts = part.substring(part.indexOf('(') + 1, part.length() - 1).split(",");
    Object[] values = new Object[texts.length];
    for (int i = 0; i < texts.length; i++) {
      values[i] = texts[i].matches("-?\\d+") ? (Object) Integer.valueOf(texts[i]) : texts[i];
    }
    return values;
  }

  private static Object settle(Object reply) throws Exception {
    Thread.sleep(80);
    MIDletBridge.getMIDletAccess().getDisplayAccess().serviceRepaints();
    Thread.sleep(20);
    return reply;
  }

  private static ChatCanvas canvas() throws Exception {
    Object midlet = MIDletBridge.getCurrentMIDlet();
    return midlet instanceof Main ? (ChatCanvas) read(midlet, "canvas") : null;
  }

  private static Object read(Object target, String name) throws Exception {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
      }
      catch (NoSuchFieldException e) {
        continue;
      }
    }
    throw new NoSuchFieldException(name);
  }

  private static Object call(Object target, String name, Object[] values) throws Exception {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == values.length) {
          method.setAccessible(true);
          return method.invoke(target, values);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }
}
