/*
 * Drives the game's Unity plug-ins inside Robolectric: BackgroundDownload, MP4Recorder and
 * HEVCRecorder, ScreenCaptureFrag and RoutineManager's screen recording. A loopback HttpServer
 * plays the file host, and a proxy IMediaProjection plays the system's answer to a capture
 * request. Download tests call StartDownload, then poll through awaitProgress, which also runs
 * each service the plug-in started; the server's request log and the files left on disk show what
 * was fetched. Capture tests reset ScreenCaptureFrag's static instance, add the fragment, answer
 * its request through grant, and post frames to its private ImageReader. stopFiles releases any
 * held response and stops the server after each test.
 */
package tests;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.*;
import android.os.Binder;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import api.natsuite.natcorder.HEVCRecorder;
import api.natsuite.natcorder.MP4Recorder;
import com.LandeRex.sakuraDemo.*;
import com.dravovik.crashsight.service.RoutineManager;
import com.sun.net.httpserver.HttpServer;
import com.syvibex.uwascreen.ScreenCaptureFrag;
import com.unity3d.backgrounddownload.BackgroundDownload;

import host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Unity plug-ins as the game calls them; PluginShadows does what Robolectric's shadows do not. */
@Config(shadows = {PluginShadows.Downloads.class, PluginShadows.Codec.class, PluginShadows.Planes.class})
public class PluginsTest extends SdkTestBase {
    // Handed to HostRun.startServices on each poll and later read by the service's class name, so
    // a test can inspect the service the plug-in started.
    private final Map<String, Service> services = new HashMap<>();
    // Written by the HttpServer's handler thread while the test thread reads it, hence a
    // copy-on-write list.
    private final List<String> fetched = new CopyOnWriteArrayList<>();
    // Holds every /slow/ response after its first 55 bytes until a test or stopFiles counts it
    // down.
    private final CountDownLatch rest = new CountDownLatch(1);
    // Each callback the capture code passes to the projection's start method; a test calls onStop
    // on one to end the projection.
    private final List<IMediaProjectionCallback> projections = new ArrayList<>();
    // Bitmaps ScreenCaptureFrag hands to the game's callback, one per saved shot.
    private final List<Bitmap> shots = new ArrayList<>();
    private HttpServer files;

    @After
    public void stopFiles() {
        rest.countDown();   // a /slow/ answer left waiting would hold stop
        if (files != null) files.stop(0);
    }

    /** A loopback file server: a file is its path ten times (no length sent under /unsized/); b.bin fails once, /slow/ stops half-way until rest. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, read back on the return line; backlog 0 takes
        // the system default.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            fetched.add(path);
            // A body is the path ten times, e.g. "/a/a.bin" (8 chars) gives 80 bytes and
            // "/slow/c.bin" gives 110, which the size asserts rely on.
            byte[] body = path.repeat(10).getBytes();
            // The first request for a b.bin path answers 404: the path was just appended, so its
            // first index is the last. A second request finds the earlier entry and gets 200.
            // Length 0 makes HttpServer send chunked, so under /unsized/ the client never learns
            // the size.
            ex.sendResponseHeaders(path.endsWith("b.bin") && fetched.indexOf(path) == fetched.size() - 1 ? 404 : 200, path.contains("/unsized/") ? 0 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // Every path served is long enough that its body exceeds these 55 bytes.
                out.write(body, 0, 55);
                out.flush();
                // Blocks this handler thread, leaving the client holding exactly 55 bytes.
                if (path.startsWith("/slow/")) rest.await();
                out.write(body, 55, body.length - 55);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        files.start();
        return "http://127.0.0.1:" + files.getAddress().getPort();
    }

    /** Runs the main looper and the services started until every url is at that progress. */
    private void awaitProgress(int progress, String... urls) throws InterruptedException {
        // The services are started inside the poll because StartDownload may start them only after
        // the looper has run.
        await(() -> {
            HostRun.startServices(services);
            return Arrays.stream(urls).allMatch(url -> BackgroundDownload.GetProgress(url) == progress);
        });
    }

    @Test
    public void backgroundDownloadFetchesEachFileAndRestartsAFailedOne() throws Exception {
        MainActivity activity = launch();
        String host = serve(), dir = activity.getFilesDir().getPath();
        BackgroundDownload.StartDownload(activity, new String[]{host + "/a/a.bin", host + "/b/b.bin"},
                new String[]{dir + "/a.bin", dir + "/b.bin"}, "Game data", "Game data ready");
        awaitProgress(100, host + "/a/a.bin", host + "/b/b.bin");

        // 80 bytes is the whole second answer, so the retried file replaced the 404 one.
        assertEquals(80, new File(dir, "b.bin").length());
        // Sorted because the two files may be fetched in either order; b.bin appears twice, once
        // for the 404 and once for its retry.
        assertEquals(List.of("/a/a.bin", "/b/b.bin", "/b/b.bin"), fetched.stream().sorted().toList());
        Notification progress = shadowOf(services.get("com.unity3d.backgrounddownload.DownloadService")).getLastForegroundNotification();
        assertEquals(R.mipmap.ic_launcher, progress.getSmallIcon().getResId());
        Notification done = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Game data ready", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aDownloadKeepsItsTempNameUntilItIsWhole() throws Exception {
        MainActivity activity = launch();
        String url = serve() + "/slow/c.bin";
        File file = new File(activity.getFilesDir(), "c.bin"), temp = new File(file.getPath() + "~");
        BackgroundDownload.StartDownload(activity, new String[]{url}, new String[]{file.getPath()}, "Game data", "Game data ready");
        // 55 of 110 bytes is 50 percent.
        awaitProgress(50, url);
        // The partial data sits under the target name plus "~", not under the target name itself.
        assertEquals(55, temp.length());
        assertFalse(file.exists());

        rest.countDown();
        awaitProgress(100, url);
        assertEquals(110, file.length());
        assertFalse(temp.exists());
    }

    @Test
    public void aDownloadOfUnknownLengthIsWholeOnlyWhenItEnds() throws Exception {
        MainActivity activity = launch();
        String url = serve() + "/slow/unsized/e.bin";
        File file = new File(activity.getFilesDir(), "e.bin"), temp = new File(file.getPath() + "~");
        BackgroundDownload.StartDownload(activity, new String[]{url}, new String[]{file.getPath()}, "Game data", "Game data ready");
        await(() -> {
            HostRun.startServices(services);
            // Polls on the temp file's size rather than on progress, since progress is not
            // expected to move here.
            return temp.length() == 55;
        });
        // Two seconds of looper time show that, with no length sent, progress stays 0 and no file
        // is promoted while the stream is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, BackgroundDownload.GetProgress(url));
        assertFalse(file.exists());

        rest.countDown();
        awaitProgress(100, url);
        // 190 bytes is "/slow/unsized/e.bin" (19 chars) ten times.
        assertEquals(190, file.length());
    }

    @Test
    public void twoUrlsEndingInOneFileNameAreFetchedOnce() throws Exception {
        MainActivity activity = launch();
        String host = serve(), dir = activity.getFilesDir().getPath();
        BackgroundDownload.StartDownload(activity, new String[]{host + "/1/d.bin", host + "/2/d.bin"},
                new String[]{dir + "/1.bin", dir + "/2.bin"}, "Game data", "Game data ready");
        // Waits only on the second url, which reaches 100 without any request of its own.
        awaitProgress(100, host + "/2/d.bin");

        // Exactly one request: the second url, ending in the same file name, was never fetched and
        // its target is not written.
        assertEquals(List.of("/1/d.bin"), fetched);
        assertFalse(new File(dir, "2.bin").exists());
    }

    /** A 4x2 RGBA frame as Unity gives it, bottom row first: a red row under a white one. */
    private static ByteBuffer frame() {
        // 4 x 2 pixels x 4 bytes gives 32 bytes.
        ByteBuffer frame = ByteBuffer.allocateDirect(32);
        // putInt is big-endian by default, so 0xFF0000FF lays down the bytes R=FF, G=00, B=00,
        // A=FF; the first four ints are the red bottom row.
        for (int i = 0; i < 8; i++) frame.putInt(i < 4 ? 0xFF0000FF : 0xFFFFFFFF);
        return frame;
    }

    @Test
    public void mp4RecorderStartsTheFileOnceBothTracksAreKnownAndGivesThePath() throws Exception {
        File out = new File(launch().getFilesDir(), "clip.mp4");
        MP4Recorder recorder = new MP4Recorder(out.getPath(), 4, 2, 30, 44100, 1, 1_000_000, 1, 64_000);
        recorder.commitFrame(frame(), 0);
        Thread.sleep(300);
        assertEquals(0, out.length());   // the video waits for the audio format

        recorder.commitSamples(new float[]{0.25f}, 0);
        // The first samples give the audio format, and only then does the file start.
        await(() -> out.length() > 0);
        recorder.commitSamples(new float[]{0.5f, -0.5f}, 10_000_000L);
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        // The callback receives the file's path when writing ends; polling the queue waits for it.
        recorder.finishWriting(done::add);

        assertEquals(out.getPath(), done.poll(5, TimeUnit.SECONDS));
        byte[] file = Files.readAllBytes(out.toPath());
        // The frame's BT.601 luma, top row (white) then bottom row (red); the last samples as 16-bit PCM
        assertArrayEquals(new byte[]{(byte) 235, (byte) 235, (byte) 235, (byte) 235, 82, 82, 82, 82}, Arrays.copyOf(file, 8));
        // Little-endian: FF 3F is 16383, 0.5 x 32767 truncated; 01 C0 is -16383 for -0.5.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x3F, 0x01, (byte) 0xC0}, Arrays.copyOfRange(file, file.length - 4, file.length));
    }

    @Test
    public void recordersThrowWhenTheirFileCannotBeMade() throws Exception {
        String path = new File(launch().getFilesDir(), "no/such/clip.mp4").getPath();
        // The parent directories do not exist; the MP4 case passes no audio (rate and channels 0)
        // and still throws.
        assertThrows(IOException.class, () -> new MP4Recorder(path, 4, 2, 30, 0, 0, 1_000_000, 1, 64_000));
        assertThrows(IOException.class, () -> new HEVCRecorder(path, 4, 2, 30, 44100, 1, 1_000_000, 1, 64_000));
    }

    /** The player grants the capture asked with that code: the system gives a projection. */
    private void grant(Activity activity, int requestCode) {
        // The capture request the code under test started; its request code must match the one the
        // caller expects.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        Binder token = new Binder();
        // The Binder carries a dynamic IMediaProjection as its local interface, so an in-process
        // asInterface on it returns this proxy instead of a remote one.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
            if (m.getName().equals("start")) projections.add((IMediaProjectionCallback) a[0]);
            // Primitive results get true or 0 because a proxy returning null for a primitive
            // return type throws on unboxing.
            return m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
        }), IMediaProjection.Stub.DESCRIPTOR);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        // Runs any service the granted capture started.
        HostRun.startServices(services);
    }

    /** The game adds ScreenCaptureFrag to its activity, the player grants the capture; gives its reader. */
    private ImageReader startCapture(String path) throws Exception {
        MainActivity activity = launch();
        // Clears the static singleton so getInstance builds a fresh fragment; statics otherwise
        // carry over between tests.
        field("instance").set(null, null);
        ScreenCaptureFrag frag = ScreenCaptureFrag.getInstance();
        frag.setScreenCaptureCallback(shots::add);
        frag.SetImagePath(path);
        activity.getFragmentManager().beginTransaction().add(frag, "uwa").commit();
        // Lets the commit run, so the fragment attaches and asks for capture before grant reads
        // the request.
        shadowOf(Looper.getMainLooper()).idle();
        grant(activity, ScreenCaptureFrag.RECORD_REQUEST_CODE);
        // The reader is private; reflection gives the test the surface to post frames to.
        return (ImageReader) field("imageReader").get(frag);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = ScreenCaptureFrag.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The screen shows a frame. */
    private static void show(ImageReader reader) {
        Surface surface = reader.getSurface();
        // Posting an empty canvas queues one frame on the reader; idling the looper delivers it to
        // the fragment.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenCaptureSavesOneJpgPerPathAndHandsItToTheGame() throws Exception {
        File dir = Files.createTempDirectory("uwa").toFile(), first = new File(dir, "a.jpg"), second = new File(dir, "b.jpg");
        ImageReader reader = startCapture(first.getPath());
        show(reader);
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Files.readAllBytes(first.toPath()), 2));

        assertTrue(first.delete());
        // The same path again after deletion: nothing is written, so a path is saved once.
        show(reader);
        // new String makes an equal but distinct object, so the check shows paths are compared by
        // value.
        ScreenCaptureFrag.getInstance().SetImagePath(new String(first.getPath()));   // the game names the same file again
        show(reader);
        assertFalse(first.exists());
        ScreenCaptureFrag.getInstance().SetImagePath(second.getPath());
        show(reader);
        assertTrue(second.exists());
        // One shot for a.jpg and one for b.jpg; the repeated path handed over nothing.
        assertEquals(2, shots.size());
    }

    @Test
    public void screenCaptureHandsOverTheScreenWithoutTheRowPadding() throws Exception {
        ImageReader reader = startCapture(Files.createTempDirectory("uwa") + "/c.jpg");
        show(reader);
        // A bitmap built from padded rows would be wider than the reader.
        assertEquals(reader.getWidth(), shots.get(0).getWidth());
    }

    @Test
    public void aDeclinedScreenCaptureIsAskedAgainWhenTheGameAddsItAgain() throws Exception {
        MainActivity activity = launch();
        field("instance").set(null, null);
        ScreenCaptureFrag frag = ScreenCaptureFrag.getInstance();
        activity.getFragmentManager().beginTransaction().add(frag, "uwa").commit();
        shadowOf(Looper.getMainLooper()).idle();
        // The player declines: RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        activity.getFragmentManager().beginTransaction().remove(frag).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing and adding the same fragment again triggers a new request, which grant then
        // finds.
        activity.getFragmentManager().beginTransaction().add(frag, "uwa").commit();
        shadowOf(Looper.getMainLooper()).idle();
        grant(activity, ScreenCaptureFrag.RECORD_REQUEST_CODE);
        // The reader exists only once a capture has been granted.
        assertNotNull(field("imageReader").get(frag));
    }

    @Test
    public void crashSightRoutineRecordsTheScreenUntilTheProjectionStops() throws Exception {
        MainActivity activity = launch();
        RoutineManager.initialize(activity, 720, 1280, 320, false);
        RoutineManager.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();
        // 1001 is the request code this routine's start asks with.
        grant(activity, 1001);

        Display[] displays = activity.getSystemService(DisplayManager.class).getDisplays();
        // The routine's virtual display is the last one listed, created at the width given to
        // initialize.
        assertEquals("CrashSight", displays[displays.length - 1].getName());
        assertEquals(720, displays[displays.length - 1].getWidth());

        // Ending the projection through the callback it registered.
        projections.get(0).onStop();
        shadowOf(Looper.getMainLooper()).idle();
        // The capture service stops itself rather than being stopped from outside.
        assertTrue(shadowOf(services.get("com.dravovik.crashsight.service.CaptureRoutine$CaptureService")).isStoppedBySelf());
    }
}
