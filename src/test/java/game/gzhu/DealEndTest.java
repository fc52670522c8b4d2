/*
 * Runs a deal's last trick twice against TablePeer. The first time, the test expects a new 13-card
 * deal to follow. The second time, it expects LEFT to end the session, with the connection closed
 * and the card images released.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import core.GameCanvas;

public class DealEndTest {
  @Test
  public void showsTheScoresThenDealsAgainOrLeaves() throws Exception {
    TablePeer peer = new TablePeer();
    playLastTrick(peer);
    // The led suit's highest card wins, not the off-suit ace.
    assertEquals("S12 H14", TablePeer.codes(peer.screen.seatFenCards[3]));
    peer.send(TablePeer.deal(0, 1, 0, "S3;S12;H2;C2;C3;C4;C5;D2;D3;D4;D5;D6;D7"));
    // S12 is in this hand, so the screen is expected to wait in phase 4 for a reveal choice.
    TablePeer.waitFor(() -> peer.screen.phase == 4);
    assertEquals(13, peer.screen.hand.size());
    playLastTrick(peer);
    peer.press(TablePeer.LEFT);
    // GameCanvas.tick releases the images before it closes the connection, so by the time read
    // gives null, cardsImage is already cleared.
    assertNull(peer.read());
    assertNull(CardTableScreen.cardsImage);
  }

  /**
   * Seat 1 led S12, seat 2 played H14 and seat 3 S13; the own D3 ends the deal.
   */
  private static void playLastTrick(TablePeer peer) throws Exception {
    peer.restore(TablePeer.state("D3", "&FirstSite=1&currTricksCount=3&currTricks=S12,H14,S13"));
    peer.press(TablePeer.FIRE);
    peer.press(TablePeer.FIRE);
    assertEquals("102&mycount=1&cards=D3", peer.read());
    // firstsite=3 names seat 3, whose S13 is the highest of the led spades.
    peer.send("102&idx=0&cards=D3&isTrackEnd=1&isStageEnd=1&firstsite=3&score0=0&score1=0&score2=0&score3=-200");
    TablePeer.waitFor(() -> peer.current() instanceof Alert);
    assertTrue(((Alert) peer.current()).getString().contains("甲: 0\n乙: 0\n丙: 0\n丁: -200"));
    TablePeer.waitFor(() -> peer.current() == GameCanvas.getInstance() && peer.screen.seatTrickCards[1] == null);
    assertTrue(peer.shown().contains("本局结束"));
  }
}
