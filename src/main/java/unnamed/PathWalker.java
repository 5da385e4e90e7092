/*
 * Moves a walker along a path of up to 16 waypoints in fixed-point coordinates, turning its facing
 * from one waypoint's facing to the next, and draws it with a smoke effect and six coloured pegs.
 * load and setPlayer prepare the sprites and peg colours, addWaypoint builds the path and sums its
 * length, start sets up the first leg, and each advance call moves the position a bounded step
 * toward the current waypoint. state is 0 before start or beginPath, 1 while moving, 2 when halted
 * after a waypoint with opcode 7 or 8 until beginPath resumes it, and 3 once the last waypoint is
 * reached. render reads the position and facing and draws from static tables that hold entries for
 * 16 facings.
 */
package unnamed;

final class PathWalker
{
    /**
     * render uses this as the peg offset table. It holds 12 values per facing, one x, y pair for
     * each of the six peg indexes, measured from the walker's draw position.
     */
    private static final int[] stepTicks = {14, 9, 17, 12, 12, 11, 15, 14, 9, 13, 12, 16, 14, 9, 15, 12, 11, 10, 12, 13, 8, 11, 9, 14, 15, 9, 15, 12, 11, 9, 11, 12, 7, 9, 7, 12, 16, 9, 14, 12, 12, 8, 10, 11, 9, 6, 7, 9, 15, 9, 12, 11, 13, 7, 10, 9, 11, 5, 8, 7, 17, 8, 13, 10, 15, 5, 11, 7, 14, 3, 10, 5, 18, 9, 13, 9, 18, 6, 13, 6, 18, 3, 13, 3, 19, 10, 15, 9, 20, 7, 16, 6, 21, 4, 17, 3, 19, 11, 16, 8, 21, 9, 18, 6, 23, 7, 20, 4, 18, 11, 17, 8, 21, 10, 20, 7, 24, 9, 23, 6, 16, 12, 16, 9, 20, 12, 20, 9, 24, 12, 24, 9, 16, 12, 16, 9, 19, 13, 19, 10, 22, 14, 22, 11, 14, 12, 17, 10, 17, 14, 20, 12, 20, 16, 23, 14, 14, 12, 17, 10, 16, 14, 19, 12, 17, 17, 21, 15, 14, 11, 18, 11, 14, 13, 18, 13, 14, 16, 18, 16, 14, 11, 17, 11, 13, 13, 16, 14, 11, 16, 14, 17};
    private static final int[] stepOffsets = {11, 10, 14, 13, 9, 13, 12, 16, 7, 16, 10, 19, 11, 9, 13, 12, 8, 11, 10, 14, 5, 14, 7, 17, 12, 9, 12, 12, 9, 10, 9, 13, 5, 11, 5, 14, 13, 7, 12, 10, 10, 7, 9, 10, 7, 7, 6, 10, 13, 7, 11, 10, 11, 6, 9, 9, 9, 5, 7, 8, 14, 7, 11, 8, 13, 6, 10, 7, 12, 5, 9, 6, 16, 8, 12, 8, 16, 6, 12, 6, 16, 4, 12, 4, 17, 9, 14, 8, 18, 7, 15, 6, 19, 5, 16, 4, 19, 8, 16, 6, 21, 7, 18, 5, 23, 6, 20, 4, 18, 9, 16, 6, 21, 9, 19, 6, 24, 9, 22, 6, 18, 10, 17, 7, 21, 11, 20, 8, 24, 11, 23, 8, 17, 12, 19, 10, 20, 13, 22, 11, 23, 15, 25, 13, 15, 12, 17, 11, 18, 14, 20, 13, 21, 17, 23, 16, 14, 12, 17, 10, 16, 15, 19, 13, 17, 18, 20, 17, 13, 11, 17, 11, 13, 14, 17, 14, 13, 18, 17, 18, 12, 10, 16, 11, 11, 14, 15, 15, 10, 18, 14, 19};
    private static final int[] stepCounts = {13, 7, 15, 9, 11, 9, 13, 11, 9, 11, 11, 13, 14, 6, 15, 9, 11, 7, 12, 10, 8, 9, 9, 12, 13, 6, 13, 10, 10, 6, 10, 10, 7, 7, 7, 11, 14, 6, 13, 9, 12, 5, 11, 8, 9, 4, 8, 7, 15, 7, 12, 9, 13, 5, 10, 7, 11, 3, 8, 5, 15, 6, 12, 7, 14, 4, 11, 5, 13, 2, 10, 3, 16, 7, 12, 7, 16, 5, 12, 5, 16, 2, 12, 2, 17, 7, 14, 6, 18, 5, 15, 4, 19, 3, 16, 2, 18, 8, 15, 6, 19, 6, 16, 4, 21, 5, 18, 3, 16, 9, 14, 6, 19, 8, 17, 5, 22, 7, 20, 4, 15, 10, 15, 6, 18, 9, 18, 5, 21, 10, 21, 6, 14, 10, 15, 6, 17, 11, 18, 7, 20, 12, 21, 8, 14, 10, 16, 7, 16, 11, 18, 8, 18, 13, 20, 10, 12, 9, 16, 7, 13, 11, 17, 9, 15, 14, 19, 12, 12, 7, 17, 7, 12, 10, 17, 10, 12, 13, 17, 13, 12, 8, 16, 9, 11, 10, 15, 11, 10, 12, 14, 13};
    /**
     * Six entries per facing: each names the peg index drawn in each slot, and so sets the order
     * in which the pegs are drawn.
     */
    private static final int[] spriteFrameMap = {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 2, 4, 1, 3, 5, 4, 2, 0, 5, 3, 1, 4, 5, 2, 3, 0, 1, 4, 5, 2, 3, 0, 1, 5, 4, 3, 2, 1, 0, 5, 4, 3, 2, 1, 0, 5, 4, 3, 2, 1, 0, 5, 4, 3, 2, 1, 0, 1, 0, 3, 2, 5, 4, 1, 0, 3, 2, 5, 4, 1, 0, 3, 2, 5, 4, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5};
    /**
     * One x, y pair per facing, giving the smoke's offset from the walker's draw position.
     */
    private static final int[] tileCoords = {2, 17, 1, 14, 1, 7, 3, 3, 5, 1, 9, 1, 17, 1, 22, 1, 27, 3, 28, 6, 29, 12, 28, 16, 23, 18, 18, 20, 12, 20, 8, 18};
    /**
     * Static initializers run in textual order, so the static block at the end of the class
     * replaces this array. getPositionWithOffset reads the replacing values as one x, y pair per
     * facing.
     */
    private static int[] personOffsets = {15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13, 15, 13};

    /**
     * Scratch vector for each movement step. It ends the step holding the new position, which is
     * then copied into segmentStart.
     */
    private Vec2 cursorPos = new Vec2();
    private Vec2 targetPos = new Vec2();
    private int state;
    /**
     * start sets this to (toFixed(60), 0). Each tick, advance replaces it with the
     * Scaler.scalePerMille blend of itself and ctrlPointB.
     */
    private Vec2 ctrlPointA = new Vec2();
    /**
     * The walker's current position in fixed point. advance moves it each tick, snapTo places it
     * on a waypoint, fillPosition reads it for drawing, and addWaypoint measures the first leg
     * from it.
     */
    private Vec2 segmentStart = new Vec2();
    private Vec2 ctrlPointB = new Vec2();
    /**
     * A copy of the position taken at start, used as the origin of the first leg when progress is
     * measured.
     */
    private Vec2 startPos = new Vec2();
    /**
     * Set true by start. It clears once more than slowdownStart of the path is covered, and only
     * after that does advance check for reaching totalLength.
     */
    private boolean finishing;
    /**
     * The sum of the fixed-point leg lengths built by addWaypoint, from the first leg's origin
     * through each waypoint in turn.
     */
    private int totalLength;
    private int slowdownStart;
    /**
     * The lengths of completed legs; adding segmentProgress gives the distance covered so far.
     */
    private int distanceTravelled;
    private int segmentLength;
    private int segmentProgress;
    private Instruction[] waypoints = new Instruction[16];
    private int waypointIndex;
    private int waypointCount;
    private Instruction lastWaypoint;
    /**
     * The current facing index, in 0..facingSteps-1; it indexes walkFrames and each per-facing
     * table.
     */
    private int facing;
    private int fromFacing;
    private int toFacing;
    /**
     * The number of facings the turn interpolation wraps over: 8, or 16 after setFastMode.
     */
    private int facingSteps;
    private boolean pathClosed;
    private boolean arrived;
    private SpriteImage[] walkFrames;
    private SpriteImage[] idleFrames;
    private SpriteImage[] actionFrames;
    private FrameSequence walkAnim;
    private FrameSequence idleAnim;
    private FrameSequence effectAnim;
    private int[] frameMap;
    private int[] offsetTable;
    private Player3 player;
    private boolean walkAnimActive;
    private boolean idleAnimActive;
    private boolean effectActive;
    private int effectX;
    private int effectY;
    private boolean effectPlaced;
    private boolean animated;
    /**
     * Measured from personBlue.png in load, so that each peg is placed by its bottom centre.
     */
    private int spriteHalfWidth;
    private int spriteHeight;

    PathWalker()
    {
        walkAnim = new FrameSequence();
        idleAnim = new FrameSequence();
        effectAnim = new FrameSequence();

        state = 0;
        waypointIndex = 0;
        facingSteps = 8;
        waypointCount = 0;
        totalLength = 0;
        pathClosed = false;
        arrived = false;
    }

    /**
     * Acts only in state 1. Each call measures how far the walker is along the current leg,
     * handles the end of the path or the arrival at a waypoint, then moves up to one fixed-size
     * step toward the current waypoint and eases the facing.
     */
    final void advance(int ticks)
    {
        if (state == 1)
        {
            Vec2 origin = new Vec2();
            if (this.waypointIndex == 0)
            {
                origin.copyFrom(this.startPos);
            }
            else
            {
                origin.set(MathUtil.toFixed(this.waypoints[this.waypointIndex - 1].x),
                           MathUtil.toFixed(this.waypoints[this.waypointIndex - 1].y));
            }

            // Progress is the straight-line distance from the leg's origin to the current
            // position, measured afresh on each call.
            this.segmentProgress = distanceAlong(this.segmentStart, origin);

            int total = segmentProgress + distanceTravelled;
            // While finishing is true, only the slowdownStart test runs. Once it clears, reaching
            // totalLength snaps to the last waypoint with state 3, even mid-leg. With totalLength
            // 800, that check starts after 500 is passed.
            if (!finishing)
            {
                if (total >= totalLength)
                {
                    waypointIndex = waypointCount - 1;
                    snapTo(waypoints[waypointIndex]);
                    state = 3;
                    return;
                }
            }
            else if (total > slowdownStart)
            {
                finishing = false;
            }

            // The leg is complete: its length is added to distanceTravelled, the position snaps
            // onto the waypoint, and the next leg is set up. If that was the last waypoint, the
            // walker stays on it with state 3.
            if (segmentProgress >= segmentLength)
            {
                distanceTravelled += segmentProgress;
                snapTo(waypoints[waypointIndex]);
                Instruction wp;
                facing = (wp = waypoints[waypointIndex]).facing;

                waypointIndex++;
                if (waypointIndex >= waypointCount)
                {
                    waypointIndex = waypointCount - 1;
                    snapTo(waypoints[waypointIndex]);
                    state = 3;
                    return;
                }

                Vec2 next = new Vec2();
                next.set(MathUtil.toFixed(waypoints[waypointIndex].x), MathUtil.toFixed(waypoints[waypointIndex].y));
                // The new leg is measured from the waypoint just reached, and the turn restarts
                // from that waypoint's facing toward the next one's facing.
                segmentLength = distanceAlong(segmentStart, next);
                segmentProgress = 0;

                fromFacing = facing;
                Instruction nextWaypoint;
                toFacing = (nextWaypoint = waypoints[waypointIndex]).facing;

                int stopAtTurn;
                // lastWaypoint is the waypoint just reached, set by snapTo. Opcode 7 or 8 halts
                // with state 2, and advance then does nothing until beginPath sets state 1 again.
                switch (lastWaypoint.opcode)
                {
                    case 7:
                    case 8:
                        stopAtTurn = 1;
                        break;
                    default:
                        stopAtTurn = 0;
                        break;
                }

                if (stopAtTurn != 0)
                {
                    state = 2;
                    return;
                }
            }

            int fraction = ticks;
            if (this.state != 0)
            {
                this.targetPos.set(MathUtil.toFixed(this.waypoints[this.waypointIndex].x), MathUtil.toFixed(this.waypoints[this.waypointIndex].y));

                int lerpFraction = fraction;
                // cursorPos is overwritten right after this blend is stored, so the blend does not
                // move the walker.
                this.cursorPos.x = Scaler.scalePerMille(this.ctrlPointA.x, this.ctrlPointB.x, lerpFraction);
                this.cursorPos.y = Scaler.scalePerMille(this.ctrlPointA.y, this.ctrlPointB.y, lerpFraction);

                this.ctrlPointA.copyFrom(this.cursorPos);
                // Move towards the target by at most a fixed step per tick
                int limit = MathUtil.toFixed(160);
                // The step is 160 units per 1000 ticks: 50 ticks allow toFixed(8).
                int maxStep = limit * fraction / 1000;

                this.cursorPos.copyFrom(this.targetPos);
                this.cursorPos.subtract(this.segmentStart);
                int dist;
                // When the target is closer than one step, the cursor lands on it. Otherwise the
                // offset is rescaled and added back to segmentStart.
                if ((dist = this.cursorPos.length()) < maxStep)
                {
                    this.cursorPos.copyFrom(this.targetPos);
                }
                else
                {
                    // Both pairs of branches scale the offset by stepLength / dist, giving a
                    // vector of length maxStep toward the target; values below toFixed(1) are
                    // applied through their reciprocal. For an offset of (30, 40), of length 50,
                    // and a step of 10, the move is (6, 8).
                    int stepLength = maxStep;
                    if (stepLength < MathUtil.toFixed(1))
                    {
                        int inverse = MathUtil.div(MathUtil.toFixed(1), stepLength);
                        this.cursorPos.x = MathUtil.div(this.cursorPos.x, inverse);
                        this.cursorPos.y = MathUtil.div(this.cursorPos.y, inverse);
                    }
                    else
                    {
                        this.cursorPos.x = MathUtil.mul(this.cursorPos.x, stepLength);
                        this.cursorPos.y = MathUtil.mul(this.cursorPos.y, stepLength);
                    }
                    int currentLength = dist;
                    if (currentLength < MathUtil.toFixed(1))
                    {
                        int inverse = MathUtil.div(MathUtil.toFixed(1), currentLength);
                        this.cursorPos.x = MathUtil.mul(this.cursorPos.x, inverse);
                        this.cursorPos.y = MathUtil.mul(this.cursorPos.y, inverse);
                    }
                    else
                    {
                        this.cursorPos.x = MathUtil.div(this.cursorPos.x, currentLength);
                        this.cursorPos.y = MathUtil.div(this.cursorPos.y, currentLength);
                    }
                    this.cursorPos.x += this.segmentStart.x;
                    this.cursorPos.y += this.segmentStart.y;
                }
                // The new position becomes segmentStart, from which the next call measures its
                // progress.
                this.segmentStart.copyFrom(this.cursorPos);
            }

            // The turn goes the shorter way round: diff is folded into
            // -facingSteps/2..facingSteps/2, then scaled by progress over leg length. With 8
            // facings, turning from 7 to 1 gives diff -6 folded to 2, and halfway along gives 7 +
            // 1 = 8, wrapped to 0. Java's % keeps the sign, hence the loops. segmentProgress
            // predates this call's step, so the facing trails by one step.
            if (fromFacing != toFacing)
            {
                int diff;
                if ((diff = toFacing - fromFacing) > facingSteps / 2)
                {
                    diff -= facingSteps;
                }
                else if (diff < -facingSteps / 2)
                {
                    diff += facingSteps;
                }
                facing = (fromFacing + diff * segmentProgress / segmentLength) % facingSteps;
                while (facing < 0)
                {
                    facing += facingSteps;
                }
                while (facing >= facingSteps)
                {
                    facing -= facingSteps;
                }
            }
        }
    }

    final void queueWaypoint(Instruction waypoint)
    {
        addWaypoint(waypoint, false);
    }

    /**
     * reset starts a new path. Once a waypoint with isTernary() true is added, the path is closed
     * and later calls are ignored until a reset. Each leg is measured from the previous waypoint,
     * or from segmentStart for the first one, and added to totalLength. The array has 16 slots, so
     * at most 16 waypoints fit between resets.
     */
    final void addWaypoint(Instruction waypoint, boolean reset)
    {
        if (reset)
        {
            waypointIndex = 0;
            waypointCount = 0;
            totalLength = 0;
            pathClosed = false;
        }

        if (pathClosed)
        {
            return;
        }

        waypoints[waypointIndex] = waypoint;

        Vec2 previous = new Vec2();
        Vec2 delta = new Vec2();

        if (waypointIndex == 0)
        {
            previous.copyFrom(segmentStart);
        }
        else
        {
            previous.set(MathUtil.toFixed(waypoints[waypointIndex - 1].x),
                         MathUtil.toFixed(waypoints[waypointIndex - 1].y));
        }

        delta.set(MathUtil.toFixed(waypoints[waypointIndex].x), MathUtil.toFixed(waypoints[waypointIndex].y));
        delta.subtract(previous);
        totalLength += delta.length();

        waypointIndex++;
        waypointCount++;

        if (waypoint.isTernary())
        {
            pathClosed = true;
        }
    }

    /**
     * Needs at least one waypoint; the first leg runs from the current position to waypoint 0.
     */
    final void start()
    {
        state = 1;
        finishing = true;
        waypointIndex = 0;

        ctrlPointA.set(256, 0);
        ctrlPointA.set(MathUtil.toFixed(60), 0);

        Vec2 first = new Vec2();
        first.set(MathUtil.toFixed(waypoints[waypointIndex].x),
                                 MathUtil.toFixed(waypoints[waypointIndex].y));

        // slowdownStart is 1/2 + 1/8 = 5/8 of totalLength, with each part rounded down: 800 gives
        // 400 + 100 = 500.
        slowdownStart = totalLength / 2;
        slowdownStart += totalLength / 8;
        distanceTravelled = 0;
        segmentLength = distanceAlong(segmentStart, first);
        segmentProgress = 0;
        startPos.copyFrom(segmentStart);

        fromFacing = facing;
        Instruction wp;
        toFacing = (wp = waypoints[waypointIndex]).facing;
    }

    private static int distanceAlong(Vec2 from, Vec2 to)
    {
        Vec2 delta = new Vec2();
        delta.copyFrom(to);
        delta.subtract(from);
        return delta.length();
    }

    /**
     * Puts the walker exactly on the waypoint and takes its facing. It also records the waypoint
     * as lastWaypoint, which advance checks for a halt and getLastWaypoint returns, and sets
     * arrived.
     */
    final void snapTo(Instruction waypoint)
    {
        segmentStart.set(MathUtil.toFixed(waypoint.x), MathUtil.toFixed(waypoint.y));
        facing = waypoint.facing;
        lastWaypoint = waypoint;
        arrived = true;
    }

    /**
     * Does nothing when load found animation off. Selects sound 3 and shows idleFrames at the
     * current facing through walkAnim; render uses it instead of the static frame until it
     * expires.
     */
    final void startWalkAnim()
    {
        if (animated)
        {
            GameCanvas2.instance.getSoundPlayer().select(3);
            int i = facing;
            walkAnim.start(100);
            walkAnim.start(300);
            walkAnim.add(idleFrames[i]);
            walkAnim.startTimer();
            walkAnimActive = true;
        }
    }

    final void startEffect()
    {
        effectActive = true;
        effectPlaced = false;
        effectAnim.startTimer();
    }

    /**
     * Selects sound 5 and shows actionFrames at the current facing through idleAnim. When both
     * animations are active, render shows this one.
     */
    final void startIdleAnim()
    {
        if (animated)
        {
            GameCanvas2.instance.getSoundPlayer().select(5);
            idleAnim.start(100);
            idleAnim.start(200);
            idleAnim.add(actionFrames[facing]);
            idleAnim.startTimer();
            idleAnimActive = true;
        }
    }

    /**
     * Must run before render. animated is read from GameCanvas2.instance.startStop. When it is
     * false, idleF and actionF are not kept, the animation starters do nothing, and isWalkFinished
     * and isIdleFinished return true. The smoke animation is loaded either way.
     */
    final void load(SpriteImage[] walkF, SpriteImage[] idleF, SpriteImage[] actionF)
    {
        walkFrames = walkF;
        animated = GameCanvas2.instance.startStop;

        if (animated)
        {
            idleFrames = idleF;
            actionFrames = actionF;
            walkAnim.start(300);
            idleAnim.start(200);
        }

        effectAnim.start(100);
        effectAnim.start(100);
        effectAnim.loadFrames(GameCanvas2.instance.imageMgr, "smoke0", ".png", 4, false, false);

        frameMap = spriteFrameMap;
        offsetTable = stepTicks;

        if (animated)
        {
            walkAnimActive = false;
            idleAnimActive = false;
        }

        spriteHalfWidth = GameCanvas2.instance.imageMgr.getImage("personBlue.png").getWidth() / 2;
        spriteHeight = GameCanvas2.instance.imageMgr.getImage("personBlue.png").getHeight();
    }

    final boolean isWalkFinished()
    {
        if (animated)
        {
            return walkAnim.isExpired();
        }
        return true;
    }

    final boolean isIdleFinished()
    {
        if (animated)
        {
            return idleAnim.isExpired();
        }
        return true;
    }

    private void fillPosition(int[] out)
    {
        out[0] = MathUtil.fromFixed(segmentStart.x);
        out[1] = MathUtil.fromFixed(segmentStart.y);
    }

    /**
     * Returns the position in whole units plus the personOffsets pair for the current facing:
     * facing 1 adds (9, 11).
     */
    final void getPositionWithOffset(int[] out)
    {
        fillPosition(out);
        int index = facing << 1;
        out[0] += personOffsets[index];
        out[1] += personOffsets[index + 1];
    }

    /**
     * Needs load and setPlayer first. The smoke is drawn first, then the walker frame, then the
     * six pegs on top.
     */
    final void render(Painter painter, int offsetX, int offsetY)
    {
        int dir = facing;
        int[] pos = new int[2];
        fillPosition(pos);
        int pos0 = pos[0];
        int pos1 = pos[1];
        int drawX = pos0 + offsetX;
        int drawY = pos1 + offsetY;
        SpriteImage frame = null;

        // An active animation supplies the frame until it expires, at which point its flag clears.
        // If both are active, idleAnim's frame wins because it is checked second; otherwise
        // walkFrames at the current facing is used.
        if (animated)
        {
            if (walkAnimActive)
            {
                if (!walkAnim.isExpired())
                {
                    frame = walkAnim.current();
                }
                else
                {
                    walkAnimActive = false;
                }
            }
            if (idleAnimActive)
            {
                if (!idleAnim.isExpired())
                {
                    frame = idleAnim.current();
                }
                else
                {
                    idleAnimActive = false;
                }
            }
        }

        if (frame == null)
        {
            frame = walkFrames[dir];
        }

        if (effectActive)
        {
            if (!effectPlaced)
            {
                // The smoke position is fixed on the first frame and stays in that place while the
                // walker moves. tileCoords has 16 facings.
                int coordIndex = dir << 1;
                int effectDx = tileCoords[coordIndex++];
                int effectDy = tileCoords[coordIndex];
                effectX = drawX + effectDx;
                effectY = drawY + effectDy;
                effectPlaced = true;
            }
            if (!effectAnim.isExpired())
            {
                effectAnim.current().draw(painter, effectX, effectY);
            }
            else
            {
                effectActive = false;
            }
        }

        frame.draw(painter, drawX, drawY);
        int[] pegs = player.pegs;
        // Each facing has 12 offset values, which are 6 x,y slots, and 6 frameMap entries that
        // pick which peg each slot shows.
        int frameBase = dir * 12;
        int mapIndex = dir * 6;
        SpriteImage blueSprite = GameCanvas2.instance.imageMgr.getImage("personBlue.png");
        SpriteImage pinkSprite = GameCanvas2.instance.imageMgr.getImage("personPink.png");

        for (int n = 0; n < 6; n++)
        {
            // Offsets are stored by peg index, so the peg chosen for a slot decides both its
            // colour and its offset. For facing 0 the slots draw pegs 0 to 5 in order, with peg 0
            // at (14, 9). Facing 3 draws them as 0, 2, 4, 1, 3, 5, so later pegs overlap earlier
            // ones.
            int offsetIndex = frameBase + (frameMap[mapIndex] << 1);
            int ox = offsetTable[offsetIndex];
            int oy = offsetTable[offsetIndex + 1];
            int dx = ox - spriteHalfWidth;
            int dy = oy - spriteHeight;
            int colour;
            // A peg of -1 leaves the slot empty. 0 draws blue, and any other value draws
            // pink.
            if ((colour = pegs[frameMap[mapIndex]]) != -1)
            {
                if (colour == 0)
                {
                    blueSprite.draw(painter, drawX + dx, drawY + dy);
                }
                else
                {
                    pinkSprite.draw(painter, drawX + dx, drawY + dy);
                }
            }
            mapIndex++;
        }
    }

    final void setPlayer(Player3 player)
    {
        this.player = player;
    }

    /**
     * Turns then interpolate over 16 facings instead of 8.
     */
    final void setFastMode()
    {
        facingSteps = 16;
    }

    final int getState()
    {
        return state;
    }

    /**
     * Sets state 1 without touching the path or the current leg, so after a state 2 halt, advance
     * carries on from where it stopped.
     */
    final void beginPath()
    {
        state = 1;
    }

    final Instruction getLastWaypoint()
    {
        return lastWaypoint;
    }

    final int getWalkWidth()
    {
        return walkFrames[facing].getWidth();
    }

    final int getWalkHeight()
    {
        return walkFrames[facing].getHeight();
    }

    final boolean isArrived()
    {
        return arrived;
    }

    final boolean isPathClosed()
    {
        return pathClosed;
    }

    static
    {
        personOffsets = new int[] {9, 9, 9, 11, 9, 11, 8, 9, 9, 8, 12, 7, 15, 7, 12, 7, 9, 8, 8, 9, 9, 11, 8, 11, 9, 9, 12, 9, 12, 8, 12, 8};
    }
}
