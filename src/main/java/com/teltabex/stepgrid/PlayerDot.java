package com.teltabex.stepgrid;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;

/**
 * The player's ball. Also listens for the world's contacts.
 */
public class PlayerDot implements ContactListener
{
	/**
	 * Milliseconds a surface-touching swipe charges before the jump fires.
	 */
	public static final long preJumpLength = 250;
	
	long JumpStartTime, JumpEndTime;
	
	Texture balltex, blueballtex;
	TextureRegion blackballRegion, blueballRegion;
	Sprite sprite;	
	Body body;
	World world;
	
	/* There should always be one or fewer normals: so the array list is not 
	 * necessary, but it is convenient enough that we keep it round for now.
	 */
	ArrayList<Vector2> contactingNormals;
	/**
	 * Parallel to contactingNormals: index i in both lists describes the same contact, and
	 * removals keep them aligned.
	 */
	ArrayList<Fixture> contactingFixtures;
	Vector2 JumpNormal;
	boolean killPlayer, onSurface;
	Vector2 totalJumpForce;
	/* Each finger gets it's own 'last location' when touched */
	Vector2[] lastFingerPos;
	
	Vector2 spawnPosition;
	boolean finishedLevel = false;

    public PlayerDot(World nworld)
    {
    	world = nworld;

		balltex = new Texture(Gdx.files.internal("data/ball.png"));
		blackballRegion = new TextureRegion(balltex, 32, 21);
		
		blueballtex = new Texture(Gdx.files.internal("data/ball_blue.png"));

	    sprite = new Sprite( blackballRegion );
	    sprite.setSize(StepGridGame.PIXEL_TO_PHYSICS*0.5f, StepGridGame.PIXEL_TO_PHYSICS*0.5f);
	    sprite.setOrigin(sprite.getWidth()/2, sprite.getHeight()/2);
	    
    	// Body is created before the listener is set, so no contact callbacks come while the lists
    	// are still null.
    	resetDot(new Vector2(0.0f, .3f));
    	world.setContactListener(this);
    }
    
    public void updateSprite()
    {
    	float angle = body.getAngle();
    	// scl changes the vector returned by getPosition in place.
    	Vector2 pix_pos = body.getPosition().scl(StepGridGame.PIXEL_TO_PHYSICS);
    	
    	/* calculate for either surface or pre jump. Pre jump is shown because you can 
    	 * pre jump without being on a surface (lets allow very short wall jumps).
    	 */
    	sprite.setPosition(pix_pos.x - sprite.getWidth()/2, 
				pix_pos.y - sprite.getHeight()/2);
		sprite.setRotation( (float)Math.toDegrees(angle) );
		
		// Stretches the sprite along the contact normal as the jump charges; at half of
		// preJumpLength with normal (0, 1) the y scale is 1.125.
		if(JumpStartTime > 0 && contactingNormals.size() > 0)
		{
			if(JumpNormal == null)
				JumpNormal = contactingNormals.get(0);
			
			// Passes 1 after preJumpLength, so the stretch keeps growing until pollInput fires the
			// jump.
			float jumpAlpha = (System.currentTimeMillis() - JumpStartTime)/(float)preJumpLength;
			
			// apply the rotation
			Vector2 scaleAmount = new Vector2(JumpNormal.x*jumpAlpha, JumpNormal.y*jumpAlpha)
					.rotate(sprite.getRotation());
			sprite.setScale(Math.abs(scaleAmount.x*0.25f) + 1, Math.abs(scaleAmount.y*0.25f)+1);
		}
		else if(JumpEndTime <= 0)
    	{
			sprite.setScale(1, 1);
    	}
    	
    }
    
    public void resetDot(Vector2 pos)
    {
    	killPlayer = false;
    	// New lists drop contacts of the destroyed body, which gets no endContact of its own.
    	contactingNormals = new ArrayList<Vector2>();
    	contactingFixtures = new ArrayList<Fixture>();
    	JumpStartTime = -1;
    	JumpEndTime = -1;
    	JumpNormal = null;
    	// Ten slots, one per pointer index polled in pollInput.
    	lastFingerPos = new Vector2[10];
    	
    	onSurface = false;
    	BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(pos.x, pos.y);
	    
		// delete the old body if it existed.
		if(body != null)
			world.destroyBody(body);
		
		body = world.createBody(bodyDef);

		CircleShape tshape = new CircleShape();
		tshape.setRadius(0.25f);

		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.shape = tshape;
		fixtureDef.density = 0.5f;
		fixtureDef.friction = 0.1f;
		fixtureDef.restitution = 0.0f; // 0 is a bounceless object.
		Fixture fixture = body.createFixture(fixtureDef);
		fixture.setUserData(new CollisionPacket("PlayerDot"));
			
		tshape.dispose();
    }

	public void pollInput() {
		// seperate accelerometer reading.
		Vector2 totalSpeed = new Vector2(0.0f, 0.0f); 
		for(int i = 0; i < lastFingerPos.length; i++) {
			if(Gdx.input.isTouched(i))
			{
				if(lastFingerPos[i] == null) {
					lastFingerPos[i] = new Vector2(Gdx.input.getX(i), Gdx.input.getY(i));
				} else {
					totalSpeed.add(
							new Vector2(
									lastFingerPos[i].x - Gdx.input.getX(i), 
									-lastFingerPos[i].y + Gdx.input.getY(i))
									.scl(-0.05f));
					lastFingerPos[i].x = Gdx.input.getX(i);
					lastFingerPos[i].y = Gdx.input.getY(i);
				}
			} else if(lastFingerPos[i] != null) {
				lastFingerPos[i] = null;
			}
		}
		
		// the accelerometer is read but not applied yet
		Vector2 accel;
		if (Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer))
			accel = new Vector2(Gdx.input.getAccelerometerX(), Gdx.input.getAccelerometerY());
		
		if(contactingFixtures.size() > 0) {			
			
			// A swipe over 0.1 while touching a surface starts the charge instead of pushing at
			// once.
			if(JumpStartTime < 0 && totalSpeed.len() > 0.1)
			{
				//reset the jump force, and start the fire gauge. 
				totalJumpForce = new Vector2(0.0f, 0.0f);
				JumpStartTime = System.currentTimeMillis();
			}
			else if(JumpStartTime > 0 && System.currentTimeMillis() - JumpStartTime > preJumpLength)
			{
				//auto-fire
				Gdx.app.log("playerdot", "jump made: " +
						totalJumpForce.x + " " + totalJumpForce.y);
				
				// Remove super jumps
				totalJumpForce.y = Math.min(totalJumpForce.y, 20f);
				
				// Remove super jumps
				totalJumpForce.x = Math.max(Math.min(totalJumpForce.x, 30), -30);
				
				body.applyForceToCenter(totalJumpForce, true);
				// JumpEndTime is never set here, so the scale reset in updateSprite runs once
				// JumpStartTime is back to -1.
				JumpStartTime = -1;
				JumpNormal = null;
			}
			else if(JumpStartTime > 0) {
				// surface is touched, and pre-jump is in progress.
				// TODO: somewhere in here, add in a bit of interpolation for fingers in motion. 
				totalJumpForce.add(totalSpeed);
			}
		} else {
			// In the air swipes steer directly; upward pushes are scaled ten times less than
			// downward ones.
			if(totalSpeed.y > 0)
				body.applyForceToCenter(totalSpeed.scl(0.1f, 0.05f), true);				
			else
				body.applyForceToCenter(totalSpeed.scl(0.1f, 0.5f), true);
		}
		
	}

	public void draw(SpriteBatch batch) {
		pollInput();
		updateSprite();
		
		if(killPlayer)
		{
			// Resetting is deferred to here because beginContact runs inside world.step, where
			// bodies cannot be destroyed.
			resetDot(spawnPosition);
		}
    	
		if(contactingNormals.size() > 0)
			sprite.setTexture(blueballtex);
		else
			sprite.setTexture(balltex);
		
    	sprite.draw(batch);
    	
    	// check for fall
    	if(body.getPosition().y < -10) {
    		Gdx.app.log("playerdot", "dot died");
    		resetDot(spawnPosition);
    	}
	}

	@Override
	public void beginContact(Contact contact) {
		Fixture wallFixture = null;
		Object userDataObj = contact.getFixtureA().getUserData();
		// Every fixture in the world is assumed to carry a CollisionPacket or null; other user
		// data would throw a ClassCastException.
		if(userDataObj != null)
			if(((CollisionPacket)userDataObj).name == "PlayerDot")
				wallFixture = contact.getFixtureB();

		userDataObj = contact.getFixtureB().getUserData();
		if(userDataObj != null)
			if(((CollisionPacket)userDataObj).name == "PlayerDot")
				wallFixture = contact.getFixtureA();

		if(wallFixture != null)
		{
			if(wallFixture.getUserData() != null)
			{
				String name = ((CollisionPacket)wallFixture.getUserData()).name;
				Gdx.app.log("PlayerDot", "Got tag wall " + name);
			    if(name == "End")
			    {
			    	finishedLevel = true;
			    }
			    else if(name == "Death")
			    {
			    	killPlayer = true;
			    }
			}
			
			// getNormal returns a vector reused by the world manifold, so a copy is stored.
			contactingNormals.add(contact.getWorldManifold().getNormal().cpy());
			contactingFixtures.add(wallFixture);
		}
	}

	@Override
	public void endContact(Contact contact) {
		Fixture wallFixture = null;
		Object userDataObj = contact.getFixtureA().getUserData();
		// same check as beginContact, so the wall and not the ball is searched for.
		if(userDataObj != null)
			if(((CollisionPacket)userDataObj).name == "PlayerDot")
				wallFixture = contact.getFixtureB();

		userDataObj = contact.getFixtureB().getUserData();
		if(userDataObj != null)
			if(((CollisionPacket)userDataObj).name == "PlayerDot")
				wallFixture = contact.getFixtureA();
		
		if(wallFixture != null)
		{
			// a wall has stopped touching the playerdot
			int wallIndex = -1;
			// Stops after the first match, so a fixture recorded twice needs two endContact calls.
			for(int i = 0; i < contactingFixtures.size() && wallIndex < 0; i++)
			{
				if(contactingFixtures.get(i) == wallFixture)
				{
					contactingFixtures.remove(i);
					contactingNormals.remove(i);
					wallIndex = i;
				}
			}
		}
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {
	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {}

	public void setSpawnPosition(Vector2 playerStartPos)
	{
		// moves the playerdot to a relocated spawn position. 
		spawnPosition = playerStartPos;
		resetDot(spawnPosition);
	}

}
