package core;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of a table screen. Holds the table's shared state (seats, turn, countdown, client state)
 * and the drawing helpers, and sorts received messages: 20 fills the seats, 101 starts a round,
 * every other type goes to onMessage. Seats here are absolute, 0 to 3.
 */
public abstract class GameScreen {
  public static String resourcePath;
  public static int mySeat;
  /**
   * Seconds left; GameCanvas lowers it once a second while it is above 0.
   */
  public static int countdown;
  /**
   * -2 waiting at the table, -4 leave, 103 revealing, 102 playing.
   */
  public static int clientState = -2;
  public static int currentTurn;
  public static int seatCount = 4;
  public static int[] seatUserIds = {-1, -1, -1, -1};
  public static String[] playerNames = {"", "", "", ""};
  public static boolean[] seatVisible = new boolean[4];
  public static String waitMessage = "等待开局";
  public static Image statusIcon;
  public static int statusIconWidth;
  public static int statusIconY = 1;
  /**
   * The avatar sheet holds 4 frames in a row, one per seat.
   */
  public static Image avatarImage;
  public static int avatarSheetWidth;
  public static int avatarHeight;

  public abstract void initLayout();

  public abstract void resetState();

  public abstract void paintTable(Graphics g);

  public abstract void handleKey(int code, int action);

  public abstract void tickTurn();

  public abstract void onMessage(Message msg);

  public abstract void releaseImages();

  protected abstract void onRoundStart(Message msg);

  /**
   * The one entry for received messages.
   */
  public final void receive(Message msg) {
    switch (msg.getType()) {
      case 20: {
        mySeat = msg.getInt("myTurn");
        for (int i = 0; i < seatCount; i++) {
          seatUserIds[i] = msg.getInt(new StringBuffer().append("uid").append(i).toString());
          playerNames[i] = msg.get(new StringBuffer().append("name").append(i).toString());
          seatVisible[i] = msg.getInt(new StringBuffer().append("online").append(i).toString()) == 1;
        }
        refresh();
        return;
      }
      case 101: {
        clientState = 103;
        onRoundStart(msg);
        return;
      }
      default: {
        onMessage(msg);
      }
    }
  }

  public static void refresh() {
    GameCanvas.getInstance().repaint();
  }

  /**
   * Draws frame (col, row) of a sheet of cols x rows frames, sheetW x sheetH px in all, at (x, y).
   */
  public static void drawClipped(Graphics g, int sheetW, int sheetH, Image img, int x, int y, int cols, int rows, int col, int row) {
    int w = sheetW / cols;
    int h = sheetH / rows;
    g.drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawFrame(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row) {
    drawClipped(g, img.getWidth(), img.getHeight(), img, x, y, cols, rows, col, row);
  }

  public static void drawBox(Graphics g, int x, int y, int w, int h) {
    g.setColor(0xFFFFFF);
    g.fillRect(x, y, w, h);
    g.setColor(0);
    g.drawRect(x, y, w, h);
  }

  /**
   * Draws the seat's frame of the avatar sheet, outlined when asked.
   */
  public static void drawAvatar(Graphics g, int seat, int x, int y, boolean outlined) {
    drawFrame(g, avatarImage, x, y, 4, 1, seat, 0);
    if (outlined) {
      g.setColor(0);
      g.drawRect(x, y, avatarSheetWidth / 4 - 1, avatarHeight - 1);
    }
  }

  /**
   * Shows each seat's name and score over the table for about 2 s.
   */
  public static void showStageResult(Message msg) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < seatCount; i++) {
      text.append(playerNames[i]).append(": ").append(msg.get(new StringBuffer().append("score").append(i).toString())).append('\n');
    }
    Alert alert = new Alert("本局得分", text.toString(), null, null);
    alert.setTimeout(2000);
    Display.getDisplay(GameCanvas.getInstance().midlet).setCurrent(alert, GameCanvas.getInstance());
  }

  /**
   * The non-empty pieces of s between sep characters; an empty string gives none.
   */
  public static Vector split(String s, char sep) {
    Vector parts = new Vector();
    int pos = 0;
    while (pos <= s.length()) {
      int end = s.indexOf(sep, pos);
      if (end < 0) {
        end = s.length();
      }
      if (end > pos) {
        parts.addElement(s.substring(pos, end));
      }
      pos = end + 1;
    }
    return parts;
  }
}
