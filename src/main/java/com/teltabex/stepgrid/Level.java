/*
 * Builds a level's static box2d walls from a text description and draws them. loadLevel reads, in
 * order, a texture path, the player start, one goal object tagged End, a count of plain walls with
 * their entries, then a count of Death-tagged walls with theirs; parsePhysObject turns each entry
 * into a Box2dSprite. The game reads playerStartPos after construction, and dispose removes every
 * wall body from the world and releases the texture.
 */
package com.teltabex.stepgrid;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;
import java.util.Scanner;

public class Level {
	/**
	 * Scales file units to physics units: a 100-pixel region becomes 2.0 wide.
	 */
	public static final float fileToPhysics = 0.020000001f;

	Texture levelTexture;
	
	Vector2 playerStartPos;
	
	/* Note: these are more than walls, but they are all drawn in the same way. */
	private ArrayList<Box2dSprite> walls;
	
	public Level(World world)
    {
		levelTexture = new Texture(Gdx.files.internal("data/wall.png"));
		TextureRegion wallRegion = new TextureRegion(levelTexture, 820, 102);
    	walls = new ArrayList<Box2dSprite>();
    	
		// set up some solid objects:
		Box2dSprite nwall = new Box2dSprite( 
				wallRegion,
				new Vector2(10, 1), 
				new Vector2(0.0f, -3f), 
				0.0f, true, world);
		walls.add(nwall);
		nwall.update_sprite();

		Box2dSprite nwall1 = new Box2dSprite( 
				wallRegion,
				new Vector2(10, 1), 
				new Vector2(0.0f, -3f), 
				0.0f, true, world);
		walls.add(nwall1);
		nwall1.update_sprite();

		Box2dSprite nwall2 = new Box2dSprite( 
				wallRegion,
				new Vector2(0.5f, 10), 
				new Vector2(3f, 0.0f), 
				0.0f, true, world);
		walls.add(nwall2);
		nwall2.update_sprite();
    }
	
	public Level(World world, String file) {
		walls = new ArrayList<Box2dSprite>();
		loadLevel(file, world);
	}
	
	private Box2dSprite parsePhysObject(Scanner fin, World world, String Tag)
	{
		// Each entry is read in this order: region x, y, width, height, then position x and y,
		// then rotation; the region also sizes the body, so a 50 by 25 region gives a 1.0 by 0.5
		// box.
		TextureRegion treg = new TextureRegion(levelTexture, fin.nextInt(), fin.nextInt(), fin.nextInt(), fin.nextInt());
		Vector2 size = new Vector2(treg.getRegionWidth(), treg.getRegionHeight()).scl(fileToPhysics);
		Vector2 position = new Vector2(fin.nextFloat(), -fin.nextFloat()).scl(fileToPhysics);
		// shift file coordinates (top-left corner) into world coordinates (center)
		position.add(new Vector2(-10.0f, 5.76f));
		// File positions name the top-left corner while box2d places bodies by their centre, so
		// half the size moves the body right and down; a 2 by 1 box at file (0,0) lands at (-9.0,
		// 5.26).
		position.add(new Vector2(size.x * 0.5f, -size.y * 0.5f));
		// this is the only place to put the read rotation. it must stay here. 
		if(Tag != null)
			return new Box2dSprite(treg, size, position, fin.nextFloat(), true, world, new CollisionPacket(Tag));
		else
			return new Box2dSprite(treg, size, position, fin.nextFloat(), true, world);
	}
	
	public void loadLevel(String file, World world) {
		// The Scanner reads tokens straight from the level text, not from a path.
		Scanner fin = new Scanner(file);
		levelTexture = new Texture(Gdx.files.internal(fin.next()));
		
		playerStartPos = new Vector2(fin.nextInt(), -fin.nextInt()).scl(Level.fileToPhysics)
			.add(new Vector2(-10.0f, 5.76f));

		walls.add(parsePhysObject(fin, world, "End"));
		
		int normalWalls = fin.nextInt();
		for(int i = 0; i < normalWalls; i++)
			walls.add(parsePhysObject(fin, world, null));
		
		int deathWalls = fin.nextInt();
		for(int i = 0; i < deathWalls; i++)
			walls.add(parsePhysObject(fin, world, "Death"));
		
		fin.close();
		
		// we will move all this good stuff to a function.
		for(int i = 0; i < walls.size(); i++)
		{
			walls.get(i).update_sprite();
		}
	}
	
    public void draw(SpriteBatch batch)
    {
    	for(int i = 0; i < walls.size(); i++)
    	{
    		walls.get(i).draw(batch);
    	}
    }

	public void dispose(World world) {
		for(int i = 0; i < walls.size(); i++)
    	{
    		world.destroyBody(walls.get(i).get_body());
    	}
    	
    	levelTexture.dispose();

	}

}
