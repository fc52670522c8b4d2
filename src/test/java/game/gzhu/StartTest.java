package game.gzhu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void showsTheSeatedPlayersUntilTheConnectionEnds() throws Exception {
    TablePeer peer = new TablePeer();
    peer.send("20&myTurn=1&uid0=7&name0=甲&online0=1&uid1=8&name1=乙&online1=1&uid2=-1&name2=&online2=0&uid3=9&name3=丁&online3=0");
    TablePeer.waitFor(() -> !peer.shown().contains("丙"));
    // Seat 2 is empty and seat 3 offline: two avatars and names, the wait text and the network icon.
    assertEquals("avatar|甲|avatar|乙|等待开局|net|", peer.shown());
    peer.close();
    TablePeer.waitFor(() -> peer.shown().contains("连接断开"));
    assertEquals("avatar|甲|avatar|乙|连接断开|", peer.shown());
  }
}
