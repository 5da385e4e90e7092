package unnamed;

/**
 * Bridges car selection: first shows the card menu, then builds the detail menu for the chosen
 * car.
 */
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

    /**
     * The first call pushes the card menu; later calls close this screen once a cancel has been
     * seen.
     */
    public final void onTick()
    {
        if(!started)
        {
            started = true;
            CardSelectMenu oaam;
            (oaam=new CardSelectMenu()).initCards(players, board, false, false, -1, icons, false);
            GameCanvas2.instance.stack.pushModeLater(oaam);
            return;
        }
        if(closing)
            GameCanvas2.instance.stack.popModeLater();
    }

    public final void onPaint(Painter al) {}

    public final void onActivate()
    {
        // modalResult -2 means cancel; any other value must be a valid index into players.
        if(started)
        {
            int i=GameCanvas2.instance.modalResult;
            if(i==-2) {
                closing = true;
                return;
            }
            Player3 j2=players[i];
            GameMenu menu=new GameMenu();
            // Rival mode is used when the chosen entry is the player's own car.
            boolean flag=j2==playerCar;
            menu.infoPanel=board;
            menu.progressBar=j2;
            menu.skipThirdItem=flag;
            menu.selectedIndex=4;
            ImageCache images=GameCanvas2.instance.imageMgr;
            menu.frame=images.getImage("arrow_down.png");
            // Text wrap width is 320 minus three arrow heights.
            int k2=320-3*menu.frame.getHeight();
            BitmapFont font=GameCanvas2.instance.defaultFont;
            CareerCard team;
            if((team=menu.progressBar.career)!=null) {
                ItemListScreen teamList;
                (teamList=new ItemListScreen()).init(-1);
                teamList.done=false;
                teamList.setItem(team);
                menu.sprites[0]=teamList;
            } else {
                menu.sprites[0]=null;
                menu.panels[0]=new Label();
                menu.panels[0].setText(TextRenderer.getPageByIndex(38,null));
                menu.panels[0].wrap(font,k2);
            }
            HouseCard upgrade;
            if((upgrade=menu.progressBar.house)!=null) {
                SelectionScreen upgradeList;
                (upgradeList=new SelectionScreen()).init(-1);
                upgradeList.done=false;
                upgradeList.initSingle(upgrade,200);
                menu.sprites[1]=upgradeList;
            } else {
                menu.sprites[1]=null;
                menu.panels[1]=new Label();
                menu.panels[1].setText(TextRenderer.getPageByIndex(132,null));
                menu.panels[1].wrap(font,k2);
            }
            if(menu.progressBar.stwCards!=null) {
                SlotListPanel slotPanel=new SlotListPanel();
                slotPanel.fillSlots(menu.progressBar.stwCards);
                menu.sprites[2]=slotPanel;
                slotPanel.done=false;
                slotPanel.wrapAround=true;
                menu.panels[2]=new Label();
                menu.panels[2].setText(TextRenderer.getPageByIndex(79,null));
                menu.panels[2].wrap(font,k2);
            } else {
                menu.sprites[2]=null;
                menu.panels[2]=new Label();
                menu.panels[2].setText(TextRenderer.getPageByIndex(79,null));
                menu.panels[2].wrap(font,k2);
            }
            // A locked car shows the lock text in the cursor label and skips the third item.
            if(menu.progressBar.hasLuckyNumber()) {
                menu.cursor.setText(TextRenderer.getPageByIndex(119,null));
                menu.cursor.wrap(GameCanvas2.instance.selectFont(),240);
                menu.offsetY=menu.progressBar.luckyNumber;
                menu.hasExtra=true;
                menu.sprites[3]=null;
            } else {
                menu.hasExtra=false;
                menu.sprites[3]=null;
                menu.panels[3]=new Label();
                menu.panels[3].setText(TextRenderer.getPageByIndex(119,null));
                menu.panels[3].wrap(font,k2);
            }
            menu.sprites[4]=null;
            menu.panels[4]=new Label();
            menu.panels[4].setText(TextRenderer.getPageByIndex(138,null));
            menu.panels[4].wrap(font,k2);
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
