/*
 * Unit that, on reset, copies the player's target type and loads template 1.
 */
package app.maze;

public final class BonusPanel extends Unit {
	public BonusPanel(GameCore g) {
		super(g);
		allocate(true);
	}

	final void reset() {
		state[13] = game.player.targetType;
		loadTemplate(1, 1, false);
	}
}
