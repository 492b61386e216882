/*
 * Checks the TaskCenter plugin through Host: an unknown action gets INVALID_ACTION and leaves the
 * host running, while close answers OK and then leaves the host activity finishing.
 */
package edu.selnotro.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranorix.unit.bjut.Host;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskCenterTest {

    @Test
    public void closeAnswersThenFinishesTheHostAndOtherActionsAreInvalid() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.exec("TaskCenter", "open", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.lastResult().getStatus());
        assertFalse(host.isFinishing());

        host.exec("TaskCenter", "close", "[]");
        // lastResult is the newest answer, so this checks close's answer and not the earlier
        // INVALID_ACTION.
        assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());
        assertTrue(host.isFinishing());
    }
}
