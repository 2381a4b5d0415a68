package com.teltabex.stepgrid;

/**
 * Used to signal information about collisions in box2dSprite's body.
 *
 */
public class CollisionPacket
{
	/**
	 * Compared with == in PlayerDot, so only the same string literals ("End", "Death",
	 * "PlayerDot") match.
	 */
	String name;
	
	/**
	 * @param nname is the name of the object
	 * TODO: this is a candidate for a possible "type" in the distant future. 
	 */
	public CollisionPacket(String nname)
	{
		name = nname;
	}
}
