/*
 * A timer task that ends the given MIDlet once its scheduled time arrives.
 */
import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

class ExitTask extends TimerTask {
        MIDlet midlet;
        public ExitTask(MIDlet midlet) {
            this.midlet = midlet;
        }
        public void run() {
            // notifyDestroyed does not invoke destroyApp, so the MIDlet's own cleanup is skipped.
            midlet.notifyDestroyed();
        }
}
