package unnamed;

/** Stand-in for the portal SDK's address holder: no portal here, so both addresses stay empty. */
public final class Urls {
	public static String url = "", link = "";

	public static void load() {
	}
}
