/*
 * Starts a phone, waits for screen 49, presses the Exit soft key, then after half a second asserts
 * it no longer runs.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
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
