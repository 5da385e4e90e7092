/*
 * Checks how program F's launch depends on the billing server's answer. Each test starts its own
 * billing server and clears the record stores first, so no subscription record carries over from
 * one test to the next. The app is started with the server's address as an extra property line,
 * and sometimes with a grace time of 0. FProbe.subscription decodes the stored record as the
 * expiry (none, future or past), the state and the retries left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import billing.BillingServer;

/** Program F's subscription check against the billing stand-in. */
public class FSubscriptionTest {
    private BillingServer billing;
    private Emulator f;

    @Before
    public void startBilling() throws Exception {
        // Port 0 is passed here, and the real port is read back through billing.port() when the
        // URL is built.
        billing = new BillingServer(0);
        // Without this, a stored expiry from an earlier test could skip the check that these tests
        // count.
        Emulator.clearStores();
    }

    @After
    public void stop() throws Exception {
        // Null when the test failed before starting the app.
        if (f != null) {
            f.stop();
        }
        billing.stop();
    }

    private String url() {
        // Handed to Emulator.start as one property line, pointing the app at the local server.
        return "Subscription_ServerUrl: http://127.0.0.1:" + billing.port() + "/prodmgr2/subscription";
    }

    @Test
    public void notSubscribedLaunchesWithinTheGraceTime() throws Exception {
        f = Emulator.start("unnamed.FGApp", true, url());
        f.await(true, 10000, "FProbe", "started");
        // Exactly one check is made at launch.
        assertEquals(1, billing.checks());
    }

    @Test
    public void notSubscribedAfterTheGraceTimeShowsTheMessageAndExits() throws Exception {
        f = Emulator.start("unnamed.FGApp", true, url(), "Subscription_GRACETIME: 0");
        f.await("SubscriptionScreen", 10000, "FProbe", "screen");
        assertFalse((Boolean) f.probe("FProbe", "started"));
        f.probe("FProbe", "exitSubscription");
        // After Exit the MIDlet no longer has a context, so the app has closed.
        assertNull(MIDletBridge.getMIDletContext(f.midlet));
    }

    @Test
    public void unreachableServerLaunchesWhileRetriesLast() throws Exception {
        // With the server gone, every launch's check fails.
        billing.stop();
        // Five launches are allowed, and each uses one retry: the record reads none 3 4 down to
        // none 3 0. The sixth launch below gets the message instead of the game.
        for (int retries = 4; retries >= 0; retries--) {
            f = Emulator.start("unnamed.FGApp", true, url());
            f.await(true, 10000, "FProbe", "started");
            assertEquals("none 3 " + retries, f.probe("FProbe", "subscription"));
            f.stop();
        }
        f = Emulator.start("unnamed.FGApp", true, url());
        f.await("SubscriptionScreen", 10000, "FProbe", "screen");
        assertFalse((Boolean) f.probe("FProbe", "started"));
    }

    @Test
    public void subscribedStoresTheExpiryAndSkipsTheNextCheck() throws Exception {
        billing.subscribe(true);
        f = Emulator.start("unnamed.FGApp", true, url());
        f.await(true, 10000, "FProbe", "started");
        // A subscribed answer stores an expiry later than now and refills the retries to 5.
        assertEquals("future 3 5", f.probe("FProbe", "subscription"));
        f.stop();
        f = Emulator.start("unnamed.FGApp", true, url());
        f.await(true, 10000, "FProbe", "started");
        // The second launch trusts the stored expiry, so the count stays at the first launch's
        // check.
        assertEquals(1, billing.checks());
    }
}
