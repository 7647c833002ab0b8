/*
 * Covers sending photos from the camera and from a folder, the menu without a camera, uploading to
 * the book page, and camera size calibration. photoMenu opens the photo menu and picks a source.
 * takePhoto waits for the camera screen, shoots, waits for capture state 2 and confirms. Sent
 * photos are checked through the receiving Client's packet 121, whose field 5 holds a "/file?id="
 * link.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class MediaTest extends ServerTest {
  private void photoMenu(Phone phone, String source) throws Exception {
    phone.soft("Pilihan");
    phone.choose("kirim foto");
    phone.choose(source);
  }

  private void takePhoto(Phone phone) throws Exception {
    phone.awaitScreen(45);
    phone.soft("Ambil");
    phone.await("cameraCapture.state", "2");
    phone.soft("Lanjut");
  }

  @Test
  public void photosFromTheCameraOrTheGalleryReachTheChat() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      // The 50x40 JPEG is written into the emulator filesystem under the phone's home, so the
      // gallery lists exactly one file.
      File folder = new File(phone.home, ".microemulator/filesystem/c/foto");
      folder.mkdirs();
      ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "jpeg", new File(folder, "pantai.jpg"));
      phone.selectRow("ika");
      phone.key("FIRE");
      photoMenu(phone, "Dari kamera");
      takePhoto(phone);
      phone.awaitScreen(6);
      assertTrue(ika.await(121).getField((short) 5).startsWith("/file?id="));
      photoMenu(phone, "Dari gudang");
      phone.awaitScreen(47);
      phone.await("galleryPicker.files.size()", "1");
      assertTrue(phone.eval("galleryPicker.files.0").endsWith("/foto/pantai.jpg"));
      phone.soft("Lanjut");
      phone.await("galleryPicker.photo.getWidth()", "50");
      phone.soft("Lanjut");
      phone.awaitScreen(6);
      String url = ika.await(121).getField((short) 5);
      // Swapping "/file" for "/photo" and asking with packet 998 returns the image bytes in field
      // 5, and they decode to width 50.
      byte[] photo = ika.request(998, 1, url.replace("/file", "/photo")).getData((short) 5);
      assertEquals(50, ImageIO.read(new java.io.ByteArrayInputStream(photo)).getWidth());
    }
  }

  @Test
  public void withoutACameraThePhotoMenuCannotStartIt() throws Exception {
    // The phone is started with false as the second argument, and then no camera is used. The menu
    // stays at state 28 with index 1 preselected, and FIRE opens the gallery screen 47.
    try (Client ika = ika(); Phone phone = login(Phone.start(port, false), "hana")) {
      phone.selectRow("ika");
      phone.key("FIRE");
      phone.soft("Pilihan");
      phone.choose("kirim foto");
      phone.await("getState()", "28");
      assertEquals("1", phone.eval("getActiveMenu().getSelectedIndex()"));
      phone.key("FIRE");
      phone.awaitScreen(47);
    }
  }

  @Test
  public void aPageUploadsAPhotoIntoTheBook() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.soft("Pilihan");
      phone.choose("Buku tempelku");
      // imageLoadState 3 is awaited before FIRE and again after reopening the page, where
      // totalImages then reads 1.
      phone.await("imageLoadState", "3");
      phone.key("FIRE");
      phone.await("getState()", "28");
      phone.choose("Dari kamera");
      takePhoto(phone);
      phone.awaitScreen(48);
      phone.await("getState()", "0");
      phone.soft("Tutup");
      phone.soft("Pilihan");
      phone.choose("Buku tempelku");
      phone.await("imageLoadState", "3");
      assertEquals("1", phone.eval("totalImages"));
    }
  }

  @Test
  public void calibrationMarksTheSizesTheCameraGivesAndTheChoiceIsUsed() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.soft("Pilihan");
      phone.choose("Pengaturan");
      phone.choose("Pengaturan kamera");
      phone.await("getState()", "36");
      StringBuilder states = new StringBuilder();
      for (int i = 1; i <= 8; i++) {
        states.append(phone.eval("getActiveMenu().items." + i + ".state"));
      }
      // The eight size entries read states 1,1,2,2,1,1,2,2. Choosing "320x240" stores 6 in setting
      // 8.
      assertEquals("11221122", states.toString());
      phone.choose("320x240");
      assertEquals("6", phone.eval("readSetting(8)"));
      phone.choose("Uji kamera");
      phone.await("getState()", "36");
      // After the camera test, item 6 carries "*", and the next camera photo is 320 pixels wide.
      assertEquals("*", phone.eval("getActiveMenu().items.6.info"));
      phone.soft("Kembali");
      phone.soft("Kembali");
      phone.soft("Kembali");
      phone.selectRow("ika");
      phone.key("FIRE");
      photoMenu(phone, "Dari kamera");
      phone.soft("Ambil");
      phone.await("cameraCapture.state", "2");
      assertEquals("320", phone.eval("cameraCapture.photo.getWidth()"));
    }
  }
}
