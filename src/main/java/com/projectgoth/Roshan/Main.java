package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatCanvas;

public class Main extends MIDlet {
  /**
   * The two transports. Setting 10 stores the chosen one, and -1 there means none is stored yet.
   */
  public static final int tcpMode = 1;
  public static final int httpMode = 2;
  public static int connectionMode = tcpMode;
  public static String version = null;
  private ChatCanvas canvas = null;

  public void startApp() {
    // The canvas is made once, so a resumed MIDlet shows the same screen again.
    if (this.canvas == null) {
      version = this.getAppProperty("MIDlet-Version");
      ChatCanvas.phoneModel = System.getProperty("microedition.platform");
      // No stored mode, or TCP stored, starts with TCP.
      connectionMode = ChatCanvas.readSetting(10) == httpMode ? httpMode : tcpMode;
      this.canvas = new ChatCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  public void exit() {
    this.destroyApp(true);
    this.notifyDestroyed();
  }
}
