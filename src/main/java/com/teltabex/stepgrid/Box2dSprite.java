package com.teltabex.stepgrid;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

/**
 * Wraps one Box2D body with one fixture and the sprite drawn at its position; update_sprite must
 * be called after each world step to keep them in line.
 */
public class Box2dSprite
{
	private Sprite sprite;
	private Body body;
	private Vector2 size;
	private Color fill_color;

	public Box2dSprite(TextureRegion tex, Vector2 nsize, Vector2 pos, 
				float rotation, boolean isStatic, World world)
	{
		// The vector is kept, not copied, so a caller changing it later changes the size used by
		// set_up_sprite and set_up_body.
		size = nsize;
		fill_color = Color.BLACK;
		
		set_up_sprite(tex);
		set_up_body(pos, rotation, world, isStatic, null); 
	}
	
	public Box2dSprite(TextureRegion tex, Vector2 nsize, Vector2 pos, 
			float rotation, boolean isStatic, World world, CollisionPacket collisionPacket)
	{
		size = nsize;
		fill_color = Color.BLACK;
		
		set_up_sprite(tex);
		set_up_body(pos, rotation, world, isStatic, collisionPacket); 
	}
	
	// TODO: This may be done quite different. 
	public Box2dSprite(Sprite nsprite, Body nbody)
	{
		sprite = nsprite;
		body = nbody;
	}

	private void set_up_sprite(TextureRegion tex)
	{
		// setup sprite object data
		sprite = new Sprite( tex );
		// Sprite size is the physics size times PIXEL_TO_PHYSICS; at 1f a 10 by 1 box draws as a
		// 10 by 1 sprite.
		sprite.setSize(size.x * StepGridGame.PIXEL_TO_PHYSICS, size.y * StepGridGame.PIXEL_TO_PHYSICS);
		// Rotation in update_sprite turns about this centre origin, matching the body which turns
		// about its centre.
		sprite.setOrigin(sprite.getWidth()/2, sprite.getHeight()/2);		
	}
	
	private void set_up_body(Vector2 pos, float rotation, World world, boolean isStatic, CollisionPacket collisionPacket)
	{
		// two types of body, dynamic and static. 
		// dynamic: mobile object
		// static: immobile (walls, etc)
		BodyDef bodyDef = new BodyDef();
		if(isStatic)
			bodyDef.type = BodyDef.BodyType.StaticBody;
		else
			bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(pos.x, pos.y);
		// radians, turned about the centre
		bodyDef.angle = rotation;
		body = world.createBody(bodyDef);

		PolygonShape tshape = new PolygonShape();
		// setAsBox takes half extents, so a size of (10, 1) makes a box 10 wide and 1 high centred
		// on the body.
		tshape.setAsBox(size.x / 2.0f, size.y / 2.0f);
		
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = tshape;
		fixtureDef.density = 0.5f;
		fixtureDef.friction = 0.1f;
		fixtureDef.restitution = 0.0f; // 0 is a bounceless object.
		Fixture fixture = body.createFixture(fixtureDef);
		if(collisionPacket != null)
			fixture.setUserData(collisionPacket);
			
		// The fixture holds its own copy of the shape, so the native shape can be freed once the
		// fixture exists.
		tshape.dispose();		
	}
	
	public void update_sprite()
	{
		// get the angle of rotation, and use this to set the sprite position
		// also retrieve the physical position and use that to set the screen 
		// position
		float angle = body.getAngle();
		// scl changes the vector returned by getPosition in place.
		Vector2 pix_pos = body.getPosition().scl(StepGridGame.PIXEL_TO_PHYSICS);

		// The body position is the centre while the sprite position is its lower left corner, so
		// half the size is taken off.
		sprite.setPosition(pix_pos.x - sprite.getWidth()/2, 
				pix_pos.y - sprite.getHeight()/2);
		sprite.setRotation( (float)Math.toDegrees(angle) );
	}

	public void draw(SpriteBatch batch)
	{
		sprite.draw(batch);
	}
	
	public Body get_body()
	{
		return body;
	}
	
	public void cleanup(World nworld)
	{
		// The sprite is not released; the instance must not be updated after this.
		nworld.destroyBody(body);
	}
	
	public void Set_color( Color color)
	{
		fill_color = color;
		sprite.setColor(color);
	}
	
	public Vector2 get_sprite_pos()
	{
		return new Vector2(sprite.getX(), sprite.getY());
	}
}
