/*
 * Checks that a client given no input sends an empty reveal and then, once the server closes the
 * reveal round, plays C2 by itself when the short play limit in the deal message runs out.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerTest {
  @Test
  public void revealsNothingThenPlaysTheFirstLegalCardWhenTimeRunsOut() throws Exception {
    TablePeer peer = new TablePeer();
    peer.send(TablePeer.deal(0, 0, 1, "S3;S12;H2;C2;C3;C4;C5;D2;D3;D4;D5;D6;D7") + "&ChuPaiMaxDelay=2&LiangPaiMaxDelay=1");
    assertEquals("103&idx=0&cards=", peer.read());
    peer.send("103&over=1&idx=0&cards=");
    TablePeer.waitFor(() -> peer.screen.phase == 0);
    assertTrue(peer.shown().contains("　本家[ "));
    assertEquals("102&mycount=13&cards=C2", peer.read());
  }
}
