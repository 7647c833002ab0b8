package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
  @Test
  public void firstRunLeadsToTheManualServerForm() throws Exception {
    try (Phone phone = Phone.start(9)) {
      phone.awaitScreen(49);
      phone.soft("Lanjut");
      phone.awaitScreen(42);
      phone.choose("Manual");
      phone.awaitScreen(13);
      phone.fill("Server", "127.0.0.1");
      assertEquals("127.0.0.1", phone.eval("currentForm.getItemText(1)"));
      phone.soft("Kembali");
      phone.awaitScreen(42);
    }
  }

  @Test
  public void exitOnTheFirstRunScreenEndsTheMidlet() throws Exception {
    try (Phone phone = Phone.start(9)) {
      phone.awaitScreen(49);
      phone.soft("Exit");
      Thread.sleep(500);
      assertFalse(phone.running());
    }
  }
}
