/*
 * Runs one job chosen by the example.args system property and prints what the plug-ins and the
 * activity answer. The discover job builds ConsoleStandIn consoles and the address property before
 * starting the activity and answering its bind. The other jobs start the activity first and drop
 * its bind request. They then either follow a share request through the share activity to its
 * chooser, or fake a connected Wi-Fi network and call the Wi-Fi plug-in.
 */
package com.ralverio.kipdecades;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.ConsoleStandIn;
import com.ralverio.kipdecades.socialshareplugin.SocialShareActivity;
import com.ralverio.kipdecades.socialshareplugin.SocialShareActivityNoImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Unity's part (the game's calls into the plug-ins) and the system's part (answering the
 * companion bind, launching recorded intents, the network state) under Robolectric.
 * Run: mvn -q test -Dtest=UnityHostExample -Dexample.args="job|input|..." (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // The -1 limit keeps empty fields, so an empty subject as in share-text|Text||Share
        // via|Failed stays in place and the later fields keep their indexes. An unset property
        // gives one empty field and falls to the default branch.
        String[] args = System.getProperty("example.args", "").split("\\|", -1);
        // Sends Robolectric log calls to standard output, so the plug-ins' debug lines appear
        // beside the printed results.
        ShadowLog.stream = System.out;
        ActivityController<UnityPlayerActivityWithPS4Discovery> controller =
                Robolectric.buildActivity(UnityPlayerActivityWithPS4Discovery.class);
        // Discovery returns before the setup below because it must first build the consoles and
        // set the address property; it then sets the activity up itself.
        if (args[0].equals("discover")) {
            discover(controller, args);
            return;
        }
        UnityPlayerActivityWithPS4Discovery game = controller.setup().get();
        shadowOf(game).getNextStartedActivity(); // the companion bind, not needed here
        // share-image reads its image from the file path in args[1]. Both share jobs then take
        // caption, subject, chooser title and failure text in that order, the image job one field
        // later.
        switch (args[0]) {
            case "share-image":
                com.ralverio.kipdecades.socialshareplugin.UnityInterface.SetLogEnabled(true);
                com.ralverio.kipdecades.socialshareplugin.UnityInterface.ShareImageWithCaption(
                        game, Files.readAllBytes(Paths.get(args[1])), args[2], args[3], args[4], args[5]);
                share(game, SocialShareActivity.class);
                break;
            case "share-text":
                com.ralverio.kipdecades.socialshareplugin.UnityInterface.SetLogEnabled(true);
                com.ralverio.kipdecades.socialshareplugin.UnityInterface.ShareCaptionOnly(game, args[1], args[2], args[3], args[4]);
                share(game, SocialShareActivityNoImage.class);
                break;
            case "wifi":
                // args[1] is the SSID and args[2] the BSSID to report.
                wifi(game, args[1], args[2]);
                break;
            default:
                System.out.println("example.args starts with discover, share-image, share-text or wifi; see README.md");
        }
    }

    private static void discover(ActivityController<UnityPlayerActivityWithPS4Discovery> controller, String[] args) throws Exception {
        List<ConsoleStandIn> consoles = new ArrayList<>();
        List<String> targets = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            String[] console = args[i].split(",", -1);
            ConsoleStandIn standIn = new ConsoleStandIn("127.0.0." + (i - 2), console[0], console[1], console[2]);
            consoles.add(standIn);
            targets.add(standIn.target());
        }
        // Each search round reads this property, so every search goes to exactly these consoles
        // rather than the default broadcast address.
        System.setProperty(CompanionUtilManager.ADDRESSES_PROPERTY, String.join(",", targets));
        System.out.println("Consoles: " + targets);

        UnityPlayerActivityWithPS4Discovery game = controller.setup().get();
        // args[1] holds the comma-separated title ids, and their count is passed alongside.
        // args[2] and args[3] are the last two BeginDiscovery arguments, which the tests fill with
        // a client id and a secret.
        String[] titleIds = args[1].split(",");
        game.BeginDiscovery(titleIds, titleIds.length, args[2], args[3]);
        // Printed before the bind is answered and again after the wait, to show the flag change.
        System.out.println("GetDiscoveryFinished: " + game.GetDiscoveryFinished());
        ShadowActivity.IntentForResult bind = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("Bind asked: " + bind.intent.getAction() + ", request code " + bind.requestCode + "; answered RESULT_OK");
        // RESULT_OK is what lets the manager count itself bound. The request code is taken from
        // the recorded request, so it always matches.
        shadowOf(game).receiveResult(bind.intent, Activity.RESULT_OK, null);
        // The result comes back as a Handler message, so the main looper is idled every 20 ms
        // until discovery reports finished or 5 seconds pass. On a timeout, the listing below
        // shows whatever was found by then.
        for (long end = System.currentTimeMillis() + 5000; game.GetDiscoveryFinished() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("GetDiscoveryFinished: " + game.GetDiscoveryFinished());
        int count = game.GetNumPS4s();
        System.out.println("GetNumPS4s: " + count);
        // The loop runs one index past the last console, so its final line shows the out-of-range
        // answer, which the tests expect to be INVALID_INDEX from each getter.
        for (int i = 0; i <= count; i++) {
            System.out.println(i + ": " + game.GetPS4Name(i) + " | " + game.GetPS4IPAddress(i) + " | "
                    + game.GetPS4RunningAppName(i) + " | " + game.GetPS4TitleID(i));
        }
        game.EndDiscovery();
        System.out.println();
        System.out.println("GetNumPS4s after EndDiscovery: " + game.GetNumPS4s());
        // RunNetStat writes the netstat output to the log, which ShadowLog.stream sends to
        // standard output.
        game.RunNetStat();
        // The activity is finished and destroyed, which the tests show stops further searches,
        // before the consoles are closed.
        game.finish();
        controller.pause().stop().destroy();
        for (ConsoleStandIn console : consoles) {
            console.close();
        }
    }

    /**
     * Follows a share request one step past the plug-in. The share activity is built from the
     * recorded intent, and the chooser it starts, if any, is unpacked to print its title and the
     * wrapped ACTION_SEND intent's fields.
     */
    private static void share(Activity game, Class<? extends Activity> shareActivity) {
        // Because run already took the bind request, the next started activity is the share
        // request.
        Intent request = shadowOf(game).getNextStartedActivity();
        Activity share = Robolectric.buildActivity(shareActivity, request).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // No chooser is started when the share aborts, for example on an image that cannot be
        // decoded; only the toast is printed then.
        if (chooser != null) {
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("Chooser: " + chooser.getStringExtra(Intent.EXTRA_TITLE));
            System.out.println("Send intent: " + send.getAction() + ", " + send.getType() + ", stream " + stream
                    + ", text " + send.getStringExtra(Intent.EXTRA_TEXT) + ", subject " + send.getStringExtra(Intent.EXTRA_SUBJECT));
            if (stream != null) {
                // The stream URI's last segment is the cached file's name in the share activity's
                // external cache folder, so the file's size can be shown.
                File cached = new File(share.getExternalCacheDir(), stream.getLastPathSegment());
                System.out.println("Cached file: " + cached + " (" + cached.length() + " bytes)");
            }
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void wifi(Activity game, String ssid, String bssid) {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the shadow networks with a single connected Wi-Fi network and gives WifiManager
        // the SSID and BSSID from the arguments. Each plug-in call below then answers as on a
        // device joined to that network.
        shadowOf(connectivity).clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(1);
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        System.out.println("CanAccessConnectionInfo: " + com.draverex.kip2sigparty.localwifiipaddressplugin.UnityInterface.CanAccessConnectionInfo());
        System.out.println("ConnectionInfo: " + com.draverex.kip2sigparty.localwifiipaddressplugin.UnityInterface.ConnectionInfo(game));
        System.out.println("GetConnectedToWifi: " + com.draverex.kip2sigparty.localwifiipaddressplugin.UnityInterface.GetConnectedToWifi(game));
        System.out.println("GetLocalWifiIPAddress: " + com.draverex.kip2sigparty.localwifiipaddressplugin.UnityInterface.GetLocalWifiIPAddress(game));
        com.draverex.kip2sigparty.localwifiipaddressplugin.UnityInterface.SetWifiNetInterface(game);
        // The process binding is read back to show whether SetWifiNetInterface picked the network
        // added above.
        Network bound = connectivity.getBoundNetworkForProcess();
        System.out.println("Bound network after SetWifiNetInterface: " + bound + " (the Wi-Fi network: " + wifi.equals(bound) + ")");
        // Logging is turned on only for the last call, which writes one line per real interface of
        // the machine.
        com.draverex.kip2sigparty.localwifiipaddressplugin.UnityInterface.SetLogEnabled(true);
        com.draverex.kip2sigparty.localwifiipaddressplugin.UnityInterface.OutputAllWifiInterfaces();
    }
}
