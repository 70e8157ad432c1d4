package app.maze;

/**
 * Flags kept in the settings record (Dialog). defaultsSet is true once DataUtil has set the
 * default auto-recover levels (50 %) on the first start.
 */
final class GlobalFlags {
	static boolean defaultsSet;
}
