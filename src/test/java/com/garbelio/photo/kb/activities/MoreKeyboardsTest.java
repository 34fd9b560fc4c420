/*
 * Robolectric tests for the MoreKeyboards list, which fetches a keyboard listing and icons over
 * HTTP from a PromoServer serving a chosen folder and set as the proxy. Loads finish off the main
 * thread, so waitFor polls while idling the main looper until the rows or the empty text appear. A
 * null folder means the server is started, set as the proxy and stopped again, leaving the app
 * pointed at nothing. The last test holds AsyncTask work back by hand to check rotation and
 * destruction while a load is pending.
 */
package com.garbelio.photo.kb.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.garbelio.photo.kb.R;
import com.garbelio.photo.kb.promo.PromoServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreKeyboardsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PromoServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        PromoServer.clearProxy();
    }

    private Activity open(Path served) throws Exception {
        // Stops any server from an earlier open in the same test and clears its proxy before
        // starting the next.
        tearDown();
        server = PromoServer.start(served == null ? folder.getRoot().toPath() : served);
        server.useAsProxy();
        // The proxy stays set after this stop, so every request fails as if the server were
        // unreachable.
        if (served == null) {
            server.stop();
            server = null;
        }
        return Robolectric.buildActivity(MoreKeyboards.class).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds; on timeout it returns
        // quietly and the caller's assertions report the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Bitmap icon(ListView list, int row) {
        return ((BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.latestAppIcon)).getDrawable()).getBitmap();
    }

    private static boolean iconsLoaded(ListView list) {
        // A row whose icon is not 48 pixels wide counts as not yet loaded, and exactly three rows
        // are required.
        for (int row = 0; row < list.getChildCount(); row++) if (icon(list, row).getWidth() != 48) return false;
        return list.getChildCount() == 3;
    }

    @Test
    public void listsTheOtherAppsWithTheirIconsAndOpensTheTappedOnesMarketLink() throws Exception {
        Activity activity = open(Paths.get("stubs/promo-server/files"));
        ListView list = activity.findViewById(R.id.keyboard_list_view);
        waitFor(() -> iconsLoaded(list));
        String[] titles = {"Neon Keyboard", "Love Keyboard", "Galaxy Keyboard"};
        int[] colours = {0xFF00E676, 0xFFE91E63, 0xFF673AB7};
        for (int row = 0; row < 3; row++) {
            assertEquals(titles[row], ((TextView) list.getChildAt(row).findViewById(R.id.latestAppTitle)).getText().toString());
            // Pixel (24, 24) is the centre of a 48-pixel icon, checked against each row's colour.
            assertEquals(colours[row], icon(list, row).getPixel(24, 24));
        }
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.love.kb", intent.getDataString());
        // From here starting an activity nobody resolves fails, so the tap on the third row must
        // be caught and shown as a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheEmptyListTextWhenTheServerIsUnreachableOrListsOnlyThisApp() throws Exception {
        File photo = folder.newFolder("content", "keyboards", "photo");
        // The listing holds only this app's own market link, so once this app is left out the list
        // is empty, as when no server answers.
        Files.write(new File(photo, "keyboards.xml").toPath(),
                "<apps><app title='Photo' googlePlayLink='market://details?id=com.garbelio.photo.kb'/></apps>".getBytes());
        for (Path served : new Path[] {null, folder.getRoot().toPath()}) {
            Activity activity = open(served);
            View empty = activity.findViewById(R.id.emptyListText);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.keyboard_list_view).getVisibility());
        }
    }

    @Test
    public void turningKeepsTheListLoadingOnceAndLeavingClosesItsDialogAndDropsIt() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the load stays pending through rotation
        // and destruction.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        server = PromoServer.start(folder.getRoot().toPath());
        server.useAsProxy();
        ActivityController<MoreKeyboards> screen = Robolectric.buildActivity(MoreKeyboards.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        // Exactly one load after the configuration change shows the pending task is kept, not
        // started again.
        assertEquals(1, loads.size());
        assertTrue(loading.isShowing());
        screen.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // The held load is run only after destroy; its result must still reach the last activity's
        // list view.
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.keyboard_list_view).getVisibility());
    }
}
