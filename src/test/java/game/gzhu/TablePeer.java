package game.gzhu;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import core.GameCanvas;
import core.GameScreen;
import core.Message;

/**
 * Plays the server's part on loopback for the real MIDlet, which MicroEmulator starts in this JVM.
 * The screen keeps statics, so each test class runs in a JVM of its own (see the pom) and starts
 * the MIDlet once.
 */
final class TablePeer {
  static final int UP = Canvas.UP, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
  static final int KEY_1 = 49, KEY_3 = 51;
  static final String SEATS = "20&myTurn=0&uid0=1&name0=甲&online0=1&uid1=2&name1=乙&online1=1&uid2=3&name2=丙&online2=1&uid3=4&name3=丁&online3=1";
  final CardTableScreen screen;
  private final Socket socket;
  private final BufferedReader in;
  private final PrintWriter out;

  /**
   * Starts the MIDlet with Server-URL at a loopback port of this peer, plus any emulator options,
   * and seats it at seat 0.
   */
  TablePeer(String... options) throws Exception {
    ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    File jad = File.createTempFile("gzhu", ".jad");
    jad.deleteOnExit();
    try (PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(jad), StandardCharsets.UTF_8))) {
      w.println("MIDlet-1: gzhu,,game.gzhu.GameMIDlet");
      w.println("MIDlet-Name: gzhu");
      w.println("Server-URL: socket://localhost:" + listener.getLocalPort());
    }
    List<String> args = new ArrayList<>(List.of(options));
    args.addAll(List.of("--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(), "game.gzhu.GameMIDlet"));
    Headless.main(args.toArray(new String[0]));
    listener.setSoTimeout(10000);
    socket = listener.accept();
    listener.close();
    socket.setSoTimeout(10000);
    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    Field field = GameCanvas.class.getDeclaredField("screen");
    field.setAccessible(true);
    screen = (CardTableScreen) field.get(GameCanvas.getInstance());
    send(SEATS);
    waitFor(() -> GameScreen.seatUserIds[0] == 1 && current() == GameCanvas.getInstance());
  }

  void send(String line) {
    out.print(line + "\n");
    out.flush();
  }

  /**
   * The next line the client sends, null once it closed the connection; fails after 10 s.
   */
  String read() throws Exception {
    return in.readLine();
  }

  void close() throws Exception {
    socket.close();
  }

  /**
   * A deal for seat me; both time limits 30 s.
   */
  static String deal(int me, int zhuang, int firstStage, String cards) {
    return "101&myTurn=" + me + "&zhuang=" + zhuang + "&isFirstStage=" + firstStage + "&PaiList=" + cards + "&ChuPaiMaxDelay=30&LiangPaiMaxDelay=30";
  }

  /**
   * A full state for seat 0 playing in a later deal with nothing revealed or won; later keys in
   * more override these.
   */
  static String state(String myCards, String more) {
    StringBuilder line = new StringBuilder("25&myTurn=0&isFirstStage=0&FirstSite=0&CurClientState=102&CurwhosTurn=0&CurwhosTurnUseTime=0&currTricksCount=0&currTricks=");
    for (int i = 0; i < 4; i++) {
      line.append("&LiangPaiList").append(i).append("=&Fen_info").append(i).append("=&Chu_ARR").append(i).append("=0&haveLiangPai").append(i).append("=0");
    }
    return line + "&myCardsCount=" + myCards.split(";").length + "&myCards=" + myCards + more;
  }

  /**
   * Sends a full state and waits until the screen has rebuilt itself from it.
   */
  void restore(String state) throws InterruptedException {
    send(state);
    // Lines are handled in order: once a seats line sent after it has arrived, so has the state.
    int marker = GameScreen.seatUserIds[0] + 1;
    send(SEATS.replace("myTurn=0&uid0=1", "myTurn=" + new Message(state).get("myTurn") + "&uid0=" + marker));
    waitFor(() -> GameScreen.seatUserIds[0] == marker);
  }

  /**
   * Presses the key of a game action, or a key code such as KEY_1, and waits until the canvas has
   * handled it.
   */
  void press(int actionOrCode) throws InterruptedException {
    int code = actionOrCode < KEY_1 ? GameCanvas.getInstance().getKeyCode(actionOrCode) : actionOrCode;
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(code);
    CountDownLatch handled = new CountDownLatch(1);
    display.getDisplay().callSerially(handled::countDown);
    assertTrue("key not handled", handled.await(10, TimeUnit.SECONDS));
  }

  /**
   * Moves the cursor right, wrapping, onto the card with this code.
   */
  void pick(String code) throws InterruptedException {
    for (int i = 0; i <= 13 && !(screen.cardLayout[0] >= 0 && ((Card) screen.hand.elementAt(screen.cardLayout[0])).toCode().equals(code)); i++) {
      press(RIGHT);
    }
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /**
   * The cards' codes in order, a raised one marked with '+'.
   */
  static String codes(Vector cards) {
    StringBuilder s = new StringBuilder();
    for (Object o : cards) {
      s.append(s.length() > 0 ? " " : "").append(((Card) o).toCode()).append(((Card) o).selected ? "+" : "");
    }
    return s.toString();
  }

  Displayable current() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  /**
   * Paints the canvas and returns what it drew, each piece followed by '|': the strings, "avatar",
   * "net" for the network icon, and "fen" with the frame for each point icon.
   */
  String shown() {
    StringBuilder drawn = new StringBuilder();
    Graphics g = new Graphics() {
      Font font;
      public void setFont(Font f) { font = f; }
      public Font getFont() { return font; }
      public void setColor(int rgb) {}
      public void fillRect(int x, int y, int w, int h) {}
      public void drawRect(int x, int y, int w, int h) {}
      public void drawImage(Image img, int x, int y, int anchor) {
        drawn.append(img == GameScreen.statusIcon ? "net|" : "");
      }
      public void drawString(String s, int x, int y, int anchor) {
        drawn.append(s).append('|');
      }
      public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
        drawn.append(img == GameScreen.avatarImage ? "avatar|" : img == CardTableScreen.fenImage ? "fen" + sx / w + "|" : "");
      }
    };
    MIDletBridge.getMIDletAccess().getDisplayAccess().paint(g);
    return drawn.toString();
  }
}
