/*
 * Tests the share plug-in through its UnityInterface calls and its two share activities. A call
 * records a share request on the main activity. launchShare builds the requested activity from
 * that intent and returns the chooser it starts, whose ACTION_SEND intent assertChooserSends
 * checks. The outcome reported back to the game is read from the last log line under
 * UnityPlayer.TAG, shaped as UnitySendMessage(receiver, method, result). The NATIVE graphics mode
 * lets Bitmap encode and decode real JPEG data, which the image share depends on.
 */
package com.ralverio.kipdecades.socialshareplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.ralverio.kipdecades.UnityPlayerActivityWithPS4Discovery;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialSharePluginTest {
    private UnityPlayerActivityWithPS4Discovery mainActivity;

    @Before
    public void startMainActivity() {
        mainActivity = Robolectric.buildActivity(UnityPlayerActivityWithPS4Discovery.class).setup().get();
        // Taking this request out of the queue makes the next started activity the share request.
        // Helper's static log flag is reset and the log cleared so each test sees only its own
        // lines.
        shadowOf(mainActivity).getNextStartedActivity(); // the companion bind request
        Helper.SetLogEnabled(false);
        ShadowLog.clear();
    }

    private static byte[] jpeg() {
        // An 8 by 8 red bitmap at JPEG quality 90 gives a small image the plug-in can decode.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** Launches the share activity that the plug-in asked for and returns what it started. */
    private Intent launchShare(Class<? extends Activity> shareActivity) {
        Intent request = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(shareActivity.getName(), request.getComponent().getClassName());
        Activity share = Robolectric.buildActivity(shareActivity, request).setup().get();
        // The share activity finishes itself during setup whether it starts a chooser or aborts;
        // the result is null when it started nothing.
        assertTrue(share.isFinishing());
        return shadowOf(share).getNextStartedActivity();
    }

    /** Checks the chooser titled "Share via" around an ACTION_SEND intent and returns that intent. */
    private static Intent assertChooserSends(Intent chooser, String type, String text, String subject) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send;
    }

    private static String unityCallback() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // The last matching line is the latest callback; an empty log throws rather than giving
        // null.
        return logs.get(logs.size() - 1).msg;
    }

    /** Also keeps at most ten cached images: twelve old ones leave nine beside the new one. */
    @Test
    public void sharesImageWithCaption() throws Exception {
        File cache = mainActivity.getExternalCacheDir();
        // Creates twelve old images named ...00010 to ...00021, all dated 2020 so they sort before
        // the new one. After the share there are 13 files against a limit of 10, so three must go.
        // The oldest three are deleted, leaving ...00013 first and the new image last in sorted
        // order.
        for (int i = 10; i < 22; i++) {
            assertTrue(new File(cache, "ShareImage_20200101_0000_000" + i + ".jpg").createNewFile());
        }
        UnityInterface.ShareImageWithCaption(mainActivity, jpeg(), "My caption", "My subject", "Share via", "Failed!");
        Intent send = assertChooserSends(launchShare(SocialShareActivity.class), "image/jpeg", "My caption", "My subject");
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(SocialShareActivity.FILE_PROVIDER_IDENTIFIER, stream.getAuthority());
        File[] cached = cache.listFiles(new PrefixFileFilter("ShareImage_"));
        Arrays.sort(cached);
        assertEquals(10, cached.length);
        assertEquals("ShareImage_20200101_0000_00013.jpg", cached[0].getName());
        File shared = cached[9];
        assertTrue(shared.getName().matches("ShareImage_\\d{8}_\\d{4}_\\d{5}\\.jpg"));
        assertTrue(shared.length() > 0);
        // The URI names the cached file, so the chooser shares the file just written.
        assertEquals(shared.getName(), stream.getLastPathSegment());
        // The share reports UNKNOWN, not a success, once the chooser is started.
        assertEquals("UnitySendMessage(SocialSharePluginReceiver, OnShareCompleted, UNKNOWN)", unityCallback());
    }

    @Test
    public void undecodableImageAborts() {
        // Bytes that do not decode as an image start no chooser. The caller's failure text is
        // shown and ABORT is sent.
        UnityInterface.ShareImageWithCaption(mainActivity, "not a jpeg".getBytes(StandardCharsets.UTF_8), "c", "s", "p", "Failed!");
        assertNull(launchShare(SocialShareActivity.class));
        assertEquals("Failed!", ShadowToast.getTextOfLatestToast());
        assertEquals("UnitySendMessage(SocialSharePluginReceiver, OnShareCompleted, ABORT)", unityCallback());

        // An empty failure text falls back to the default message.
        UnityInterface.ShareImageWithCaption(mainActivity, new byte[] {1, 2, 3}, "c", "s", "p", "");
        launchShare(SocialShareActivity.class);
        assertEquals("Sharing failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesCaptionOnly() {
        UnityInterface.ShareCaptionOnly(mainActivity, "Just text", "Subject", "Share via", "Failed!");
        // Without an image the send intent is text/plain and the other share activity is used.
        assertChooserSends(launchShare(SocialShareActivityNoImage.class), "text/plain", "Just text", "Subject");
        assertEquals("UnitySendMessage(SocialSharePluginReceiver, OnShareCompleted, UNKNOWN)", unityCallback());
    }

    @Test
    public void startedWithoutExtrasAborts() {
        for (Class<? extends Activity> shareActivity : Arrays.asList(SocialShareActivity.class, SocialShareActivityNoImage.class)) {
            // Reset so that a toast from the previous pass cannot satisfy the check.
            ShadowToast.reset();
            // Started with no intent extras at all, both activities abort the same way and show
            // the default toast.
            Activity share = Robolectric.buildActivity(shareActivity).setup().get();
            assertTrue(share.isFinishing());
            assertEquals("Sharing failed.", ShadowToast.getTextOfLatestToast());
            assertEquals("UnitySendMessage(SocialSharePluginReceiver, OnShareCompleted, ABORT)", unityCallback());
        }
    }

    @Test
    public void setLogEnabledSwitchesDebugLog() {
        // UnityInterface.SetLogEnabled sets the flag that Helper logs under, so with it on the
        // call's name is the first Helper.TAG line.
        UnityInterface.SetLogEnabled(true);
        UnityInterface.ShareCaptionOnly(mainActivity, "t", "s", "p", "f");
        assertEquals("Android - Share Caption Only", ShadowLog.getLogsForTag(Helper.TAG).get(0).msg);

        ShadowLog.clear();
        UnityInterface.SetLogEnabled(false);
        UnityInterface.ShareCaptionOnly(mainActivity, "t", "s", "p", "f");
        assertTrue(ShadowLog.getLogsForTag(Helper.TAG).isEmpty());
    }

    @Test
    public void duplicatesFileIntoFolder() throws Exception {
        File source = File.createTempFile("original", ".jpg", mainActivity.getCacheDir());
        Files.write(source.toPath(), new byte[] {4, 5, 6});
        File folder = new File(mainActivity.getCacheDir(), "copies");

        // The copies folder does not exist yet, so DuplicateFile creates it. The copy keeps the
        // source's file name, and its path is returned.
        String copy = Helper.DuplicateFile(source.getPath(), folder);

        assertEquals(new File(folder, source.getName()).getPath(), copy);
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(copy).toPath()));
        // A source that does not exist gives null instead of an exception.
        assertNull(Helper.DuplicateFile(new File(folder, "missing.jpg").getPath(), folder));
    }
}
