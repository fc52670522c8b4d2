/*
 * Rebuilds a mid-trick rejoin from one full state for seat 2, then checks the hand, table cards,
 * reveals, points, per-suit flags, countdown and turn label.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.GameScreen;

public class ReconnectTest {
  @Test
  public void rebuildsTheDealFromTheFullState() throws Exception {
    TablePeer peer = new TablePeer();
    // Seat 2 rejoins on its turn: seat 3 (next) led S2, then seat 0 (opposite) and seat 1 (previous).
    peer.restore(TablePeer.state("D3;S5;H14", "&myTurn=2&FirstSite=3&CurwhosTurn=2&CurwhosTurnUseTime=12&currTricksCount=3&currTricks=S2,S9,S4"
        + "&LiangPaiList2=H14;&Fen_info0=H2,S12&Chu_ARR2=1&haveLiangPai1=1"));
    assertEquals("S5 H14 D3", TablePeer.codes(peer.screen.hand));
    assertEquals("S2", peer.screen.seatTrickCards[1].toCode());
    assertEquals("S9", peer.screen.seatTrickCards[2].toCode());
    assertEquals("S4", peer.screen.seatTrickCards[3].toCode());
    // Relative index 0 is the own seat, so LiangPaiList2 lands there.
    assertEquals("H14", TablePeer.codes(peer.screen.seatLiangCards[0]));
    assertEquals("S12 H2", TablePeer.codes(peer.screen.seatFenCards[2]));
    // The digit in haveLiangPai and Chu_ARR is a suit, not a seat: 1 sets hearts and 2 sets clubs.
    assertEquals("false true false false", flags(peer.screen.hasLiangCard));
    assertEquals("false false true false", flags(peer.screen.publicChu));
    // 12 s of the turn are already used; the range allows for GameCanvas ticks that pass before
    // the check.
    assertTrue(GameScreen.countdown <= 18 && GameScreen.countdown > 14);
    assertTrue(peer.shown().contains("　本家[ "));
  }

  private static String flags(boolean[] bySuit) {
    return bySuit[0] + " " + bySuit[1] + " " + bySuit[2] + " " + bySuit[3];
  }
}
