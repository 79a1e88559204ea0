import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ken extends MIDlet implements Runnable{

    private BattleCanvas canvas = new BattleCanvas();
    private Thread thread;
    private Display display;

    public void startApp() {
        canvas.resumeGame();
        //quit the MIDlet three minutes after start
        Date d= new Date(System.currentTimeMillis()+180000L);
        Timer timer=new Timer();
        timer.schedule(new ExitTask(this), d);
        //Get current Display object for this MIDlet
        display = Display.getDisplay(this);
        //set my Canvas as current displayed object
        display.setCurrent(canvas);
        //the repaint loop runs on from the first start; a resume does not start another
        if (thread==null){
            thread=new Thread(this);
            thread.start();
        }
    }

    public void pauseApp() {
        canvas.stopGame();
	}
     public void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }

    public void run() {
       try{
         do
            {
               	if (BattleCanvas.redrawNeeded){
		  // Waits before each repaint, so repaints happen at most about every 65 ms.
		  Thread.sleep(65);		  
                  // Cleared before repainting, so a request raised during the paint triggers
                  // another pass.
                  BattleCanvas.redrawNeeded=false;
                  canvas.repaint();
                }
               
            } while(BattleCanvas.exitRequested==false);
       // notifyDestroyed does not call destroyApp, so it is called here first.
       this.destroyApp(false);
       this.notifyDestroyed();
       }catch(Exception e){System.out.println(e);}
    }
    
}
