/*
 * Tests StepGridGame under the headless libGDX backend, with proxy GL and Input objects so that
 * textures, sprite batches, shaders and touch polling work without a window. Each test gets a
 * fresh game from start() and drives it one frame at a time through render(). It does this either
 * by filling the pointer arrays that the Input proxy reads (drag) or by moving the ball's body
 * onto a tagged block (touch). Bodies are found by the name in the CollisionPacket on their first
 * fixture, and level strings are also parsed straight into scratch worlds.
 */
package com.teltabex.stepgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StepGridGameTest
{
	// what the input stand-in reports for each pointer
	static boolean[] down;
	static int[] x, y;

	StepGridGame game;

	@BeforeClass
	public static void startHeadless()
	{
		new HeadlessApplication(new ApplicationAdapter() {});
		// the headless backend has no GL: this one answers what Texture, SpriteBatch and the shaders ask
		Gdx.gl = Gdx.gl20 = (GL20)Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[] {GL20.class}, (proxy, m, a) -> {
			String n = m.getName();
			// Create and gen calls get the nonzero handle 1, so the code that checks these handles
			// gets a usable id.
			if(n.equals("glCreateShader") || n.equals("glCreateProgram") || n.startsWith("glGen"))
				return 1;
			// Writing 1 into slot 0 reports a successful shader compile and program link; other
			// queries leave the buffer untouched.
			if(n.matches("glGet(Shader|Program)iv") && ((Integer)a[1] == GL20.GL_COMPILE_STATUS || (Integer)a[1] == GL20.GL_LINK_STATUS))
				((IntBuffer)a[2]).put(0, 1);
			return none(m);
		});
		Gdx.input = (Input)Proxy.newProxyInstance(Input.class.getClassLoader(), new Class[] {Input.class}, (proxy, m, a) -> {
			switch(m.getName())
			{
			// The no-argument form counts only pointers 0 and 1, while the indexed form reads any
			// of the ten slots.
			case "isTouched": return a == null ? down[0] || down[1] : down[(Integer)a[0]];
			case "getX": return x[a == null ? 0 : (Integer)a[0]];
			case "getY": return y[a == null ? 0 : (Integer)a[0]];
			}
			return none(m);
		});
	}

	/**
	 * Gives the default of a primitive return type, such as 0 or false, by reading element 0 of a
	 * new one-element array; object and void methods get null.
	 */
	static Object none(Method m)
	{
		Class<?> type = m.getReturnType();
		return type.isPrimitive() && type != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) : null;
	}

	/**
	 * Runs before each test, and fullRunKeepsTheSmallerTimeUnderHighScore calls it again to
	 * restart the game after changing the saved score.
	 */
	@Before
	public void start()
	{
		down = new boolean[10];
		x = new int[10];
		y = new int[10];
		game = new StepGridGame();
		game.create();
	}

	// holds the pointer down at x, y for one frame
	void drag(int pointer, int nx, int ny)
	{
		down[pointer] = true;
		x[pointer] = nx;
		y[pointer] = ny;
		game.render();
	}

	static Body tagged(World world, String tag)
	{
		Array<Body> bodies = new Array<Body>();
		world.getBodies(bodies);
		for(Body body : bodies)
		{
			CollisionPacket packet = (CollisionPacket)body.getFixtureList().first().getUserData();
			// A body with no packet matches only a null tag, so the plain ground is found with
			// null.
			if(packet == null ? tag == null : packet.name.equals(tag))
				return body;
		}
		throw new AssertionError("no body tagged " + tag);
	}

	// puts the ball on the tagged block for one frame
	void touch(String tag)
	{
		// The ball is moved onto the block's centre, and one render lets the contact take effect.
		game.dot.body.setTransform(tagged(game.world, tag).getPosition(), 0);
		game.render();
	}

	void assertAtStart()
	{
		assertEquals(game.level.playerStartPos.x, game.dot.body.getPosition().x, 1e-4f);
		assertEquals(game.level.playerStartPos.y, game.dot.body.getPosition().y, 1e-4f);
	}

	static void assertBox(Body body, float cx, float cy, float width, float height)
	{
		assertEquals(cx, body.getPosition().x, 1e-4f);
		assertEquals(cy, body.getPosition().y, 1e-4f);
		Vector2 corner = new Vector2();
		((PolygonShape)body.getFixtureList().first().getShape()).getVertex(2, corner);
		assertEquals(width / 2, corner.x, 1e-4f);
		assertEquals(height / 2, corner.y, 1e-4f);
	}

	@Test
	public void levelFileGivesStartBodiesAndTags()
	{
		World world = new World(new Vector2(0, -2), false);
		Level level = new Level(world, "data/level.png 100 470  0 600 60 60 880 476 0  1 0 0 1000 40 0 536 0  1 0 800 40 60 560 476 0");
		// The expected numbers divide units by 50 around the centre of the 1000 by 576 view, with
		// y flipped: 100, 470 gives (100/50 − 10, (288 − 470)/50) = (−8, −3.64).
		assertTrue(level.playerStartPos.epsilonEquals(-8f, -3.64f, 1e-4f));
		assertEquals(3, world.getBodyCount());
		assertBox(tagged(world, "End"), 8.2f, -4.36f, 1.2f, 1.2f);
		assertBox(tagged(world, null), 0f, -5.36f, 20f, 0.8f);
		assertBox(tagged(world, "Death"), 1.6f, -4.36f, 0.8f, 1.2f);
		level.dispose(world);

		// Every shipped level must load and then remove all its bodies, which leaves the world
		// empty.
		for(String file : StepGridGame.levels)
			new Level(world, Gdx.files.internal(file).readString()).dispose(world);
		assertEquals(0, world.getBodyCount());
	}

	@Test
	public void endBlockLoadsNextLevelInOrderAndWraps()
	{
		World scratch = new World(new Vector2(), false);
		for(int i = 1; i <= StepGridGame.levels.length; i++)
		{
			touch("End");
			// Touching End on the last level wraps back to index 0.
			int next = i % StepGridGame.levels.length;
			assertEquals(next, game.currentLevel);
			// Builds the level in a throwaway world only to learn its expected start position.
			Vector2 start = new Level(scratch, Gdx.files.internal(StepGridGame.levels[next]).readString()).playerStartPos;
			assertEquals(start, game.level.playerStartPos);
			assertAtStart();
		}
	}

	@Test
	public void deathWallOrFallPutsBallBackAtStart()
	{
		touch("Death");
		assertAtStart();
		// Well below the view's bottom edge at y −5.76, which must count as a fall.
		game.dot.body.setTransform(0, -11, 0);
		game.render();
		assertAtStart();
	}

	@Test
	public void fullRunKeepsTheSmallerTimeUnderHighScore() throws InterruptedException
	{
		Preferences prefs = Gdx.app.getPreferences("NinjaPlaygroundSave");
		// 0 is no time yet, so the run's own time is kept
		for(long old : new long[] {0, 1})
		{
			prefs.putLong("highScore", old);
			start();
			touch("End");
			// Makes the measured run last at least 20 ms before the remaining End touches finish
			// it.
			Thread.sleep(20);
			for(int i = 1; i < StepGridGame.levels.length; i++)
				touch("End");
			assertEquals(0, game.currentLevel);
			long kept = prefs.getLong("highScore");
			if(old == 0)
				assertTrue(kept >= 20 && kept < 10000);
			else
				assertEquals(1, kept);
		}
	}

	@Test
	public void dragOnSurfaceChargesThenJumpsAndDragInAirPushes() throws InterruptedException
	{
		// Gives the ball time to settle onto the ground so that a drag charges a jump.
		for(int i = 0; i < 90; i++)
			game.render();
		assertTrue(game.dot.contactingFixtures.size() > 0);

		// down, then a small move starts the charge, then a long drag is gathered
		drag(0, 0, 0);
		drag(0, 10, -10);
		drag(0, 1010, -1010);
		game.render();
		// While the charge lasts, the ball must not yet move up.
		assertEquals(0f, game.dot.body.getLinearVelocity().y, 0.01f);

		Thread.sleep(PlayerDot.preJumpLength + 50);
		game.render();
		// The 1000 by 1000 drag must come out as a force of exactly 30, 20.
		assertEquals(new Vector2(30, 20), game.dot.totalJumpForce);
		game.render();
		assertTrue(game.dot.body.getLinearVelocity().y > 1);

		down[0] = false;
		// Releases the pointer, then runs frames until the ball has left every surface.
		while(game.dot.contactingFixtures.size() > 0)
			game.render();
		float vx = game.dot.body.getLinearVelocity().x;
		drag(0, 0, 0);
		drag(0, 200, 0);
		game.render();
		// In the air, a rightward drag must raise the horizontal speed.
		assertTrue(game.dot.body.getLinearVelocity().x > vx + 0.1f);
	}

	@Test
	public void tiltedObjectGivesTurnedBodyAndSprite()
	{
		World world = new World(new Vector2(), false);
		Level level = new Level(world, "data/level.png 0 0  0 0 400 20 250 456 0.35  0  0");
		assertEquals(0.35f, tagged(world, "End").getAngle(), 1e-6f);

		// keeps the corners that the sprite hands to the batch
		final float[] corners = new float[20];
		// Each sprite hands the batch four vertices of five floats, x, y, colour, u and v, so
		// index 0, 1 is the first corner and index 15, 16 is the fourth.
		level.draw(new SpriteBatch() {
			@Override
			public void draw(Texture texture, float[] vertices, int offset, int count)
			{
				System.arraycopy(vertices, offset, corners, 0, 20);
			}
		});
		// from the bottom left corner to the bottom right one
		assertEquals(0.35, Math.atan2(corners[16] - corners[1], corners[15] - corners[0]), 1e-4);
	}

	@Test
	public void secondFingerLandingAddsNoPush()
	{
		// in the air, at rest
		game.dot.body.setTransform(0, 3, 0);
		// Pointer 0 is held still for two frames, so it gives no drag of its own.
		drag(0, 100, 100);
		drag(0, 100, 100);
		// A second pointer landing far away must not be taken as movement of the first.
		drag(1, 900, 500);
		drag(1, 900, 500);
		assertEquals(0f, game.dot.body.getLinearVelocity().x, 0f);
	}

	@Test
	public void defaultLevelIsDrawnAndDisposed()
	{
		int bodies = game.world.getBodyCount();
		// The constructor without a level string builds the default level, and disposing it must
		// bring the body count back to its earlier value.
		Level level = new Level(game.world);
		SpriteBatch batch = new SpriteBatch();
		batch.begin();
		level.draw(batch);
		batch.end();
		level.dispose(game.world);
		assertEquals(bodies, game.world.getBodyCount());
	}
}
