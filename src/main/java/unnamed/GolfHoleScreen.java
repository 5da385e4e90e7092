package unnamed;

/**
 * The board engine: the wheel, the tokens' walks along the board and what each square does.
 */
final class GolfHoleScreen
{
    NodeListStorage game;
    CardList houses = new CardList();
    boolean shotInProgress;
    private int spin = 1;
    private int event;

    static void registerImages(ImageCache cache)
    {
        cache.register("cardback.png");
        cache.register("personBlue.png");
        cache.register("personPink.png");
        cache.registerSequence("smoke0", ".png", 4, false, false);
    }

    final void startHole(Player3[] cars, NodeListStorage tiles, NodeListRecord careers, NodeListRecord college,
            ChainSerializer stw, int players, GameBoard hud)
    {
    }

    final void enableProMode()
    {
    }

    final void restore()
    {
    }

    final void setActiveGolferIndex(int index)
    {
    }

    final void selectGolfer(int index)
    {
    }

    final void setPlayerCount(int count)
    {
    }

    final int getSpin()
    {
        return spin;
    }

    final void setSpin(int spin)
    {
        this.spin = spin;
    }

    final void spin(boolean fast)
    {
    }

    final void pause(int millis)
    {
    }

    final boolean isSpinning()
    {
        return false;
    }

    final int getEvent()
    {
        return event;
    }

    final void finishBonusSpin()
    {
    }

    final void finishJackpotSpin()
    {
    }

    final void placeToken(PathWalker walker, boolean college)
    {
    }

    final void followBall(PathWalker walker)
    {
    }

    final void stopFollow()
    {
    }

    final void refresh()
    {
    }

    final void openMap()
    {
    }

    final void closeMap()
    {
    }

    final void nextView()
    {
    }

    final void previousView()
    {
    }

    final void confirmMap()
    {
    }

    final void update()
    {
    }

    final void render(Painter painter)
    {
    }

    final int getWidth()
    {
        return 320;
    }

    final int getHeight()
    {
        return 240;
    }

    final void setViewport(int x, int y, int width, int height)
    {
    }
}
