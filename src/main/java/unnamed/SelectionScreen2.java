/*
 * Runs a loop between a card-choosing menu and a detail menu for one player. On its first tick it
 * pushes a card menu over the players. When it becomes active again, it reads the canvas's
 * modalResult and either marks itself closing on -2 or builds a five-page GameMenu for the chosen
 * player and pushes that. Clearing started afterwards makes the next tick reopen the card menu, so
 * the loop repeats until a cancel, after which the next tick pops this screen. board, players and
 * playerCar must be set before the first tick.
 */
package unnamed;

public final class SelectionScreen2 extends EventAdapter
{
    GameBoard board;
    Player3[] players;
    SpriteImage[] icons;
    boolean closing;
    boolean started;
    Player3 playerCar;

    SelectionScreen2()
    {
        icons = new SpriteImage[4];
    }

    public final void onTick()
    {
        if(!started)
        {
            started = true;
            CardSelectMenu cardMenu = new CardSelectMenu();
            cardMenu.initCards(players, board, false, false, -1, icons, false);
            GameCanvas2.instance.stack.pushModeLater(cardMenu);
            return;
        }
        // After a cancel, started stays true, so the tick reaches this check and pops the screen.
        if(closing)
            GameCanvas2.instance.stack.popModeLater();
    }

    /**
     * Draws nothing itself.
     */
    public final void onPaint(Painter painter) {}

    public final void onActivate()
    {
        // modalResult -2 means cancel; any other value must be a valid index into players.
        if(started)
        {
            int choice=GameCanvas2.instance.modalResult;
            if(choice==-2) {
                closing = true;
                return;
            }
            Player3 player=players[choice];
            GameMenu menu=new GameMenu();
            // The share the wealth page is shown only for the player's own car.
            boolean own=player==playerCar;
            menu.board=board;
            menu.player=player;
            menu.ownPlayer=own;
            menu.selectedIndex=4;
            ImageCache images=GameCanvas2.instance.imageMgr;
            menu.arrow=images.getImage("arrow_down.png");
            // Text wraps to the screen width minus three arrow heights. For example, a 12 px arrow
            // leaves 284 px.
            int wrapWidth=320-3*menu.arrow.getHeight();
            BitmapFont font=GameCanvas2.instance.defaultFont;
            CareerCard career;
            // For career and house, an owned item gets its own view page and no title. Otherwise
            // the page is null and a wrapped text label stands in.
            if((career=menu.player.career)!=null) {
                ItemListScreen careerView = new ItemListScreen();
                careerView.init(-1);
                careerView.done=false;
                careerView.setItem(career);
                menu.pages[0]=careerView;
            } else {
                menu.pages[0]=null;
                menu.titles[0]=new Label();
                menu.titles[0].setText(TextRenderer.getPageByIndex(38,null));
                menu.titles[0].wrap(font,wrapWidth);
            }
            HouseCard house;
            if((house=menu.player.house)!=null) {
                SelectionScreen houseView = new SelectionScreen();
                houseView.init(-1);
                houseView.done=false;
                houseView.initSingle(house,200);
                menu.pages[1]=houseView;
            } else {
                menu.pages[1]=null;
                menu.titles[1]=new Label();
                menu.titles[1].setText(TextRenderer.getPageByIndex(132,null));
                menu.titles[1].wrap(font,wrapWidth);
            }
            // The share-the-wealth page gets the same title either way; only the slot panel
            // depends on the player holding cards.
            if(menu.player.stwCards!=null) {
                SlotListPanel slotPanel=new SlotListPanel();
                slotPanel.fillSlots(menu.player.stwCards);
                menu.pages[2]=slotPanel;
                slotPanel.done=false;
                slotPanel.wrapAround=true;
                menu.titles[2]=new Label();
                menu.titles[2].setText(TextRenderer.getPageByIndex(79,null));
                menu.titles[2].wrap(font,wrapWidth);
            } else {
                menu.pages[2]=null;
                menu.titles[2]=new Label();
                menu.titles[2].setText(TextRenderer.getPageByIndex(79,null));
                menu.titles[2].wrap(font,wrapWidth);
            }
            // A lucky number is shown through luckyTitle, wrapped to 240 px in the font selectFont
            // picks, instead of a page title. Page 3 is null in both cases.
            if(menu.player.hasLuckyNumber()) {
                menu.luckyTitle.setText(TextRenderer.getPageByIndex(119,null));
                menu.luckyTitle.wrap(GameCanvas2.instance.selectFont(),240);
                menu.luckyNumber=menu.player.luckyNumber;
                menu.hasLuckyNumber=true;
                menu.pages[3]=null;
            } else {
                menu.hasLuckyNumber=false;
                menu.pages[3]=null;
                menu.titles[3]=new Label();
                menu.titles[3].setText(TextRenderer.getPageByIndex(119,null));
                menu.titles[3].wrap(font,wrapWidth);
            }
            // Page 4 is always a text label.
            menu.pages[4]=null;
            menu.titles[4]=new Label();
            menu.titles[4].setText(TextRenderer.getPageByIndex(138,null));
            menu.titles[4].wrap(font,wrapWidth);
            // The alternate background is used only when NICE_BG is set, which is the only case in
            // which onStart registered that image.
            if(GameCanvas2.instance.niceBackground)
                menu.background=images.getImage("splash_b2.png");
            else
                menu.background=null;
            menu.hintText=ItemFactory.createItem(134);
            menu.caption=ItemFactory.createItem(145);
            GameCanvas2.instance.stack.pushModeLater(menu);
            // Reset so the next onTick pushes the card menu again.
            started=false;
        }
    }
}
