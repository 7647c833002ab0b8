/*
 * Covers chats, mail, SMS, calls, invitations, profile pages, settings and IM accounts. Tests
 * either type on the phone and check what a Client receives, or send packet 500 from a Client and
 * check contactList entries. text reads the message text of a packet. imMenu opens the IM menu on
 * its third network and waits for state 24.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageTest extends ServerTest {
  /**
   * Field 3 holds the message text in the packets 120 that a Client receives.
   */
  private static String text(ChatItem item) {
    return item.getField((short) 3);
  }

  @Test
  public void chatsGoBothWaysSwitchAndClose() throws Exception {
    try (Client ika = ika(); Client jaya = user("jaya"); Phone phone = login("hana")) {
      phone.await("groupList.size()", "4");
      phone.selectRow("ika");
      phone.key("FIRE");
      phone.awaitScreen(6);
      phone.soft("Tulis");
      // Kirim with empty text stays on the compose screen, whose title is then asserted.
      phone.soft("Kirim");
      assertEquals("Tulis pesan:", phone.eval("display.getCurrent().getTitle()"));
      phone.type("halo ika");
      phone.soft("Kirim");
      assertEquals("halo ika", text(ika.await(120)));
      ika.request(500, 1, 1, 2, "hana", 4, "halo juga", 6, 1);
      phone.await("contactList.getItemAt(0).messages.size()", "2");
      assertEquals("[halo juga]", phone.eval("contactList.getItemAt(0).messages.1.2"));
      jaya.request(500, 1, 1, 2, "hana", 4, "hai", 6, 1);
      // A message from a second user adds an entry marked unread. RIGHT moves to it, a further
      // RIGHT leaves for screen 10, and LEFT comes back.
      phone.await("contactList.entries.size()", "2");
      assertEquals("true", phone.eval("contactList.getItemAt(1).unread"));
      phone.key("RIGHT");
      assertEquals("jaya", phone.eval("contactList.getItemAt(1).getName()"));
      assertEquals("1", phone.eval("contactList.getSelectedIndex()"));
      phone.key("RIGHT");
      phone.awaitScreen(10);
      phone.key("LEFT");
      phone.awaitScreen(6);
      phone.soft("Pilihan");
      // Closing jaya's chat leaves one entry, ika, selected at index 0.
      phone.choose("udahan ah,cape");
      assertEquals("1", phone.eval("contactList.entries.size()"));
      assertEquals("ika", phone.eval("contactList.getItemAt(0).getName()"));
      assertEquals("0", phone.eval("contactList.getSelectedIndex()"));
    }
  }

  @Test
  public void mailGoesToAnOfflineContactsMailPage() throws Exception {
    // joko is offline, so the letter goes to his mail page. joko reads it after logging in with
    // packet 200 and asking for "/mail" with packet 998.
    try (Client ika = ika("joko"); Phone phone = login("hana", "Tampilkan kontak offline")) {
      phone.await("groupList.size()", "5");
      phone.selectRow("joko");
      phone.soft("Pilihan");
      phone.choose("Kirim surat");
      phone.type("datang ya");
      phone.soft("Lanjut");
      phone.await("getState()", "0");
    }
    try (Client joko = new Client(port)) {
      joko.request(200, 1, "joko", 2, "pw");
      String page = new String(joko.request(998, 1, "/mail").getData((short) 5), "UTF-8");
      assertTrue(page, page.contains("hana: datang ya"));
    }
  }

  @Test
  public void smsCallBackAndInvitationGoThroughTheGateway() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.await("groupList.size()", "4");
      phone.selectRow("ika");
      phone.soft("Pilihan");
      phone.choose("Kirim SMS");
      phone.type("pesan singkat");
      phone.soft("Lanjut");
      phone.type("62877");
      phone.soft("Lanjut");
      phone.await("getState()", "0");
      // The SMS arrives with " (dari hana)" appended to the typed text.
      assertEquals("pesan singkat (dari hana)", sms("62877"));

      phone.soft("Pilihan");
      phone.choose("Buat panggilan");
      phone.awaitScreen(17);
      phone.fill("Nomor tujuan", "62877");
      phone.choose("bantuan?");
      phone.awaitScreen(18);
      phone.soft("Tutup");
      phone.awaitScreen(17);
      phone.choose("Panggil sekarang");
      phone.await("getState()", "22");
      // The call alert equals field 1 of ika's answer to packet 501, which is sent with the
      // phone's inputText and the target number.
      assertEquals(ika.request(501, 1, phone.eval("inputText"), 2, "62877", 3, 1).getField((short) 1),
                   phone.alertText());
      phone.soft("Lanjut");
      phone.await("getState()", "20");
      // The server console logs the call from hana's own number to 62877.
      assertTrue(console.toString().contains("CALL " + phoneOf("hana") + " -> 62877 for hana"));
      phone.soft("Lanjut");

      phone.soft("Pilihan");
      phone.choose("Ajak teman");
      phone.awaitScreen(23);
      phone.fill("Nomor telepon", "62866");
      phone.choose("Ajak teman");
      phone.awaitScreen(10);
      // The invitation SMS to the given number names the inviter.
      assertEquals("hana mengajak kamu bergabung.", sms("62866"));
    }
  }

  @Test
  public void profilePagesAreAskedForAndOpened() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.await("groupList.size()", "4");
      phone.selectRow("ika");
      phone.soft("Pilihan");
      phone.choose("Lihat proses");
      phone.awaitScreen(48);
      // chatLoader.storeName is ImageUtil.toKey of the path asked for: "/user?u=ika" for a contact
      // and "/profile" for one's own page.
      assertEquals(ImageUtil.toKey("/user?u=ika"), phone.eval("chatLoader.storeName"));
      phone.soft("Tutup");
      phone.awaitScreen(10);
      phone.soft("Pilihan");
      phone.choose("Profil ku");
      phone.awaitScreen(48);
      assertEquals(ImageUtil.toKey("/profile"), phone.eval("chatLoader.storeName"));
    }
  }

  @Test
  public void settingsSwitchTheSoundAndTheEmoticons() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.soft("Pilihan");
      phone.choose("Pengaturan");
      phone.choose("Suara");
      // Each choice flips its setting. Suara sets setting 2 to 0, and Emoticons sets
      // emoticonsEnabled to 0, so an incoming ":)" stays plain text.
      assertEquals("0", phone.eval("readSetting(2)"));
      phone.choose("Emoticons");
      assertEquals("0", phone.eval("emoticonsEnabled"));
      ika.request(500, 1, 1, 2, "hana", 4, "hai :)", 6, 1);
      phone.await("contactList.entries.size()", "1");
      assertEquals("[hai :)]", phone.eval("contactList.getItemAt(0).messages.0.2"));
    }
  }

  @Test
  public void settingsMenuShowsItsValuesAndTheAboutScreen() throws Exception {
    try (Phone phone = app("hana")) {
      phone.soft("Pilihan");
      phone.choose("Pengaturan");
      // The menu shows ON for the first item, and TCP with state 2 for the fourth. Simpan sandi
      // flips the first item to OFF.
      assertEquals("ON TCP 2", phone.eval("getActiveMenu().items.0.info") + " " +
                   phone.eval("getActiveMenu().items.3.info") + " " + phone.eval("getActiveMenu().items.3.state"));
      phone.choose("Simpan sandi");
      assertEquals("OFF", phone.eval("getActiveMenu().items.0.info"));
      phone.choose("Tentang mig33");
      phone.awaitScreen(1);
      // The about screen is screen 1, and Tutup returns to state 3.
      assertEquals("Ver: 1.0.0", phone.eval("secondaryForm.getItemLabel(0)"));
      phone.soft("Tutup");
      phone.await("getState()", "3");
    }
  }

  /** The IM menu's third network: imType 87, signed in with code 6, chats of type 6, imAccount2. */
  private void imMenu(Phone phone) throws Exception {
    phone.soft("Pilihan");
    phone.choose("IM lain");
    // Two DOWNs from the first entry select the third network.
    phone.key("DOWN");
    phone.key("DOWN");
    phone.soft("Pilih");
    phone.await("getState()", "24");
  }

  @Test
  public void imAccountsAreAddedSignedInChattedOnSignedOutAndRemoved() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      // ika sets up the account ika@im with packet 906 and signs in with packet 206 code 6, so it
      // can act as the IM contact the phone adds.
      ika.request(906, 24, "ika@im", 25, "x");
      ika.request(206, 1, 6);
      imMenu(phone);
      phone.choose("Tambah/Ubah IM");
      phone.awaitScreen(22);
      phone.fill("Username", "hana@im");
      phone.fill("Sandi", "rahasia");
      phone.choose("Simpan");
      phone.await("getState()", "24");
      phone.choose("Sign In");
      phone.await("imEnabled87", "true");
      phone.soft("Kembali");
      phone.soft("Kembali");
      phone.choose("Tambah kontak");
      phone.choose(" ");
      phone.type("ika@im");
      phone.soft("Lanjut");
      // The added address shows imPresence2 1, because ika is already signed in.
      phone.await("groupList.getRow(2).imPresence2", "1");
      phone.selectRow("ika@im");
      phone.key("FIRE");
      phone.awaitScreen(6);
      phone.soft("Tulis");
      phone.type("lewat im");
      phone.soft("Kirim");
      ChatItem message = ika.await(120);
      // The IM chat reaches ika with the phone's IM name in field 2 and the text in field 3.
      assertEquals("hana@im lewat im", message.getField((short) 2) + " " + text(message));
      // The reply uses 6 in field 1 and addresses hana@im, and it lands in the same chat as a
      // second message.
      ika.request(500, 1, 6, 2, "hana@im", 4, "balas", 6, 1);
      phone.await("contactList.getItemAt(0).messages.size()", "2");
      phone.key("RIGHT");
      imMenu(phone);
      phone.choose("Sign Out");
      phone.await("imEnabled87", "false");
      // Signing out clears imEnabled87 and drops the IM contact from the rows.
      phone.awaitRows("[Teman, ika, ruang chat, Surat]");
      phone.choose("Sign In");
      phone.await("imEnabled87", "true");
      // The blank entry confirmed with Lanjut removes the account, so the next Sign In fails at
      // state 21 with an alert.
      phone.choose(" ");
      phone.soft("Lanjut");
      phone.await("imEnabled87", "false");
      phone.choose("Sign In");
      phone.await("getState()", "21");
      assertEquals("Belum ada akun untuk IM itu.", phone.alertText());
    }
  }
}
