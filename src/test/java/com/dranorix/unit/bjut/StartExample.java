package com.dranorix.unit.bjut;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dranorix.unit.bjut.stubs.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs one cordova.exec(service, action, args) from the page, as
 * mvn -q test -Dtest=StartExample -Dservice=TaskCenter -Daction=close -Dargs='[]'
 * Permission requests are allowed; each PluginResult and each started activity is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.exec(System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]"));
        while (host.answerPermissions(true)) {
            System.out.println("permissions allowed");
        }
        host.await(1);
        Intent started;
        while ((started = shadowOf(host).getNextStartedActivity()) != null) {
            System.out.println("started " + started + " " + started.getExtras());
        }
        System.out.println("host finishing: " + host.isFinishing());
    }
}
