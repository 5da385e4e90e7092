package unnamed;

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
    }

	/**
	 * Iterates over sprite list and draws them.
	 * Entries with a mode are drawn from the sprite sheet, the others as boxes or dots.
	 */
    public final boolean drawAll(ClipCanvas clip)
    {
        final int count = this.count;
        
        for (int i = 0; i < count; i++)
        {
            if (this.delays[i] <= 0)
            {
                if (this.modes[i] >= 0)
                {
                    this.sheet.setSequence(this.modes[i], 0);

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
                    this.sprite.set((int)this.posX[i], (int)this.posY[i], Dice.random(3) + 1, Dice.random(3) + 1);
                    clip.fillRect(this.sprite, this.frames[i]);
                }
                else
                {
                    //single pixel
                    int x = this.posX[i];
                    int y = this.posY[i];
                    if (clip.translated)
                    {
                        x += clip.offsetX;
                        y += clip.offsetY;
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
	 * @param repeats - number of times that particle is repeated
	 */
    public final void addSprites(int count, int startX, int startY, int targetX, int targetY, int duration, int speed, int frame, int type, int mode, int delay, int repeats)
    {
        if (count > 125 - this.count)
        {
            count = 125 - this.count;
        }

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
        this.addSprites(1, startX, startY, targetX, targetY, duration, speed, frame, type, mode, 0, 0);
    }
}
