import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** 
 * The MIDlet that sets up and runs the program.
 */

public class MainPro extends MIDlet {

    /** Display Forms **/
    private GameCanvas gameCanvas;
    private MenuCanvas menuCanvas;
    public boolean soundOn ;
	public boolean started = false;
   
    /**
     * Create the game canvas and the menu.
     */
    public MainPro() {
		super();
        // Create the canvas
        gameCanvas = new GameCanvas(this);
		
        // Create the menu
        menuCanvas = new MenuCanvas(this, gameCanvas);        
		
    }

    /**
     * Start the program by showing the menu, or the game once it has started.
     */
    public void startApp() {
		// The menu stays up until the game has started; after that, a resume from pause goes
		// straight back to the game canvas.
		if(!started){
		Display.getDisplay(this).setCurrent(menuCanvas);			
        }else{
		Display.getDisplay(this).setCurrent(gameCanvas);	
		// The canvas is told it is visible again, the counterpart of the onHide call in pauseApp.
		gameCanvas.onShow() ;	
		}
    }	
	public final void startGame() 
    {
			if(started){
				gameCanvas.onShow() ;	
				gameCanvas.sound.setMusicMuted(!soundOn);
			}

    }    	

    /**
     * Pause the program by hiding the running game.
     */
    public void pauseApp() {
		// Before the game starts, nothing on the game canvas is running, so there is nothing to
		// hide or shut down.
		if(started){
			gameCanvas.onHide() ;
		}        
    }
 
	
    /**
     * End the program by shutting down the running game.
     */
    public void destroyApp(boolean unconditional) {
		if(started){
			gameCanvas.exitGame() ;
		}      
    }
	
	
	
}
