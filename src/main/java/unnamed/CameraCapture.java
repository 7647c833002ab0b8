package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Takes a photo (screen 45). State 0 shows the viewfinder in cameraForm, 1 is taking the picture
 * and 2 shows the picture taken, whose JPEG is capturedData.
 */
public class CameraCapture implements Runnable {
  /**
   * The sizes of the camera settings (setting 8), in the order of captureSnapshot; 0 is the
   * camera's own size.
   */
  private static final String[] sizes = {null, "&width=120&height=160", "&width=240&height=320",
      "&width=288&height=352", "&width=480&height=640", "&width=160&height=120",
      "&width=320&height=240", "&width=352&height=288", "&width=640&height=480"};
  public int state = 0;
  public byte[] capturedData = null;
  private ChatCanvas canvas;
  private Player player;
  private VideoControl videoControl;
  private Image photo = null;
  private String message = "Proses..";

  // A phone that cannot give a camera throws here, and the caller says so.
  public CameraCapture(ChatCanvas canvas) throws Exception {
    this.canvas = canvas;
    // The same locator as captureSnapshot's calibration for the phone's model.
    String model = ChatCanvas.phoneModel;
    this.player = Manager.createPlayer(model.indexOf("Nokia5300") != -1 || model.indexOf("Nokia6233") != -1 ||
                                       model.indexOf("Nokia6085") != -1 ? "capture://image" : "capture://video");
    this.player.realize();
    this.videoControl = (VideoControl) this.player.getControl("VideoControl");
    canvas.cameraForm.append((Item) this.videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
    this.player.start();
  }

  // Takes the picture on its own thread.
  public void start() {
    new Thread(this).start();
  }

  public void run() {
    try {
      int size = ChatCanvas.readSetting(8);
      this.capturedData = this.videoControl.getSnapshot(size > 0 ? "encoding=jpeg" + sizes[size] : null);
      this.photo = Image.createImage(this.capturedData, 0, this.capturedData.length);
      this.state = 2;
    }
    catch (Exception e) {
      this.message = "Gagal mengambil foto: " + e.getMessage();
    }
    this.cancel();
    this.canvas.repaint();
  }

  public void paint(Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
    ImageUtil.drawTitle(g, "Kamera", ChatCanvas.listTop, false);
    if (this.state == 2) {
      g.drawImage(this.photo, ChatCanvas.screenWidth / 2, (ChatCanvas.screenHeight + ChatCanvas.listTop) / 2,
                  Graphics.HCENTER | Graphics.VCENTER);
    }
    else {
      g.setColor(0, 0, 0);
      g.drawString(this.message, 4, ChatCanvas.listTop + 4, Graphics.LEFT | Graphics.TOP);
    }
  }

  public void cancel() {
    if (this.player != null) {
      this.player.close();
      this.player = null;
    }
  }
}
