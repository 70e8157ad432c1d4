package unnamed;

/** Stand-in for the SMS billing SDK's payment callback (the SDK is not served by any registry). */
public interface Callback {
	void onResult(boolean paid);
}
