/*
 * Drives the app in a Phone through chat rooms and group chats, while user() and ika() clients act
 * as other members and as room owners. The clients create, join and search rooms through requests,
 * and the phone's menus, forms and contact list are checked against them. Messages each side sends
 * are checked on the other side: through Client.await for the clients and through the chat entries
 * for the phone. openRooms is the shared way into the room menu, and text formats a received chat
 * item for comparison.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RoomTest extends ServerTest {
  /**
   * The room menu is up once the state reads 7. Callers read phone.menu() only after this wait.
   */
  private void openRooms(Phone phone) throws Exception {
    phone.selectRow("ruang chat");
    phone.key("FIRE");
    phone.await("getState()", "7");
  }

  /**
   * Joins the item's fields 8 and 3 with ": ", as in "ruang2: halo semua".
   */
  private static String text(ChatItem item) {
    return item.getField((short) 8) + ": " + item.getField((short) 3);
  }

  @Test
  public void roomListPagesJoinsAndTalksBothWays() throws Exception {
    try (Client ika = user("ika"); Phone phone = app("hana")) {
      // Six rooms are more than the first menu shows: it lists five rooms, a null separator and
      // four entries, ten items in all, and ruang6 only appears one page further on.
      for (int i = 1; i <= 6; i++) {
        ika.request(705, 1, "ruang" + i);
      }
      openRooms(phone);
      assertEquals(Arrays.asList("ruang1", "ruang2", "ruang3", "ruang4", "ruang5", null,
          "ruang chat selanjutnya", "Cari", "bikin ruang chat", "Semua ruang"), phone.menu());
      assertEquals("(1/40)", phone.eval("getActiveMenu().items.0.info"));
      phone.choose("ruang chat selanjutnya");
      // Each move between pages is followed by a wait for the menu size, 7 and then 3. Without it,
      // choose could search a menu that has not been replaced yet.
      phone.await("getActiveMenu().size()", "7");
      phone.choose("Selanjutnya");
      phone.await("getActiveMenu().size()", "3");
      assertEquals(Arrays.asList("ruang6", null, "Sebelumnya"), phone.menu());
      phone.choose("Sebelumnya");
      phone.await("getActiveMenu().size()", "7");
      // Kembali from the paged list must return the first menu with its ten items.
      phone.soft("Kembali");
      assertEquals("10", phone.eval("getActiveMenu().size()"));
      phone.choose("ruang2");
      phone.awaitScreen(6);
      // The new chat entry is of type 3 here, while the group chat in the last test has type 2.
      assertEquals("3", phone.eval("contactList.getItemAt(0).getType()"));
      phone.soft("Tulis");
      phone.type("halo semua");
      phone.soft("Kirim");
      assertEquals("ruang2: halo semua", text(ika.await(120)));
      ika.request(500, 1, 1, 2, "ruang2", 4, "halo hana", 6, 1, 7, 3);
      // ika's message to ruang2 makes two messages in the entry: hana's own plus this one.
      phone.await("contactList.getItemAt(0).messages.size()", "2");
      phone.key("LEFT");
      openRooms(phone);
      // Reopened after joining, the menu lists only ruang2 before its separator.
      assertEquals(Arrays.asList("ruang2", null, "ruang chat selanjutnya", "Cari", "bikin ruang chat",
          "Semua ruang"), phone.menu());
    }
  }

  @Test
  public void roomsAreSearchedAndCreatedWithTheirHelp() throws Exception {
    try (Client ika = user("ika"); Phone phone = app("hana")) {
      ika.request(705, 1, "kopi");
      ika.request(705, 1, "teh");
      openRooms(phone);
      phone.choose("Cari");
      phone.awaitScreen(34);
      phone.choose("bantuan?");
      phone.awaitScreen(35);
      phone.soft("Tutup");
      phone.fill("Nama ruang", "zzz");
      // Searching "zzz" ends in the alert at state 21, while searching "KOP" finds "kopi", so the
      // search matches regardless of case.
      phone.choose("Cari");
      phone.await("getState()", "21");
      assertEquals("Ruang tidak ditemukan.", phone.alertText());
      phone.soft("Kembali");
      phone.fill("Nama ruang", "KOP");
      phone.choose("Cari");
      phone.await("getState()", "7");
      assertEquals(Arrays.asList("kopi"), phone.menu());
      phone.soft("Kembali");
      phone.choose("bikin ruang chat");
      phone.awaitScreen(11);
      phone.choose("bantuan?");
      phone.awaitScreen(12);
      phone.soft("Tutup");
      phone.fill("Nama ruang baru", "teh");
      phone.choose("Buat");
      // "teh" already exists because ika created it, so creating it again brings the same alert
      // state. Only "susu" opens the chat screen.
      phone.await("getState()", "21");
      assertEquals("Nama ruang teh sudah dipakai.", phone.alertText());
      phone.soft("Kembali");
      phone.fill("Nama ruang baru", "susu");
      phone.choose("Buat");
      phone.awaitScreen(6);
      assertEquals("susu", phone.eval("contactList.getItemAt(0).getRoomName()"));
    }
  }

  @Test
  public void roomOptionsListMembersChatPrivatelyKickInsertNamesAndLeave() throws Exception {
    try (Client ika = user("ika"); Client jaya = user("jaya"); Phone phone = app("hana")) {
      openRooms(phone);
      phone.choose("bikin ruang chat");
      phone.fill("Nama ruang baru", "teh");
      phone.choose("Buat");
      phone.awaitScreen(6);
      ika.request(703, 1, "teh");
      jaya.request(703, 1, "teh");
      phone.soft("Pilihan");
      phone.choose("Lihat profil user");
      phone.await("getState()", "33");
      assertEquals(Arrays.asList("ika", "jaya"), phone.menu());
      phone.choose("jaya");
      phone.awaitScreen(48);
      phone.soft("Tutup");
      phone.awaitScreen(6);
      phone.soft("Tulis");
      phone.type("halo");
      phone.soft("Masukkan username");
      phone.await("getState()", "33");
      phone.choose("ika");
      // Choosing a member adds " ika" after the text already typed, giving "halo ika".
      assertEquals("halo ika", phone.eval("display.getCurrent().getString()"));
      phone.soft("Kirim");
      assertEquals("teh: halo ika", text(jaya.await(120)));
      phone.soft("Pilihan");
      phone.choose("nyepak nick");
      phone.await("getState()", "30");
      phone.choose("jaya");
      // jaya first receives a 131 message, and the kick notice comes next as a 130 message.
      jaya.await(131);
      assertEquals("Kamu ditendang dari ruang teh.", jaya.await(130).getField((short) 1));
      phone.soft("Pilihan");
      phone.choose("kujum");
      phone.await("getState()", "31");
      // After jaya is kicked, the member menu lists only ika after its "Masukkan username" entry.
      assertEquals(Arrays.asList("Masukkan username", "ika"), phone.menu());
      phone.choose("ika");
      assertEquals("ika", phone.eval("contactList.getItemAt(1).getImUser()"));
      phone.key("LEFT");
      phone.soft("Pilihan");
      phone.choose("kujum");
      phone.choose("Masukkan username");
      phone.type("Jaya");
      phone.soft("Lanjut");
      phone.awaitScreen(6);
      // "Jaya" typed by hand shows up as "jaya" in the new entry.
      assertEquals("jaya", phone.eval("contactList.getItemAt(2).getImUser()"));
      phone.key("RIGHT");
      phone.key("RIGHT");
      phone.soft("Pilihan");
      phone.choose("kabur ah..");
      // Leaving the room removes its entry, dropping the phone's chat entries from three to two.
      phone.await("contactList.entries.size()", "2");
      // ika's 707 request for teh collects the room's remaining members, which must be ika alone.
      assertEquals("[ika]", ika.request(707, 1, "teh") == null ? "" : names(ika));
    }
  }

  /**
   * Takes field 1 from each item the client has collected, in order, as a list's string form such
   * as "[ika]".
   */
  private static String names(Client client) {
    return client.items.stream().map(i -> i.getField((short) 1)).collect(java.util.stream.Collectors.toList()).toString();
  }

  @Test
  public void groupChatsInviteListAddAndLeave() throws Exception {
    // The phone sits in an inner try, so it is closed before the ika and jaya clients.
    try (Client ika = ika(); Client jaya = user("jaya")) {
      try (Phone phone = login("hana")) {
        // jaya's 401 request naming hana brings up screen 8. Accepting it puts jaya on the list
        // between ika and the fixed rows.
        jaya.request(401, 3, "hana");
        phone.awaitScreen(8);
        phone.choose("Terima");
        phone.awaitRows("[Teman, ika, jaya, ruang chat, Surat]");
        phone.selectRow("ika");
        phone.key("FIRE");
        phone.awaitScreen(6);
        phone.soft("Pilihan");
        phone.choose("ajak teman..");
        assertEquals(Arrays.asList("ika", "jaya"), phone.menu());
        phone.choose("jaya");
        phone.await("contactList.entries.size()", "2");
        // Inviting jaya from ika's chat opens a second entry of type 2, and both members then
        // receive the invite notice.
        assertEquals("2", phone.eval("contactList.getItemAt(1).getType()"));
        assertEquals("hana mengajak jaya.", jaya.await(120).getField((short) 3));
        assertEquals("hana mengajak jaya.", ika.await(120).getField((short) 3));
        phone.soft("Tulis");
        phone.type("kumpul");
        phone.soft("Kirim");
        assertEquals("kumpul", ika.await(120).getField((short) 3));
        assertEquals("kumpul", jaya.await(120).getField((short) 3));
        phone.soft("Pilihan");
        phone.choose("Lihat profil user");
        phone.await("getState()", "33");
        assertEquals(Arrays.asList("ika", "jaya"), phone.menu());
        phone.soft("Kembali");
        phone.choose("Tambah ke daftar kontak");
        phone.await("getState()", "35");
        phone.choose("jaya");
        phone.awaitScreen(4);
        // Adding a member from the group leads to screen 4, a form whose item 1 holds the member's
        // name.
        assertEquals("jaya", phone.eval("currentForm.getItemText(1)"));
        phone.soft("Kembali");
        phone.awaitScreen(6);
        phone.soft("Pilihan");
        phone.choose("udahan ah,cape");
        // Leaving the group removes its entry, leaving one, and jaya is told that hana left.
        phone.await("contactList.entries.size()", "1");
        assertEquals("hana keluar.", jaya.await(120).getField((short) 3));
      }
    }
  }
}
