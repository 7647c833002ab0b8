/*
 * Checks the icon picker on screen 7. Number keys and arrows change the selected code, and
 * Masukkan inserts that code into the message while Tutup inserts nothing. Sent text reaches the
 * other Client unchanged, while the stored copy keeps icons apart from the words.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmoticonTest extends ServerTest {
  @Test
  public void iconsAreInsertedSentAndShownInMessages() throws Exception {
    try (Client ika = ika(); Phone phone = login("hana")) {
      phone.selectRow("ika");
      phone.key("FIRE");
      phone.soft("Tulis");
      phone.type("halo ");
      phone.soft("Masukkan icon");
      phone.awaitScreen(7);
      assertEquals(":)", phone.eval("chatView.getSelectedCode()"));
      // Keys 9, 9, 3 end on ":(". From ":)", both DOWN and RIGHT reach "(n)".
      phone.key("9");
      phone.key("9");
      phone.key("3");
      assertEquals(":(", phone.eval("chatView.getSelectedCode()"));
      phone.key("DOWN");
      assertEquals("(n)", phone.eval("chatView.getSelectedCode()"));
      phone.key("UP");
      assertEquals(":)", phone.eval("chatView.getSelectedCode()"));
      phone.key("RIGHT");
      assertEquals("(n)", phone.eval("chatView.getSelectedCode()"));
      phone.key("LEFT");
      phone.soft("Masukkan");
      assertEquals("halo :) ", phone.eval("display.getCurrent().getString()"));
      phone.soft("Masukkan icon");
      phone.soft("Tutup");
      assertEquals("halo :) ", phone.eval("display.getCurrent().getString()"));
      phone.type("halo :) apa kabar");
      phone.soft("Kirim");
      assertEquals("halo :) apa kabar", ika.await(120).getField((short) 3));
      // The stored message is split at the icon into "halo ", 12 and " apa kabar". A received
      // "(tawa)(tawa)" becomes two 14s.
      assertEquals("[halo , 12,  apa kabar]", phone.eval("contactList.getItemAt(0).messages.0.2"));
      ika.request(500, 1, 1, 2, "hana", 4, "(tawa)(tawa)", 6, 1);
      phone.await("contactList.getItemAt(0).messages.size()", "2");
      assertEquals("[14, 14]", phone.eval("contactList.getItemAt(0).messages.1.2"));
    }
  }
}
