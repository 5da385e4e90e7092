/*
 * Tracks one player's game state and draws the player's token. init resets the fields to
 * fresh-game values. load first calls init, then reads fields back in exactly the order save
 * writes them, so a field added to one must be added to the other at the same position. Money,
 * loans, career cards, share the wealth cards and life tiles change through small mutators that
 * keep linked lists and their counts consistent. draw runs a small state machine: mode 0 idles on
 * a random timer and plays sprites[0], setMode starts sprites[1] or sprites[2], and draw returns
 * to mode 0 when that animation finishes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Holds one player's save state: money and loans, a career card with the one it replaced, share
 * the wealth cards and life tiles, the pegs of the player, spouse and children, notices and three
 * sprite animations. init must run before save or draw, and loadSprites before any sprite size is
 * read.
 */
public final class Player3
{
	/**
	 * Recomputed by each save from the walker: the last waypoint's position once the walker has
	 * arrived, otherwise -1. load restores the saved value.
	 */
	int						lastEntryId;
	int						colour;
	int						id;
	ByteText				name;
	CareerCard				career;
	private CareerCard		previousCareer;
	StwCard					stwCards;
	int						money;

	int						loans;
	int						raises;
	private boolean			fromCollege;
	private boolean			previousFromCollege;
	ListNode				lifeTiles;
	int						lifeTileCount;
	/**
	 * Indexed by mode: entry 0 is the idle animation, and entries 1 and 2 are played through
	 * setMode.
	 */
	private FrameAnimation[]	sprites;
	HouseCard				house;
	int[]					pegs;
	int						pegCount;
	PathWalker				walker;
	boolean					computer;
	private int				mode;							// 0 = idle, otherwise index of the playing animation
	private Countdown		timer;
	private boolean			animating;
	int						luckyNumber;
	int						stwNumberCount;
	/**
	 * Four entries, sized in the constructor; neither save nor init touches them.
	 */
	int[]					stwNumbers;
	int						stwBet;
	boolean					retired;
	boolean					missTurn;
	boolean					sunk;
	/**
	 * init does not set this; here only save and load touch it, so it keeps whatever value it held
	 * when init runs.
	 */
	int						variant;
	/**
	 * Last node of attachments, so addAttachment appends without walking the list. init, load and
	 * addAttachment keep it in step with attachments.
	 */
	private Record			tailAttachment;
	Record					attachments;
	int						rankIndex;
	/**
	 * Loaded by setRank; draw reads it only while rankIndex is not -1.
	 */
	private SpriteImage		rankIcon;
	int						reason;

	//
	// constructor
	//

	public Player3()
	{
		sprites = new FrameAnimation[3];
		// Sixteen entries; -1 marks an unused entry after the first pegCount.
		pegs = new int[16];
		this.timer = new Countdown();
		this.stwNumbers = new int[4];
	}

	//
	// public methods
	//

	public final int getSpriteWidth()
	{
		// Width of one cell of a sheet cut into three columns: a 96-pixel-wide image gives 32.
		return sprites[0].frameAt(0).getWidth() / 3;
	}

	public final int getSpriteHeight()
	{
		// Height of one of three rows, the same cell height draw uses to cut frames.
		return sprites[0].frameAt(0).getHeight() / 3;
	}

	//
	// methods
	//

	final void init(int colour, ByteText name, int ownPeg, PathWalker walker, int id)
	{
		// -1 means no rank is shown, so draw skips the rank icon until setRank is called.
		this.rankIndex = -1;
		this.lastEntryId = -1;
		this.colour = colour;
		this.name = name;
		// Starting money equals the 10000 threshold wantsLuckyNumber checks.
		this.money = 10000;
		this.career = null;
		this.loans = 0;
		this.raises = 0;
		this.stwCards = null;
		this.lifeTiles = null;
		this.lifeTileCount = 0;
		// Entry 0 is seeded here, so pegCount starts at 1 and the next addPeg writes
		// index 1.
		this.pegs[0] = ownPeg;
		for (int i = 1; i < 16; i++)
		{
			this.pegs[i] = -1;
		}
		this.pegCount = 1;
		this.previousCareer = null;
		// Every player starts as computer-controlled; load overwrites this from the stream.
		this.computer = true;
		this.mode = 0;
		// Delay before the first idle animation is 3000 plus nextRandom() % 3000, which gives 3000
		// to 5999 when nextRandom is non-negative.
		this.timer.start(3000 + GameCanvas2.instance.nextRandom() % 3000);
		this.animating = false;
		this.walker = walker;
		walker.setPlayer(this);
		this.luckyNumber = -1;
		this.retired = false;
		this.missTurn = false;
		this.sunk = false;
		this.tailAttachment = null;
		this.attachments = null;
		this.id = id;
	}

	/**
	 * Writes a fixed sequence of ints and booleans through Serialization. Cards, career and house
	 * are stored as their slot numbers, and an absent one as -1, so load can rebuild them by id.
	 */
	final void save(ByteArrayOutputStream stream)
	{
		Serialization.writeInt(stream, this.id);
		Serialization.writeInt(stream, this.colour);
		Serialization.writeInt(stream, this.variant);
		if (this.career != null)
		{
			Serialization.writeInt(stream, this.career.slot);
		}
		else
		{
			Serialization.writeInt(stream, -1);
		}
		if (this.previousCareer != null)
		{
			Serialization.writeInt(stream, this.previousCareer.slot);
		}
		else
		{
			Serialization.writeInt(stream, -1);
		}
		// The count must come before the slots, so the list is walked twice: once to count and
		// once to write.
		int cardCount = 0;
		for (StwCard card = this.stwCards; card != null; card = (StwCard) card.next)
		{
			cardCount++;
		}
		Serialization.writeInt(stream, cardCount);
		for (StwCard card = this.stwCards; card != null; card = (StwCard) card.next)
		{
			Serialization.writeInt(stream, card.slot);
		}
		Serialization.writeInt(stream, this.money);
		Serialization.writeInt(stream, this.loans);
		Serialization.writeInt(stream, this.raises);
		Serialization.writeBoolean(stream, this.fromCollege);
		Serialization.writeBoolean(stream, this.previousFromCollege);
		// Unlike the cards, the tiles are not counted here; lifeTileCount is written as the length
		// without walking the list.
		Serialization.writeInt(stream, this.lifeTileCount);
		for (ListNode tile = this.lifeTiles; tile != null; tile = (ListNode) tile.next)
		{
			Serialization.writeInt(stream, tile.slot);
		}
		if (this.house != null)
		{
			Serialization.writeInt(stream, this.house.slot);
		}
		else
		{
			Serialization.writeInt(stream, -1);
		}
		// All 16 entries are written, including the -1 padding, so a save always holds 16 peg
		// values before pegCount.
		for (int i = 0; i < 16; i++)
		{
			Serialization.writeInt(stream, this.pegs[i]);
		}
		Serialization.writeInt(stream, this.pegCount);
		Serialization.writeBoolean(stream, this.computer);
		Serialization.writeInt(stream, this.luckyNumber);
		Serialization.writeBoolean(stream, this.retired);
		Serialization.writeBoolean(stream, this.missTurn);
		Serialization.writeBoolean(stream, this.sunk);
		// Refreshes lastEntryId as a side effect of saving, so the field reflects where the walker
		// stood at the last save.
		if (this.walker == null || !this.walker.isArrived())
		{
			this.lastEntryId = -1;
		}
		else
		{
			this.lastEntryId = this.walker.getLastWaypoint().position;
		}
		Serialization.writeInt(stream, this.lastEntryId);
		int attachmentCount = 0;
		for (Record attachment = this.attachments; attachment != null; attachment = attachment.next)
		{
			attachmentCount++;
		}
		Serialization.writeInt(stream, attachmentCount);
		// Each attachment is written as five ints in this order; load reads them back through
		// Record.readFrom.
		for (Record attachment = this.attachments; attachment != null; attachment = attachment.next)
		{
			Serialization.writeInt(stream, attachment.kind);
			Serialization.writeInt(stream, attachment.posX);
			Serialization.writeInt(stream, attachment.posY);
			Serialization.writeInt(stream, attachment.extra);
			Serialization.writeInt(stream, attachment.value);
		}
	}

	/**
	 * Reads fields in save's order and rebuilds the linked lists in their saved order. The name is
	 * not stored but chosen from the id, and an id outside -1 to 3 calls GameCore.fatal.
	 */
	final void load(ByteArrayInputStream stream, PathWalker walker)
	{
		this.id = Serialization.readInt(stream);
		this.colour = Serialization.readInt(stream);
		ByteText shape = null;
		// Id -1 leaves the name null; ids 0 to 3 each take their own text page.
		switch (this.id)
		{
		case -1:
			shape = null;
			break;
		case 0:
			int unusedVolume = 0;
			shape = TextRenderer.getPageByIndex(123, null);
			break;
		case 1:
			unusedVolume = 0;
			shape = TextRenderer.getPageByIndex(124, null);
			break;
		case 2:
			unusedVolume = 0;
			shape = TextRenderer.getPageByIndex(125, null);
			break;
		case 3:
			unusedVolume = 0;
			shape = TextRenderer.getPageByIndex(126, null);
			break;
		default:
			GameCore.fatal("error loading player!");
			break;
		}
		// init runs before the remaining reads, so it resets the fields they then restore. Because
		// it writes -1 into pegs 1..15, the stored pegs must be read afterwards.
		this.init(this.colour, shape, 0, walker, this.id);
		this.variant = Serialization.readInt(stream);
		int careerId;
		if ((careerId = Serialization.readInt(stream)) != -1)
		{
			this.career = CareerCard.create(careerId);
		}
		else
		{
			this.career = null;
		}
		int previousCareerId;
		if ((previousCareerId = Serialization.readInt(stream)) != -1)
		{
			this.previousCareer = CareerCard.create(previousCareerId);
		}
		else
		{
			this.previousCareer = null;
		}
		// Cards are linked at the tail, so the rebuilt list keeps the head-first order in which
		// save walked it.
		int cardCount = Serialization.readInt(stream);
		StwCard lastCard = null;
		for (int i = 0; i < cardCount; i++)
		{
			int cardType = Serialization.readInt(stream);
			if (i == 0)
			{
				this.stwCards = StwCard.create(cardType);
				lastCard = this.stwCards;
			}
			else
			{
				lastCard.next = StwCard.create(cardType);
				lastCard = (StwCard) lastCard.next;
			}
		}
		// Only closes the list when at least one card was read. With a count of 0, stwCards stays
		// null, as init left it.
		if (cardCount != 0)
		{
			lastCard.next = null;
		}
		this.money = Serialization.readInt(stream);
		this.loans = Serialization.readInt(stream);
		this.raises = Serialization.readInt(stream);
		this.fromCollege = Serialization.readBoolean(stream);
		this.previousFromCollege = Serialization.readBoolean(stream);
		this.lifeTileCount = Serialization.readInt(stream);
		// Each tile is linked at the tail, so the rebuilt list keeps the written order.
		ListNode lastEffect = null;
		for (int i = 0; i < this.lifeTileCount; i++)
		{
			int effectType = Serialization.readInt(stream);
			if (i == 0)
			{
				this.lifeTiles = new ListNode(effectType, null);
				lastEffect = this.lifeTiles;
			}
			else
			{
				lastEffect.next = new ListNode(effectType, null);
				lastEffect = lastEffect.next;
			}
		}
		int upgradeLevel;
		if ((upgradeLevel = Serialization.readInt(stream)) != -1)
		{
			// The house is rebuilt from its saved slot through HouseCard.forLevel.
			this.house = HouseCard.forLevel(upgradeLevel);
		}
		else
		{
			this.house = null;
		}
		for (int i = 0; i < 16; i++)
		{
			this.pegs[i] = Serialization.readInt(stream);
		}
		// pegCount comes from the stream rather than from counting the entries that are not -1.
		this.pegCount = Serialization.readInt(stream);
		this.computer = Serialization.readBoolean(stream);
		this.luckyNumber = Serialization.readInt(stream);
		this.retired = Serialization.readBoolean(stream);
		this.missTurn = Serialization.readBoolean(stream);
		this.sunk = Serialization.readBoolean(stream);
		this.lastEntryId = Serialization.readInt(stream);
		int attachmentCount;
		// With no attachments, both list ends are cleared and the method returns early, skipping
		// the tail setup below.
		if ((attachmentCount = Serialization.readInt(stream)) == 0)
		{
			this.attachments = null;
			this.tailAttachment = null;
			return;
		}
		this.attachments = new Record();
		this.attachments.readFrom(stream);
		Record currentRecord = this.attachments;
		// tailAttachment follows each appended record, so after the loop it points at the last one
		// and addAttachment can keep appending.
		this.tailAttachment = currentRecord;
		for (int i = 1; i < attachmentCount; i++)
		{
			currentRecord.next = new Record();
			currentRecord.next.readFrom(stream);
			currentRecord = currentRecord.next;
			this.tailAttachment = currentRecord;
		}
	}

	/**
	 * Pushes onto the head; lifeTileCount must move with every change to the list because save
	 * writes it as the list length.
	 */
	final void addLifeTile(ListNode tile)
	{
		tile.next = this.lifeTiles;
		this.lifeTiles = tile;
		this.lifeTileCount++;
	}

	/**
	 * Returns null on an empty list without changing lifeTileCount.
	 */
	final ListNode popLifeTile()
	{
		if (this.lifeTiles == null)
		{
			return null;
		}
		ListNode result = this.lifeTiles;
		this.lifeTiles = (ListNode) this.lifeTiles.next;
		this.lifeTileCount--;
		return result;
	}

	/**
	 * The outgoing career, if any, is kept as previousCareer along with its deck, so that
	 * returnCareer can push the old card instead of the new one.
	 */
	final void setCareer(CareerCard career, boolean fromCollege)
	{
		// When there is no current career, previousCareer keeps its earlier value while
		// previousFromCollege still takes the old fromCollege.
		this.previousFromCollege = this.fromCollege;
		this.fromCollege = fromCollege;
		if (this.career != null)
		{
			this.previousCareer = this.career;
		}
		this.career = career;
	}

	/**
	 * Sends one card to rightList if it came from the college deck, otherwise to leftList, and
	 * clears the raises. A previous career wins over the current one; if both are null, null is pushed.
	 */
	final void returnCareer(NodeList leftList, NodeList rightList)
	{
		this.raises = 0;
		CareerCard returned;
		boolean fromCollege;
		if (this.previousCareer != null)
		{
			returned = this.previousCareer;
			fromCollege = this.previousFromCollege;
		}
		else
		{
			returned = this.career;
			fromCollege = this.fromCollege;
		}
		if (fromCollege)
		{
			rightList.push(returned);
		}
		else
		{
			leftList.push(returned);
		}
		// career is left set and only previousCareer is cleared, so a second call pushes the
		// current career.
		this.previousCareer = null;
	}

	final int getSalary()
	{
		if (this.career == null)
		{
			return 0;
		}
		// Raises count only while a career is held; with no career the salary is 0 whatever the
		// raises.
		return this.career.salary + this.raises;
	}

	final int getTaxes()
	{
		if (this.career != null)
		{
			return this.career.taxes;
		}
		return 0;
	}

	final void addRaise()
	{
		if (this.career != null)
		{
			int currentSalary = this.career.salary + this.raises;
			// A maxSalary of -1 means no cap. Otherwise the step is skipped if it would pass the
			// cap: salary 30000, raises 0 and cap 35000 gives no raise.
			if (this.career.maxSalary == -1 || currentSalary + 10000 <= this.career.maxSalary)
			{
				this.raises += 10000;
			}
		}
	}

	final void buyHouse(HouseCard house)
	{
		this.house = house;
		// Needs a non-null house; its price is charged at once through addMoney.
		addMoney(-this.house.price);
	}

	final void sellHouse()
	{
		// The sale is credited through addMoney, and the card goes back on the engine's houses
		// list; the house field itself is not changed here.
		if (this.house != null)
		{
			addMoney(this.house.salePrice);
			GameCanvas2.instance.getEngine().houses.push(this.house);
		}
	}

	/**
	 * Negative money is covered by loans of 20000, each raising loans by one. From 5000, adding
	 * -30000 gives -25000, then -5000, then 15000, with loans up by 2.
	 */
	final void addMoney(int amount)
	{
		this.money += amount;
		// Whenever the balance started negative, the loop ends with money between 0 and 19999.
		while (this.money < 0)
		{
			++this.loans;
			this.money += 20000;
		}
	}

	final void addPeg(int value)
	{
		// No bounds check; a seventeenth value (pegCount 16) throws
		// ArrayIndexOutOfBoundsException.
		this.pegs[this.pegCount] = value;
		++this.pegCount;
	}

	final void loadSprites(ImageCache cache, String spriteName, int type)
	{
		// All three animations take the same image, spriteName plus ".png", and pick cells of it
		// by loop frame index. draw maps index f to column f % 3 and row f / 3.
		LazyString lazyString = new LazyString();
		this.sprites[0] = new FrameAnimation();
		this.sprites[0].start(200);
		this.sprites[1] = new FrameAnimation();
		this.sprites[1].start(200);
		this.sprites[2] = new FrameAnimation();
		this.sprites[2].start(200);
		lazyString.setText(spriteName);
		this.sprites[0].addFrame(cache.getImage(lazyString.toNativeString() + ".png"));
		// Idle runs cells 0, 1, 2 and then goes back and forth over cells 1 and 2 of the top row.
		this.sprites[0].addLoopFrame(0);
		this.sprites[0].addLoopFrame(1);
		this.sprites[0].addLoopFrame(2);
		this.sprites[0].addLoopFrame(1);
		this.sprites[0].addLoopFrame(2);
		this.sprites[0].addLoopFrame(1);
		this.sprites[1].addFrame(cache.getImage(lazyString.toNativeString() + ".png"));
		// Cells 4 and 5 are the middle and right cells of the second row.
		this.sprites[1].addLoopFrame(4);
		this.sprites[1].addLoopFrame(5);
		this.sprites[2].addFrame(cache.getImage(lazyString.toNativeString() + ".png"));
		// Type 0 plays cells 6, 7 and 8 once; any other type repeats 6, 7, 6, 8 three times,
		// twelve frames in all.
		if (type == 0)
		{
			this.sprites[2].addLoopFrame(6);
			this.sprites[2].addLoopFrame(7);
			this.sprites[2].addLoopFrame(8);
		}
		else
		{
			for (int i = 0; i < 3; i++)
			{
				this.sprites[2].addLoopFrame(6);
				this.sprites[2].addLoopFrame(7);
				this.sprites[2].addLoopFrame(6);
				this.sprites[2].addLoopFrame(8);
			}
		}
	}

	final void draw(Painter g, int x, int y, boolean focused, boolean drawFrame)
	{
		this.draw(g, x, y, focused, drawFrame, false);
	}

	final void draw(Painter g, int x, int y, boolean focused, boolean drawFrame, boolean paused)
	{
		// The resting frame spans frameWidth + 4 by frameHeight + 5, the same size getPaddedWidth
		// and getPaddedHeight return.
		if (focused)
		{
			int frameWidth = this.sprites[0].frameAt(0).getWidth() / 3;
			int frameHeight = this.sprites[0].frameAt(0).getHeight() / 3;
			if (this.mode != 0 && !paused)
			{
				// Colours 0 to 3 each set a frame colour; any other colour leaves the painter's
				// current colour in place.
				switch (this.colour)
				{
				case 0:
					g.setColor(Painter.rgb(245, 0, 31));
					break;
				case 1:
					g.setColor(Painter.rgb(255, 218, 48));
					break;
				case 2:
					g.setColor(Painter.rgb(0, 125, 228));
					break;
				case 3:
					g.setColor(Painter.rgb(0, 255, 0));
					break;
				}
				// This frame reaches from x - 2 to x + 5 + frameWidth and from y - 2 to y +
				// frameHeight + 6, so it overhangs the padded size the resting frame fills.
				g.drawLine(x, y + 1 - 3, x + frameWidth + 4, y + 1 - 3);
				g.fillRect(x - 2, y + 1 - 2, frameWidth + 8, 3);
				g.fillRect(x - 2, y + 1 + 1, 4, frameHeight);
				g.fillRect(x + 2 + frameWidth, y + 1 + 1, 4, frameHeight);
				g.fillRect(x - 2, y + 1 + frameHeight + 1, frameWidth + 8, 3);
				g.drawLine(x, y + 1 + frameHeight + 4, x + frameWidth + 4, y + 1 + frameHeight + 4);
				// Colour 0 draws the dark edge pixels and the line under the frame.
				g.setColor(0);
				g.drawLine(x - 2, y + 1 + frameHeight + 4, x - 1, y + 1 + frameHeight + 4);
				g.drawLine(x + 4 + frameWidth, y + 1 + frameHeight + 4, x + 5 + frameWidth, y + 1 + frameHeight + 4);
				g.drawLine(x, y + 1 + frameHeight + 5, x + 4 + frameWidth, y + 1 + frameHeight + 5);
			}
			else
			{
				switch (this.colour)
				{
				case 0:
					g.setColor(Painter.rgb(245, 0, 31));
					break;
				case 1:
					g.setColor(Painter.rgb(255, 218, 48));
					break;
				case 2:
					g.setColor(Painter.rgb(0, 125, 228));
					break;
				case 3:
					g.setColor(Painter.rgb(0, 255, 0));
					break;
				}
				g.drawLine(x + 1, y, x + 2 + frameWidth, y);
				g.drawLine(x, y + 1, x + 3 + frameWidth, y + 1);
				g.fillRect(x, y + 2, 2, frameHeight);
				g.fillRect(x + 2 + frameWidth, y + 2, 2, frameHeight);
				g.drawLine(x, y + 2 + frameHeight, x + 3 + frameWidth, y + 2 + frameHeight);
				g.drawLine(x + 1, y + 3 + frameHeight, x + 2 + frameWidth, y + 3 + frameHeight);
				// Colour 0 adds corner pixels and a bottom line in black under the frame.
				g.setColor(0);
				g.fillRect(x, y + 3 + frameHeight, 1, 1);
				g.fillRect(x + 3 + frameWidth, y + 3 + frameHeight, 1, 1);
				g.drawLine(x + 1, y + 4 + frameHeight, x + 2 + frameWidth, y + 4 + frameHeight);
			}
		}
		// The sprite is drawn inside the frame, 2 pixels in from its corner.
		x += 2;
		y += 2;
		switch (this.mode)
		{
		case 0:
			// Before the timer expires only cell 0 is drawn. Once it expires, sprites[0] is played
			// through once, and when it finishes the timer restarts with a new random delay.
			if (this.timer.isExpired())
			{
				if (!this.animating)
				{
					this.sprites[0].play();
					this.animating = true;
				}
				if (this.sprites[0].isFinished())
				{
					this.timer.start(3000 + GameCanvas2.instance.nextRandom() % 3000);
					this.animating = false;
					this.sprites[0].frameAt(0).drawRegion(g, x, y, 0, 0, this.sprites[0].frameAt(0).getWidth() / 3, this.sprites[0].frameAt(0).getHeight() / 3);
				}
				else
				{
					// Frame f is cut from column f % 3 and row f / 3: frame 5 of a 96 by 96 sheet
					// is the 32 by 32 cell at 64, 32.
					this.sprites[0].frameAt(0).drawRegion(g, x, y, this.sprites[0].getFrame() % 3 * this.sprites[0].frameAt(0).getWidth() / 3, this.sprites[0].getFrame() / 3 * this.sprites[0].frameAt(0).getHeight() / 3, this.sprites[0].frameAt(0).getWidth() / 3, this.sprites[0].frameAt(0).getHeight() / 3);
				}
			}
			else
			{
				this.sprites[0].frameAt(0).drawRegion(g, x, y, 0, 0, this.sprites[0].frameAt(0).getWidth() / 3, this.sprites[0].frameAt(0).getHeight() / 3);
			}
			break;
		case 1:
		case 2:
			this.sprites[this.mode].frameAt(0).drawRegion(g, x, y, this.sprites[this.mode].getFrame() % 3 * this.sprites[0].frameAt(0).getWidth() / 3, this.sprites[this.mode].getFrame() / 3 * this.sprites[0].frameAt(0).getHeight() / 3, this.sprites[this.mode].frameAt(0).getWidth() / 3, this.sprites[this.mode].frameAt(0).getHeight() / 3);
			// When the played animation ends, draw itself returns to idle and restarts the idle
			// timer; setMode never sets mode 0.
			if (this.sprites[this.mode].isFinished())
			{
				this.mode = 0;
				this.timer.start(3000 + GameCanvas2.instance.nextRandom() % 3000);
			}
			break;
		}
		if (this.rankIndex != -1 && drawFrame)
		{
			// The rank sheet holds four cells side by side, and rankIndex picks one, centred on
			// the sprite corner. With an 80 by 20 sheet, the 20-pixel cell is drawn at x - 10, y -
			// 10.
			int rankX = x - this.rankIcon.getWidth() / 2 / 4;
			int rankY = y - this.rankIcon.getHeight() / 2;
			this.rankIcon.drawRegion(g, rankX, rankY, this.rankIndex * this.rankIcon.getWidth() / 4, 0, this.rankIcon.getWidth() / 4, this.rankIcon.getHeight());
		}
	}

	final void setMode(int mode)
	{
		// Mode 0 is ignored, and mode indexes sprites, so only 1 and 2 start an animation.
		if (mode != 0)
		{
			this.mode = mode;
			this.sprites[mode].play();
		}
	}

	final void addStwCard(StwCard card)
	{
		if (card != null)
		{
			card.next = this.stwCards;
			this.stwCards = card;
		}
	}

	final boolean hasStwCard(int cardType)
	{
		for (StwCard card = this.stwCards; card != null; card = (StwCard) card.next)
		{
			// Asking for type 5 also matches a card in slot 3 or 4.
			if (card.slot == cardType || (cardType == 5 && (card.slot == 3 || card.slot == 4)))
			{
				return true;
			}
		}
		return false;
	}

	final void removeStwCard(int cardType)
	{
		// Removes only the first card whose slot equals cardType exactly, without the type 5 alias
		// that hasStwCard applies. An absent type leaves the list unchanged.
		StwCard prev = null;
		StwCard current = this.stwCards;
		while (current != null)
		{
			if (current.slot == cardType)
			{
				if (current == this.stwCards)
				{
					this.stwCards = (StwCard) current.next;
				}
				else
				{
					prev.next = current.next;
				}
				break;
			}
			prev = current;
			current = (StwCard) current.next;
		}
	}

	final boolean wantsLuckyNumber()
	{
		if (this.hasLuckyNumber())
		{
			return false;
		}
		if (this.retired)
		{
			return false;
		}
		if (this.money < 10000)
		{
			return false;
		}
		// For an eligible player, about one call in ten returns true.
		if (GameCanvas2.instance.nextRandom() % 100 < 10)
		{
			return true;
		}
		return false;
	}

	final int getPaddedWidth()
	{
		return this.sprites[0].frameAt(0).getWidth() / 3 + 4;
	}

	final int getPaddedHeight()
	{
		return this.sprites[0].frameAt(0).getHeight() / 3 + 5;
	}

	final int getLoanCost()
	{
		return 25000 * this.loans;
	}

	final boolean hasLuckyNumber()
	{
		if (this.luckyNumber != -1)
		{
			return true;
		}
		return false;
	}

	final void retire(int reason)
	{
		// canBattle reads reason, and a value of 1 blocks battles.
		this.retired = true;
		this.reason = reason;
	}

	/**
	 * Needs at least one life tile, and a retired player whose reason is 1 is excluded.
	 */
	final boolean canBattle()
	{
		if (this.lifeTileCount == 0)
		{
			return false;
		}
		if (this.retired)
		{
			if (this.reason == 1)
			{
				return false;
			}
		}
		return true;
	}

	static void appendLabel(LazyString out, int waySide, boolean includeSharing, boolean showWay)
	{
		// Overwrites out rather than appending to it. waySide 0 to 3 picks a text item, then a
		// colon follows when showWay is set and a space when includeSharing is set, in that order.
		LazyString wayLabel = null;
		switch (waySide)
		{
		case 0:
			wayLabel = ItemFactory.createItem(342);
			break;
		case 1:
			wayLabel = ItemFactory.createItem(343);
			break;
		case 2:
			wayLabel = ItemFactory.createItem(345);
			break;
		case 3:
			wayLabel = ItemFactory.createItem(344);
			break;
		}
		out.setFromString(wayLabel);
		if (showWay)
		{
			out.appendString(":");
		}
		if (includeSharing)
		{
			out.appendString(" ");
		}
	}

	final void addAttachment(Record attachment)
	{
		// Appends at the tail in constant time. The record's own next is cleared, so anything
		// linked after it is not carried into this list.
		if (this.attachments != null)
		{
			this.tailAttachment.next = attachment;
			attachment.next = null;
			this.tailAttachment = attachment;
		}
		else
		{
			this.attachments = attachment;
			attachment.next = null;
			this.tailAttachment = attachment;
		}
	}

	final void setRank(int rank)
	{
		this.rankIndex = rank;
		// The icon is fetched from the image manager on every call.
		this.rankIcon = (GameCanvas2.instance.imageMgr.getImage("rank_places.png"));
	}

	final int countChildren()
	{
		int result = 0;
		// Counting starts at index 2 and stops at the first -1: the values a, b, c, d and then -1
		// give 2.
		for (int i = 2; i < 16; i++)
		{
			if (this.pegs[i] == -1)
			{
				break;
			}
			++result;
		}
		return result;
	}
}
