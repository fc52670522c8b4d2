/*
 * Runs the client screen for a four-seat card game that has a card-reveal stage before play.
 * initLayout loads the sprite sheets and fills the geometry arrays. resetState clears per-round
 * state, and onRoundStart or onFullState then build the hand from server messages. onMessage hands
 * card plays and reveal updates to their handlers, and handleKey routes keys by phase. tickTurn
 * plays a card or sends a reveal when the countdown runs out, and paintTable draws everything from
 * the shared fields. Seats are stored relative to this player (0 self, 1 next, 2 opposite, 3
 * previous), while mySeat and message seat indexes are server seats.
 */
package game.gzhu;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.GameCanvas;
import core.GameScreen;
import core.Message;

public final class CardTableScreen extends GameScreen {
  /**
   * Whole-screen rectangle: [0] x, [1] y, [2] width, [3] height. Every other layout value is
   * derived from it.
   */
  int[] tableBounds;
  /**
   * The trick box in the middle of the table, not the hand row: [0] x, [1] y, [2] width, [3]
   * height.
   */
  int[] handBounds;
  /**
   * Top-left corner of each relative seat's trick card, indexed by relative seat.
   */
  int[][] seatPositions;
  /**
   * Hand row: [0] cursor index into hand (-1 for none), [1] card count, [2] x of the first card,
   * [3] y of the row, [4] horizontal step between overlapping cards.
   */
  int[] cardLayout;
  /**
   * Per relative seat: entries 0-3 are positions of reveal icons along the trick-box edge, and
   * entry 4 is the fixed other coordinate of that row or column.
   */
  int[][] liangSlots;
  /**
   * Reveal menu: [0] x, [1] y, [2] width, [3] height, [4] set to 2, [5] highlighted option (0 or
   * 1).
   */
  int[] menuLayout;
  /**
   * Point-card log: [0] x, [1] y, [2] width, [3] height, [4] icons per row, [5] visible rows, [6]
   * row height, [7] first seat shown when fewer than four rows fit.
   */
  int[] logBox;
  /**
   * Cards held by this player, kept in ascending compareTo order by insertSorted. Card.selected
   * marks a raised or chosen card.
   */
  Vector hand;
  /**
   * Card each relative seat has put into the current trick; null means that seat has not played
   * yet.
   */
  Card[] seatTrickCards;
  Vector[] seatLiangCards;
  Vector[] seatFenCards;
  /**
   * Indexed by suit. Set when a trick led in that suit ends, and it lifts the ban on playing a
   * revealed card of that suit.
   */
  boolean[] publicChu = {false, false, false, false};
  /**
   * Indexed by suit. Set when a revealed card of that suit is seen from any seat, which turns on
   * the play restriction in canPlay.
   */
  boolean[] hasLiangCard = {false, false, false, false};
  public static Image cardsImage;
  public static Image fenImage;
  public static Image liangImage;
  public static Image liangMenuImage;
  public static Image enableHandImage;
  // 0 = playing, 1 = waiting for the server, 2 = revealing cards, 3 = round over, 4 = reveal menu
  public int phase;
  /**
   * True from sending a reveal until a reply arrives. tickTurn and handleRevealKey check it so
   * that nothing is sent twice.
   */
  public boolean waiting = false;
  public boolean isFirstStage;
  /**
   * Trick being played, counted from 1. With isFirstStage it triggers the club-two opening rule.
   */
  public int trickNumber;
  public int turnSeat;
  public int leadSeat;
  /**
   * Number of ticks left to show the rule warning. tickTurn counts it down, and any key press sets
   * it to 0.
   */
  public int messageTimer = 0;
  private String messageDetail;
  private String messageTitle;
  int cardWidth;
  int cardHeight;
  /**
   * Countdown value for a turn in play. onRoundStart replaces it from the message, so the 30 only
   * holds until then.
   */
  public static int chuDelay = 30;
  public static int liangDelay = 30;
  private int statusIconX;

  /**
   * Must run before resetState, which writes into the arrays allocated here.
   */
  public final void initLayout() {
    GameScreen.resourcePath = "/g/";
    try {
      cardsImage = Image.createImage(new StringBuffer().append(GameScreen.resourcePath).append("cards.png").toString());
      fenImage = Image.createImage(new StringBuffer().append(GameScreen.resourcePath).append("fenImg.png").toString());
      enableHandImage = Image.createImage(new StringBuffer().append(GameScreen.resourcePath).append("EnableHand.png").toString());
      liangImage = Image.createImage(new StringBuffer().append(GameScreen.resourcePath).append("liangImg.png").toString());
      liangMenuImage = Image.createImage(new StringBuffer().append(GameScreen.resourcePath).append("liangMenuImg.png").toString());
    } catch (IOException ignored) {}
    // The card sheet is a 13-column, 4-row grid (rank by suit), so one cell is width/13 by
    // height/4.
    cardHeight = cardsImage.getHeight() / 4;
    cardWidth = cardsImage.getWidth() / 13;
    tableBounds = new int[4];
    handBounds = new int[4];
    seatPositions = new int[4][2];
    cardLayout = new int[5];
    liangSlots = new int[4][5];
    menuLayout = new int[6];
    logBox = new int[8];
    hand = new Vector();
    seatTrickCards = new Card[4];
    seatLiangCards = new Vector[4];
    seatFenCards = new Vector[4];
    tableBounds[0] = 0;
    tableBounds[1] = 0;
    tableBounds[2] = GameCanvas.screenWidth;
    tableBounds[3] = GameCanvas.screenHeight;
    // Screens under 193 pixels tall use a compact layout: the trick box is fixed at y 32, the hand
    // row sits 3 px below it, and the log takes whatever height is left.
    if (tableBounds[3] < 64 + 129) {
      handBounds[1] = 8 + 24;
      handBounds[2] = 55 + 13;
      handBounds[3] = 50 + 5;
      handBounds[0] = tableBounds[0] + (tableBounds[2] - handBounds[2]) / 2;
      cardLayout[3] = handBounds[1] + handBounds[3] + 3;
      logBox[0] = 1;
      logBox[1] = cardLayout[3] + cardHeight + 1;
      logBox[2] = tableBounds[2] - logBox[0] * 2;
      logBox[6] = fenImage.getHeight() + 2 + 1;
      int labelWidth = GameCanvas.font.stringWidth("本:");
      int iconWidth = fenImage.getWidth() / 16;
      int rowsFit;
      // The log shows as many rows as fit below it, capped at 4. Example: logBox[1]=120, height
      // 176, row height 12 gives (176-120-3)/12 = 4, so 4 rows.
      if ((rowsFit = (tableBounds[3] - logBox[1] - 3) / logBox[6]) > 4) {
        logBox[3] = 4 * logBox[6] + 1;
        logBox[5] = 4;
      } else {
        logBox[3] = rowsFit * logBox[6] + 1;
        logBox[5] = rowsFit;
      }
      // Icons per log row is the width left after the seat label, divided by one frame of the
      // 16-frame point sheet. Example: width 174, label 24, frame 10 gives 15.
      logBox[4] = (logBox[2] - labelWidth) / iconWidth;
      logBox[7] = 0;
      // In the compact layout, seat card positions are fixed pixel offsets inside the box rather
      // than values derived from the card size.
      seatPositions[0][0] = handBounds[0] + 24 + 5;
      seatPositions[0][1] = handBounds[1] + 18 + 11;
      seatPositions[1][0] = handBounds[0] + 55 - 13;
      seatPositions[1][1] = handBounds[1] + 9 + 11;
      seatPositions[2][0] = handBounds[0] + 24 + 5;
      seatPositions[2][1] = handBounds[1] + 11;
      seatPositions[3][0] = handBounds[0] + 16;
      seatPositions[3][1] = handBounds[1] + 9 + 11;
    } else {
      logBox[0] = 1;
      logBox[2] = tableBounds[2] - logBox[0] * 2;
      logBox[6] = fenImage.getHeight() + 2 + 1;
      logBox[3] = 4 * logBox[6] + 1;
      logBox[1] = tableBounds[0] + tableBounds[3] - logBox[3];
      logBox[5] = 4;
      logBox[7] = 0;
      int labelWidth = GameCanvas.font.stringWidth("本:");
      int iconWidth = fenImage.getWidth() / 16;
      logBox[4] = (logBox[2] - labelWidth) / iconWidth;
      cardLayout[3] = logBox[1] - cardHeight - 3;
      handBounds[2] = 55 + 13;
      handBounds[3] = 50 + 5;
      handBounds[0] = tableBounds[0] + (tableBounds[2] - handBounds[2]) / 2;
      handBounds[1] = tableBounds[1] + (logBox[1] - handBounds[3]) / 2 - 4;
      // Each seat's card straddles one box edge, half a card outside: seat 0 the bottom edge, 1
      // the right, 2 the top, 3 the left. Example: box y 40, height 55, cardHeight 30 puts seat 0
      // at y 40+55-15 = 80.
      seatPositions[0][0] = handBounds[0] + (handBounds[2] - cardWidth) / 2;
      seatPositions[0][1] = handBounds[1] + handBounds[3] - cardHeight / 2;
      seatPositions[1][0] = handBounds[0] + handBounds[2] - cardWidth / 2;
      seatPositions[1][1] = handBounds[1] + (handBounds[3] - cardHeight) / 2;
      seatPositions[2][0] = handBounds[0] + (handBounds[2] - cardWidth) / 2;
      seatPositions[2][1] = handBounds[1] - cardHeight / 2;
      seatPositions[3][0] = handBounds[0] - cardWidth / 2;
      seatPositions[3][1] = handBounds[1] + (handBounds[3] - cardHeight) / 2;
    }
    int liangWidth = liangImage.getWidth() / 4;
    int liangHeight = liangImage.getHeight();
    // Four reveal slots, liangWidth+2 apart, are centred along the box edge. They are x values for
    // seats 0 and 2 and y values for seats 1 and 3. Example: liangWidth=10 and a box width of 68 put
    // slot 0 at x+11.
    for (int i = 0; i < liangSlots[0].length - 1; i++) {
      liangSlots[0][i] = handBounds[0] + (handBounds[2] - (liangWidth + 2) * 4) / 2 + 1 + (liangWidth + 2) * i;
      liangSlots[2][i] = handBounds[0] + (handBounds[2] - (liangWidth + 2) * 4) / 2 + 1 + (liangWidth + 2) * i;
    }
    // The vertical slots for seats 1 and 3 use the icon height as their pitch, because those icons
    // stack down the side edges.
    for (int i = 0; i < liangSlots[1].length - 1; i++) {
      liangSlots[1][i] = handBounds[1] + (handBounds[3] - (liangHeight + 2) * 4) / 2 + 1 + (liangHeight + 2) * i;
      liangSlots[3][i] = handBounds[1] + (handBounds[3] - (liangHeight + 2) * 4) / 2 + 1 + (liangHeight + 2) * i;
    }
    // Slot 4 fixes the icon row 2 px inside the box. For seat 0 it is a y near the bottom, for 2 a
    // y near the top, for 1 an x near the right and for 3 an x near the left.
    liangSlots[0][liangSlots[0].length - 1] = handBounds[1] + handBounds[3] - liangHeight - 2;
    liangSlots[1][liangSlots[1].length - 1] = handBounds[0] + handBounds[2] - liangWidth - 2;
    liangSlots[2][liangSlots[2].length - 1] = handBounds[1] + 2;
    liangSlots[3][liangSlots[3].length - 1] = handBounds[0] + 2;
    // The menu image is centred in the trick box, and option 0 starts highlighted.
    menuLayout[0] = handBounds[0] + (handBounds[2] - liangMenuImage.getWidth()) / 2;
    menuLayout[1] = handBounds[1] + (handBounds[3] - liangMenuImage.getHeight()) / 2;
    menuLayout[2] = liangMenuImage.getWidth();
    menuLayout[3] = liangMenuImage.getHeight();
    menuLayout[4] = 2;
    menuLayout[5] = 0;
    statusIconX = GameCanvas.screenWidth - GameScreen.statusIconWidth - 2;
  }

  /**
   * Creates the per-seat vectors on first use, so it must run before paintTable or any message
   * handler reads seatLiangCards or seatFenCards.
   */
  public final void resetState() {
    hand.removeAllElements();
    for (int i = 0; i < seatTrickCards.length; i++) {
      seatTrickCards[i] = null;
    }
    for (int i = 0; i < seatLiangCards.length; i++) {
      if (seatLiangCards[i] == null) {
        seatLiangCards[i] = new Vector();
      }
      seatLiangCards[i].removeAllElements();
    }
    for (int i = 0; i < seatFenCards.length; i++) {
      if (seatFenCards[i] == null) {
        seatFenCards[i] = new Vector();
      }
      seatFenCards[i].removeAllElements();
    }
    for (int i = 0; i < publicChu.length; i++) {
      publicChu[i] = false;
    }
    for (int i = 0; i < hasLiangCard.length; i++) {
      hasLiangCard[i] = false;
    }
    // The cursor starts on no card, and the row is laid out for a full 13-card hand.
    cardLayout[0] = -1;
    cardLayout[1] = 13;
    // The step is the screen width divided by 13, capped at one card width, so 13 overlapping
    // cards always fit. Example: width 176 and cardWidth 16 give step 13 and a first x of
    // (176-169)/2 = 3.
    cardLayout[4] = tableBounds[2] / 13;
    if (cardLayout[4] > cardWidth) {
      cardLayout[4] = cardWidth;
    }
    cardLayout[2] = tableBounds[0] + (tableBounds[2] - cardLayout[4] * 13) / 2;
  }

  protected final void onRoundStart(Message msg) {
    resetState();
    // mySeat must be set before toRelativeSeat is called below, because that mapping is computed
    // from it.
    GameScreen.mySeat = Integer.parseInt(msg.get("myTurn"));
    chuDelay = Integer.parseInt(msg.get("ChuPaiMaxDelay"));
    liangDelay = Integer.parseInt(msg.get("LiangPaiMaxDelay"));
    String paiList = msg.get("PaiList");
    // A new round always deals 13 cards, separated by ';' in PaiList.
    String[] cards = new String[13];
    splitCards(paiList, cards, 13);
    int liangCount = 0;
    for (int i = 0; i < 13; i++) {
      Card card;
      // The four revealable cards start pre-selected, so the reveal menu offers all of them by
      // default.
      if ((card = new Card(cards[i])).equals(Card.CLUB_TEN) || card.equals(Card.DIAMOND_JACK) || card.equals(Card.SPADE_QUEEN) || card.equals(Card.HEART_ACE)) {
        card.selected = true;
        liangCount++;
      }
      insertSorted(hand, card);
    }
    // Turn and trick leader are kept as relative seats. leadSeat holds the seat that leads the
    // current trick, and its card is read as the led card.
    turnSeat = toRelativeSeat(Integer.parseInt(msg.get("zhuang")));
    leadSeat = turnSeat;
    isFirstStage = Integer.parseInt(msg.get("isFirstStage")) == 1;
    waiting = false;
    trickNumber = 1;
    messageTimer = 0;
    // With nothing to reveal, an empty reveal is sent at once. Phase is then set to 2 over
    // sendReveal's 1, so the busy overlay shows until the server answers.
    if (liangCount == 0) {
      sendReveal();
      waiting = true;
      phase = 2;
    } else {
      phase = 4;
    }
    // The countdown runs on the reveal delay until onRevealUpdate switches it to chuDelay.
    GameScreen.countdown = liangDelay;
    GameScreen.refresh();
  }

  /**
   * While phase is 1 (waiting), each call only repaints. Otherwise it counts the warning down and
   * handles an expired countdown.
   */
  public final void tickTurn() {
    if (phase == 1) {
      GameScreen.refresh();
      return;
    }
    if (messageTimer > 0) {
      messageTimer--;
    }
    // When time runs out on this player's turn, it plays the first card in sorted hand order that
    // canPlay accepts. Unless every card is rejected, this sends exactly one card.
    if (phase == 0 && GameScreen.countdown == 0 && turnSeat == 0) {
      for (int i = 0; i < hand.size(); i++) {
        Card card = (Card) hand.elementAt(i);
        if (canPlay(card)) {
          sendPlayCard(card);
          break;
        }
      }
    } else if (GameScreen.countdown == 0 && (phase == 2 || phase == 4) && !waiting) {
      // On timeout during reveal, option 1 makes sendReveal clear every selection, so nothing is
      // revealed.
      menuLayout[5] = 1;
      sendReveal();
    }
    GameScreen.refresh();
  }

  /**
   * Later draws cover earlier ones. The order is felt, seat names, trick box, phase overlay,
   * reveal icons, trick cards, hand, cursor frame, log, status icon, warning box, and status line.
   */
  public final void paintTable(Graphics g) {
    g.setColor(0x29750B);
    g.fillRect(tableBounds[0], tableBounds[1], tableBounds[2], tableBounds[3]);
    for (int i = 0; i < GameScreen.seatCount; i++) {
      drawSeatName(g, i);
    }
    g.setColor(0x29750B);
    g.fillRect(handBounds[0], handBounds[1], handBounds[2], handBounds[3]);
    g.setColor(0);
    g.drawRect(handBounds[0], handBounds[1], handBounds[2], handBounds[3]);
    // In client state -2 only the names and the wait text are drawn. Cards and log are skipped.
    if (GameScreen.clientState == -2) {
      drawWaitText(g);
      if (GameCanvas.statusIconVisible) {
        g.drawImage(GameScreen.statusIcon, statusIconX, GameScreen.statusIconY, 20);
      }
      return;
    }
    if (phase == 2) {
      drawBusyOverlay(g);
    } else if (phase == 3) {
      drawRoundEnd(g);
    } else if (phase == 4) {
      drawMenu(g);
    }
    for (int i = 0; i < seatLiangCards.length; i++) {
      for (int j = 0; j < seatLiangCards[i].size(); j++) {
        Card card = (Card) seatLiangCards[i].elementAt(j);
        int idx;
        // liangIndex returns -1 for any card that is not one of the four revealable cards, and
        // such cards draw no icon.
        if ((idx = liangIndex(card)) == -1) {
          continue;
        }
        // Even seats (self, opposite) lay icons left to right, with x from slot j and y from slot
        // 4. Odd seats swap the two, so their icons run down the side.
        if (i % 2 == 0) {
          GameScreen.drawFrame(g, liangImage, liangSlots[i][j], liangSlots[i][4], 4, 1, idx, 0);
        } else {
          GameScreen.drawFrame(g, liangImage, liangSlots[i][4], liangSlots[i][j], 4, 1, idx, 0);
        }
      }
    }
    for (int i = 0; i < seatTrickCards.length; i++) {
      if (seatTrickCards[i] != null) {
        int idx = cardIndex(seatTrickCards[i]);
        // cardIndex gives a row-major sheet index, so idx%13 selects the rank column and idx/13
        // the suit row.
        int rows = cardsImage.getHeight() / cardHeight;
        GameScreen.drawClipped(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, seatPositions[i][0], seatPositions[i][1], 13, rows, idx % 13, idx / 13);
      }
    }
    int selX = -1;
    int selY = -1;
    int selW = -1;
    for (int i = 0; i < hand.size(); i++) {
      // Hand cards overlap by the step in cardLayout[4], and a selected card is drawn 5 px higher.
      int cx = cardLayout[2] + i * cardLayout[4];
      int cy = cardLayout[3];
      Card card = (Card) hand.elementAt(i);
      if (card.selected) {
        cy -= 5;
      }
      int idx = cardIndex(card);
      int rows = cardsImage.getHeight() / cardHeight;
      GameScreen.drawClipped(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, cx, cy, 13, rows, idx % 13, idx / 13);
      // The cursor frame covers only the visible strip of an overlapped card. The last card and a
      // raised card show in full, so they get the whole card width.
      if (i == cardLayout[0]) {
        selX = cx;
        selY = cy;
        selW = cardLayout[4];
        if (hand.size() - 1 == i || cy < cardLayout[3]) {
          selW = cardWidth - 1;
        }
      }
    }
    if (selX >= 0) {
      g.setColor(0xFFA242);
      if (hand.size() - 1 == cardLayout[0]) {
        g.drawRect(selX, selY, selW, cardHeight - 1);
        g.drawRect(selX - 1, selY - 1, selW + 2, cardHeight + 1);
      } else {
        g.drawRect(selX, selY, selW, cardHeight - 1);
        g.drawRect(selX - 1, selY - 1, selW + 2, cardHeight + 1);
      }
    }
    g.setColor(0x3F7F);
    g.drawRect(logBox[0], logBox[1], logBox[2], logBox[3]);
    // Log rows alternate white and pale yellow, starting with white.
    for (int i = 0; i < logBox[5]; i++) {
      if (i % 2 == 0) {
        g.setColor(0xFFFFFF);
      } else {
        g.setColor(0xFCFDCD);
      }
      g.fillRect(logBox[0] + 1, logBox[1] + 1 + i * logBox[6], logBox[2] - 1, logBox[6]);
    }
    // With four rows each seat keeps its own row. With fewer rows a window starting at seat
    // logBox[7] wraps modulo 4. Example: 2 rows and logBox[7]=3 show seats 3 and 0.
    if (logBox[5] >= 4) {
      for (int i = 0; i < 4; i++) {
        drawSeatPile(i, i, g);
      }
    } else {
      for (int j = 0; j < logBox[5]; j++) {
        drawSeatPile((logBox[7] + j) % 4, j, g);
      }
    }
    if (GameCanvas.statusIconVisible) {
      g.drawImage(GameScreen.statusIcon, statusIconX, GameScreen.statusIconY, 20);
    }
    drawMessage(g);
    drawStatus(g);
  }

  public final void onMessage(Message msg) {
    switch (msg.getType()) {
      // Type 25 rebuilds the whole table, 102 reports one card played, and 103 reports revealed
      // cards. Other types are ignored.
      case 25: {
        onFullState(msg);
        return;
      }
      case 102: {
        onCardPlayed(msg);
        return;
      }
      case 103: {
        onRevealUpdate(msg);
        return;
      }
    }
  }

  public final void handleKey(int code, int action) {
    // Keys do nothing in these client states.
    if (GameScreen.clientState == -2 || GameScreen.clientState == -600 || GameScreen.clientState == -6 || GameScreen.clientState == -5) {
      return;
    }
    if (messageTimer > 0) {
      messageTimer = 0;
    }
    // In phase 3 any key moves the client to state -4. Phase 1 has no branch, so input is ignored
    // while a play or reveal is in flight.
    if (phase == 3) {
      GameScreen.clientState = -4;
    } else if (phase == 4) {
      handleMenuKey(code, action);
    } else if (phase == 0) {
      handleOwnTurnKey(code, action);
    } else if (phase == 2) {
      handleRevealKey(code, action);
    }
    GameScreen.refresh();
  }

  /**
   * Checks the game action and the raw key code in two separate switches, so one key press can act
   * in both.
   */
  private final void handleOwnTurnKey(int code, int action) {
    switch (action) {
      // FIRE goes through playSelected: the first press raises the card, and a press on an already
      // raised card sends it.
      case Canvas.FIRE:
        if (cardLayout[0] < 0 && cardLayout[0] >= hand.size()) {
          return;
        }
        if (turnSeat != 0) {
          return;
        }
        playSelected();
        break;
      // UP and DOWN scroll the log window only when fewer than four rows are visible, wrapping
      // over seats 0-3.
      case Canvas.UP:
        if (logBox[5] < 4) {
          if (logBox[7] > 0) {
            logBox[7]--;
          } else {
            logBox[7] = 3;
          }
        }
        break;
      case Canvas.DOWN:
        if (logBox[5] < 4) {
          logBox[7] = (logBox[7] + 1) % 4;
        }
        break;
      // LEFT and RIGHT wrap around the hand. From the initial -1, LEFT lands on the last card and
      // RIGHT on card 0.
      case Canvas.LEFT: {
        if (cardLayout[0] > 0) {
          cardLayout[0]--;
        } else {
          cardLayout[0] = hand.size() - 1;
        }
        break;
      }
      case Canvas.RIGHT: {
        if (cardLayout[0] < hand.size() - 1) {
          cardLayout[0]++;
        } else {
          cardLayout[0] = 0;
        }
        break;
      }
    }
    // KEY_NUM1 toggles the cursor card's raise and lowers every other card, so at most one card is
    // raised.
    switch (code) {
      case Canvas.KEY_NUM1: {
        if (cardLayout[0] >= 0 && cardLayout[0] < hand.size()) {
          Card card = (Card) hand.elementAt(cardLayout[0]);
          for (int i = 0; i < hand.size(); i++) {
            Card handCard = (Card) hand.elementAt(i);
            if (handCard.selected && !handCard.equals(card)) {
              handCard.selected = false;
            }
          }
          card.selected = !card.selected;
        }
        return;
      }
      default: {
        return;
      }
    }
  }

  /**
   * While waiting for a reveal reply, keys are ignored.
   */
  private final void handleRevealKey(int code, int action) {
    if (waiting) {
      return;
    }
    switch (action) {
      // UP goes back to the reveal menu (phase 4).
      case Canvas.UP:
        phase = 4;
        break;
      // FIRE toggles the cursor card only if it is one of the four revealable cards.
      case Canvas.FIRE:
        if (cardLayout[0] < 0 && cardLayout[0] >= hand.size()) {
          return;
        }
        if (cardLayout[0] >= 0 && cardLayout[0] < hand.size()) {
          Card selected = (Card) hand.elementAt(cardLayout[0]);
          if (selected.equals(Card.CLUB_TEN) || selected.equals(Card.DIAMOND_JACK) || selected.equals(Card.SPADE_QUEEN) || selected.equals(Card.HEART_ACE)) {
            selected.selected = !selected.selected;
          }
          break;
        }
        return;
      // Moves left to the nearest revealable card. If none is found the cursor ends at -1, outside
      // the hand, where FIRE and KEY_NUM1 do nothing and no frame is drawn. Example: cursor 5 and
      // a revealable card at 2 stop at 2.
      case Canvas.LEFT: {
        if (cardLayout[0] > 0) {
          while (--cardLayout[0] >= 0) {
            Card card;
            if ((card = (Card) hand.elementAt(cardLayout[0])).equals(Card.CLUB_TEN) || card.equals(Card.DIAMOND_JACK) || card.equals(Card.SPADE_QUEEN) || card.equals(Card.HEART_ACE)) {
              break;
            }
          }
        }
        break;
      }
      // Moves right to the nearest revealable card. If none is found the cursor ends at
      // hand.size(), outside the hand.
      case Canvas.RIGHT: {
        if (cardLayout[0] < hand.size() - 1) {
          while (++cardLayout[0] <= hand.size() - 1) {
            Card card;
            if ((card = (Card) hand.elementAt(cardLayout[0])).equals(Card.CLUB_TEN) || card.equals(Card.DIAMOND_JACK) || card.equals(Card.SPADE_QUEEN) || card.equals(Card.HEART_ACE)) {
              break;
            }
          }
        }
        break;
      }
    }
    switch (code) {
      case Canvas.KEY_NUM1: {
        if (cardLayout[0] < 0 && cardLayout[0] >= hand.size()) {
          return;
        }
        if (cardLayout[0] >= 0 && cardLayout[0] < hand.size()) {
          Card selected = (Card) hand.elementAt(cardLayout[0]);
          if (selected.equals(Card.CLUB_TEN) || selected.equals(Card.DIAMOND_JACK) || selected.equals(Card.SPADE_QUEEN) || selected.equals(Card.HEART_ACE)) {
            selected.selected = !selected.selected;
          }
          return;
        }
        return;
      }
      // KEY_NUM3 deselects every card, so a later send reveals nothing.
      case Canvas.KEY_NUM3: {
        for (int i = 0; i < hand.size(); i++) {
          Card card = (Card) hand.elementAt(i);
          if (card.selected) {
            card.selected = false;
          }
        }
        break;
      }
    }
  }

  /**
   * Two-option menu. DOWN opens card picking (phase 2); FIRE sends with the highlighted
   * option.
   */
  private final void handleMenuKey(int code, int action) {
    // LEFT and RIGHT move between options 0 and 1 and stop at either end. Option 1 makes
    // sendReveal drop every selection.
    switch (action) {
      case Canvas.LEFT:
        if (menuLayout[5] > 0) {
          menuLayout[5]--;
          break;
        } else {
          return;
        }
      case Canvas.RIGHT:
        if (menuLayout[5] < 1) {
          menuLayout[5]++;
          break;
        } else {
          return;
        }
      case Canvas.DOWN:
        phase = 2;
        return;
      case Canvas.FIRE:
        sendReveal();
        break;
    }
  }

  /**
   * A two-step play: the first FIRE raises the cursor card and lowers the others, and FIRE on a
   * raised card sends it.
   */
  private final void playSelected() {
    if (turnSeat != 0) {
      return;
    }
    int idx;
    if ((idx = cardLayout[0]) < 0 || idx >= hand.size()) {
      return;
    }
    Card selected = (Card) hand.elementAt(idx);
    // A rejected card beeps and shows the message canPlay just set, for 2 ticks.
    if (!canPlay(selected)) {
      GameCanvas.playSound(1);
      messageTimer = 2;
      return;
    }
    if (selected.selected) {
      // The countdown is cut to 5 while waiting for the server to confirm the play.
      GameScreen.countdown = 5;
      sendPlayCard(selected);
    } else {
      for (int i = 0; i < hand.size(); i++) {
        Card card = (Card) hand.elementAt(i);
        if (card.selected) {
          card.selected = false;
        }
      }
      selected.selected = true;
    }
  }

  /**
   * Sends "103&idx=<server seat>&cards=" followed by each selected code and ';'. An empty list is
   * a valid "reveal nothing". Afterwards phase is 1 and waiting is true.
   */
  private final void sendReveal() {
    GameCanvas.playSound(2);
    phase = 1;
    waiting = true;
    StringBuffer buf;
    (buf = new StringBuffer(200)).append(Integer.toString(103));
    buf.append("&idx=");
    buf.append(GameScreen.mySeat);
    String cards = "&cards=";
    for (int i = 0; i < hand.size(); i++) {
      Card card = (Card) hand.elementAt(i);
      // With option 1 the hand's selections are cleared for good, not just left out of this
      // message.
      if (menuLayout[5] == 1) {
        card.selected = false;
      }
      if (card.selected) {
        cards = new StringBuffer().append(cards).append(card.toCode()).append(";").toString();
      }
    }
    buf.append(cards);
    GameCanvas.getInstance().send(buf.toString());
    // The countdown drops to 5 while waiting for the reply.
    GameScreen.countdown = 5;
  }

  // Draws one seat's point cards; when they don't fit, the longest run is shortened to "~".
  private final void drawSeatPile(int localSeat, int row, Graphics g) {
    // Each seat's label and icons sit on their own log row, 2 px below the row top.
    int nameX = logBox[0] + 1;
    int nameY = logBox[1] + row * logBox[6] + 2;
    String symbol = "";
    switch (localSeat) {
      case 0: {
        symbol = "本:";
        break;
      }
      case 1: {
        symbol = "下:";
        break;
      }
      case 2: {
        symbol = "对:";
        break;
      }
      case 3: {
        symbol = "上:";
      }
    }
    int count = seatFenCards[localSeat].size();
    int runStart = -1;
    int runLen = 0;
    // Only when the pile overflows the row does it look for the longest run of cards where each
    // one follows the previous by Card.follows. Ties keep the earlier run, because the test is
    // strictly greater.
    if (count > logBox[4]) {
      int curStart = 0;
      int curLen = 1;
      runStart = 0;
      for (int i = 1; i < count; i++) {
        if (((Card) seatFenCards[localSeat].elementAt(i)).follows((Card) seatFenCards[localSeat].elementAt(i - 1))) {
          curLen++;
        } else {
          if (curLen > runLen) {
            runStart = curStart;
            runLen = curLen;
          }
          curStart = i;
          curLen = 1;
        }
      }
      if (curLen > runLen) {
        runStart = curStart;
        runLen = curLen;
      }
    }
    g.setColor(0);
    g.drawString(symbol, nameX, nameY, 20);
    int px = nameX + GameCanvas.font.stringWidth(symbol);
    int skipIdx = -1;
    boolean shouldSkip = false;
    int skipEnd = -1;
    // For a run of 3 or more, it draws the first card, one "~", then the last card. Example: a run
    // of 5 from index 2 draws card 2, "~" and card 6, and cards 3-5 take one slot.
    if (runStart >= 0 && runLen >= 3) {
      skipIdx = runStart + 1;
      shouldSkip = true;
      skipEnd = (runLen - 3) + skipIdx;
    }
    int k = 0;
    while (k < count) {
      if (shouldSkip && k == skipIdx) {
        g.drawString("~", px, nameY, 20);
        // Jumping to skipEnd and then adding 1 lands exactly on the run's last card.
        k = skipEnd;
      } else {
        int idx = fenIndex((Card) seatFenCards[localSeat].elementAt(k));
        GameScreen.drawFrame(g, fenImage, px, nameY, 16, 1, idx, 0);
      }
      // Each drawn item, the "~" included, advances x by one icon width.
      px += fenImage.getWidth() / 16;
      k++;
    }
  }

  private final void drawMessage(Graphics g) {
    if (messageTimer <= 0) {
      return;
    }
    // Shows two lines, or only the title when the detail is empty, and sizes the box to the detail
    // line. messageTimer is raised only after canPlay returns false, and each of those returns
    // sets both strings first.
    String body = messageDetail;
    if (messageDetail.equals("")) {
      body = messageTitle;
    }
    int boxWidth = g.getFont().stringWidth(body) + 4;
    int boxHeight = g.getFont().getHeight() * 2 + 6;
    if (messageDetail.equals("")) {
      boxHeight = g.getFont().getHeight() + 6;
    }
    int boxX = handBounds[0] + (handBounds[2] - boxWidth) / 2;
    int boxY = handBounds[1] + (handBounds[3] - boxHeight) / 2;
    GameScreen.drawBox(g, boxX, boxY, boxWidth, boxHeight);
    g.setColor(0);
    g.drawString(messageTitle, boxX + (boxWidth - GameCanvas.font.stringWidth(messageTitle)) / 2, boxY + 2, 20);
    if (!messageDetail.equals("")) {
      g.drawString(messageDetail, boxX + (boxWidth - GameCanvas.font.stringWidth(messageDetail)) / 2, boxY + GameCanvas.font.getHeight() + 4, 20);
    }
  }

  /**
   * Shows a top-left label plus the countdown: "亮牌" in phase 2, "等待" in phase 1, whose turn in
   * phase 0, and a blank label in phases 3 and 4.
   */
  private final void drawStatus(Graphics g) {
    String seat = "";
    if (phase == 2) {
      seat = "亮牌";
    } else if (phase == 1) {
      seat = "等待";
    } else if (phase == 0) {
      switch (turnSeat) {
        case 0: {
          seat = "本家";
          break;
        }
        case 1: {
          seat = "下家";
          break;
        }
        case 2: {
          seat = "对家";
          break;
        }
        case 3: {
          seat = "上家";
        }
      }
    }
    g.setColor(0xFF0000);
    String timerStr = new StringBuffer().append(seat).append("[ ").append(GameScreen.countdown).append(" ]").toString();
    g.drawString(new StringBuffer().append("　").append(timerStr).toString(), 1, 10, 20);
  }

  private final void drawMenu(Graphics g) {
    g.drawImage(liangMenuImage, menuLayout[0], menuLayout[1], 20);
    // The pointer sits a quarter of the way into the highlighted half of the menu. Example: width
    // 60 puts option 0 at x+15 and option 1 at x+45.
    int hx = menuLayout[0] + menuLayout[2] / 2 * menuLayout[5] + menuLayout[2] / 4;
    int hy = menuLayout[1] + menuLayout[3] / 2;
    g.drawImage(enableHandImage, hx, hy, 20);
  }

  private final void drawWaitText(Graphics g) {
    String text = GameScreen.waitMessage;
    int w = g.getFont().stringWidth(text);
    int h = g.getFont().getHeight();
    int x = handBounds[0] + (handBounds[2] - w) / 2;
    int y = handBounds[1] + (handBounds[3] - h) / 2;
    g.setColor(0x0000FF);
    g.drawString(text, x, y, 20);
  }

  private final void drawBusyOverlay(Graphics g) {
    // In phase 2, before sending, the menu image is drawn without its pointer as a backdrop for
    // card picking. Once the reveal is sent it shows "请稍等" instead.
    if (waiting) {
      String text = "请稍等";
      int w = g.getFont().stringWidth(text);
      int h = g.getFont().getHeight();
      int x = handBounds[0] + (handBounds[2] - w) / 2;
      int y = handBounds[1] + (handBounds[3] - h) / 2;
      g.setColor(0x0000FF);
      g.drawString(text, x, y, 20);
    } else {
      g.drawImage(liangMenuImage, menuLayout[0], menuLayout[1], 20);
    }
  }

  private final void drawRoundEnd(Graphics g) {
    String msg = "本局结束";
    int w = g.getFont().stringWidth(msg);
    int h = g.getFont().getHeight();
    int x = handBounds[0] + (handBounds[2] - w) / 2;
    int y = handBounds[1] + (handBounds[3] - h) / 2;
    g.setColor(0x0000FF);
    g.drawString(msg, x, y, 20);
  }

  /**
   * The argument is compared with mySeat, a server seat, so placement uses the same rule as
   * toRelativeSeat: self at the bottom, next seat right, previous left, opposite at the top.
   */
  public final void drawSeatName(Graphics g, int localSeat) {
    int textX = 0;
    int textY = 0;
    if (localSeat < 0) {
      return;
    }
    if (GameScreen.seatUserIds[localSeat] < 0) {
      return;
    }
    // This player's own name is drawn only in client state -2. At other times the hand takes the
    // bottom edge.
    if (GameScreen.clientState != -2 && localSeat == GameScreen.mySeat) {
      return;
    }
    int avatarX;
    int avatarY;
    if (localSeat == GameScreen.mySeat) {
      avatarX = handBounds[0] + (handBounds[2] - GameScreen.avatarSheetWidth / 4) / 2;
      avatarY = tableBounds[0] + tableBounds[3] - 3 - GameScreen.avatarHeight;
      textX = avatarX + GameScreen.avatarSheetWidth / 4 + 3;
      textY = avatarY + GameScreen.avatarHeight / 2;
    } else if (localSeat == 0 && GameScreen.mySeat == 3 || localSeat - GameScreen.mySeat == 1) {
      avatarX = tableBounds[0] + tableBounds[2] - GameScreen.avatarSheetWidth / 4 - 3;
      avatarY = handBounds[1] + (handBounds[3] - GameScreen.avatarHeight) / 2;
      textX = avatarX;
      textY = avatarY + GameScreen.avatarHeight + 2;
    } else if (GameScreen.mySeat == 0 && localSeat == 3 || GameScreen.mySeat - localSeat == 1) {
      avatarX = tableBounds[0] + 3;
      avatarY = handBounds[1] + (handBounds[3] - GameScreen.avatarHeight) / 2;
      textX = avatarX;
      textY = avatarY + GameScreen.avatarHeight + 2;
    } else {
      avatarX = handBounds[0] + (handBounds[2] - GameScreen.avatarSheetWidth / 4) / 2;
      avatarY = tableBounds[1] + 3;
      textX = avatarX + GameScreen.avatarSheetWidth / 4 + 3;
      textY = avatarY + GameScreen.avatarHeight / 2;
    }
    if (localSeat < 0) return;
    if (GameScreen.seatUserIds[localSeat] < 0) return;
    // Seats marked not visible draw no avatar or name.
    if (!GameScreen.seatVisible[localSeat]) return;
    GameScreen.drawAvatar(g, localSeat, avatarX, avatarY, false);
    String nameText = GameScreen.playerNames[localSeat];
    g.setColor(0);
    g.drawString(nameText, textX, textY, 20);
  }

  private final boolean canPlay(Card card) {
    // Counts the hand's cards in each suit, for the rule that allows the only card of a suit.
    int[] suitCount = {0, 0, 0, 0};
    for (int i = 0; i < hand.size(); i++) {
      suitCount[((Card) hand.elementAt(i)).suit]++;
    }
    // When this player leads the trick, the first trick of the first stage must open with
    // CLUB_TWO. After that, a revealed card cannot lead its suit until publicChu is set for that
    // suit.
    if (turnSeat == leadSeat && leadSeat == 0) {
      if (isFirstStage && trickNumber == 1) {
        if (card.equals(Card.CLUB_TWO)) {
          return true;
        }
        messageTitle = "第一局";
        messageDetail = "的第一轮出梅花2";
        return false;
      }
      // The lone-card test comes before the revealed-card test, so a revealed card that is the
      // only one of its suit may always be led. The checks pair suit 1 with HEART_ACE, suit 0 with
      // SPADE_QUEEN, suit 2 with CLUB_TEN and suit 3 with DIAMOND_JACK.
      if (suitCount[1] == 1 && card.suit == 1) {
        return true;
      }
      if (card.suit == 1 && card.equals(Card.HEART_ACE) && hasLiangCard[1]) {
        if (!publicChu[1]) {
          messageTitle = "红A亮过";
          messageDetail = "第一轮红桃不能出A";
        }
        return publicChu[1];
      }
      if (card.suit == 0 && suitCount[0] == 1) {
        return true;
      }
      if (card.suit == 0 && card.equals(Card.SPADE_QUEEN) && hasLiangCard[0]) {
        if (!publicChu[0]) {
          messageTitle = "黑Q亮过";
          messageDetail = "第一轮黑桃不能出Q";
        }
        return publicChu[0];
      }
      if (card.suit == 2 && suitCount[2] == 1) {
        return true;
      }
      if (card.suit == 2 && card.equals(Card.CLUB_TEN) && hasLiangCard[2]) {
        if (!publicChu[2]) {
          messageTitle = "梅花10亮过";
          messageDetail = "第一轮梅花不能出10";
        }
        return publicChu[2];
      }
      if (card.suit == 3 && suitCount[3] == 1) {
        return true;
      }
      if (card.suit == 3 && card.equals(Card.DIAMOND_JACK) && hasLiangCard[3]) {
        if (!publicChu[3]) {
          messageTitle = "方块J亮过";
          messageDetail = "第一轮方块不能出J";
        }
        return publicChu[3];
      }
      return true;
    }
    // When following, a player who holds the led suit must play it, and a revealed card of that
    // suit is barred unless it is the only one or publicChu is set. Example: hearts led, hand
    // holds two hearts including a revealed ace, publicChu[1] false, so the ace is refused with
    // "红A亮过".
    Card lead;
    if ((lead = seatTrickCards[leadSeat]) != null && suitCount[lead.suit] != 0) {
      if (card.suit != lead.suit) {
        messageTitle = "花色错误";
        messageDetail = "";
        return false;
      }
      if (suitCount[lead.suit] == 1) {
        return true;
      }
      if (card.equals(Card.HEART_ACE) && hasLiangCard[1]) {
        if (!publicChu[1]) {
          messageTitle = "红A亮过";
          messageDetail = "第一轮红桃不能出A";
        }
        return publicChu[1];
      }
      if (card.equals(Card.SPADE_QUEEN) && hasLiangCard[0]) {
        if (!publicChu[0]) {
          messageTitle = "黑Q亮过";
          messageDetail = "第一轮黑桃不能出Q";
        }
        return publicChu[0];
      }
      if (card.equals(Card.CLUB_TEN) && hasLiangCard[2]) {
        if (!publicChu[2]) {
          messageTitle = "梅花10亮过";
          messageDetail = "第一轮梅花不能出10";
        }
        return publicChu[2];
      }
      if (card.equals(Card.DIAMOND_JACK) && hasLiangCard[3]) {
        if (!publicChu[3]) {
          messageTitle = "方块J亮过";
          messageDetail = "第一轮方块不能出J";
        }
        return publicChu[3];
      }
      return true;
    }
    // With no lead card yet, or no card of the led suit, any card may be played.
    return true;
  }

  /**
   * Adds each trick card that is a heart or one of the three named cards to the winner's pile in
   * sorted order. It must run before the trick slots are cleared.
   */
  private final void collectFen(int localSeat) {
    for (int i = 0; i < seatTrickCards.length; i++) {
      Card card;
      if (seatTrickCards[i] != null && ((card = seatTrickCards[i]).equals(Card.CLUB_TEN) || card.suit == 1 || card.equals(Card.DIAMOND_JACK) || card.equals(Card.SPADE_QUEEN))) {
        insertSorted(seatFenCards[localSeat], card);
      }
    }
  }

  // Maps a server seat to one relative to this player: 0 self, 1 next, 2 opposite, 3 previous.
  private final int toRelativeSeat(int serverIdx) {
    // The result is always 0-3. Example: mySeat 3 maps server 0 to 1, server 2 to 3, and server 1
    // to 2.
    int localIdx = 0;
    if (serverIdx == GameScreen.mySeat) {
      localIdx = 0;
    } else if (serverIdx == 0 && GameScreen.mySeat == 3 || serverIdx - GameScreen.mySeat == 1) {
      localIdx = 1;
    } else if (GameScreen.mySeat == 0 && serverIdx == 3 || GameScreen.mySeat - serverIdx == 1) {
      localIdx = 3;
    } else {
      localIdx = 2;
    }
    return localIdx;
  }

  /**
   * Fills at most count entries. The last field is the rest of the string, and with fewer fields
   * the later entries keep their old values. Example: "a;b;" with count 4 gives "a", "b", "" and
   * leaves the fourth entry unchanged.
   */
  private final void splitCards(String src, String[] dst, int count) {
    int pos = 0;
    for (int n = 0; n < count; n++) {
      int sep;
      if ((sep = src.indexOf(';', pos)) == -1) {
        dst[n] = src.substring(pos);
        break;
      }
      dst[n] = src.substring(pos, sep);
      pos = sep + 1;
    }
  }

  private final void onRevealUpdate(Message msg) {
    String cards = msg.get("cards");
    String[] cardStrs = {"", "", "", ""};
    splitCards(cards, cardStrs, 4);
    // over=1 ends the reveal stage: play starts (phase 0) with the play countdown.
    if (msg.getInt("over") == 1) {
      phase = 0;
      GameScreen.countdown = chuDelay;
      GameScreen.refresh();
      return;
    }
    GameCanvas.playSound(0);
    int localSeat;
    // When this player's reveal is confirmed, the selection marks are cleared so the hand is no
    // longer drawn raised.
    if ((localSeat = toRelativeSeat(msg.getInt("idx"))) == 0) {
      for (int i = 0; i < hand.size(); i++) {
        Card handCard;
        if ((handCard = (Card) hand.elementAt(i)).selected) {
          handCard.selected = false;
        }
      }
    }
    if (localSeat == -1) {
      return;
    }
    for (int i = 0; i < cardStrs.length; i++) {
      // Empty entries left by splitCards are skipped. Cards a seat already shows are not added
      // twice, because Vector.indexOf compares with equals.
      if (!cardStrs[i].equals("")) {
        Card liangCard = new Card(cardStrs[i]);
        hasLiangCard[liangCard.suit] = true;
        if (seatLiangCards[localSeat].indexOf(liangCard) < 0) {
          insertSorted(seatLiangCards[localSeat], liangCard);
        }
      }
    }
    GameScreen.refresh();
  }

  /**
   * Sends "102&mycount=<hand size>&cards=<code>". The card shows in the own trick slot at once,
   * but leaves the hand only in onCardPlayed.
   */
  private final void sendPlayCard(Card card) {
    StringBuffer buf;
    (buf = new StringBuffer(200)).append(Integer.toString(102));
    buf.append("&mycount=");
    buf.append(hand.size());
    buf.append("&cards=");
    buf.append(card.toCode());
    GameCanvas.getInstance().send(buf.toString());
    GameCanvas.playSound(2);
    // phase 1 blocks further input until onCardPlayed handles the confirmation.
    seatTrickCards[0] = card;
    phase = 1;
  }

  private final void onCardPlayed(Message msg) {
    int serverIdx = Integer.parseInt(msg.get("idx"));
    // A report for a seat other than the expected turn only sets the countdown to 0 and is
    // otherwise ignored.
    GameScreen.countdown = -1;
    if (toRelativeSeat(serverIdx) != turnSeat) {
      GameScreen.countdown = 0;
      return;
    }
    String cardData = msg.get("cards");
    Card playedCard = new Card(cardData);
    GameCanvas.playSound(0);
    if (serverIdx == GameScreen.mySeat) {
      // This player's played card is removed by equality, scanning backwards so removals don't
      // shift unread indexes. The cursor is then recentred, and so is the shorter row. Example: 12
      // cards, step 13, width 176 gives x = (176-156)/2 = 10.
      for (int i = hand.size() - 1; i >= 0; i--) {
        Card handCard;
        if ((handCard = (Card) hand.elementAt(i)).equals(playedCard)) {
          hand.removeElementAt(i);
        }
      }
      cardLayout[0] = hand.size() / 2;
      cardLayout[2] = tableBounds[0] + (tableBounds[2] - cardLayout[4] * hand.size()) / 2;
    }
    int localSeat;
    if ((localSeat = toRelativeSeat(serverIdx)) == -1) {
      return;
    }
    seatTrickCards[localSeat] = playedCard;
    GameScreen.countdown = chuDelay;
    // Mid-trick, the turn passes to the next relative seat.
    if (msg.getInt("isTrackEnd") == 0) {
      turnSeat = (localSeat + 1) % 4;
      phase = 0;
      return;
    }
    Card lead;
    if ((lead = seatTrickCards[leadSeat]) == null) {
      return;
    }
    int leadSuit = lead.suit;
    // A completed trick marks its led suit as played, which releases revealed cards of that suit
    // in canPlay.
    publicChu[leadSuit] = true;
    // At stage end the winner is worked out locally: the highest rank in the led suit, where an
    // ace counts as rank 14. The trick goes to that seat and phase becomes 3.
    if (msg.get("isStageEnd").equals("1")) {
      GameCanvas.playSound(3);
      GameScreen.showStageResult(msg);
      GameScreen.refresh();
      try {
        Thread.sleep(2000);
      } catch (Exception ignored) {
      }
      phase = 3;
      Card newTop = seatTrickCards[leadSeat];
      int newLead = leadSeat;
      for (int i = 0; i < seatTrickCards.length; i++) {
        if (seatTrickCards[i] != null && seatTrickCards[i].suit == newTop.suit && seatTrickCards[i].rank > newTop.rank) {
          newLead = i;
          newTop = seatTrickCards[i];
        }
      }
      collectFen(newLead);
      for (int i = 0; i < seatTrickCards.length; i++) {
        seatTrickCards[i] = null;
      }
      GameScreen.refresh();
      return;
    }
    GameScreen.refresh();
    // The 2-second sleep blocks the calling thread, which keeps the full trick on screen before it
    // is cleared.
    try {
      Thread.sleep(2000);
    } catch (Exception ignored) {
    }
    // Otherwise the message's firstsite gives the trick winner. That seat collects the point cards
    // and leads next, so it becomes both leadSeat and turnSeat.
    leadSeat = toRelativeSeat(Integer.parseInt(msg.get("firstsite")));
    collectFen(leadSeat);
    trickNumber++;
    turnSeat = leadSeat;
    for (int i = 0; i < seatTrickCards.length; i++) {
      seatTrickCards[i] = null;
    }
    phase = 0;
    GameScreen.refresh();
  }

  /**
   * Rank 14 (ace) maps to column 0 and other ranks to rank-1. Example: suit 2, rank 10 gives
   * 2*13+9 = 35.
   */
  private final int cardIndex(Card card) {
    int rank;
    if ((rank = card.rank) == 14) {
      rank = 0;
    } else {
      rank--;
    }
    return card.suit * 13 + rank;
  }

  /**
   * Frame in the 16-frame point sheet. The heart ace is 0 and other cards use rank-1 (hearts 2-K
   * give 1-12), while SPADE_QUEEN, DIAMOND_JACK and CLUB_TEN use frames 13, 14 and 15.
   */
  private final int fenIndex(Card card) {
    if (card == null) {
      return -1;
    }
    if (card.equals(Card.HEART_ACE)) {
      return 0;
    }
    if (card.equals(Card.SPADE_QUEEN)) {
      return 13;
    }
    if (card.equals(Card.CLUB_TEN)) {
      return 15;
    }
    if (card.equals(Card.DIAMOND_JACK)) {
      return 14;
    }
    return card.rank - 1;
  }

  /**
   * Frame in the 4-frame reveal sheet. Any other card gives -1, which paintTable skips.
   */
  private final int liangIndex(Card card) {
    if (card == null) {
      return -1;
    }
    if (card.equals(Card.HEART_ACE)) {
      return 0;
    }
    if (card.equals(Card.SPADE_QUEEN)) {
      return 1;
    }
    if (card.equals(Card.CLUB_TEN)) {
      return 3;
    }
    if (card.equals(Card.DIAMOND_JACK)) {
      return 2;
    }
    return -1;
  }

  /**
   * Inserts before the first element that is not smaller, so the list stays in ascending compareTo
   * order and an equal card goes in front of its match.
   */
  public final void insertSorted(Vector list, Card card) {
    if (list.size() > 0) {
      for (int i = 0; i < list.size(); i++) {
        if (card.compareTo((Card) list.elementAt(i)) <= 0) {
          list.insertElementAt(card, i);
          return;
        }
      }
      list.addElement(card);
    } else {
      list.addElement(card);
    }
  }

  /**
   * Rebuilds the whole table from a snapshot. mySeat is set first because every toRelativeSeat
   * call below depends on it.
   */
  private final void onFullState(Message msg) {
    resetState();
    GameScreen.mySeat = msg.getInt("myTurn");
    isFirstStage = "1".equals(msg.get("isFirstStage"));
    leadSeat = toRelativeSeat(msg.getInt("FirstSite"));
    GameScreen.clientState = msg.getInt("CurClientState");
    // Client state 103 resumes in card picking (phase 2). Every other state resumes play (phase
    // 0).
    if (GameScreen.clientState == 102) {
      phase = 0;
    } else if (GameScreen.clientState == 103) {
      phase = 2;
    } else {
      phase = 0;
    }
    GameScreen.currentTurn = msg.getInt("CurwhosTurn");
    turnSeat = toRelativeSeat(GameScreen.currentTurn);
    // The remaining time is chuDelay minus the time already used. chuDelay holds its last value
    // from a round start, or 30.
    GameScreen.countdown = chuDelay - msg.getInt("CurwhosTurnUseTime");
    int handCount = msg.getInt("myCardsCount");
    hand.removeAllElements();
    String[] cards = new String[handCount];
    splitCards(msg.get("myCards"), cards, handCount);
    for (int i = 0; i < cards.length; i++) {
      insertSorted(hand, new Card(cards[i]));
    }
    // The trick under way, counted from 1 as in onRoundStart: a full hand is still on trick 1.
    trickNumber = 14 - hand.size();
    for (int i = 0; i < seatTrickCards.length; i++) {
      seatTrickCards[i] = null;
    }
    // Each trick entry's first ';' field is a played card. Entries are placed in play order
    // starting at leadSeat. Example: leadSeat 3 with two entries fills seats 3 and 0.
    if (msg.getInt("currTricksCount") > 0) {
      Vector tricks = GameScreen.split(msg.get("currTricks"), ',');
      for (int i = 0; i < tricks.size(); i++) {
        String firstCard = (String) GameScreen.split((String) tricks.elementAt(i), ';').elementAt(0);
        Card card = new Card(firstCard);
        seatTrickCards[(leadSeat + i) % 4] = card;
      }
    }
    for (int i = 0; i < 4; i++) {
      Vector liangList = GameScreen.split(msg.get(new StringBuffer().append("LiangPaiList").append(i).toString()), ';');
      int localSeat = toRelativeSeat(i);
      for (int j = 0; j < liangList.size(); j++) {
        String cardStr = (String) liangList.elementAt(j);
        Card card = new Card(cardStr);
        insertSorted(seatLiangCards[localSeat], card);
      }
    }
    for (int i = 0; i < 4; i++) {
      Vector fenList = GameScreen.split(msg.get(new StringBuffer().append("Fen_info").append(i).toString()), ',');
      int localSeat = toRelativeSeat(i);
      for (int j = 0; j < fenList.size(); j++) {
        Card card = new Card((String) fenList.elementAt(j));
        insertSorted(seatFenCards[localSeat], card);
      }
    }
    for (int i = 0; i < publicChu.length; i++) {
      if (msg.getInt(new StringBuffer().append("Chu_ARR").append(i).toString()) == 1) {
        publicChu[i] = true;
      } else {
        publicChu[i] = false;
      }
    }
    for (int i = 0; i < hasLiangCard.length; i++) {
      if (msg.getInt(new StringBuffer().append("haveLiangPai").append(i).toString()) == 1) {
        hasLiangCard[i] = true;
      } else {
        hasLiangCard[i] = false;
      }
    }
    // The hand row is laid out for the actual hand size, using the same step rule as resetState.
    cardLayout[0] = hand.size() / 2;
    cardLayout[1] = hand.size();
    cardLayout[4] = tableBounds[2] / 13;
    if (cardLayout[4] > cardWidth) {
      cardLayout[4] = cardWidth;
    }
    cardLayout[2] = tableBounds[0] + (tableBounds[2] - cardLayout[4] * hand.size()) / 2;
    GameScreen.refresh();
  }

  /**
   * After this, initLayout must run again before any painting, since paintTable and initLayout
   * read these images.
   */
  public final void releaseImages() {
    cardsImage = null;
    fenImage = null;
    liangImage = null;
    liangMenuImage = null;
    enableHandImage = null;
  }
}
