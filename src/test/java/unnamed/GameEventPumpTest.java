package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class GameEventPumpTest {
    @Test
    public void runsTimersInDueOrderAndSkipsACancelledOne() throws Exception {
        GameEventPump pump = new GameEventPump(new Fixture(), null, null, null, null, null, null);
        pump.setController(new Fixture().canvas());
        final List<String> ran = new ArrayList<String>();
        final int[] ids = new int[3];
        TimerTarget target = new TimerTarget() {
            public void onTimeout(int timerId) {
                ran.add(timerId == ids[0] ? "late" : timerId == ids[1] ? "early" : "cancelled");
            }
        };
        ids[0] = pump.schedule(target, 300);
        ids[1] = pump.schedule(target, 100);
        ids[2] = pump.schedule(target, 200);
        pump.cancel(ids[2]);
        Thread thread = new Thread(pump);
        thread.start();
        Thread.sleep(600);
        pump.running = false;
        thread.join(2000);
        assertEquals("[early, late]", ran.toString());
    }
}
