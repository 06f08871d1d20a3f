package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The routine run each update is picked by the behaviour type of classId, from 300 to 311.
 */
public final class Chaser extends Actor
{
	// hero horizontal speed saved by saveHeroMotion
	public int savedX;
	// hero vertical speed saved by saveHeroMotion
	public int savedY;
	// hero horizontal acceleration saved by saveHeroMotion
	public int savedZ;
	// steps estimated to reach the right edge of the screen
	public int stepCount;
	// random horizontal step
	public int stepSize;
	// X movement per update
	public int deltaX;
	// Y movement per update
	public int deltaY;

	public static int[] colorPalette = {15661575, 16425223, 16387079, 14288890, 11072548, 509434, 522941, 522808, 16404487, 16391175, 12712455};
	/**
	 * paletteIndex maps a slot number from timers[7] to a colorPalette entry and has one entry for
	 * each of the 33 loadedSlots.
	 */
	public static int[] paletteIndex = {10, 8, 8, 5, 1, 1, 1, 1, 4, 7, 10, 1, 1, 1, 7, 4, 7, 2, 2, 9, 7, 1, 2, 10, 1, 6, 8, 5, 1, 3, 3, 3, 3};
	public static int[] loadedSlots;

	public Chaser()
	{
		savedX = 0;
		savedY = 0;
		savedZ = 0;
		stepCount = 0;
		stepSize = 0;
		deltaX = 0;
		deltaY = 0;
	}

	// stop motion and set flags when table flag 8 is set, then reset
	public final void reset()
	{
		if(hasTableFlag(8))
		{
			resetMotion();
			// Motion is stopped before the base reset runs.
			collisionFlags |= 0x1000001;
		}
		super.reset();
	}

	// advance this actor based on its action routine
	public final boolean update()
	{
		if(!super.update())
			return false;
		switch(ActorTable.behaviorTypes[classId])
		{
		// 303 and 306 share updateFade, but only 306 has any states there.
		case 300:
			updateTimedExit();
			break;

		case 301:
			updateIdle();
			break;

		case 302:
			updateRun();
			break;

		case 303:
			updateFade();
			break;

		case 304:
			updateTrigger();
			break;

		case 305:
			updateFollow();
			break;

		case 306:
			updateFade();
			break;

		case 307:
			updateBouncer();
			break;

		case 308:
			updateSequence();
			break;

		case 309:
			updateSpawner();
			break;

		case 310:
			updateApproach();
			break;

		case 311:
			flyToCorner();
			break;

		default:
			break;
		}
		return true;
	}

	// action 301 is only drawn while the hero is in state 4
	public final void draw(Graphics graphics)
	{
		if(ActorTable.behaviorTypes[classId] == 301)
		{
			if(GameCanvas.hero.actionState != 4)
				return;
		}
		super.draw(graphics);
	}

	// change the state, always reporting false
	public final boolean changeState(int state)
	{
		super.changeState(state);
		return false;
	}

	// push the hero on contact; end on contact, wall touch or leaving the screen area
	private void updateApproach()
	{
		// This flag pair triggers set-up: it is handled and cleared with an early return, so no
		// motion is applied on that update.
		if(hasFlag(0x40080000))
		{
			changeState(30);
			clearFlags(0x40080000);
			return;
		}
		// Motion is applied only while neither bit of 0x80000080 is set.
		if(!hasFlag(0x80000080))
			applyMotion();
		switch(actionState)
		{
		case 30:
			readBox(1, Actor.boxA);
			GameCanvas.hero.readBox(1, Actor.boxB);
			if(Collision.rectsOverlap(Actor.boxA, Actor.boxB))
			{
				applyMovement();
				changeState(31);
				setAnimation(3);
			} else
			if(touchingGround)
			{
				changeState(31);
				setAnimation(3);
			} else
			if((posX >> 8) < Camera.cameraX - 40 || (posX >> 8) > Camera.cameraX + 128 + 40 || (posY >> 8) < Camera.cameraY - 40 || (posY >> 8) > Camera.cameraY + 160 + 40)
			{
				changeState(31);
				setAnimation(3);
			}
			break;

		case 31:
			// Animation flag 4 is the end condition for each state in these routines.
			if(animation.hasFlag(4))
				despawn(false);
			break;
		}
	}

	// spawn the linked actor when the animation ends, push the hero on contact
	private void updateSpawner()
	{
		if(hasFlag(0x40080000))
		{
			loadParams();
			timers[10] = getTableValue(0x4017);
			changeState(30);
			setAnimation(0);
			clearFlags(0x40080000);
			return;
		}
		if(!hasFlag(0x80000080))
			applyMotion();
		switch(actionState)
		{
		case 30:
			if(isAnimDone())
			{
				readBox(2, Actor.boxA);
				Actor actor = null;
				// A negative timers[10] means no link. The spawn point is the centre of box 2 in
				// fixed point, so a box from 10 to 20 gives (30 << 7) = 3840, which is 15 pixels.
				if(timers[10] >= 0)
					actor = Actor.createFromLink(timers[10], (Actor.boxA[0] + Actor.boxA[2]) << 7, (Actor.boxA[3] + Actor.boxA[1]) << 7, getFacing() == -1);
				if(actor != null)
				{
					actor.motionIndex = 100;
					actor.setAnimation(timers[5]);
					actor.timers[3] = -10;
				}
			}
			readBox(1, Actor.boxA);
			GameCanvas.hero.readBox(1, Actor.boxB);
			if(Collision.rectsOverlap(Actor.boxA, Actor.boxB))
			{
				applyMovement();
				changeState(31);
				setAnimation(2);
			}
			break;

		case 31:
			if(animation.hasFlag(4))
				despawn(true);
			break;
		}
	}

	// update this state and advance through the next sequence steps
	private void updateSequence()
	{
		if(hasFlag(0x40080000))
		{
			loadParams();
			changeState(30);
			setAnimation(0);
			clearFlags(0x40080000);
			return;
		}
		if(!hasFlag(0x80000080))
			applyMotion();
		switch(actionState)
		{
		case 30:
			if(animation.hasFlag(4))
			{
				changeState(31);
				setAnimation(1);
			}
			break;

		case 31:
			if(animation.hasFlag(4))
			{
				changeState(32);
				setAnimation(2);
			}
			break;

		case 32:
			readBox(1, Actor.boxA);
			GameCanvas.hero.readBox(1, Actor.boxB);
			if(Collision.rectsOverlap(Actor.boxA, Actor.boxB))
			{
				applyMovement();
				changeState(33);
				setAnimation(3);
			}
			// Contact and touchingGround are checked separately, so both can move the actor to
			// state 33 on the same update.
			if(touchingGround)
			{
				changeState(33);
				setAnimation(3);
			}
			break;

		case 33:
			if(animation.hasFlag(4))
				despawn(true);
			break;
		}
	}

	// wait until the hero enters the trigger area; despawn on wall touch
	private void updateTrigger()
	{
		if(hasFlag(0x40080000))
		{
			loadParams();
			changeState(30);
			setAnimation(0);
			clearFlags(0x40080000);
			return;
		}
		if(!hasFlag(0x80000080))
			applyMotion();
		switch(actionState)
		{
		case 30:
			readBox(1, Actor.boxA);
			GameCanvas.hero.readBox(1, Actor.boxB);
			if(Collision.rectsOverlap(Actor.boxA, Actor.boxB))
			{
				changeState(31);
				setAnimation(1);
				applyMovement();
			}
			break;

		case 31:
			if(animation.hasFlag(4))
			{
				changeState(33);
				setAnimation(2);
			}
			break;
		}
		// Checked after the switch in every state, including 33.
		if(touchingGround)
			despawn(true);
	}

	// push the hero on contact, then play out and despawn
	private void updateFollow()
	{
		if(hasFlag(0x40080000))
		{
			loadParams();
			changeState(30);
			setAnimation(0);
			clearFlags(0x40080000);
			return;
		}
		if(!hasFlag(0x80000080))
			applyMotion();
		switch(actionState)
		{
		case 30:
			readBox(1, Actor.boxA);
			GameCanvas.hero.readBox(1, Actor.boxB);
			if(Collision.rectsOverlap(Actor.boxA, Actor.boxB))
			{
				changeState(31);
				setAnimation(1);
				applyMovement();
			}
			break;

		case 31:
			if(animation.hasFlag(4))
			{
				changeState(33);
				setAnimation(2);
			}
			break;

		case 33:
			if(animation.hasFlag(4))
				despawn(true);
			break;
		}
	}

	// hold the hero when it lands on this actor while falling, then bounce it back up
	private void updateBouncer()
	{
		if(hasFlag(0x40080000))
		{
			loadParams();
			timers[8] = getTableValue(0x4017);
			timers[9] = getTableValue(0x4018);
			changeState(30);
			setAnimation(0);
			clearFlags(0x40080000);
			savedX = 0;
			savedY = 0;
			savedZ = 0;
			return;
		}
		if(!hasFlag(0x80000080))
			applyMotion();
		switch(actionState)
		{
		case 30:
			readBox(1, Actor.boxA);
			GameCanvas.hero.readBox(1, Actor.boxB);
			// Only triggers while the hero moves down by at least one whole pixel, which means
			// velY is 256 or more.
			if(Collision.rectsOverlap(Actor.boxA, Actor.boxB) && (GameCanvas.hero.velY >> 8) > 0)
			{
				applyMovement();
				changeState(31);
				setAnimation(1);
				saveHeroMotion();
			}
			break;

		case 31:
			if(animation.hasFlag(4))
			{
				changeState(33);
				setAnimation(2);
				restoreHeroMotion();
			}
			break;

		case 33:
			if(animation.hasFlag(4))
			{
				changeState(30);
				setAnimation(0);
			}
			break;
		}
	}

	// save and stop the hero's movement
	private void saveHeroMotion()
	{
		// Only whole pixels are kept, so the fractional part of each value is lost when it is
		// restored.
		savedX = GameCanvas.hero.velX >> 8;
		savedY = GameCanvas.hero.velY >> 8;
		savedZ = GameCanvas.hero.accelX >> 8;
		// The hero stays frozen until restoreHeroMotion clears this flag.
		GameCanvas.hero.skipPhysics = true;
		GameCanvas.hero.velX = 0;
		GameCanvas.hero.velY = 0;
		GameCanvas.hero.accelX = 0;
		GameCanvas.hero.accelY = 0;
	}

	// restore the movement values saved by saveHeroMotion, with the vertical speed reversed
	private void restoreHeroMotion()
	{
		// timers[8] scales the reversed vertical speed and defaults to 2, so a saved 3 gives velY
		// -1536.
		if(timers[8] > 0)
			GameCanvas.hero.velY = -timers[8] * (savedY << 8);
		else
			GameCanvas.hero.velY = -2 * (savedY << 8);
		GameCanvas.hero.velX = savedX << 8;
		GameCanvas.hero.accelX = savedZ << 8;
		GameCanvas.hero.accelY = 0;
		GameCanvas.hero.ignoreWallsTimer = timers[9];
		GameCanvas.hero.skipPhysics = false;
		savedX = 0;
		savedY = 0;
		savedZ = 0;
	}

	// for action 306, push the hero on contact and then go back to the first animation
	private void updateFade()
	{
		if(hasFlag(0x40080000))
		{
			loadParams();
			changeState(30);
			setAnimation(0);
			clearFlags(0x40080000);
			return;
		}
		if(!hasFlag(0x80000080))
			applyMotion();
		if(ActorTable.behaviorTypes[classId] == 306)
			switch(actionState)
			{
			case 30:
				readBox(1, Actor.boxA);
				GameCanvas.hero.readBox(1, Actor.boxB);
				if(Collision.rectsOverlap(Actor.boxA, Actor.boxB))
				{
					changeState(31);
					setAnimation(1);
					applyMovement();
				}
				break;

			case 31:
				if(animation.hasFlag(4))
				{
					changeState(32);
					setAnimation(0);
				}
				break;

			default:
				break;
			}
	}

	// push the hero on contact and despawn; also despawn on wall touch
	private void updateTimedExit()
	{
		if(hasFlag(0x40080000))
		{
			loadParams();
			timers[9] = getTableValue(0x4017);
			changeState(30);
			setAnimation(timers[5]);
			clearFlags(0x40080000);
			return;
		}
		if(!hasFlag(0x80000080))
			applyMotion();
		switch(actionState)
		{
		case 30:
			readBox(1, Actor.boxA);
			GameCanvas.hero.readBox(1, Actor.boxB);
			if(Collision.rectsOverlap(Actor.boxA, Actor.boxB))
			{
				// Contact and touchingGround can both call despawn on the same update.
				changeState(33);
				applyMovement();
				despawn(true);
			}
			if(touchingGround)
				despawn(true);
			break;
		}
	}

	// switch to the second animation while the hero is in state 4
	public final void updateIdle()
	{
		if(hasFlag(0x40080000))
		{
			setAnimation(0);
			clearFlags(0x40080000);
			return;
		}
		// Switches only at animation 0, and only once that animation has flag 4 set.
		if(GameCanvas.hero.actionState == 4 && actionIndex == 0)
			if(animation.hasFlag(4))
				setAnimation(1);
	}

	// push the hero on contact, then finish after a wall touch
	public final void updateRun()
	{
		if(hasFlag(0x40080000))
		{
			loadParams();
			changeState(30);
			setAnimation(0);
			clearFlags(0x40080000);
			return;
		}
		if(!hasFlag(0x80000080))
			applyMotion();
		switch(actionState)
		{
		case 30:
			readBox(1, Actor.boxA);
			GameCanvas.hero.readBox(1, Actor.boxB);
			if(Collision.rectsOverlap(Actor.boxA, Actor.boxB))
			{
				changeState(31);
				setAnimation(1);
				applyMovement();
			}
			break;

		case 31:
			if(animation.hasFlag(4))
			{
				changeState(32);
				setAnimation(2);
			}
			break;

		case 32:
			if(touchingGround)
			{
				changeState(33);
				setAnimation(3);
			}
			break;

		case 33:
			if(animation.hasFlag(4))
				despawn(true);
			break;
		}
	}

	// move toward the upper right of the screen and despawn on reaching it
	public final void flyToCorner()
	{
		stepSize = Collision.randomRange(8, 14);
		deltaX = (GameCanvas.hero.velX >> 8) + stepSize;
		// This is the number of steps left to reach 10 pixels left of the right edge, kept at 1 or
		// more so the division below is valid; camera 0, x 50 and a step of 10 give 7.
		stepCount = (Camera.cameraX + 128 - 10 - (posX >> 8)) / stepSize + 1;
		if(stepCount <= 0)
			stepCount = 1;
		deltaY = (Camera.cameraY + 40 - (posY >> 8)) / stepCount;
		posX += deltaX << 8;
		posY += deltaY << 8;
		// The actor keeps flying while it is left of that x and below cameraY + 30.
		if(posX >> 8 < Camera.cameraX + 128 - 10 && posY >> 8 > Camera.cameraY + 30)
			return;
		if(GameCanvas.hero.actionState == 4)
		{
			Hero.bonusCount += 100;
		}
		despawn(false);
	}

	// apply motion values from the action parameters to the hero and change its first attribute
	public final void applyMovement()
	{
		if(timers == null)
			return;
		int speed = 0;
		// The zone scales the horizontal push: full in 0, 3/4 in 1, 2, 5 and 6, half in 3 and 7,
		// none in 4 and 8. timers[1] = 4 gives 1024 at full and 768 at 3/4.
		switch(GameCanvas.hero.currentZone)
		{
		case 0:
			speed = timers[1] << 8;
			break;

		case 1:
		case 2:
		case 5:
		case 6:
			speed = timers[1] << 8;
			speed = speed * 3;
			speed /= 4;
			break;

		case 3:
		case 7:
			speed = timers[1] << 8;
			speed /= 2;
			break;

		case 4:
		case 8:
			speed = 0;
			break;

		default:
			speed = timers[1] << 8;
			break;
		}
		GameCanvas.hero.velX += speed;
		GameCanvas.hero.velY += timers[2] << 8;
		// Changes are skipped while the hero is hurt, unless they are positive; the result is then
		// clamped to the range 0 to attributes[1].
		if(GameCanvas.hero.hurtTimer == 0 || timers[3] > 0)
			GameCanvas.hero.attributes[0] += timers[3];
		// keep the attribute between 0 and its maximum
		if(GameCanvas.hero.attributes[0] > GameCanvas.hero.attributes[1])
		{
			GameCanvas.hero.attributes[0] = GameCanvas.hero.attributes[1];
			return;
		}
		if(GameCanvas.hero.attributes[0] < 0)
			GameCanvas.hero.attributes[0] = 0;
	}

	// load action parameters from the current actor table entry
	private void loadParams()
	{
		timers[0] = getTableValue(0x400f);
		timers[1] = getTableValue(0x4010);
		timers[2] = getTableValue(0x4011);
		timers[3] = getTableValue(0x4012);
		timers[4] = getTableValue(0x4013);
		timers[5] = getTableValue(0x4014);
		timers[6] = getTableValue(0x4015);
		timers[7] = getTableValue(0x4016);
		// A negative slot means none. Otherwise the slot, which must be below 33, is marked loaded
		// and its colour is applied.
		if(timers[7] >= 0)
		{
			if(loadedSlots[timers[7]] == -1)
			{
				loadedSlots[timers[7]] = 0;
			}
			tintColor = colorPalette[paletteIndex[timers[7]]];
		}
	}

	// mark every slot as unused
	public static final void resetSlots()
	{
		// -1 marks a slot as unused, and loadParams sets it to 0 when it is used.
		for(int i = 0; i < loadedSlots.length; i++)
			loadedSlots[i] = -1;

	}

	static
	{
		loadedSlots = new int[33];
	}
}
