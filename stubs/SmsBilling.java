/**
 * Stand-in for the carrier's SMS billing, which is not part of this project: it sends no message,
 * charges nothing and answers "not paid". Only a test's own call may set answerPaid.
 */
final class SmsBilling {
    static boolean answerPaid;

    // Asks the carrier to charge the price for the item; true when it was paid.
    static boolean pay(String item, int price) {
        return answerPaid;
    }
}
