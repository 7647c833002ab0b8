package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 (MMAPI) VideoControl interface, which no registry serves: only the
 * members the client calls. MicroEmulator's partial media API lacks it.
 */
public interface VideoControl extends javax.microedition.media.Control {
  int USE_GUI_PRIMITIVE = 0;

  Object initDisplayMode(int mode, Object arg);

  void setDisplaySize(int width, int height) throws MediaException;

  byte[] getSnapshot(String imageType) throws MediaException;
}
