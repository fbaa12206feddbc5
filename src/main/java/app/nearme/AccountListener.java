package app.nearme;

/**
 * Told by AccountFetchTask whether the stored session still holds a valid account.
 */
public interface AccountListener {

	void onAccountChecked(boolean valid);
}
