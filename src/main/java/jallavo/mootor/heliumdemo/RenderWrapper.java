/*
 * Drives the native engine from the GL render thread and serves it audio and settings. The GL
 * callbacks pass the APK path, the surface size and per-frame updates to native methods. A true
 * result from an update releases all audio and finishes the activity. Sound and music state lives
 * in static fields, so the static methods work without an instance. They depend on the constructor
 * having set _staticContext and on JavaBase having published its instance. Settings calls forward
 * to that activity's arrays, and setting option 3 also retunes the music volume.
 */
package jallavo.mootor.heliumdemo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RenderWrapper implements GLSurfaceView.Renderer {
	/** Constructor to set the handed over context */
    public RenderWrapper(boolean useTranslucentBackground, Context context) {
        _context = context;
        _staticContext = _context;
        initsounds();
    }
    /**
     * Pauses music only; effects already playing are left alone.
     */
    public void onPause() {
    	if (_musicPlayer != null)
    	{
    		_musicPlayer.pause();
    	}
    }
    public void onResume() {
    }
    
    /** Called when the engine renders the frame */
    public void onDrawFrame(GL10 gl) {
    	// A true result from the native update ends the game: audio is released before the
    	// activity finishes, all on the render thread.
    	if (mootorUpdate())
    	{
    		stopAllSounds();
    		JavaBase.instance().finish();
    	}
    }
    /**
     * Zeroing the volume as well as pausing keeps the track silent until unpauseMusic restores
     * _musicVol.
     */
    public void pauseMusic()
    {
    	if (_musicPlayer != null)
    	{
    		_musicPlayer.pause();
    		_musicPlayer.setVolume(0.0f, 0.0f);
    	}
    }
    public void unpauseMusic()
    {
    	AudioManager am = (AudioManager) _staticContext.getSystemService(Context.AUDIO_SERVICE);
    	// Records whether the system reports music active; in SoundPool mode the track resumes
    	// only when none is, so it does not play over other music.
    	_playingMusic = am.isMusicActive();
    	if (_useMediaPlayer || !_playingMusic)
    	{
    		if (_musicPlayer != null)
    		{
    			_musicPlayer.start();
    			_musicPlayer.setVolume(_musicVol, _musicVol);
    		}
    	}
    }
    /**
     * Called from onDrawFrame just before the activity finishes; the released pool and players are
     * not recreated afterwards.
     */
    public void stopAllSounds()
    {
    	if (!_useMediaPlayer)
    		_soundsPool.release();
    	else
    	{
    		for (int i=0; i<_numMediaPlayers; i++)
    		{
    			if (_mediaPlayers[i]!=null)
    				_mediaPlayers[i].release();
    		}
    	}
    	if (_musicPlayer != null)
    		_musicPlayer.release();
    	// Nulling the field lets later calls test it instead of touching a released player.
    	_musicPlayer = null;
    }
    public static void gotoMarket()
    {
    	((JavaBase)JavaBase.instance()).openMarket();
    }
    public static void gotoLink(int _id)
    {
    	((JavaBase) JavaBase.instance()).gotoLink(_id);
    }
    /**
     * The id is not read: every call restarts the single looped track. Any current track is
     * released first, after noting whether it was playing.
     */
    public static void playMusic(int _id)
    {
    	boolean lastFrameWasOn = false;
    	if (_musicPlayer!=null)
    	{
    		lastFrameWasOn = _musicPlayer.isPlaying();
    		_musicPlayer.release();
    	}
    	// Music volume is stored as a percentage, e.g. 100 becomes 1.0 and 40 becomes 0.4.
    	float vol = ((JavaBase)JavaBase.instance())._optionData[3] / 100.0f;
    	_musicVol = vol;
    	AudioManager am = (AudioManager) _staticContext.getSystemService(Context.AUDIO_SERVICE);
    	// _playingMusic is only cleared here when the system reports no active music; it is set
    	// from the system state in unpauseMusic.
    	if (!am.isMusicActive())
    		_playingMusic = false;
    	_musicPlayer = MediaPlayer.create(_staticContext, R.raw.music2);
    	
    	_musicPlayer.start();
    	_musicPlayer.setLooping(true);
    	// After starting, the new track is paused again if other music was recorded as playing and
    	// the previous track was not playing.
    	_musicPlayer.setVolume(vol, vol);
    	// Nasty hack to avoid playing music when using a music-player elsewhere
    	if (_playingMusic && !lastFrameWasOn)
    		_musicPlayer.pause();
    }
    /**
     * Releases the track and, like playMusic, clears _playingMusic when the system reports no
     * music active; the id is ignored.
     */
    public static void stopMusic(int _id)
    {
    	if (_musicPlayer!=null)
    		_musicPlayer.release();
    	_musicPlayer = null;
    	AudioManager am = (AudioManager) _staticContext.getSystemService(Context.AUDIO_SERVICE);
    	if (!am.isMusicActive())
    		_playingMusic = false;
    }
    public static void playSound(int _id, float _vol)
    {
    	// The sound volume percentage is divided by 150, so the default of 100 gives about 0.67,
    	// which is then multiplied by the caller's _vol for both channels.
    	float _soundVol = ((JavaBase)JavaBase.instance())._optionData[2] / 150.0f;
    	// Ids at or beyond the 20 loaded sounds are silently ignored.
    	if (_id < _numSounds)
    	{
	    	// SoundPool mode plays the preloaded sample once without looping; MediaPlayer mode
	    	// creates a player per effect.
	    	if (_useMediaPlayer)
	    	{
	    		int ix = 0;
	    		// Looks for an idle slot among those in use, capped at five; if one is found it is
	    		// released and ix stays on it, otherwise ix ends at the next unused slot. E.g.
	    		// three busy players give ix 3 and a count of 4; five busy players give ix 5, and
	    		// the sound is dropped.
	    		for (ix=0; ix<_numMediaPlayers && ix < 5; ix++)
	    		{
	    			if (_mediaPlayers[ix] != null && !_mediaPlayers[ix].isPlaying())
	    			{
	    				_mediaPlayers[ix].release();
	    				break;
	    			}
	    		}
	    		if (ix < 5)
	    		{
	    			_mediaPlayers[ix] = new MediaPlayer();
	    			_mediaPlayers[ix].release();
	    			// Each effect gets a fresh player created from its raw resource; the count
	    			// grows only when a slot past the used ones was taken.
	    			_mediaPlayers[ix] = MediaPlayer.create(_staticContext, _sounds[_id]);
	    			_mediaPlayers[ix].start();
	    			_mediaPlayers[ix].setVolume(_vol * _soundVol, _vol * _soundVol);
	    			if (ix>=_numMediaPlayers)
	    				_numMediaPlayers++;
	    		}
	    	}
	    	else
	    		_soundsPool.play(_soundIDs[_id], _vol * _soundVol, _vol * _soundVol, 0, 0, 0.0f);
    	}
    }
    /**
     * Writes through to the activity first; for option 3 the new music volume is then applied to
     * the current track and kept in _musicVol for unpauseMusic.
     */
    public static void setOption(int _id, int _value)
    {
    	((JavaBase)JavaBase.instance()).setOption(_id, _value);
    	if (_id == 3)// Music volume
    	{
    		float vol = ((JavaBase)JavaBase.instance())._optionData[3] / 100.0f;
    		if (_musicPlayer != null)
        	{
    			_musicPlayer.setVolume(vol, vol);
        	}
    		_musicVol = vol;
    	}
    }
    public static int getOption(int _id)
    {
    	return ((JavaBase)JavaBase.instance()).getOption(_id);
    }
    public static void setBtnData(int _id, int _value)
    {
    	((JavaBase)JavaBase.instance()).setBtnData(_id, _value);
    }
    public static int getBtnData(int _id)
    {
    	return ((JavaBase)JavaBase.instance()).getBtnData(_id);
    }
    public static void setLevelData(int _id, int _value)
    {
    	((JavaBase)JavaBase.instance()).setLevelData(_id, _value);
    }
    public static int getLevelData(int _id)
    {
    	return ((JavaBase)JavaBase.instance()).getLevelData(_id);
    }
    public static void setLevelDataEasy(int _id, int _value)
    {
    	((JavaBase)JavaBase.instance()).setLevelDataEasy(_id, _value);
    }
    public static int getLevelDataEasy(int _id)
    {
    	return ((JavaBase)JavaBase.instance()).getLevelDataEasy(_id);
    }
    private void initsounds()
    {
    	// Both arrays hold exactly 20 entries and exactly 20 resources are added, so _numSounds
    	// ends at 20 and adding a sound needs larger arrays. The order below fixes the ids that
    	// playSound expects.
    	_soundIDs = new int[20];
    	_sounds = new int[20];
    	_numSounds = 0;
    	_sounds[_numSounds++] = R.raw.jump;
    	_sounds[_numSounds++] = R.raw.jump2;
    	_sounds[_numSounds++] = R.raw.jump3;
    	_sounds[_numSounds++] = R.raw.jumpjump;
    	_sounds[_numSounds++] = R.raw.jumpjump2;
    	_sounds[_numSounds++] = R.raw.pump1;
    	_sounds[_numSounds++] = R.raw.pump2;
    	_sounds[_numSounds++] = R.raw.pump3;
    	_sounds[_numSounds++] = R.raw.stomp1;
    	_sounds[_numSounds++] = R.raw.stomp2;
    	_sounds[_numSounds++] = R.raw.wing;
    	_sounds[_numSounds++] = R.raw.wing2;
    	_sounds[_numSounds++] = R.raw.star;
    	_sounds[_numSounds++] = R.raw.plask;
    	_sounds[_numSounds++] = R.raw.popballoon;
    	_sounds[_numSounds++] = R.raw.dropballoon;
    	_sounds[_numSounds++] = R.raw.fullballoon;
    	_sounds[_numSounds++] = R.raw.explosion1;
    	_sounds[_numSounds++] = R.raw.sword;
    	_sounds[_numSounds++] = R.raw.plask2;
    	
    	Log.i("stuff", "initsound");
    	// The manufacturer string, logged here with the model, chooses between the two playback
    	// paths.
    	String deviceModel = Build.MODEL;
    	String deviceMan = Build.MANUFACTURER;
    	Log.i("stuff", deviceModel);
    	Log.i("stuff", deviceMan);
    	Log.i("stuff", "initsound2");
    	// Older Samsung devices play sounds through MediaPlayer instead of a SoundPool
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH || (!deviceMan.contains("Samsung") && !deviceMan.contains("SAMSUNG") && !deviceMan.contains("samsung")))
    	{
	    	Log.i("stuff", "initsound3");
	        // Pool mode is chosen from API 14 (ICE_CREAM_SANDWICH) on, or on older versions when
	        // the manufacturer matches none of the three checked spellings. The pool plays at most
	        // six effects at once on the music stream and loads every sample up front.
	        _soundsPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
	        for (int i=0; i<_numSounds; i++){
	        	_soundIDs[i] = _soundsPool.load(_context, _sounds[i], 1);
	        }
	        _useMediaPlayer = false;
    	}
    	else
    	{
    		Log.i("stuff", "Samsung!!!!!!");
    		// The fallback mode loads nothing up front; playSound creates players on demand in up
    		// to five slots.
    		_useMediaPlayer = true;
    		Log.i("stuff", "initsound3");
    		_mediaPlayers = new MediaPlayer[5];
    		_numMediaPlayers = 0;
    	}
    }
    /** Called when the surface size changes */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	// Every size change, including the first one after creation, is passed to native code.
    	mootorResize(width, height);
    }
    public void	onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	// Looks up this package's installed APK path and gives it to the native init; if the
    	// package is not found, the render thread fails with a RuntimeException.
    	PackageManager pm = _context.getPackageManager();
    	final ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo("jallavo.mootor.heliumdemo", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
        mootorInit(ai.sourceDir);
    }
    private boolean mTranslucentBackground;
    private float mAngle;
    
    /**
     * Static audio state shared by the static methods; it is written by initsounds, the music
     * methods and stopAllSounds rather than per instance.
     */
    private static boolean _useMediaPlayer = false;
    private static MediaPlayer[] _mediaPlayers;
    private static int _numMediaPlayers = 0;
    private static int[] _soundIDs;
    private static int[] _sounds;
    private static int _numSounds;
    private static SoundPool _soundsPool;
    private static boolean _playingMusic = false;
    /**
     * Last applied music volume, 0.0 to 1.0 for percentages 0 to 100, reused when music resumes.
     */
    static float _musicVol = 1.0f;
    private static MediaPlayer _musicPlayer = null;

    private Context _context;
    private static Context _staticContext;
    // calls into native utility methods
    private native void mootorInit(String text);
    private native boolean mootorUpdate();
    private native void mootorResize(int _x, int _y);
}
