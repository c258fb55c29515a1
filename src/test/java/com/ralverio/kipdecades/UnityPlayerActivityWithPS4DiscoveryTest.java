package com.ralverio.kipdecades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.ConsoleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityWithPS4DiscoveryTest {
    private ConsoleStandIn livingRoom;
    private ConsoleStandIn bedroom;
    private ActivityController<UnityPlayerActivityWithPS4Discovery> controller;
    private UnityPlayerActivityWithPS4Discovery activity;

    @Before
    public void startActivity() throws Exception {
        livingRoom = new ConsoleStandIn("127.0.0.2", "Living Room", "Kip Decades", "CUSA00001");
        bedroom = new ConsoleStandIn("127.0.0.3", "Bedroom", "Media Player", "CUSA00002");
        // Set before the activity starts and read again by every search round, so the searches
        // reach only these two consoles.
        System.setProperty(CompanionUtilManager.ADDRESSES_PROPERTY, livingRoom.target() + "," + bedroom.target());
        controller = Robolectric.buildActivity(UnityPlayerActivityWithPS4Discovery.class).setup();
        activity = controller.get();
    }

    @After
    public void stopConsoles() {
        // Tests that destroy the activity themselves are not driven through the lifecycle a second
        // time.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        livingRoom.close();
        bedroom.close();
        // Cleared so later test classes fall back to the manager's default broadcast address.
        System.clearProperty(CompanionUtilManager.ADDRESSES_PROPERTY);
    }

    private void answerBind(int resultCode) {
        ShadowActivity.IntentForResult bind = shadowOf(activity).getNextStartedActivityForResult();
        // CompanionUtilManager.bindService asks with offset + 259, so 514 means the activity built
        // its manager with offset 255.
        assertEquals(514, bind.requestCode);
        // The manager's getResult marks itself bound only for RESULT_OK; any other code leaves it
        // unbound.
        shadowOf(activity).receiveResult(bind.intent, resultCode, null);
    }

    /** Runs the main looper until the condition holds or three seconds pass. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // A false result always costs the full three seconds, so checks that expect nothing to
        // happen make a test that long.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    private int searches() {
        return livingRoom.searches() + bedroom.searches();
    }

    /** True when a search reaches a console after the round in flight has ended. */
    private boolean searchedAfterRoundInFlight() throws Exception {
        // 600 ms is longer than the manager's 400 ms answer window, so a round already running has
        // sent its searches and ended before the count is taken. Any search counted afterwards
        // belongs to a new round.
        Thread.sleep(600);
        int searched = searches();
        return waitFor(() -> searches() > searched);
    }

    @Test
    public void refusedBindStartsNoDiscovery() throws Exception {
        // Refused, the manager stays unbound, so startDiscovery throws and no search is ever sent,
        // even after BeginDiscovery.
        answerBind(Activity.RESULT_CANCELED);
        activity.BeginDiscovery(new String[0], 0, "client", "secret");
        assertFalse(waitFor(() -> searches() > 0));
        assertEquals(0, activity.GetNumPS4s());
    }

    @Test
    public void bindOkStartsDiscovery() throws Exception {
        // Answering the bind alone is enough for a round to run and find both consoles, with no
        // BeginDiscovery call.
        answerBind(Activity.RESULT_OK);
        assertTrue(waitFor(() -> activity.GetNumPS4s() == 2));
    }

    @Test
    public void beginDiscoveryFindsConsoles() throws Exception {
        // BeginDiscovery comes before the bind is answered and passes a count of 2 with three
        // entries. The manager keeps an answer's title id only when it was asked for. So the
        // living room's CUSA00001 comes back, while the bedroom's CUSA00002 becomes an empty
        // string.
        activity.BeginDiscovery(new String[] {"CUSA00001", "CUSA00003", "unused"}, 2, "client", "secret");
        answerBind(Activity.RESULT_OK);
        // Still 0 right after the bind, since the round's result has not been handled yet.
        assertEquals(0, activity.GetDiscoveryFinished());
        assertTrue(waitFor(() -> activity.GetDiscoveryFinished() == 1));

        assertEquals(2, activity.GetNumPS4s());
        // Answers arrive in any order, so indexes are looked up by console name.
        Map<String, Integer> byName = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            byName.put(activity.GetPS4Name(i), i);
        }
        int living = byName.get("Living Room");
        int bed = byName.get("Bedroom");
        assertEquals("127.0.0.2", activity.GetPS4IPAddress(living));
        assertEquals("Kip Decades", activity.GetPS4RunningAppName(living));
        assertEquals("CUSA00001", activity.GetPS4TitleID(living));
        assertEquals("127.0.0.3", activity.GetPS4IPAddress(bed));
        assertEquals("Media Player", activity.GetPS4RunningAppName(bed));
        assertEquals("", activity.GetPS4TitleID(bed));

        // Index 2 is one past the end, and each getter answers it with INVALID_INDEX instead of
        // throwing.
        assertEquals("INVALID_INDEX", activity.GetPS4Name(2));
        assertEquals("INVALID_INDEX", activity.GetPS4IPAddress(2));
        assertEquals("INVALID_INDEX", activity.GetPS4RunningAppName(2));
        assertEquals("INVALID_INDEX", activity.GetPS4TitleID(2));
    }

    @Test
    public void beginDiscoveryAfterTheBindHandsOnTheClientId() throws Exception {
        answerBind(Activity.RESULT_OK);
        assertTrue(waitFor(() -> activity.GetNumPS4s() == 2));

        // A later BeginDiscovery with a client id makes that id reach the console, which reads it
        // from the search it receives.
        activity.BeginDiscovery(new String[0], 0, "client", "secret");
        assertTrue(waitFor(() -> "client".equals(livingRoom.clientId())));
    }

    @Test
    public void endDiscoveryEmptiesTheListForGood() throws Exception {
        answerBind(Activity.RESULT_OK);
        assertTrue(waitFor(() -> activity.GetNumPS4s() == 2));

        // EndDiscovery empties the list at once and reports finished. The three-second wait then
        // shows that no later round or pending result fills it again.
        activity.EndDiscovery();
        assertEquals(0, activity.GetNumPS4s());
        assertEquals(1, activity.GetDiscoveryFinished());
        assertFalse(waitFor(() -> activity.GetNumPS4s() > 0));
    }

    @Test
    public void runNetStatLogsEachLine() throws Exception {
        // The expected first line comes from running netstat -n on the machine itself, so the test
        // needs that command. The log is cleared afterwards so get(0) is the activity's first
        // DEBUG line.
        Process netstat = Runtime.getRuntime().exec("netstat -n");
        String firstLine = new BufferedReader(new InputStreamReader(netstat.getInputStream())).readLine();
        ShadowLog.clear();

        activity.RunNetStat();

        assertEquals(firstLine, ShadowLog.getLogsForTag("DEBUG").get(0).msg);
    }

    @Test
    public void finishingUnbinds() throws Exception {
        answerBind(Activity.RESULT_OK);
        assertTrue(waitFor(() -> activity.GetNumPS4s() == 2));

        // Finishing and pausing, without stop or destroy, must already be enough to end discovery.
        activity.finish();
        controller.pause();
        assertFalse(searchedAfterRoundInFlight());
    }

    @Test
    public void destroyUnbinds() throws Exception {
        answerBind(Activity.RESULT_OK);
        assertTrue(waitFor(() -> activity.GetNumPS4s() == 2));

        // Destroying ends discovery as well; the @After method then skips the lifecycle calls.
        controller.pause().stop().destroy();
        assertFalse(searchedAfterRoundInFlight());
    }
}
