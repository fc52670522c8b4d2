/*
 * Plays from seat 0 in a first deal: a refused lead, then cursor moves, then FIRE twice to raise
 * and send C2.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
  @Test
  public void raisesThenSendsTheCursorCard() throws Exception {
    TablePeer peer = new TablePeer();
    peer.send(TablePeer.deal(0, 0, 1, "S3;S4;S5;S7;H3;H4;H9;C2;C3;C5;D2;D3;D14"));
    // The hand holds none of S12, H14, C10 or D11, so the empty reveal goes out without a choice.
    assertEquals("103&idx=0&cards=", peer.read());
    peer.send("103&over=1&idx=0&cards=");
    TablePeer.waitFor(() -> peer.screen.phase == 0);
    // LEFT from no cursor wraps to the last card, which may not lead the first trick.
    peer.press(TablePeer.LEFT);
    peer.press(TablePeer.FIRE);
    assertTrue(peer.shown().contains("第一局|的第一轮出梅花2|"));
    peer.press(TablePeer.RIGHT);
    // RIGHT wraps the cursor from the last card to index 0 and dismisses the box.
    assertEquals(0, peer.screen.cardLayout[0]);
    assertTrue(!peer.shown().contains("第一局"));
    peer.pick("C2");
    peer.press(TablePeer.KEY_1);
    peer.press(TablePeer.KEY_1);
    // Sorted, C2 is the eighth card, and two presses of key 1 leave it unraised.
    assertEquals("C2", TablePeer.codes(peer.screen.hand).split(" ")[7]);
    peer.press(TablePeer.FIRE);
    assertEquals("C2+", TablePeer.codes(peer.screen.hand).split(" ")[7]);
    peer.press(TablePeer.FIRE);
    assertEquals("102&mycount=13&cards=C2", peer.read());
  }
}
