/*
 * Runs the game's MIDlet lifecycle, with all screen work done by one Game object. startApp gets
 * the Display, creates the Game only if none exists (so a restart reuses it), initialises it and
 * shows it. pauseApp may move the game to another state, then saves and flushes records.
 * destroyApp clears the game's resource references and then exits through shutdown and quitApp.
 */
import com.vellavik.utils.KUtils60;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{	
	public Display display = null;
	public Game game = null;
	
    /**
     * Clears the game's text, owners, level, caches, images and sheets before shutting down, but
     * the game field itself keeps its reference.
     */
    public void destroyApp(boolean unconditional)
    {		
    	game.languageText = null;
    	game.menuPage = null;
    	game.outOfBoundsOwner = null;
    	game.ownerTable = null;
    	game.nullOwner = null;
    	game.currentLevel = null;
    	game.exitOwner = null;
    	game.fontCache = null;
    	game.imageCache = null;
    	game.menuImage = null;
    	game.titleImage = null;
    	game.soundPlayer = null;
    	game.soundCache = null;
    	game.pauseImage = null;
    	game.hudImage = null;
    	game.bgImage = null;
    	game.spriteSheet = null;
    	game.tileSheet = null;
    	game.levelSheet = null;
    	game.introSheet = null;
    	game.endSheet = null;
    	game.effectSheet = null;
    	game.hud = null;
    	game.scoreboard = null;
    	game.menuSheet = null;
    	game.dialogSheet = null;
    	game.creditsSheet = null;
    	game.helpSheet = null;
    	
    	shutdown();
	}
    
    public void shutdown()
    {
    	quitApp();
    }
    
    /**
     * Only states 4, 5 and 7 are handled here. From 5 the menu index restarts at 0. Progress is
     * saved only once ResourceManager.ready is set, but records are flushed in every case.
     */
    public void pauseApp()
    {
    	if (game.getState() == 4)
    	{
    		game.setState((byte) 4);  
    		
    		if (game.paused)
    			game.pauseState = 1;
    		else
    			game.pauseState = 0;
    	}
    	else if (game.getState() == 5)
    	{
    		game.setState((byte) 6);
    		game.menuIndex = 0;
    	}
    	else if (game.getState() == 7)
    	{
    		if (game.players[0].velocity[4] != 0)
    			game.setState((byte) 6);
    	}
    	
        if (ResourceManager.ready)
        	game.saveProgress();
        
        game.flushRecords();
    }

    public void startApp()
    {
    	display = Display.getDisplay(this);
    	
    	try
    	{
	        if (game == null)
	        	game = new Game(this);	        
	        game.init();
	        display.setCurrent(game);
	        
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    public void quitApp()
    {
    	KUtils60.gotoURL(this);
    }
}
