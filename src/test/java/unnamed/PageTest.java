/*
 * Drives the app in a Phone against the per-test server, with Client connections acting as the
 * other users and seeding data. It covers photo pages opened from a chat, profile editing,
 * received-file offers, the image cache and server-linked pages. Most checks open a page and wait
 * for imageLoadState to read "3" before reading chatLoader's rows or title. A read made before
 * that wait could see the previous page's content.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PageTest extends ServerTest {
  /**
   * The pixels are left at their default, so the image is all black; only the width varies. The
   * width is read back later, at 20 against the book's 40, to tell which image a page holds.
   */
  private static byte[] png(int width) throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", png);
    return png.toByteArray();
  }

  /** hana, with ika on her list, has four photos in her book. */
  private Client photos() throws Exception {
    // ika() runs first because it registers both ika and hana and puts ika on hana's list. After
    // that, hana can log in again with the "pw" password that user() set.
    Client ika = ika();
    // hana's upload client is closed once the photos are sent, and only ika's client is returned,
    // so the caller's try block closes it.
    try (Client hana = new Client(port)) {
      hana.request(200, 1, "hana", 2, "pw");
      for (int i = 0; i < 4; i++) {
        hana.request(999, 1, 1, 3, 1, 5, png(40));
      }
    }
    return ika;
  }

  /**
   * The options soft key must be pressed first, so the entry is chosen from that menu. Waiting for
   * screen 48 and then for the load state keeps callers from reading rows of a half-built page.
   */
  private void open(Phone phone, String entry) throws Exception {
    phone.soft("Pilihan");
    phone.choose(entry);
    phone.awaitScreen(48);
    phone.await("imageLoadState", "3");
  }

  /** The selected element's first line. */
  private String selected(Phone phone) throws Exception {
    // The inner eval returns the selected index as text, which is spliced into a call path. For
    // example, "2" becomes "chatLoader.text(2)", and Phone turns the digit into an Integer
    // argument.
    return phone.eval("chatLoader.text(" + phone.eval("chatLoader.selected") + ")");
  }

  @Test
  public void pagesShowImagesMoveAndFollowTheirLinks() throws Exception {
    try (Client ika = photos(); Phone phone = login("hana")) {
      phone.selectRow("ika");
      phone.key("FIRE");
      phone.awaitScreen(6);
      phone.soft("Pilihan");
      phone.choose("kirim foto");
      phone.choose("Dari buku");
      phone.await("imageLoadState", "3");
      // Both counts are joined into one string so a single assertion checks them together;
      // loadedImages reads one more than totalImages here and again later with "1 2".
      assertEquals("4 5", phone.eval("totalImages") + " " + phone.eval("loadedImages"));
      assertEquals("Kirim ke chat", selected(phone));
      phone.key("DOWN");
      assertEquals("Simpan foto0", selected(phone));
      phone.key("RIGHT");
      assertEquals("Upload foto", selected(phone));
      phone.key("LEFT");
      assertEquals("Kirim ke chat", selected(phone));
      // Key 9 scrolls the page down so top leaves 0, and key 3 scrolls it back to 0.
      phone.key("9");
      assertTrue(Integer.parseInt(phone.eval("chatLoader.top")) > 0);
      phone.key("3");
      assertEquals("0", phone.eval("chatLoader.top"));
      phone.key("LEFT");
      phone.key("FIRE");
      phone.awaitScreen(6);
      // ika's client must receive the 121 message whose field 5 is a file link; this shows the
      // photo went out from the book page.
      assertTrue(ika.await(121).getField((short) 5).startsWith("/file?id="));

      phone.key("LEFT");
      open(phone, "Profil ku");
      assertEquals("Nama: []", selected(phone));
      phone.key("FIRE");
      phone.type("Hana Putri");
      phone.soft("Lanjut");
      phone.key("DOWN");
      phone.key("FIRE");
      // The flag is checked while the selection is still open, before Pilih closes it.
      assertEquals("true", phone.eval("selectionBusy"));
      phone.key("DOWN");
      phone.soft("Pilih");
      assertEquals("Kelamin: < wanita >", selected(phone));
      phone.key("DOWN");
      phone.key("FIRE");
      // Confirming makes the page load again, so the test waits for the load state before reading
      // the new rows.
      phone.await("imageLoadState", "3");
      assertEquals("Kelamin: wanita", phone.eval("chatLoader.text(1)"));
      assertEquals("Kelamin: < wanita >", phone.eval("chatLoader.text(3)"));
      assertEquals("Nama: [Hana Putri]", phone.eval("chatLoader.text(2)"));

      phone.soft("Pilihan");
      phone.choose("males tutup aja");
      phone.awaitScreen(10);
      open(phone, "Akun ku");
      phone.key("FIRE");
      // Pressing FIRE makes the app end on its own thread, so the pause gives it time. running()
      // then reads the MIDlet through eval("").
      Thread.sleep(500);
      assertFalse(phone.running());
    }
  }

  /**
   * The wait comes before the read so that a page still loading never reports the previous page's
   * title.
   */
  private String title(Phone phone) throws Exception {
    phone.await("imageLoadState", "3");
    return phone.eval("chatLoader.title");
  }

  @Test
  public void receivedFilesAreOfferedAndOpenedOrDropped() throws Exception {
    try (Client ika = photos(); Phone phone = login("hana")) {
      // No is pressed from the test's thread while the app paints on its own, as the window's soft
      // keys are; a press that lands in a paint's offer leaves the alert up with no file behind it.
      for (int i = 0; i < 40; i++) {
        ika.request(500, 1, 1, 2, "hana", 4, "foto", 5, png(40), 6, 2);
        // The offer is up when the state reads 37. Each round waits for it, so No is pressed only
        // once the offer is on screen.
        phone.await("getState()", "37");
        if (i == 0) {
          // Only the first round checks the alert's wording; later rounds just repeat the press.
          phone.await("getActiveMenu().lines.0", "ika mengirim file.");
        }
        phone.soft("No");
        // Each round must leave the state at 0 with no pending file. Otherwise a later offer could
        // be queued behind one left over.
        assertEquals("0 0", phone.eval("getState()") + " " + phone.eval("pendingFiles.size()"));
      }
      open(phone, "Buku tempelku");
      phone.soft("Tutup");
      // A 20-pixel image tells this file apart from the book's 40-pixel photos, which the width
      // assertion below relies on.
      ika.request(500, 1, 1, 2, "hana", 4, "foto", 5, png(20), 6, 2);
      phone.await("getState()", "37");
      phone.soft("Ok");
      assertEquals("File", title(phone));
      assertEquals("1 2", phone.eval("totalImages") + " " + phone.eval("loadedImages"));
      assertEquals("20", phone.eval("chatLoader.images.0.getWidth()"));
    }
  }

  @Test
  public void imagesComeFromTheCacheUntilItIsCleared() throws Exception {
    try (Client ika = photos(); Phone phone = login("hana")) {
      // lastSeq counts the connection's requests, so the differences from this baseline show how
      // many went to the server.
      int seq = Integer.parseInt(phone.eval("connection.lastSeq"));
      open(phone, "Buku tempelku");
      // The first opening costs five requests and the second only one more (seq + 6), so the
      // second opening's images come from the cache.
      assertEquals(seq + 5, Integer.parseInt(phone.eval("connection.lastSeq")));
      phone.soft("Tutup");
      open(phone, "Buku tempelku");
      assertEquals(seq + 6, Integer.parseInt(phone.eval("connection.lastSeq")));
      phone.soft("Tutup");
      phone.soft("Pilihan");
      phone.choose("Pengaturan");
      phone.choose("Bersihkan chace");
      // The app is back at state 3 once the cache is cleared, and Kembali returns to that menu.
      // The book is chosen from there directly, so the load wait is done by hand.
      phone.await("getState()", "3");
      phone.soft("Kembali");
      phone.choose("Buku tempelku");
      phone.await("imageLoadState", "3");
      // After clearing, the same opening costs five requests again, from seq + 6 to seq + 11.
      assertEquals(seq + 11, Integer.parseInt(phone.eval("connection.lastSeq")));
    }
  }

  @Test
  public void serverLinksOpenTheirPagesWithTheParametersAppended() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      // ika's 705 request with "teh" sets up the room that is later chosen from the room list.
      ika.request(705, 1, "teh");
      phone.selectRow("ika");
      phone.soft("Pilihan");
      phone.choose("Info");
      assertEquals("ika", title(phone));
      assertEquals("Kehadiran: Online", phone.eval("chatLoader.text(2)"));
      phone.soft("Tutup");
      phone.selectRow("Teman");
      phone.soft("Pilihan");
      phone.choose("Info");
      assertEquals("Teman", title(phone));
      phone.soft("Tutup");
      phone.selectRow("ruang chat");
      phone.key("FIRE");
      // State 7 is the room menu, the same state that RoomTest's openRooms waits for.
      phone.await("getState()", "7");
      phone.choose("Semua ruang");
      assertEquals("Semua ruang", title(phone));
      phone.soft("Tutup");
      phone.selectRow("ruang chat");
      phone.key("FIRE");
      phone.await("getState()", "7");
      phone.choose("teh");
      phone.awaitScreen(6);
      phone.soft("Pilihan");
      phone.choose("Info ruang");
      assertEquals("teh", title(phone));
      assertEquals("Pemilik: ika", phone.eval("chatLoader.text(0)"));
      phone.soft("Tutup");
      // Closing the room info page returns to the chat screen, and LEFT then leaves it before
      // ika's row is found again.
      phone.awaitScreen(6);
      phone.key("LEFT");
      phone.selectRow("ika");
      phone.key("FIRE");
      phone.soft("Pilihan");
      phone.choose("Info");
      assertEquals("ika", title(phone));
    }
  }

  @Test
  public void noticeUserAndMailPagesOpen() throws Exception {
    // The notice is set before the phone starts, so the page opens right after login. That is why
    // login is done by hand here: the login helper expects screen 10, but screen 48 comes first.
    server.notice = "Server libur besok.";
    server.noticePage = true;
    try (Client ika = ika(); Client jaya = user("jaya"); Phone phone = welcome(Phone.start(port))) {
      phone.fill("Username", "hana");
      phone.fill("Sandi", "pw");
      phone.choose("Login");
      phone.awaitScreen(48);
      assertEquals("Pengumuman", title(phone));
      assertEquals("Server libur besok.", phone.eval("chatLoader.text(0)"));
      phone.soft("Tutup");
      phone.awaitScreen(10);
      // A 500 request with these fields arrives as mail and opens its page on its own.
      ika.request(500, 1, 9, 2, "hana", 4, "surat untukmu", 6, 1);
      phone.awaitScreen(48);
      assertEquals("Surat", title(phone));
      assertEquals("ika: surat untukmu", phone.eval("chatLoader.text(0)"));
      phone.soft("Tutup");
      phone.selectRow("Surat");
      phone.key("FIRE");
      assertEquals("Surat", title(phone));
      phone.soft("Tutup");
      // jaya's 401 request naming hana brings up screen 8, which offers "Lihat user".
      jaya.request(401, 3, "hana");
      phone.awaitScreen(8);
      phone.choose("Lihat user");
      assertEquals("jaya", title(phone));
    }
  }
}
