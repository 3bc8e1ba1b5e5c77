package transaction;

/**
 * The transaction a page belongs to. The page view keeps a field of this type and reads no member of it yet, so it carries none.
 */
public class TransactionDetail {
}
