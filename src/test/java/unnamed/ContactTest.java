/*
 * Exercises the contact list: row layout and key jumps, adding contacts three ways, editing
 * details, moving, renaming and deleting, answering contact requests, presence seen by another
 * client, and blocking. Each test logs the phone in next to one or more Client users, then acts
 * through soft keys and menu choices. It checks groupList rows, getState values, alert texts, or
 * what the other Client receives. Phone.awaitRows and Client.awaitRow poll, because list updates
 * and presence rows arrive after the action that caused them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ContactTest extends ServerTest {
  @Test
  public void listShowsGroupsContactsAndRowsAndMovesWithTheKeys() throws Exception {
    try (Client ika = ika("joko"); Phone phone = login("hana")) {
      // Without the offline option the list has four rows and offline joko is missing. Logging in
      // with "Tampilkan kontak offline" gives five, with joko after ika.
      phone.await("groupList.size()", "4");
      assertEquals(Arrays.asList("Teman", "ika", "ruang chat", "Surat"), phone.rows());
      // The online contact's row reads presence 1.
      assertEquals("1", phone.eval("groupList.getRow(1).presence"));
      // Key 7 jumps to the last row (index 3) and key 3 to the first (0). Key 9 followed by UP
      // gives 2, so 9 also lands on the last row.
      phone.key("7");
      assertEquals("3", phone.eval("groupList.getSelectedIndex()"));
      phone.key("3");
      assertEquals("0", phone.eval("groupList.getSelectedIndex()"));
      phone.key("9");
      phone.key("UP");
      assertEquals("2", phone.eval("groupList.getSelectedIndex()"));
      phone.selectRow("Teman");
      phone.soft("Pilihan");
      // Collapse hides the group's contact row, leaving three rows, and Expand puts it back.
      phone.choose("Collapse");
      assertEquals(Arrays.asList("Teman", "ruang chat", "Surat"), phone.rows());
      phone.soft("Pilihan");
      phone.choose("Expand");
      assertEquals(Arrays.asList("Teman", "ika", "ruang chat", "Surat"), phone.rows());
    }
    try (Phone phone = login("hana", "Tampilkan kontak offline")) {
      phone.await("groupList.size()", "5");
      assertEquals(Arrays.asList("Teman", "ika", "joko", "ruang chat", "Surat"), phone.rows());
    }
  }

  @Test
  public void contactsAreAddedByUsernamePhoneOrImAddressIntoTheChosenGroup() throws Exception {
    // The kiki account is created and its connection closed at once, and kiki then logs in on the
    // phone.
    user("kiki").close();
    try (Client lia = user("lia"); Phone phone = login("kiki", "Tampilkan kontak offline")) {
      phone.soft("Pilihan");
      phone.choose("Tambah grup");
      // The new group Kerja is inserted after Teman, which brings the list to four rows.
      phone.type("Kerja");
      phone.soft("Lanjut");
      phone.await("groupList.size()", "4");
      phone.selectRow("Teman");
      phone.soft("Pilihan");
      phone.choose("Tambah kontak");
      phone.awaitScreen(3);
      phone.choose("mig33");
      phone.awaitScreen(4);
      // The name is typed in capitals, yet the added row reads "lia", and lia's Client receives
      // packet 110 naming kiki.
      phone.fill("mig33 Username", "LIA");
      phone.choose("Lanjut");
      // At state 8, DOWN moves from the first group to Kerja, so lia is filed under Kerja.
      assertEquals("8", phone.eval("getState()"));
      phone.key("DOWN");
      phone.soft("Finish");
      assertEquals("kiki", lia.await(110).getField((short) 1));
      phone.awaitRows("[Teman, Kerja, lia, ruang chat, Surat]");
      // A contact just requested shows presence 99, the same value another user sees after
      // "Seperti offline" is chosen.
      assertEquals("99", phone.eval("groupList.getRow(2).presence"));

      phone.soft("Pilihan");
      phone.choose("Tambah kontak");
      phone.choose("Nomor telepon");
      // A phone contact takes a number and then a name. With Teman selected, it lands under Teman
      // at row 1.
      phone.type("62811");
      phone.soft("Lanjut");
      phone.type("Pak RT");
      phone.soft("Lanjut");
      phone.soft("Finish");
      phone.awaitRows("[Teman, Pak RT, Kerja, lia, ruang chat, Surat]");
      assertEquals("62811", phone.eval("groupList.getRow(1).phone"));

      phone.soft("Pilihan");
      phone.choose("Tambah kontak");
      // The blank entry adds an IM address, and both the row name and imAccount2 read that
      // address.
      phone.choose(" ");
      phone.type("lia@im");
      phone.soft("Lanjut");
      phone.await("groupList.getRow(2).name", "lia@im");
      assertEquals("lia@im", phone.eval("groupList.getRow(2).imAccount2"));
    }
  }

  @Test
  public void detailsAreShownAndUpdated() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.await("groupList.size()", "4");
      phone.selectRow("ika");
      phone.soft("Pilihan");
      phone.choose("Lihat rincian");
      phone.awaitScreen(9);
      assertEquals("ika", phone.eval("currentForm.getItemText(1)"));
      phone.fill("Tampilan nama", "Ika Putri");
      phone.fill("Nomor telepon", "62899");
      // Perbarui sends the new display name and number, and the row shows both once the list is
      // back on screen 10.
      phone.choose("Perbarui");
      phone.awaitScreen(10);
      phone.await("groupList.getRow(1).name", "Ika Putri");
      assertEquals("62899", phone.eval("groupList.getRow(1).phone"));
    }
  }

  @Test
  public void contactsAreMovedAndDeletedAndOnlyAnEmptyGroupThatIsNotTheLastGoes() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.await("groupList.size()", "4");
      phone.selectRow("Teman");
      phone.soft("Pilihan");
      phone.choose("Hapus grup");
      // A group that still holds a contact cannot be deleted, and the alert says so.
      assertEquals("Grup harus kosong dan harus tidak ada file tersembunyi.", phone.alertText());
      phone.soft("Kembali");
      phone.choose("Tambah grup");
      phone.type("Kerja");
      phone.soft("Lanjut");
      phone.await("groupList.size()", "5");
      phone.selectRow("ika");
      phone.soft("Pilihan");
      phone.choose("Pindah ke grup");
      // In the group choice, DOWN moves ika from Teman to the second group, Kerja.
      phone.key("DOWN");
      phone.soft("Finish");
      phone.awaitRows("[Teman, Kerja, ika, ruang chat, Surat]");
      phone.selectRow("Teman");
      phone.soft("Pilihan");
      phone.choose("Beri nama grup");
      phone.type("Lama");
      phone.soft("Lanjut");
      phone.awaitRows("[Lama, Kerja, ika, ruang chat, Surat]");
      // The renamed group stays selected and is now empty, so deleting it goes through after
      // confirmation.
      phone.soft("Pilihan");
      phone.choose("Hapus grup");
      phone.soft("Lanjut");
      phone.awaitRows("[Kerja, ika, ruang chat, Surat]");
      phone.selectRow("ika");
      phone.soft("Pilihan");
      phone.choose("Hapus kontak");
      phone.soft("Lanjut");
      phone.awaitRows("[Kerja, ruang chat, Surat]");
      phone.selectRow("Kerja");
      phone.soft("Pilihan");
      // Kerja is empty but it is the only group left, so it is refused with a different alert.
      phone.choose("Hapus grup");
      assertEquals("Kamu harus punya sedikitnya satu grup.", phone.alertText());
    }
  }

  @Test
  public void contactRequestsAreAcceptedOrDeclinedAndTheSenderIsTold() throws Exception {
    try (Client mira = user("mira"); Client nina = user("nina"); Client pia = user("pia");
         Phone phone = app("oki")) {
      // Packet 401 with field 3 naming oki is a contact request, and the phone shows screen 8 with
      // the requester's name.
      mira.request(401, 3, "oki");
      phone.awaitScreen(8);
      assertTrue(phone.eval("secondaryForm.getItemLabel(0)").startsWith("mira telah"));
      phone.choose("Terima");
      phone.awaitScreen(10);
      phone.awaitRows("[Teman, mira, ruang chat, Surat]");
      // Accepting adds mira to oki's list, and mira's Client then sees the row "oki 1".
      mira.awaitRow("oki 1");
      nina.request(401, 3, "oki");
      phone.awaitScreen(8);
      phone.choose("Tolak");
      phone.awaitScreen(10);
      // Declining sends nina packet 130, whose field 1 holds the refusal text.
      assertEquals("oki menolak permintaan kontakmu.", nina.await(130).getField((short) 1));
      phone.selectRow("mira");
      phone.soft("Pilihan");
      phone.choose("Tambah kontak");
      phone.choose("mig33");
      phone.fill("mig33 Username", "pia");
      phone.choose("Lanjut");
      pia.await(110);
      // pia turns down the phone's request with packet 414, and the phone shows the refusal as an
      // alert at state 20.
      pia.request(414, 1, "oki");
      phone.await("getState()", "20");
      assertEquals("pia menolak permintaan kontakmu.", phone.alertText());
    }
  }

  @Test
  public void presenceChosenIsSeenByOthers() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.await("groupList.size()", "4");
      // ika requests hana first so that ika's Client receives hana's presence rows.
      ika.request(401, 3, "hana");
      ika.awaitRow("hana 1");
      phone.soft("Pilihan");
      phone.choose("Atur kehadiran");
      phone.choose("Sibuk");
      // Each choice is passed on: Sibuk reaches ika as 3, and "Seperti offline" as 99.
      ika.awaitRow("hana 3");
      phone.soft("Pilihan");
      phone.choose("Atur kehadiran");
      phone.choose("Seperti offline");
      ika.awaitRow("hana 99");
    }
  }

  @Test
  public void blockedUsersAreRefusedUntilUnblockedInTheSettings() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      ika.request(500, 1, 1, 2, "hana", 4, "hai", 6, 1);
      phone.await("contactList.entries.size()", "1");
      // The incoming message opens a chat entry, and RIGHT shows it on screen 6.
      phone.key("RIGHT");
      phone.awaitScreen(6);
      phone.soft("Pilihan");
      phone.choose("Block User");
      assertEquals("yang bener mau ngeblockika ?", phone.alertText());
      phone.soft("Lanjut");
      phone.await("getState()", "0");
      // While ika is blocked, ika's message gets a refusal text in field 1. After unblocking, the
      // same request is answered with type 1.
      assertEquals("hana memblok kamu.", ika.request(500, 1, 1, 2, "hana", 4, "hai", 6, 1).getField((short) 1));
      phone.key("LEFT");
      phone.soft("Pilihan");
      phone.choose("Pengaturan");
      phone.choose("Blocked Users");
      phone.await("getState()", "34");
      // The blocked list at state 34 holds only ika. After unblocking it is empty, and an alert
      // says no user is blocked.
      assertEquals(Arrays.asList("ika"), phone.menu());
      phone.soft("Lepas blok");
      phone.await("getActiveMenu().title", "Blocked Users");
      assertEquals("Tidak ada user yang diblok.", phone.alertText());
      assertEquals(1, ika.request(500, 1, 1, 2, "hana", 4, "hai", 6, 1).type);
    }
  }
}
