/*
 * Tests of helper libraries bundled with the SDK: CipherUtils, the CrashSight Singleton cache,
 * FitTextView, resource lookup, the notch manager, KProgressHUD, PromptDialog and NBaseActivity's
 * locale. Most tests use the application context directly, while the dialog tests launch
 * MainActivity to get a window. Private views of the HUD are reached by reflection.
 */
package tests;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.util.Base64;
import android.view.*;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.LandeRex.sakura.Notch.NotchScreenManager;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.main.BELSANO;
import com.belsano.main.NBaseActivity;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.progress.kaopiz.kprogresshud.KProgressHUD;
import com.belsano.ui.textView.FitTextView;
import com.huawei.android.util.HwNotchSizeUtil;
import com.tencent.crashsight.core.tools.Singleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.*;
import java.util.concurrent.*;

import crypto.CipherUtils;

import static org.junit.Assert.*;

/** Library calls; native graphics, as FitTextView measures glyphs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends SdkTestBase {
    /**
     * The text is long enough to overflow the narrow layouts used in the FitTextView tests.
     */
    private static final String TEXT = "Download the new version of the game now";

    @Test
    public void cipherRoundTripWithTheKeyKeptInPreferences() {
        String sealed = CipherUtils.encryptBase64("hello 世界");
        // Two encryptions of the same text differ, yet each decrypts back to the input.
        assertNotEquals(sealed, CipherUtils.encryptBase64("hello 世界"));
        assertEquals("hello 世界", CipherUtils.decryptBase64(sealed));
        // The key is kept as exactly one entry in that preferences file.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("NB_ASE_PREFS_KEY_NAME", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void cipherFailuresGiveEmptyOrNull() {
        byte[] raw = Base64.decode(CipherUtils.encryptBase64("hello"), Base64.DEFAULT);
        // Flipping the lowest bit of the last byte corrupts the ciphertext; decryption then
        // returns an empty string instead of throwing.
        raw[raw.length - 1] ^= 1;
        assertEquals("", CipherUtils.decryptBase64(Base64.encodeToString(raw, Base64.DEFAULT)));
        assertNull(CipherUtils.encryptBase64(null));
        // An odd-length hex string cannot be decoded, and it also yields an empty string.
        assertEquals("", CipherUtils.decryptHex("abc"));
        assertEquals("", CipherUtils.decryptHex("00112233445566778899aabbccddeeff")); // hidden key
    }

    @Test
    public void singletonKeepsOneInstancePerClassUntilRemoved() {
        // Cached instances outlive a test, so both classes are removed first and the test starts
        // uncached.
        Singleton.Remove(ArrayList.class);
        Singleton.Remove(StringBuilder.class);
        ArrayList<?> list = Singleton.getSingleton(ArrayList.class);
        assertSame(list, Singleton.getSingleton(ArrayList.class));
        StringBuilder named = Singleton.getSingleton(StringBuilder.class, "abc");
        assertEquals("abc", named.toString());
        // The cached instance comes back even for a different argument; the argument is used only
        // when the instance is first made.
        assertSame(named, Singleton.getSingleton(StringBuilder.class, "other"));
        Singleton.Remove(ArrayList.class);
        // Remove drops the cache entry, so the next request makes a new instance.
        assertNotSame(list, Singleton.getSingleton(ArrayList.class));
    }

    /** Made slowly, so that two threads asking at once both find none cached. */
    public static class Slow {
        public Slow() throws InterruptedException {
            Thread.sleep(200);
        }

        public Slow(String name) throws InterruptedException {
            // The named constructor goes through the same delay.
            this();
        }
    }

    @Test
    public void singletonGivesThreadsAskingAtOnceOneInstance() throws Exception {
        // Two threads ask at once, first through the no-argument call and then through the named
        // one; both times they must get the same object.
        ExecutorService two = Executors.newFixedThreadPool(2);
        for (boolean named : new boolean[]{false, true}) {
            Singleton.Remove(Slow.class);
            Callable<Slow> get = () -> named ? Singleton.getSingleton(Slow.class, "p") : Singleton.getSingleton(Slow.class);
            Future<Slow> a = two.submit(get), b = two.submit(get);
            // Future.get waits for each thread, so the comparison sees both finished results.
            assertSame(a.get(), b.get());
        }
        two.shutdown();
    }

    @Test
    public void singletonFailuresGiveNullAndLog() {
        assertNull(Singleton.getSingleton(Integer.class)); // no constructor without arguments
        assertNull(Singleton.getSingleton(Math.class)); // private
        assertNull(Singleton.getSingleton(Permission.class, "p")); // abstract
        assertNull(Singleton.getSingleton(Integer.class, "x")); // throws, printed only
        assertNull(Singleton.getSingleton(Integer.class));
        // Five calls fail but only four log under CrashSight, because the throwing Integer("x")
        // case is printed, not logged.
        assertEquals(4, ShadowLog.getLogsForTag("CrashSight").size());
    }

    @Test
    public void fitTextViewShrinksItsTextToItsWidth() {
        FitTextView view = new FitTextView(RuntimeEnvironment.getApplication());
        float original = view.getTextSize();
        view.setText(TEXT);
        view.layout(0, 0, 200, 60);
        // Laying the view out at 200 px shrinks the text until it fits.
        assertTrue(view.getTextSize() < original);
        assertTrue(view.getPaint().measureText(TEXT) <= 200);
        Paint bigger = new Paint(view.getPaint());
        bigger.setTextSize(view.getTextSize() + 1);
        // One more pixel of size would overflow, so the chosen size is the largest that fits.
        assertTrue(bigger.measureText(TEXT) > 200);
    }

    @Test
    public void fitTextViewStopsAtItsFloorAndGrowsBack() {
        FitTextView view = new FitTextView(RuntimeEnvironment.getApplication());
        float original = view.getTextSize();
        view.setText(TEXT);
        view.layout(0, 0, 10, 60);
        // At 10 px the text cannot fit, so the size stops at the floor of 3 instead of shrinking
        // further.
        assertEquals(3, view.getTextSize(), 0.01);
        view.layout(0, 0, 1000, 60);
        // A wide layout restores the size the view started with.
        assertEquals(original, view.getTextSize(), 0.01);
    }

    @Test
    public void resourceIdByNameOrZero() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(R.string.nb_cancel, GetResourceIDUtils.getResourceId(app, "string", "nb_cancel"));
        // An unknown name gives 0 rather than an exception.
        assertEquals(0, GetResourceIDUtils.getResourceId(app, "string", "none"));
    }

    @Test
    public void huaweiNotchThroughTheManager() {
        ShadowBuild.setManufacturer("HUAWEI");
        HwNotchSizeUtil.notchSize = new int[]{1080, 80};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager returns the Huawei notch height as a float string, but a bare "0" when the
        // phone reports no notch.
        assertEquals("80.0", NotchScreenManager.getInstance().getNotchHight(activity));
        HwNotchSizeUtil.notchSize = null; // a Huawei phone without a notch
        assertEquals("0", NotchScreenManager.getInstance().getNotchHight(activity));
    }

    /**
     * indicatorFrame is private; its first child is the view built for the current style.
     */
    private static View indicator(KProgressHUD hud) {
        return ((FrameLayout) ReflectionHelpers.getField(hud, "indicatorFrame")).getChildAt(0);
    }

    /**
     * The indicator's grandparent holds the labels: child 1 is the label and child 2 the details
     * label.
     */
    private static TextView label(KProgressHUD hud, int i) {
        return (TextView) ((ViewGroup) indicator(hud).getParent().getParent()).getChildAt(i);
    }

    @Test
    public void progressHudShowsBarLabelDetailsAndProgress() {
        KProgressHUD hud = KProgressHUD.create(launch()).setStyle(KProgressHUD.Style.BAR_DETERMINATE).setDimAmount(0.5F).setMaxProgress(100).setCancellable(false);
        hud.setLabel("Starting download").setDetailsLabel("Size 12.5MB").show();
        hud.setProgress(40);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // setDimAmount reaches the dialog window's attributes.
        assertEquals(0.5f, dialog.getWindow().getAttributes().dimAmount, 0);
        assertEquals("Starting download", label(hud, 1).getText().toString());
        assertEquals("Size 12.5MB", label(hud, 2).getText().toString());
        // The bar view keeps its progress in a private field, read here by reflection.
        assertEquals(40, (int) ReflectionHelpers.getField(indicator(hud), "progress"));
        hud.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressHudStylesAndWhatTheyIgnore() {
        KProgressHUD hud = KProgressHUD.create(launch());
        Set<String> views = new HashSet<>();
        for (KProgressHUD.Style style : KProgressHUD.Style.values()) {
            views.add(indicator(hud.setStyle(style)).getClass().getSimpleName());
        }
        // Across all styles the indicator class names make up exactly these four.
        assertEquals(Set.of("SpinnerImageView", "FilledPieProgressView", "PieProgressView", "BarProgressView"), views);
        // The spinner accepts max and progress without using them, and an empty label hides the
        // label view.
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setMaxProgress(100).setProgress(40).setLabel("").dismiss();
        assertEquals(View.GONE, label(hud, 1).getVisibility());
    }

    @Test
    public void promptWithAPageKeepsTheCheckboxItRequires() throws Exception {
        // A one-element array lets the anonymous listener record the tap in a local.
        boolean[] agreed = {false};
        new PromptDialog(launch()).setCheckboxOpen(true).setWebViewUrl("https://terms.example/").setRightBtnText("Agree")
                .setDialogClickListener(new PromptDialog.onLister() {
                    public void rightBtnCallback() {
                        agreed[0] = true;
                    }
                }).show();
        // The confirm button is tapped only after the checkbox is ticked, as the page requires.
        tap("nb_agree_checkbox");
        tap("btn_determine");
        assertTrue(agreed[0]);
    }

    @Test
    public void nBaseActivityTakesTheAppLanguage() {
        BELSANO.getInstance().setAppLanguage(RuntimeEnvironment.getApplication(), Locale.FRENCH);
        // Pushing en-US as the system configuration checks that the activity keeps French despite
        // it.
        RuntimeEnvironment.setQualifiers("en-rUS"); // the system's configuration is pushed to the app
        NBaseActivity page = Robolectric.buildActivity(NBaseActivity.class).setup().get();
        assertEquals(Locale.FRENCH, page.getResources().getConfiguration().getLocales().get(0));
    }
}
