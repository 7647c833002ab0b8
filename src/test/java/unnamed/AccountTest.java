/*
 * Drives the app through first start, connection choice, registration, login, verification,
 * forgotten details and exit against the test server. Each test checks screen ids, alert texts,
 * stored settings, and what a Client or the recorded SMS receives. firstRun walks the first-start
 * screen and picks a connection entry, and most tests then wait for a screen and read app state
 * through Phone.eval expressions. Tests that share a home directory start the phone twice, so the
 * second start sees what the first one stored. Setting server.streams to false before a start
 * makes the app connect over HTTP instead of TCP, as the alerts then report.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AccountTest extends ServerTest {
  /**
   * Waits for screen 49, presses "Lanjut" and picks the given connection entry, then returns the
   * same phone so the call can sit inside try-with-resources.
   */
  private Phone firstRun(Phone phone, String connection) throws Exception {
    phone.awaitScreen(49);
    phone.soft("Lanjut");
    phone.choose(connection);
    return phone;
  }

  @Test
  public void connectionTestOverTcpOrHttpLeadsToTheWelcomeForm() throws Exception {
    try (Phone phone = firstRun(Phone.start(port), "TCP")) {
      phone.awaitScreen(43);
      // The label joins the fixed text and the connection name with no space, so "...sambungan" +
      // "TCP" gives "...sambunganTCP".
      assertEquals("Menggunakan uji sambunganTCP", phone.eval("currentForm.getItemLabel(0)"));
      // After choosing TCP, setting 10 reads "1". The HTTP run checks midlet.connectionMode, which
      // reads "2" instead.
      assertEquals("1", phone.eval("readSetting(10)"));
    }
    try (Phone phone = firstRun(Phone.start(port), "HTTP")) {
      phone.awaitScreen(43);
      assertEquals("2", phone.eval("midlet.connectionMode"));
      assertEquals("Menggunakan uji sambunganHTTP", phone.eval("currentForm.getItemLabel(0)"));
    }
  }

  @Test
  public void manualServerThatAnswersIsKeptForTheNextStart() throws Exception {
    // One temporary home serves both starts, so whatever the first run stores is still there for
    // the second.
    File home = Files.createTempDirectory("phone").toFile();
    // Both starts pass port 1, so the second start reaching screen 43 depends on the server and
    // port typed into the manual form having been kept.
    try (Phone phone = firstRun(Phone.start(home, 1), "Manual")) {
      phone.awaitScreen(13);
      phone.fill("Server", "localhost");
      phone.fill("Port", String.valueOf(port));
      phone.choose("Sambung");
      phone.awaitScreen(43);
    }
    try (Phone phone = firstRun(Phone.start(home, 1), "TCP")) {
      phone.awaitScreen(43);
    }
  }

  @Test
  public void tcpThatFailsFallsBackToHttpAndTheNextLoginSaysSo() throws Exception {
    File home;
    // The first session logs in and exits, so the home directory keeps the username for the next
    // start.
    try (Phone phone = app("ana")) {
      home = phone.home;
      phone.soft("Pilihan");
      phone.choose("Exit");
    }
    Client budi = user("budi");
    // With streams off and a notice set, login shows two alerts in order at state 20: first the
    // HTTP switch message, then the notice text.
    server.streams = false;
    server.notice = "Server libur besok.";
    try (Phone phone = Phone.start(home, port)) {
      phone.awaitScreen(15);
      // Item 1 of the login form comes prefilled with the username stored by the first session.
      assertEquals("ana", phone.eval("currentForm.getItemText(1)"));
      phone.choose("Login");
      phone.await("getState()", "20");
      assertEquals("Koneksimu sekarang dihubungkan melalui HTTP sebagai ganti TCP.", phone.alertText());
      assertEquals("2", phone.eval("midlet.connectionMode"));
      phone.soft("Lanjut");
      phone.await("getState()", "20");
      assertEquals("Server libur besok.", phone.alertText());
      phone.soft("Lanjut");
      phone.awaitScreen(10);
      assertEquals("0", phone.eval("getState()"));
      // A message from budi after an HTTP login still reaches the phone and opens one contactList
      // entry.
      budi.request(500, 1, 1, 2, "ana", 4, "lewat http", 6, 1);
      phone.await("contactList.entries.size()", "1");
    }
  }

  @Test
  public void httpNoticeGoesOnToVerificationForAnAccountNotYetActivated() throws Exception {
    try (Client hadi = new Client(port)) {
      // The account is created straight through packet 201, without any verification step, so per
      // the test name it is not yet activated.
      hadi.request(201, 1, "hadi", 2, "pw", 3, phoneOf("hadi"));
    }
    File home;
    try (Phone phone = welcome(Phone.start(port))) {
      home = phone.home;
      phone.fill("Username", "hadi");
      phone.fill("Sandi", "pw");
      phone.choose("Login");
      // The first, TCP login lands on screen 41, and the home is kept for the HTTP run.
      phone.awaitScreen(41);
    }
    server.streams = false;
    try (Phone phone = Phone.start(home, port)) {
      phone.awaitScreen(15);
      phone.choose("Login");
      phone.await("getState()", "20");
      phone.soft("Lanjut");
      // Even after the notice alert over HTTP, the flow still ends on screen 41 with state 0.
      phone.awaitScreen(41);
      assertEquals("0", phone.eval("getState()"));
    }
  }

  @Test
  public void registrationNeedsTheTermsHasHelpAndSendsTheCode() throws Exception {
    try (Phone phone = firstRun(Phone.start(port), "TCP")) {
      phone.awaitScreen(43);
      phone.choose("Pendaftaran");
      phone.awaitScreen(30);
      phone.choose("bantuan?");
      phone.awaitScreen(36);
      assertTrue(phone.eval("secondaryForm.getItemLabel(0)").startsWith("Pendaftaran:"));
      phone.soft("Tutup");
      phone.awaitScreen(30);
      phone.fill("Username", "budi");
      phone.fill("Sandi", "rahasia");
      phone.fill("Nomor telepon", "6281234");
      // The terms checkbox label is read from item 10, so the test does not depend on its wording.
      String terms = phone.eval("currentForm.getItemLabel(10)");
      // The box starts ticked, since the verification test submits without touching it. The first
      // choose unticks it, and Submit is refused at state 21. The second choose ticks it again,
      // and registration goes through.
      phone.choose(terms);
      phone.choose("Submit");
      assertEquals("21", phone.eval("getState()"));
      assertEquals("saya setuju dengan sesajennya mbah pak Arjuna", phone.alertText());
      phone.soft("Kembali");
      phone.choose(terms);
      phone.choose("Submit");
      phone.awaitScreen(41);
      // The verification code goes by SMS to the number typed in the form.
      assertTrue(sms("6281234").startsWith("Kode pengesahan mu: "));
    }
  }

  @Test
  public void loginKeepsItsOptionsAndRefusesWrongOrMissingCredentials() throws Exception {
    user("cici").close();
    try (Phone phone = welcome(Phone.start(port))) {
      phone.choose("Login");
      // The empty-username alert is read straight after choose, with no wait for a state change.
      assertEquals("Username diperlukan.", phone.alertText());
      phone.soft("Kembali");
      phone.fill("Username", "cici");
      phone.fill("Sandi", "salah");
      phone.choose("Login");
      phone.await("getState()", "21");
      // After a wrong password, "Kembali" returns to screen 15 with the fields kept, so only Sandi
      // is filled again.
      assertEquals("Username atau sandi salah.", phone.alertText());
      phone.soft("Kembali");
      phone.awaitScreen(15);
      phone.fill("Sandi", "pw");
      // Both options are chosen before login. Afterwards setting 13 reads "1" and
      // showOfflineContacts is true.
      phone.choose("Sembunyi");
      phone.choose("Tampilkan kontak offline");
      phone.choose("Login");
      phone.awaitScreen(10);
      assertEquals("1", phone.eval("readSetting(13)"));
      assertEquals("true", phone.eval("showOfflineContacts"));
    }
  }

  @Test
  public void theLoginFormScrolledToItsEndSpacesItsItemsAsFromTheTop() throws Exception {
    try (Phone phone = welcome(Phone.start(port))) {
      // Presses DOWN until the focus index stops changing, which leaves the last item focused.
      // last starts null, so at least one DOWN is sent.
      for (String last = null, now; !(now = phone.eval("currentForm.getFocusIndex()")).equals(last); last = now) {
        phone.key("DOWN");
      }
      // At the end the form scrolls in mode 1. Pressing UP until the mode reads 0 brings back
      // painting from the top.
      assertEquals("1", phone.eval("currentForm.scrollMode"));
      String bottom = phone.screenRows();
      while (!phone.eval("currentForm.scrollMode").equals("0")) {
        phone.key("UP");
      }
      // Under the title, from the item below the first gap to the blank IM boxes: the buttons
      // and "Sambung ke:", painted from the bottom and then from the top.
      int gap = bottom.indexOf("....", Integer.parseInt(phone.eval("currentForm.topY")));
      // The slice runs from the first '#' after the gap to the first run of twenty dots. The same
      // rows must appear verbatim in top mode, so both modes space these items alike.
      String items = bottom.substring(bottom.indexOf('#', gap), bottom.indexOf("....................", gap));
      assertTrue(phone.screenRows().contains(items));
    }
  }

  @Test
  public void verificationTakesThePrintedCodeAndCanSendItAgain() throws Exception {
    try (Phone phone = firstRun(Phone.start(port), "TCP")) {
      phone.choose("Pendaftaran");
      phone.fill("Username", "dodi");
      phone.fill("Sandi", "pw");
      phone.fill("Nomor telepon", "6285");
      phone.choose("Submit");
      phone.awaitScreen(41);
      // Resending goes through screen 40, where a new number can be given. The code later typed is
      // the one sent to 6286, not to the first number 6285.
      phone.choose("Kirim kode lagi");
      phone.awaitScreen(40);
      phone.fill("Nomor telepon", "6286");
      phone.choose("Lanjut");
      phone.await("getState()", "20");
      phone.soft("Lanjut");
      phone.awaitScreen(41);
      // Putting off verification still reaches the list, but placing a call is refused with an
      // alert until the account is active.
      phone.choose("Ingat aku nanti");
      phone.awaitScreen(10);
      phone.soft("Pilihan");
      phone.choose("Buat panggilan");
      assertEquals("Kamu harus mengaktipkan akun mu dulu.", phone.alertText());
      phone.soft("Lanjut");
      phone.awaitScreen(41);
      phone.choose("Masukkan kode");
      phone.type(code("6286"));
      phone.soft("Lanjut");
      phone.await("getState()", "20");
      phone.soft("Lanjut");
      phone.awaitScreen(10);
      // accountActivated turns true only once the printed code is accepted.
      assertEquals("true", phone.eval("accountActivated"));
    }
  }

  @Test
  public void forgottenDetailsGoOutBySms() throws Exception {
    user("eka").close();
    try (Phone phone = welcome(Phone.start(port))) {
      phone.choose("Lupa rincian");
      phone.awaitScreen(14);
      // The SMS to the account's number carries its username and password, as "Username: eka
      // Sandi: pw".
      phone.fill("Nomor telepon", phoneOf("eka"));
      phone.choose("Lanjut");
      phone.await("getState()", "20");
      assertEquals("Username: eka Sandi: pw", sms(phoneOf("eka")));
      phone.soft("Lanjut");
      phone.awaitScreen(15);
    }
  }

  @Test
  public void exitLogsOutAndEndsTheMidlet() throws Exception {
    try (Client other = user("fani"); Phone phone = app("gita")) {
      // Before exit, a message to gita is answered with type 1. After exit, the same request gets
      // a refusal whose field 1 says gita is offline.
      assertEquals(1, other.request(500, 1, 1, 2, "gita", 4, "halo", 6, 1).type);
      phone.soft("Pilihan");
      phone.choose("Exit");
      // Half a second is given for the MIDlet to end before running() is checked.
      Thread.sleep(500);
      assertFalse(phone.running());
      assertEquals("gita sedang offline.", other.request(500, 1, 1, 2, "gita", 4, "halo", 6, 1).getField((short) 1));
    }
  }
}
