package game.gzhu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PointLogTest {
  @Test(timeout = 60000)
  public void shortensTheLongestRunAndScrollsOnAShortScreen() throws Exception {
    // 160 px leave room for two log rows; 128 px fit fewer icons a row than there are point cards.
    TablePeer peer = new TablePeer("--resizableDevice", "128", "160");
    peer.restore(TablePeer.state("S2;S3", "&Fen_info0=H14,C10,H2,H3,H4,H5,H6,H7,H8,H9,H10,H11,H12,H13,D11,S12&Fen_info1=H2"));
    assertEquals("本:|fen13|fen1|~|fen0|fen15|fen14|下:|fen1|", log(peer.shown()));
    peer.press(TablePeer.DOWN);
    assertEquals("下:|fen1|对:|", log(peer.shown()));
    peer.press(TablePeer.UP);
    peer.press(TablePeer.UP);
    assertEquals("上:|本:|fen13|fen1|~|fen0|fen15|fen14|", log(peer.shown()));
    // Longer than a row, but no run of 3 to shorten: drawn in full.
    peer.restore(TablePeer.state("S2;S3", "&Fen_info0=H2,H3,H5,H6,H8,H9,H11,H12,H14,C10,D11,S12"));
    assertEquals("上:|本:|fen13|fen1|fen2|fen4|fen5|fen7|fen8|fen10|fen11|fen0|fen15|fen14|", log(peer.shown()));
  }

  private static String log(String shown) {
    return shown.substring(shown.indexOf(":|") - 1, shown.indexOf("　")).replace("net|", "");
  }
}
