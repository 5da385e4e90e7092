package unnamed;

/**
 * Parallel arrays with a fixed capacity of 125. Only slots 0 to count-1 are live, and all arrays
 * share the same index.
 */
public final class SpriteList 
{
    int count;
    
    byte types[] = new byte[125];
        
    short originX[] = new short[125];
    short targetX[] = new short[125];
    short posX[] = new short[125];
    
    short originY[] = new short[125];
    short targetY[] = new short[125];
    short posY[] = new short[125];
    
    int durations[] = new int[125];
    
    int speeds[] = new int[125];
    
    int frames[] = new int[125];
    
    short startFrame[] = new short[125];
    short endFrame[] = new short[125];
    
    short delays[] = new short[125];
    short repeats[] = new short[125];
    
    byte modes[] = new byte[125];
    
    Rect sprite;
    Sprite sheet;

    public SpriteList(MonopolyCanvas owner)
    {
        this.count = 0;
        this.sprite = new Rect();
    }

    /**
     * Moves the particles on by dt milliseconds: a delay counts down first, then the particle
     * travels from origin to target over endFrame milliseconds, stays there for its repeats
     * milliseconds and then leaves the list.
     */
    public final void update(int dt)
    {
        for (int i = 0; i < this.count; i++)
        {
            int time = dt;
            if (this.delays[i] > 0)
            {
                // The delay is used up first, and any overshoot carries into the movement. For
                // example, delay 10 with dt 25 leaves delay -15, so the particle moves for 15 ms.
                this.delays[i] -= time;
                if (this.delays[i] > 0)
                {
                    continue;
                }
                time = -this.delays[i];
                this.delays[i] = 0;
            }
            // startFrame holds the elapsed travel time in ms and endFrame the total travel time.
            int elapsed = this.startFrame[i] + time;
            if (elapsed >= this.endFrame[i])
            {
                // Time past arrival is taken from repeats. For example, endFrame 300 and elapsed
                // 320 reduce repeats by 20.
                this.repeats[i] -= elapsed - this.endFrame[i];
                if (this.repeats[i] <= 0)
                {
                    // remove moves the last entry into slot i, so i is decremented to process that
                    // entry on the next iteration.
                    remove(i--);
                    continue;
                }
                elapsed = this.endFrame[i];
            }
            this.startFrame[i] = (short)elapsed;
            int span = this.endFrame[i];
            // Linear interpolation. Origin 10, target 110, endFrame 200 and elapsed 50 give 10 +
            // 100 * 50 / 200 = 35. endFrame is at least 1 because addSprites rejects a frame below
            // 1.
            this.posX[i] = (short)(this.originX[i] + (this.targetX[i] - this.originX[i]) * elapsed / span);
            this.posY[i] = (short)(this.originY[i] + (this.targetY[i] - this.originY[i]) * elapsed / span);
        }
    }

    /** Moves the last entry into slot i. */
    private void remove(int i)
    {
        // Entry order is not kept. The last entry fills the gap.
        int last = --this.count;
        this.types[i] = this.types[last];
        this.originX[i] = this.originX[last];
        this.targetX[i] = this.targetX[last];
        this.posX[i] = this.posX[last];
        this.originY[i] = this.originY[last];
        this.targetY[i] = this.targetY[last];
        this.posY[i] = this.posY[last];
        this.durations[i] = this.durations[last];
        this.speeds[i] = this.speeds[last];
        this.frames[i] = this.frames[last];
        this.startFrame[i] = this.startFrame[last];
        this.endFrame[i] = this.endFrame[last];
        this.delays[i] = this.delays[last];
        this.repeats[i] = this.repeats[last];
        this.modes[i] = this.modes[last];
    }

	/**
	 * Iterates over sprite list and draws them.
	 * Entries with a mode are drawn from the sprite sheet, the others as boxes or dots.
	 */
    public final boolean drawAll(ClipCanvas clip)
    {
        // Uses a local copy of count for the loop bound.
        final int count = this.count;
        
        for (int i = 0; i < count; i++)
        {
            if (this.delays[i] <= 0)
            {
                if (this.modes[i] >= 0)
                {
                    this.sheet.setSequence(this.modes[i], 0);

                    // Type 8 sets the sheet time so its sequence lines up with the travel time
                    // still left. For example, remaining 500 with 200 ms still to go gives time
                    // 300.
                    if (this.types[i] == 8)
                    {
                        if ((int)this.endFrame[i] - this.startFrame[i] <= this.sheet.getRemaining())
                        {
                            this.sheet.setTime(this.sheet.getRemaining() - ((int)this.endFrame[i] - this.startFrame[i]));
                        }
                        else
                        {
                            this.sheet.setTime(0);
                        }
                    }
                    else
                    {
                        this.sheet.setTime((int)this.startFrame[i]);
                    }

                    this.sheet.draw(clip, (int)this.posX[i] - (this.sheet.getWidth() >> 1), (int)this.posY[i] - (this.sheet.getHeight() >> 1));
                }
                else if (this.types[i] == 7)
                {
                    // Type 7 draws a box of random size, 1 to 3 pixels per side, on every draw.
                    // frames[i] holds the duration argument from addSprites and is used as the
                    // colour.
                    this.sprite.set((int)this.posX[i], (int)this.posY[i], Rng.randomInt(3) + 1, Rng.randomInt(3) + 1);
                    clip.fillRect(this.sprite, this.frames[i]);
                }
                else
                {
                    //single pixel
                    int x = this.posX[i];
                    int y = this.posY[i];
                    // The pixel goes straight to the Graphics, so the clip origin has to be added
                    // by hand.
                    if (clip.hasOrigin)
                    {
                        x += clip.originX;
                        y += clip.originY;
                    }
                    clip.setColor(this.frames[i]);
                    clip.graphics.drawLine(x, y, x, y);
                }
            }
        }
        
        if( count > 0)
        	return true;
        else
        	return false;
    }

	/**
	 * Adds multiple sprites to the sprite list for further processing.
	 *
	 * @param count - number of sprites to add
	 * @param startX -  starting x of particle
	 * @param startY - starting y of particle
	 * @param targetX - target x of particle
	 * @param targetY - target y of particle
	 * @param duration - duration of sprite move action
	 * @param speed - speed of sprite movement
	 * @param frame - last sprite frame
	 * @param type - type of sprite being added
	 * @param mode - sprite sheet sequence to use, negative for none
	 * @param delay - time before particle is added
	 * @param repeats - milliseconds the particle stays at its target
	 */
    public final void addSprites(int count, int startX, int startY, int targetX, int targetY, int duration, int speed, int frame, int type, int mode, int delay, int repeats)
    {
        // Clamps to the free slots. When the list is full, nothing is added.
        if (count > 125 - this.count)
        {
            count = 125 - this.count;
        }

        // frame becomes endFrame, the divisor in update, so a value below 1 adds nothing.
        if (frame < 1)
        {
            return;
        }

        for (int i = 0; i < count; i++)
        {
            this.types[this.count] = (byte)type;
            
            this.originX[this.count] = (short)startX;
            this.targetX[this.count] = (short)targetX;
            this.posX[this.count] = (short)startX;
            
            this.originY[this.count] = (short)startY;
            this.targetY[this.count] = (short)targetY;
            this.posY[this.count] = (short)startY;
            
            this.durations[this.count] = duration;
            
            this.speeds[this.count] = speed;
            
            // frames stores the duration argument, which drawAll passes as a colour.
            this.frames[this.count] = duration;
            this.startFrame[this.count] = 0;
            this.endFrame[this.count] = (short)frame;
            
            this.delays[this.count] = (short)delay;
            this.repeats[this.count] = (short)repeats;
            
            this.modes[this.count] = (byte)mode;
            
            this.count++;
        }
    }
    
	/**
	 *  adds a single sprite to the list
	 */
    public final void addSprite(int count, int startX, int startY, int targetX, int targetY, int duration, int speed, int frame, int type, int mode)
    {
        // The count argument is ignored and exactly one sprite is added. With repeats 0, it is
        // removed on the update that reaches its target.
        this.addSprites(1, startX, startY, targetX, targetY, duration, speed, frame, type, mode, 0, 0);
    }
}
