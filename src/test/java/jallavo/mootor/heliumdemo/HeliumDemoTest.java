/*
 * Robolectric tests that launch JavaBase and drive RenderWrapper's static entry points. They cover
 * the activity's settings arrays and their saving through SharedPreferences, sound and music
 * playback, links, and key and touch routing. Before every test, launch resets the static music
 * flag and then creates and resumes a fresh activity, which the static calls reach as the current
 * instance. RenderWrapper keeps its players and sound ids in static fields, and the tests read and
 * write those through ReflectionHelpers.
 */
package jallavo.mootor.heliumdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HeliumDemoTest {
    /**
     * Kept so tests can pause, resume and stop the same activity that the activity field refers
     * to.
     */
    private ActivityController<JavaBase> controller;
    private JavaBase activity;

    @Before
    public void launch() {
        // The host's part: media info, without which MediaPlayer.create gives null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // RenderWrapper's audio state is static and outlives the previous test.
        ReflectionHelpers.setStaticField(RenderWrapper.class, "_playingMusic", false);
        // buildActivity only constructs the activity, and setup below runs it through create,
        // start and resume.
        controller = Robolectric.buildActivity(JavaBase.class);
        // instance() is the activity only once its onCreate has finished.
        assertNotSame(controller.get(), JavaBase.instance());
        activity = controller.setup().get();
    }

    /**
     * The test assumes the game view is the first child of the content frame; any other view there
     * makes the cast throw ClassCastException.
     */
    private TouchSurfaceView view() {
        return (TouchSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns whatever player the static field holds at the time of the call, so a test that needs
     * one player across a stop keeps its own reference.
     */
    private static MediaPlayer music() {
        return ReflectionHelpers.getStaticField(RenderWrapper.class, "_musicPlayer");
    }

    @Test
    public void launchReadsFirstLaunchDefaultsAndShowsTheGameView() {
        assertSame(activity, JavaBase.instance());
        // First-launch option defaults. Index 3 is the music volume and index 8 the pad size,
        // which the next test shows becoming 30 on large screens.
        assertArrayEquals(new int[] {0, 0, 100, 100, 1, 100, 0, 0, 65, 0}, activity._optionData);
        assertArrayEquals(new int[10], activity._levelData);
        assertArrayEquals(new int[10], activity._levelDataEasy);
        // The movement keys are stored as character codes, not as KeyEvent key codes.
        assertArrayEquals(new int[] {'W', 'S', 'A', 'D', KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y}, activity._keyData);
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the same bits checks that both flags are set and ignores any other window
        // flags.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // mRenderer is the GLSurfaceView field that setRenderer stores into, so this confirms the
        // view installed the wrapper it built.
        assertTrue(ReflectionHelpers.getField(view(), "mRenderer") instanceof RenderWrapper);
        int[] soundIds = ReflectionHelpers.getStaticField(RenderWrapper.class, "_soundIDs");
        // Counting distinct non-zero ids catches a slot that never loaded, since it keeps the
        // array's default 0, and also two slots that share one id.
        assertEquals(20, Arrays.stream(soundIds).filter(id -> id != 0).distinct().count());
    }

    @Test
    public void padSizeDefaultsTo30OnLargeAndExtraLargeScreens() {
        for (String size : new String[] {"+large", "+xlarge"}) {
            // Resuming already saved the previous activity's values, so the preferences are
            // cleared first and the pad size then comes from the screen default.
            activity.getSharedPreferences(JavaBase.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
            // The qualifiers apply only to activities built afterwards, which is why each pass
            // launches a new one.
            RuntimeEnvironment.setQualifiers(size);
            activity = Robolectric.buildActivity(JavaBase.class).setup().get();
            assertEquals(30, activity._optionData[8]);
        }
    }

    @Test
    public void resumePauseAndStopSaveEveryValueForTheNextLaunch() {
        int[][] saved = {activity._optionData, activity._levelData, activity._levelDataEasy, activity._keyData};
        // Each slot gets the distinct value 100 * a + i + 1, so _keyData[6] (a = 3, i = 6) becomes
        // 307.
        for (int a = 0; a < saved.length; a++)
            for (int i = 0; i < saved[a].length; i++)
                saved[a][i] = 100 * a + i + 1;
        SharedPreferences prefs = activity.getSharedPreferences(JavaBase.PREFS_NAME, Context.MODE_PRIVATE);
        controller.pause();
        // The 307 read under k_drop shows that this key holds _keyData[6] and that pause wrote it.
        assertEquals(307, prefs.getInt("k_drop", 0));
        activity._keyData[6] = 1;
        controller.resume();
        // Resume saves too: the 1 set after pausing reaches the preferences without another pause.
        assertEquals(1, prefs.getInt("k_drop", 0));
        controller.pause();
        activity._keyData[6] = 2;
        controller.stop();
        // The 2 was set after the last pause, so only stop can have written it.
        assertEquals(2, prefs.getInt("k_drop", 0));

        // A saved pad size wins over the large screen's default.
        RuntimeEnvironment.setQualifiers("+large");
        // The saved pad size is 9 (a = 0, i = 8), and it must win over the large screen's default
        // of 30.
        JavaBase next = Robolectric.buildActivity(JavaBase.class).setup().get();
        // assertArrayEquals compares the nested int arrays element by element, so every slot of
        // all four arrays must survive the relaunch.
        assertArrayEquals(saved, new int[][] {next._optionData, next._levelData, next._levelDataEasy, next._keyData});
    }

    @Test
    public void engineSettingsCallsReadAndWriteTheActivityArrays() {
        // Index 9, and index 6 for keys, are the last slots of the ten-slot and seven-slot arrays.
        RenderWrapper.setOption(9, 1);
        RenderWrapper.setLevelData(9, 2);
        RenderWrapper.setLevelDataEasy(9, 3);
        RenderWrapper.setBtnData(6, 4);
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {activity._optionData[9], activity._levelData[9], activity._levelDataEasy[9], activity._keyData[6]});
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {RenderWrapper.getOption(9), RenderWrapper.getLevelData(9), RenderWrapper.getLevelDataEasy(9), RenderWrapper.getBtnData(6)});

        // Past the end: ignored on set, 0 on get.
        RenderWrapper.setOption(10, 5);
        // One past the end, each setter drops the write and each getter answers 0 instead of
        // throwing.
        RenderWrapper.setLevelData(10, 5);
        RenderWrapper.setLevelDataEasy(10, 5);
        RenderWrapper.setBtnData(7, 5);
        assertArrayEquals(new int[4], new int[] {RenderWrapper.getOption(10), RenderWrapper.getLevelData(10), RenderWrapper.getLevelDataEasy(10), RenderWrapper.getBtnData(7)});

        RenderWrapper.playMusic(0);
        // While music plays, option 3 is also applied to the player as a percentage, so 40 becomes
        // a volume of 0.4.
        RenderWrapper.setOption(3, 40);
        assertEquals(0.4f, shadowOf(music()).getLeftVolume(), 1e-6f);
    }

    @Test
    public void playSoundPlaysThroughTheSoundPoolAtTheSoundVolume() {
        // The volume passed in is not used unchanged: the 0.9 given for sound 0 reaches the pool
        // as 0.6.
        RenderWrapper.playSound(0, 0.9f);
        RenderWrapper.playSound(19, 1f);
        // Id 20 is one past the twenty loaded sounds, and the call must return without throwing.
        RenderWrapper.playSound(20, 1f);
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(RenderWrapper.class, "_soundsPool"));
        assertEquals(0.6f, pool.getResourcePlaybacks(R.raw.jump).get(0).leftVolume, 1e-6f);
        // Id 19, the last loaded sound, plays plask2.
        assertTrue(pool.wasResourcePlayed(R.raw.plask2));
    }

    @Test
    public void oldSamsungPlaysThroughAtMostFiveMediaPlayers() {
        // With this manufacturer and SDK_INT set, the next launch plays sounds through a fixed
        // array of MediaPlayers instead of the SoundPool.
        ShadowBuild.setManufacturer("samsung");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        activity = Robolectric.buildActivity(JavaBase.class).setup().get();
        // Six sounds are requested but only five player slots exist, and the first five take them
        // in order.
        for (int id = 0; id < 6; id++)
            RenderWrapper.playSound(id, 0.9f);
        // The clone keeps the references as they are now, because slots of the static array are
        // replaced later.
        MediaPlayer[] players = ((MediaPlayer[]) ReflectionHelpers.getStaticField(RenderWrapper.class, "_mediaPlayers")).clone();
        int[] playing = {R.raw.jump, R.raw.jump2, R.raw.jump3, R.raw.jumpjump, R.raw.jumpjump2};
        for (int i = 0; i < 5; i++) {
            assertTrue(players[i].isPlaying());
            assertEquals(playing[i], shadowOf(players[i]).getSourceResId());
        }
        // The same scaling of 0.9 to 0.6 applies as on the SoundPool path.
        assertEquals(0.6f, shadowOf(players[0]).getLeftVolume(), 1e-6f);

        // A finished player is released and its slot reused.
        players[2].stop();
        // Player 2 is no longer playing, so sound 6 takes slot 2: the old player is released,
        // reaching END, and a new one loaded with pump2 replaces it.
        RenderWrapper.playSound(6, 1f);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[2]).getState());
        MediaPlayer[] now = ReflectionHelpers.getStaticField(RenderWrapper.class, "_mediaPlayers");
        assertEquals(R.raw.pump2, shadowOf(now[2]).getSourceResId());

        // The next launch starts with five free players.
        activity = Robolectric.buildActivity(JavaBase.class).setup().get();
        RenderWrapper.playSound(0, 1f);
        assertTrue(((MediaPlayer[]) ReflectionHelpers.getStaticField(RenderWrapper.class, "_mediaPlayers"))[0].isPlaying());
    }

    @Test
    public void musicLoopsAtItsVolumeFollowsFocusAndPauseAndYieldsToOtherMusic() {
        RenderWrapper.playMusic(0);
        MediaPlayer music = music();
        assertEquals(R.raw.music2, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying() && music.isLooping());
        // The volume is 1 because option 3 still holds its default of 100.
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0);
        // Losing focus both pauses the music and sets its volume to 0, and regaining focus
        // restores both.
        activity.onWindowFocusChanged(false);
        assertFalse(music.isPlaying());
        assertEquals(0f, shadowOf(music).getLeftVolume(), 0);
        activity.onWindowFocusChanged(true);
        assertTrue(music.isPlaying());
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0);
        // Pausing the activity only pauses the player, so stopMusic can still release it
        // afterwards.
        controller.pause();
        assertFalse(music.isPlaying());
        RenderWrapper.stopMusic(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        // Another app's music, already playing, holds ours paused, on focus back too.
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        activity.onWindowFocusChanged(true);
        RenderWrapper.playMusic(0);
        assertFalse(music().isPlaying());
        activity.onWindowFocusChanged(true);
        assertFalse(music().isPlaying());
    }

    @Test
    public void linksOpenTheirAddressesAndTheStoreFinishesTheActivity() {
        ShadowActivity shadow = shadowOf(activity);
        // gotoLink picks one of three fixed addresses by index and starts an activity with it as
        // data. Only gotoMarket also finishes this activity.
        RenderWrapper.gotoLink(0);
        assertEquals("http://twitter.com/exampledev", shadow.getNextStartedActivity().getDataString());
        RenderWrapper.gotoLink(1);
        assertEquals("http://devblog.example", shadow.getNextStartedActivity().getDataString());
        RenderWrapper.gotoLink(2);
        assertEquals("market://search?q=pub:\"Example Developer\"", shadow.getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
        RenderWrapper.gotoMarket();
        assertEquals("market://details?id=jallavo.mootor.helium", shadow.getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstBackIsConsumedAndARepeatFallsThrough() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A first Back press is consumed and left untracked.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(0, back.getFlags() & KeyEvent.FLAG_START_TRACKING);
        // A repeat with repeat count 1 is passed on to the framework, whose Back handling sets
        // FLAG_START_TRACKING on it.
        KeyEvent repeat = KeyEvent.changeTimeRepeat(back, 1, 1);
        activity.dispatchKeyEvent(repeat);
        assertEquals(KeyEvent.FLAG_START_TRACKING, repeat.getFlags() & KeyEvent.FLAG_START_TRACKING);
        // Game keys such as W are not consumed at this level, on either down or up.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W)));
    }

    @Test
    public void surfaceCreatedAbortsWithoutTheInstalledPackage() {
        RenderWrapper renderer = ReflectionHelpers.getField(view(), "mRenderer");
        shadowOf(activity.getPackageManager()).removePackage("jallavo.mootor.heliumdemo");
        // onSurfaceCreated checks that the app's own package is installed, and once it is removed
        // the call throws.
        assertThrows(RuntimeException.class, () -> renderer.onSurfaceCreated(null, null));
    }

    @Test
    public void touchesHandEveryPointerToTheEngine() {
        // dispatchTouchEvent reaches onTouchEvent, which always returns true.
        assertTrue(view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));

        // The pointer that the event is about gets its action, the others a move.
        List<String> touches = new ArrayList<>();
        // The anonymous subclass overrides the native method so that each call is recorded
        // instead.
        TouchSurfaceView view = new TouchSurfaceView(activity) {
            @Override void mootorTouch(int _action, int _id, float _x, float _y) {
                touches.add(_action + " " + _id + " " + _x + " " + _y);
            }
        };
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 3;
        ids[1].id = 7;
        at[0].x = 1;
        at[1].y = 4;
        // The pointer-index bits hold 1, so the event is about the second pointer, id 7, going
        // down.
        int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
        // Ids are passed on, not indices: pointer 0 (id 3) arrives as a move at (1, 0) and pointer
        // 1 (id 7) as the pointer down at (0, 4).
        assertEquals(Arrays.asList(MotionEvent.ACTION_MOVE + " 3 1.0 0.0", MotionEvent.ACTION_POINTER_DOWN + " 7 0.0 4.0"), touches);
    }
}
