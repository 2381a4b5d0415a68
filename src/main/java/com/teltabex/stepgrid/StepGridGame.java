/*
 * Runs the game loop: create builds a physics world, the camera, the first level and the player
 * dot; each render steps the physics, swaps to the next level when the dot reaches the goal, then
 * draws the level, the dot and a timer. A run is timed from the first frame outside level 0 until
 * the cycle returns to level 0, where the best time is kept in preferences and written to disk on
 * pause and dispose.
 */
package com.teltabex.stepgrid;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.World;

public class StepGridGame implements ApplicationListener {

	private OrthographicCamera camera;
	private SpriteBatch batch;
	
	// Stuff for physics/box2d
	World world;
	Box2DDebugRenderer debugRenderer;
	private BitmapFont font;
	long start_time, best_time;
	private Preferences prefs;
	// This is the pixels to physics constant
	public static float PIXEL_TO_PHYSICS = 1f;
	PlayerDot dot;
	private Sprite logo;

	public static final String[] levels = new String[] {
		"data/0.lev",
		"data/2.lev",
		"data/3.lev",
		"data/5.lev",
		"data/1.lev",
		"data/7.lev",
		"data/4.lev",
		"data/8.lev",
		"data/6.lev"};

	// level stuff
	int currentLevel;
	Level level;
	float w, h;

	@Override
	public void create() {
		w = Gdx.graphics.getWidth();
		h = Gdx.graphics.getHeight();
		
		currentLevel = 0;
		start_time = -1;
		prefs = Gdx.app.getPreferences("NinjaPlaygroundSave");
		best_time = prefs.getLong("highScore", 0);
		
		font = new BitmapFont();
		font.setColor(0,0,0, 0.5f);
		font.getData().setScale(0.1f, 0.1f);
		
		world = new World(new Vector2(0, -2), false);
	    // The camera is 20 physics units wide and its height follows the screen's aspect ratio,
	    // e.g. 800 by 480 gives 12 units.
	    camera = new OrthographicCamera(20, h / w * 20);
		batch = new SpriteBatch();
	    
	    // select the level. 
		level = new Level(world, Gdx.files.internal(levels[currentLevel]).readString());
	
		dot = new PlayerDot(world);

		dot.setSpawnPosition(level.playerStartPos);
	    
		// set up the debugger. 
		debugRenderer = new Box2DDebugRenderer(true, true, true, true, true, true);
		
		logo = new Sprite(
				new Texture(Gdx.files.internal("data/logo.png")));
		logo.setSize(20, 20);
		logo.setPosition(-10, -13);
	}

	@Override
	public void dispose() {
		prefs.flush();
		batch.dispose();
		font.dispose();
		debugRenderer.dispose();
		logo.getTexture().dispose();
		// Level bodies are destroyed through the world, so this must come before world.dispose.
		level.dispose(world);
		dot.balltex.dispose();
		dot.blueballtex.dispose();
		world.dispose();
	}
	
	@Override
	public void render() {
		// Fixed step of 1/45 second with 6 velocity and 2 position iterations, regardless of real
		// frame time.
		world.step(1f/45f, 6, 2);
		dot.updateSprite();
		
		if(dot.finishedLevel)
		{
			// Old wall bodies are destroyed before the next level adds its own to the same world;
			// the index wraps, so with nine levels index 8 returns to 0.
			level.dispose(world);
			currentLevel = (currentLevel + 1) % levels.length;
			level = new Level(world, Gdx.files.internal(levels[currentLevel]).readString());
			dot.setSpawnPosition(level.playerStartPos);
			dot.finishedLevel = false;
		}
		
		// erase the background.
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// instruct spritebatch to use the given camera. 
		batch.setProjectionMatrix(camera.combined);
		batch.begin();

		if(currentLevel == 0)
		{
			// Main menu overlay. 
			logo.draw(batch);
			
			// A start_time of -1 means no run is being timed; a best_time of 0 means none has been
			// recorded yet.
			if(start_time != -1)
			{
				// a full run through the levels is done: record the time
				if(best_time == 0)
				{
					best_time = System.currentTimeMillis() - start_time;
				}
				else
				{
					best_time = Math.min(best_time, System.currentTimeMillis()-start_time);
				}
				// Saved to disk only when prefs.flush runs in pause or dispose.
				prefs.putLong("highScore", best_time);
				start_time = -1;
			}
			
			// Milliseconds are shown as seconds with one decimal, e.g. 12345 becomes 12.3.
			font.draw(batch, String.format("%.1f", best_time/1000f), 0, 0);
		}
		else
		{
			if(start_time == -1)
				start_time = System.currentTimeMillis();
			
			font.draw(batch, String.format("%.1f", (System.currentTimeMillis()-start_time)/1000f), 0, 0);
			
		}
		
		level.draw(batch);
	    dot.draw(batch);
		batch.end();
		
		if(BuildConfig.DEBUG)
			debugRenderer.render(world, camera.combined);
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
		prefs.flush();
	}

	@Override
	public void resume() {
	}

}
