/*
 * Checks PathGrid's path search on a 5x5 grid built without a game: one path has to go round a
 * wall, and the other goal is closed off.
 */
package app.maze;

import static org.junit.Assert.*;

import org.junit.Test;

public class PathGridTest {
	private static PathGrid grid() {
		return new PathGrid(null, (short) 0, (short) 0, (short) 0, (short) 0, GameCore.DIRECTIONS, 5, 5);
	}

	@Test
	public void findsAPathRoundAWall() {
		PathGrid g = grid();
		// Column 2 is blocked in rows 0-3, so row 4 is the only gap. A path from (0,0) to (4,0)
		// has to go down, across and back up.
		for (int y = 0; y < 4; y++)
			g.blockCell(2, y);
		g.findPath((short) 0, (short) 0, (short) 4, (short) 0, GameCore.DIRECTIONS);
		assertFalse(g.path.isEmpty());
		int x = 0, y = 0;
		for (int i = 0; i < g.path.size(); i++) {
			short[] step = (short[]) g.path.elementAt(i);
			// Each step must differ from the one before by exactly 1 on one axis, counted from the
			// start cell (0,0).
			assertEquals("steps are neighbours", 1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
			assertFalse("no step into the wall", step[0] == 2 && step[1] < 4);
			x = step[0];
			y = step[1];
		}
		assertEquals(4, x);
		assertEquals(0, y);
	}

	@Test
	public void reportsNoPathToAWalledInGoal() {
		PathGrid g = grid();
		// Blocking (3,0) and (4,1) closes both neighbours of the corner goal (4,0) on the 5x5
		// grid, so the path stays empty.
		g.blockCell(3, 0);
		g.blockCell(4, 1);
		g.findPath((short) 0, (short) 0, (short) 4, (short) 0, GameCore.DIRECTIONS);
		assertTrue(g.path.isEmpty());
	}
}
