package game.gzhu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DealTest {
  @Test
  public void dealsASortedHandWithTheSpecialsRaised() throws Exception {
    TablePeer peer = new TablePeer();
    peer.send(TablePeer.deal(0, 0, 1, "D14;C10;S12;H3;C2;S3;H14;D11;C5;S7;H9;D2;C3"));
    TablePeer.waitFor(() -> peer.screen.phase == 4);
    assertEquals("S3 S7 S12+ H3 H9 H14+ C2 C3 C5 C10+ D2 D11+ D14", TablePeer.codes(peer.screen.hand));
    // Without specials an empty reveal goes out at once and the table waits for the server.
    peer.send(TablePeer.deal(0, 0, 0, "S2;S3;S4;S5;S6;S7;S8;S9;S10;S11;S13;S14;H2"));
    assertEquals("103&idx=0&cards=", peer.read());
    TablePeer.waitFor(() -> peer.shown().contains("请稍等|"));
  }
}
