/*
 * Drives one trick through the client: seat 3 leads H5, the player picks and confirms H4, seats 1
 * and 2 follow, and the test checks that H4 leaves the hand and that the trick's hearts and spade
 * queen go to seat 1's point pile once the table clears.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrickTest {
  @Test
  public void playsATrickAndGivesItsPointsToTheWinner() throws Exception {
    TablePeer peer = new TablePeer();
    peer.send(TablePeer.deal(0, 3, 0, "S3;S4;S5;S7;H3;H4;H9;C2;C3;C5;D2;D3;D14"));
    assertEquals("103&idx=0&cards=", peer.read());
    peer.send("103&over=1&idx=0&cards=");
    peer.send("102&idx=3&cards=H5&isTrackEnd=0&isStageEnd=0&firstsite=3");
    TablePeer.waitFor(() -> peer.shown().contains("本家["));
    assertEquals("H5", peer.screen.seatTrickCards[3].toCode());
    peer.pick("H4");
    peer.press(TablePeer.FIRE);
    peer.press(TablePeer.FIRE);
    assertEquals("102&mycount=13&cards=H4", peer.read());
    peer.send("102&idx=0&cards=H4&isTrackEnd=0&isStageEnd=0&firstsite=3");
    peer.send("102&idx=1&cards=H12&isTrackEnd=0&isStageEnd=0&firstsite=3");
    // firstsite=1 names seat 1 as winner and next leader, since its H12 is the highest heart in a
    // trick led with H5.
    peer.send("102&idx=2&cards=S12&isTrackEnd=1&isStageEnd=0&firstsite=1");
    TablePeer.waitFor(() -> peer.screen.seatTrickCards[2] != null);
    assertEquals("S3 S4 S5 S7 H3 H9 C2 C3 C5 D2 D3 D14", TablePeer.codes(peer.screen.hand));
    // The table clears after 2 s; the winner takes the point cards and leads.
    TablePeer.waitFor(() -> peer.screen.seatTrickCards[2] == null);
    assertEquals("S12 H4 H5 H12", TablePeer.codes(peer.screen.seatFenCards[1]));
    assertTrue(peer.shown().contains("下家["));
  }
}
