package unnamed;

/**
 * Host of the store web view that buys documents in-app. checkDocument starts the purchase of the
 * document and returns false when in-app payment is not available.
 */
public interface PurchaseHost {

    boolean checkDocument(String document);
}
