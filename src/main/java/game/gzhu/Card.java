package game.gzhu;

/**
 * One playing card. suit: 0 spades, 1 hearts, 2 clubs, 3 diamonds; rank: 2 to 14, ace 14. A code
 * is the suit's letter from "SHCD" followed by the rank, for example "S12" for the spade queen.
 */
public final class Card {
  public static final Card CLUB_TWO = new Card("C2");
  public static final Card CLUB_TEN = new Card("C10");
  public static final Card DIAMOND_JACK = new Card("D11");
  public static final Card SPADE_QUEEN = new Card("S12");
  public static final Card HEART_ACE = new Card("H14");
  private static final String SUITS = "SHCD";
  public int suit;
  public int rank;
  public boolean selected;

  public Card(String code) {
    suit = SUITS.indexOf(code.charAt(0));
    rank = Integer.parseInt(code.substring(1));
  }

  public final String toCode() {
    return new StringBuffer().append(SUITS.charAt(suit)).append(rank).toString();
  }

  public final boolean equals(Object o) {
    return o instanceof Card && ((Card) o).suit == suit && ((Card) o).rank == rank;
  }

  /**
   * Orders by suit, then rank, so sorted lists read spades, hearts, clubs, diamonds, low to high.
   */
  public final int compareTo(Card other) {
    if (suit != other.suit) {
      return suit - other.suit;
    }
    return rank - other.rank;
  }

  /**
   * True when this card is the next rank up in prev's suit.
   */
  public final boolean follows(Card prev) {
    return suit == prev.suit && rank == prev.rank + 1;
  }
}
