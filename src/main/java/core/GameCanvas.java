package core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas that hosts one GameScreen: display, keys, the once-a-second tick and the
 * connection to the server, one message a line in UTF-8.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static int screenWidth;
  public static int screenHeight;
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * True while connected; the screen then shows the network icon.
   */
  public static boolean statusIconVisible = false;
  // Sounds: 0 a card or reveal arrives, 1 illegal card, 2 own send, 3 stage end.
  private static final AlertType[] SOUNDS = {AlertType.INFO, AlertType.ERROR, AlertType.CONFIRMATION, AlertType.ALARM};
  private static GameCanvas instance;
  MIDlet midlet;
  private GameScreen screen;
  private String url;
  private StreamConnection connection;
  private OutputStream out;
  private Timer timer = new Timer();

  public GameCanvas(MIDlet midlet, GameScreen screen) {
    instance = this;
    this.midlet = midlet;
    this.screen = screen;
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    try {
      GameScreen.statusIcon = Image.createImage("/core/status.png");
      GameScreen.avatarImage = Image.createImage("/core/avatar.png");
    } catch (IOException ignored) {}
    GameScreen.statusIconWidth = GameScreen.statusIcon.getWidth();
    GameScreen.avatarSheetWidth = GameScreen.avatarImage.getWidth();
    GameScreen.avatarHeight = GameScreen.avatarImage.getHeight();
    screen.initLayout();
    screen.resetState();
    timer.schedule(new TimerTask() {
      public void run() {
        tick();
      }
    }, 1000, 1000);
  }

  public static GameCanvas getInstance() {
    return instance;
  }

  public static void playSound(int sound) {
    SOUNDS[sound].playSound(Display.getDisplay(instance.midlet));
  }

  protected final void paint(Graphics g) {
    g.setFont(font);
    screen.paintTable(g);
  }

  protected final void keyPressed(int code) {
    screen.handleKey(code, getGameAction(code));
  }

  /**
   * Opens url on the reader thread.
   */
  public final void connect(String url) {
    this.url = url;
    new Thread(this).start();
  }

  /**
   * The reader thread: hands each received line to the screen until the connection fails or ends.
   */
  public final void run() {
    try {
      connection = (StreamConnection) Connector.open(url);
      out = connection.openOutputStream();
      InputStream in = connection.openInputStream();
      statusIconVisible = true;
      GameScreen.refresh();
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
        if (b != '\n') {
          line.write(b);
        } else if (line.size() > 0) {
          screen.receive(new Message(new String(line.toByteArray(), "UTF-8")));
          line.reset();
        }
      }
    } catch (IOException ignored) {}
    statusIconVisible = false;
    GameScreen.waitMessage = "连接断开";
    GameScreen.clientState = -2;
    GameScreen.refresh();
  }

  /**
   * Writes one line to the server.
   */
  public final synchronized void send(String line) {
    try {
      out.write(new StringBuffer().append(line).append('\n').toString().getBytes("UTF-8"));
      out.flush();
    } catch (IOException ignored) {}
  }

  /**
   * Once a second: lower the countdown and tick the screen, or at clientState -4 leave.
   */
  private void tick() {
    if (GameScreen.clientState == -4) {
      timer.cancel();
      screen.releaseImages();
      try {
        connection.close();
      } catch (IOException ignored) {}
      midlet.notifyDestroyed();
      return;
    }
    if (GameScreen.countdown > 0) {
      GameScreen.countdown--;
    }
    screen.tickTurn();
  }
}
