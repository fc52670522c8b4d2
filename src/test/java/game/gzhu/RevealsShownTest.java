/*
 * Checks that seat 2's reveal is stored sorted, and that the play limit takes over from the reveal
 * limit.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.GameScreen;

public class RevealsShownTest {
  @Test
  public void showsEachSeatsRevealThenStartsPlay() throws Exception {
    TablePeer peer = new TablePeer();
    // This key comes after the deal's own ChuPaiMaxDelay=30, and Message keeps the later value.
    peer.send(TablePeer.deal(0, 2, 0, "S2;S3;S4;S5;S6;S7;S8;S9;S10;S11;S13;S14;H2") + "&ChuPaiMaxDelay=10");
    assertEquals("103&idx=0&cards=", peer.read());
    peer.send("103&idx=2&cards=D11;C10;&over=0");
    TablePeer.waitFor(() -> peer.screen.seatLiangCards[2].size() == 2);
    // Clubs sort before diamonds.
    assertEquals("C10 D11", TablePeer.codes(peer.screen.seatLiangCards[2]));
    peer.send("103&over=1&idx=0&cards=");
    // The play timer replaces the reveal timer's 30 s.
    TablePeer.waitFor(() -> GameScreen.countdown <= 10);
    assertTrue(peer.shown().contains("　对家[ "));
  }
}
