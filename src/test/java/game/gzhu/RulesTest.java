/*
 * Checks which cards seat 0 may raise with one FIRE press, what box text a refused card shows, and
 * where the other seats land when the own seat is 3. All tests share one MIDlet, so every group
 * first sends its own full state or deal.
 */
package game.gzhu;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import core.GameScreen;

/**
 * The rules the jobs rest on, each group set up by a full state or a deal on one running MIDlet.
 */
public class RulesTest {
  private static TablePeer peer;

  @BeforeClass
  public static void start() throws Exception {
    peer = new TablePeer();
  }

  @Test
  public void theClubTwoLeadsOnlyTheFirstTrickOfTheFirstDeal() throws Exception {
    String hand = "S3;S4;S5;S7;H3;H4;H9;C2;C3;C5;D2;D3;D14";
    peer.restore(TablePeer.state(hand, "&isFirstStage=1"));
    assertEquals("第一局|的第一轮出梅花2|", play("S3"));
    // Dropping S3 leaves 12 cards, so the first trick counts as played and S4 may lead.
    peer.restore(TablePeer.state(hand.substring(3), "&isFirstStage=1"));
    assertEquals("raised", play("S4"));
    peer.restore(TablePeer.state(hand, "&isFirstStage=0"));
    assertEquals("raised", play("S3"));
  }

  @Test
  public void aRevealedSpecialLeadsOnceItsSuitWasLedOrAsItsLastCard() throws Exception {
    // haveLiangPai0 marks spades as revealed, and no spade trick has been led yet.
    peer.restore(TablePeer.state("S3;S12;H2;D2", "&haveLiangPai0=1"));
    assertEquals("黑Q亮过|第一轮黑桃不能出Q|", play("S12"));
    peer.restore(TablePeer.state("S3;S12;H2;D2", "&haveLiangPai0=1&Chu_ARR0=1"));
    assertEquals("raised", play("S12"));
    // As the last spade, S12 may go out anyway.
    peer.restore(TablePeer.state("S12;H2;D2", "&haveLiangPai0=1"));
    assertEquals("raised", play("S12"));
  }

  @Test
  public void followsTheLedSuitAndHoldsBackARevealedSpecial() throws Exception {
    String heartLed = "&FirstSite=3&currTricksCount=1&currTricks=H5&haveLiangPai1=1";
    peer.restore(TablePeer.state("S3;H2;H14;C4", heartLed));
    // The hand holds H2, so it must follow the led hearts.
    assertEquals("花色错误|", play("C4"));
    assertEquals("红A亮过|第一轮红桃不能出A|", play("H14"));
    // With H14 the only heart, it may be raised.
    peer.restore(TablePeer.state("S3;H14;C4", heartLed));
    assertEquals("raised", play("H14"));
    peer.restore(TablePeer.state("S3;C4", heartLed));
    assertEquals("raised", play("C4"));
  }

  @Test
  public void placesTheOtherSeatsRelativeToOwnSeatThree() throws Exception {
    peer.send(TablePeer.deal(3, 0, 0, "S3;S4;S5;S7;H3;H4;H9;C2;C3;C5;D2;D3;D14"));
    // The hand holds no specials, so the empty reveal is sent at once.
    assertEquals("103&idx=3&cards=", peer.read());
    peer.send("103&idx=0&cards=C10;&over=0");
    peer.send("103&idx=1&cards=D11;&over=0");
    peer.send("103&idx=2&cards=S12;&over=0");
    peer.send("103&over=1&idx=0&cards=");
    peer.send("102&idx=0&cards=S2&isTrackEnd=0&isStageEnd=0&firstsite=0");
    peer.send("102&idx=1&cards=S6&isTrackEnd=0&isStageEnd=0&firstsite=0");
    // Seat 0 led and seat 1 followed, so seat 2, the seat before own seat 3, is to play.
    TablePeer.waitFor(() -> status().equals("上家"));
    // Relative to seat 3, seats 0, 1 and 2 sit at 1, 2 and 3.
    assertEquals("C10 D11 S12", TablePeer.codes(peer.screen.seatLiangCards[1]) + " " + TablePeer.codes(peer.screen.seatLiangCards[2])
        + " " + TablePeer.codes(peer.screen.seatLiangCards[3]));
    assertEquals("S2", peer.screen.seatTrickCards[1].toCode());
    peer.send("102&idx=2&cards=S8&isTrackEnd=0&isStageEnd=0&firstsite=0");
    TablePeer.waitFor(() -> status().equals("本家"));
  }

  /**
   * Picks the card and presses FIRE once: "raised" when it may be played, else the box's text.
   */
  private static String play(String code) throws Exception {
    peer.pick(code);
    peer.press(TablePeer.FIRE);
    String shown = peer.shown();
    // A refused card leaves the box up with a running timer; its text sits between the network
    // icon and the full-width space.
    if (peer.screen.messageTimer > 0) {
      return shown.substring(shown.indexOf("net|") + 4, shown.indexOf("　"));
    }
    return TablePeer.codes(peer.screen.hand).contains(code + "+") ? "raised" : shown;
  }

  private static String status() {
    String shown = peer.shown();
    // The turn label sits between the full-width space and '['.
    return shown.substring(shown.indexOf("　") + 1, shown.indexOf("[", shown.indexOf("　")));
  }
}
