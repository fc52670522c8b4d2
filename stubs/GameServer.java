// A stand-in for the game's server, which is not rebuilt here: one table on loopback with the
// client at one seat and three bots at the others, speaking the client's line protocol.
// Run: java stubs/GameServer.java [port] [seat]   (defaults 9000 and 0)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameServer {
  static final String SUITS = "SHCD";
  static final List<String> SPECIALS = List.of("C10", "D11", "S12", "H14");
  static final int DELAY = 30;
  final int seat;
  final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
  PrintWriter out;
  boolean firstStage = true;
  boolean dealOver = true;
  boolean revealing;
  boolean botPending;
  final List<List<String>> hands = new ArrayList<>();
  final List<List<String>> reveals = new ArrayList<>();
  final List<List<String>> piles = new ArrayList<>();
  final List<String> trick = new ArrayList<>();
  final int[] chu = new int[4];
  final int[] liang = new int[4];
  int leader;
  int turn;
  int tricksDone;
  long turnStart;

  GameServer(int seat) {
    this.seat = seat;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
    GameServer server = new GameServer(args.length > 1 ? Integer.parseInt(args[1]) : 0);
    try (ServerSocket listener = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
      System.out.println("GameServer on 127.0.0.1:" + port + ", client at seat " + server.seat);
      while (true) {
        Socket socket = listener.accept();
        new Thread(() -> server.serve(socket)).start();
      }
    }
  }

  void serve(Socket socket) {
    try (socket) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      connected(new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true));
      String line;
      while ((line = in.readLine()) != null) {
        System.out.println("<- " + line);
        received(line);
      }
    } catch (IOException ignored) {
    }
    synchronized (this) {
      out = null;
    }
    System.out.println("client left");
  }

  synchronized void send(String line) {
    if (out != null) {
      System.out.println("-> " + line);
      out.print(line + "\n");
      out.flush();
    }
  }

  synchronized void connected(PrintWriter writer) {
    out = writer;
    StringBuilder seats = new StringBuilder("20&myTurn=" + seat);
    for (int i = 0; i < 4; i++) {
      seats.append("&uid").append(i).append('=').append(1000 + i).append("&name").append(i).append('=')
          .append(i == seat ? "玩家" : "电脑" + i).append("&online").append(i).append("=1");
    }
    send(seats.toString());
    if (dealOver) {
      deal();
    } else {
      sendFullState();
      scheduleBot();
    }
  }

  synchronized void received(String line) {
    Map<String, String> msg = parse(line);
    String cards = msg.getOrDefault("cards", "");
    if (line.startsWith("103&") && revealing && reveals.get(seat) == null) {
      reveal(seat, cards.isEmpty() ? new ArrayList<>() : List.of(cards.split(";")));
    } else if (line.startsWith("102&") && !revealing && !dealOver && turn == seat && hands.get(seat).contains(cards)) {
      play(seat, cards);
    }
  }

  static Map<String, String> parse(String line) {
    Map<String, String> msg = new HashMap<>();
    for (String part : line.split("&")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        msg.put(part.substring(0, eq), part.substring(eq + 1));
      }
    }
    return msg;
  }

  void deal() {
    List<String> deck = new ArrayList<>();
    for (int s = 0; s < 4; s++) {
      for (int r = 2; r <= 14; r++) {
        deck.add(SUITS.charAt(s) + "" + r);
      }
    }
    Collections.shuffle(deck);
    hands.clear();
    reveals.clear();
    piles.clear();
    trick.clear();
    for (int i = 0; i < 4; i++) {
      List<String> hand = new ArrayList<>(deck.subList(i * 13, i * 13 + 13));
      hand.sort(GameServer::compare);
      hands.add(hand);
      reveals.add(null);
      piles.add(new ArrayList<>());
      chu[i] = 0;
      liang[i] = 0;
      if (hand.contains("C2")) {
        leader = i;
      }
    }
    turn = leader;
    tricksDone = 0;
    dealOver = false;
    revealing = true;
    turnStart = System.currentTimeMillis();
    send("101&myTurn=" + seat + "&zhuang=" + leader + "&isFirstStage=" + (firstStage ? 1 : 0) + "&PaiList="
        + String.join(";", hands.get(seat)) + "&ChuPaiMaxDelay=" + DELAY + "&LiangPaiMaxDelay=" + DELAY);
    for (int i = 0; i < 4; i++) {
      if (i != seat) {
        List<String> specials = new ArrayList<>(hands.get(i));
        specials.retainAll(SPECIALS);
        reveal(i, specials);
      }
    }
  }

  void reveal(int who, List<String> cards) {
    List<String> shown = new ArrayList<>(cards);
    shown.retainAll(hands.get(who));
    shown.retainAll(SPECIALS);
    reveals.set(who, shown);
    StringBuilder codes = new StringBuilder();
    for (String card : shown) {
      codes.append(card).append(';');
      liang[SUITS.indexOf(card.charAt(0))] = 1;
    }
    send("103&idx=" + who + "&cards=" + codes + "&over=0");
    if (!reveals.contains(null)) {
      revealing = false;
      turnStart = System.currentTimeMillis();
      send("103&over=1&idx=0&cards=");
      scheduleBot();
    }
  }

  void scheduleBot() {
    if (!revealing && !dealOver && turn != seat && !botPending) {
      botPending = true;
      timer.schedule(this::botTurn, 1, TimeUnit.SECONDS);
    }
  }

  synchronized void botTurn() {
    botPending = false;
    if (out == null || revealing || dealOver || turn == seat) {
      return;
    }
    List<String> hand = hands.get(turn);
    String card = hand.get(0);
    if (firstStage && tricksDone == 0 && hand.contains("C2")) {
      card = "C2";
    } else if (!trick.isEmpty()) {
      char led = trick.get(0).charAt(0);
      for (String c : hand) {
        if (c.charAt(0) == led) {
          card = c;
          break;
        }
      }
    }
    play(turn, card);
  }

  void play(int who, String card) {
    hands.get(who).remove(card);
    trick.add(card);
    String line = "102&idx=" + who + "&cards=" + card;
    if (trick.size() < 4) {
      turn = (who + 1) % 4;
      turnStart = System.currentTimeMillis();
      send(line + "&isTrackEnd=0&isStageEnd=0&firstsite=" + leader);
      scheduleBot();
      return;
    }
    // The trick goes to the highest rank of the led suit; its winner leads the next one.
    int winner = leader;
    int best = 0;
    for (int i = 0; i < 4; i++) {
      String c = trick.get(i);
      if (c.charAt(0) == trick.get(0).charAt(0) && rank(c) > best) {
        best = rank(c);
        winner = (leader + i) % 4;
      }
    }
    for (String c : trick) {
      if (c.startsWith("H") || SPECIALS.contains(c)) {
        piles.get(winner).add(c);
      }
    }
    chu[SUITS.indexOf(trick.get(0).charAt(0))] = 1;
    trick.clear();
    tricksDone++;
    leader = winner;
    turn = winner;
    turnStart = System.currentTimeMillis();
    if (tricksDone < 13) {
      send(line + "&isTrackEnd=1&isStageEnd=0&firstsite=" + winner);
      scheduleBot();
      return;
    }
    StringBuilder scores = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      scores.append("&score").append(i).append('=').append(score(piles.get(i)));
    }
    send(line + "&isTrackEnd=1&isStageEnd=1&firstsite=" + winner + scores);
    dealOver = true;
    firstStage = false;
    timer.schedule(() -> {
      synchronized (this) {
        if (dealOver && out != null) {
          deal();
        }
      }
    }, 6, TimeUnit.SECONDS);
  }

  // -10 a heart, -100 the spade queen, +100 the diamond jack, all doubled by the club ten.
  static int score(List<String> pile) {
    int score = 0;
    for (String c : pile) {
      score += c.equals("S12") ? -100 : c.equals("D11") ? 100 : c.startsWith("H") ? -10 : 0;
    }
    return pile.contains("C10") ? score * 2 : score;
  }

  void sendFullState() {
    StringBuilder state = new StringBuilder("25&myTurn=" + seat);
    state.append("&isFirstStage=").append(firstStage ? 1 : 0).append("&FirstSite=").append(leader);
    state.append("&CurClientState=").append(revealing ? 103 : 102).append("&CurwhosTurn=").append(turn);
    state.append("&CurwhosTurnUseTime=").append(Math.min(DELAY, (System.currentTimeMillis() - turnStart) / 1000));
    state.append("&myCardsCount=").append(hands.get(seat).size()).append("&myCards=").append(String.join(";", hands.get(seat)));
    state.append("&currTricksCount=").append(trick.size()).append("&currTricks=").append(String.join(",", trick));
    for (int i = 0; i < 4; i++) {
      state.append("&LiangPaiList").append(i).append('=').append(reveals.get(i) == null ? "" : String.join(";", reveals.get(i)));
      state.append("&Fen_info").append(i).append('=').append(String.join(",", piles.get(i)));
      state.append("&Chu_ARR").append(i).append('=').append(chu[i]);
      state.append("&haveLiangPai").append(i).append('=').append(liang[i]);
    }
    send(state.toString());
  }

  static int rank(String card) {
    return Integer.parseInt(card.substring(1));
  }

  static int compare(String a, String b) {
    int bySuit = SUITS.indexOf(a.charAt(0)) - SUITS.indexOf(b.charAt(0));
    return bySuit != 0 ? bySuit : rank(a) - rank(b);
  }
}
