/*
 * A single end-to-end test that drives the activity through launch, focus, rendering and input up
 * to the game's end, then checks that the activity finishes and the music player is released.
 */
package jallavo.mootor.heliumdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric, the Android host here, launches JavaBase; this plays the GL thread's part
 * on the renderer that the view created, and the stand-in engine prints each call that it gets.
 * Back ends the game on the next frame, all sound is released and the activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void playsUntilBackEndsTheGame() {
        // The host's part: media info, without which MediaPlayer.create gives null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Focus is given after setup, the same way onWindowFocusChanged decides whether music may
        // play.
        ActivityController<JavaBase> controller = Robolectric.buildActivity(JavaBase.class).setup().windowFocusChanged(true);
        JavaBase activity = controller.get();
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        RenderWrapper renderer = ReflectionHelpers.getField(view, "mRenderer");

        // The surface callbacks are made directly, in the order a GL thread makes them: create,
        // then size, then frames. The 800 by 480 size suits the landscape orientation that the
        // activity requests.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        RenderWrapper.playMusic(0);
        MediaPlayer music = ReflectionHelpers.getStaticField(RenderWrapper.class, "_musicPlayer");
        // Once released, the music player fails as a device's does.
        shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        renderer.onDrawFrame(null);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
        // The second frame runs after the touch and the W press and release, and the game must
        // still be running.
        renderer.onDrawFrame(null);
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Finishing is checked only after this frame, because Back has no effect until the next
        // frame is drawn.
        renderer.onDrawFrame(null);
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        // Completing the lifecycle makes the pause and stop handling run after release; with the
        // emulated behavior, any later use of the released music player would throw.
        controller.pause().stop().destroy();
    }
}
