/*
 * Marks which specials of a dealt hand holding S12 and H14 to reveal, then checks the reveal line
 * that is sent.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RevealTest {
  @Test
  public void picksWhichSpecialsToReveal() throws Exception {
    TablePeer peer = new TablePeer();
    peer.send(TablePeer.deal(0, 0, 1, "S3;S12;H2;H14;C2;C3;C4;C5;D2;D3;D4;D5;D6"));
    TablePeer.waitFor(() -> peer.screen.phase == 4);
    peer.press(TablePeer.RIGHT);
    peer.press(TablePeer.LEFT);
    peer.press(TablePeer.DOWN);
    // RIGHT jumps to the next special; key 1 and FIRE toggle it; key 3 clears every mark.
    peer.press(TablePeer.RIGHT);
    peer.press(TablePeer.KEY_1);
    assertEquals("S3 S12 H2 H14+", TablePeer.codes(peer.screen.hand).substring(0, 14));
    peer.press(TablePeer.KEY_3);
    peer.press(TablePeer.RIGHT);
    peer.press(TablePeer.FIRE);
    // After key 3 cleared the mark, FIRE marks H14 again, so the hand reads as before.
    assertEquals("S3 S12 H2 H14+", TablePeer.codes(peer.screen.hand).substring(0, 14));
    peer.press(TablePeer.UP);
    peer.press(TablePeer.FIRE);
    // UP then FIRE submits the reveal; after the own seat number, each marked code is followed by
    // ';'.
    assertEquals("103&idx=0&cards=H14;", peer.read());
  }
}
