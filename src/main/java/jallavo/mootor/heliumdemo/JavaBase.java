/*
 * Hosts the game as a full-screen landscape activity. On creation it loads three groups of data
 * from private shared preferences into int arrays: saved options, per-level values for two
 * difficulty tables, and key bindings. It then shows a TouchSurfaceView. The arrays are the live
 * state: the get/set methods read and write them by index, and saveOptions writes every slot back
 * under the same keys on resume, pause and stop. Lifecycle, focus and key events are forwarded to
 * native methods of the mootor library. The static instance lets other classes reach the running
 * activity once onCreate has finished.
 */
package jallavo.mootor.heliumdemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

public class JavaBase extends Activity {
	
	/**
	 * Created in onCreate; the lifecycle and focus callbacks relay to it, so they rely on onCreate
	 * having run first.
	 */
	private TouchSurfaceView mGLSurfaceView;
	
	static {
        // Runs when the class loads, before any native method below can be called; a missing
        // library fails here with UnsatisfiedLinkError.
        System.loadLibrary("mootor");
    }
	
    private native void mootorBackBtn();
    private native void mootorOnPause();
    private native void mootorOnPause2();
    private native void mootorCrash();
    private native void mootorBtnDown(int _id);
    private native void mootorBtnUp(int _id);
	
    /**
     * Set at the end of onCreate and never cleared, so it is null until the first activity
     * finishes creating and afterwards points at the most recently created one.
     */
    static Activity _instance;
    
    public static final String PREFS_NAME = "HeliumDemoPrefs";
    
    /**
     * Ten option slots whose indices match the preference keys read in onCreate, e.g. 2 is sound
     * volume and 3 is music volume, both percentages defaulting to 100.
     */
    public int[] _optionData;
    /**
     * Ten per-level values with keys l1..l10 mapped to indices 0..9; _levelDataEasy uses the same
     * layout with an e suffix on each key.
     */
    public int[] _levelData;
    public int[] _levelDataEasy;
    /**
     * Seven key bindings in the order up, down, left, right, jump, pump, drop; the first four
     * default to the char codes of W, S, A and D.
     */
    public int[] _keyData;
		
    /** Called when the activity is first created. */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Hardware volume keys then adjust the music stream, which is the stream the SoundPool in
	    // RenderWrapper plays on.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    // Restore preferences
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    
	    // Missing keys fall back to the defaults given here, so a first launch starts with nothing
	    // unlocked and both volumes at 100.
	    _optionData = new int[10];
	    _optionData[0] = settings.getInt("levelsunlocked", 0);
	    _optionData[1] = settings.getInt("levelscleared", 0);
	    _optionData[2] = settings.getInt("soundvolume", 100);
	    _optionData[3] = settings.getInt("musicvolume", 100);
	    _optionData[4] = settings.getInt("onscreengamepad", 1);
	    _optionData[5] = settings.getInt("screensize", 100);
	    _optionData[6] = settings.getInt("levelsunlockedeasy", 0);
	    _optionData[7] = settings.getInt("levelsclearedeasy", 0);
	    
	    // Large and extra large screens get a smaller default pad size
	    boolean tablet = false;
	    // Masking screenLayout keeps only the size bits; either large or extra large counts as a
	    // tablet.
	    tablet |= (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	    tablet |= (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	    // Only the default differs here: a stored padsize is used as it is, whatever the screen
	    // size.
	    if (tablet)
	    	_optionData[8] = settings.getInt("padsize", 30);
		else
			_optionData[8] = settings.getInt("padsize", 65);
	    _optionData[9] = settings.getInt("dpadlocked", 0);
	    
	    _levelData = new int[10];
	    _levelData[0] = settings.getInt("l1", 0);
	    _levelData[1] = settings.getInt("l2", 0);
	    _levelData[2] = settings.getInt("l3", 0);
	    _levelData[3] = settings.getInt("l4", 0);
	    _levelData[4] = settings.getInt("l5", 0);
	    _levelData[5] = settings.getInt("l6", 0);
	    _levelData[6] = settings.getInt("l7", 0);
	    _levelData[7] = settings.getInt("l8", 0);
	    _levelData[8] = settings.getInt("l9", 0);
	    _levelData[9] = settings.getInt("l10", 0);
	    _levelDataEasy = new int[10];
	    _levelDataEasy[0] = settings.getInt("l1e", 0);
	    _levelDataEasy[1] = settings.getInt("l2e", 0);
	    _levelDataEasy[2] = settings.getInt("l3e", 0);
	    _levelDataEasy[3] = settings.getInt("l4e", 0);
	    _levelDataEasy[4] = settings.getInt("l5e", 0);
	    _levelDataEasy[5] = settings.getInt("l6e", 0);
	    _levelDataEasy[6] = settings.getInt("l7e", 0);
	    _levelDataEasy[7] = settings.getInt("l8e", 0);
	    _levelDataEasy[8] = settings.getInt("l9e", 0);
	    _levelDataEasy[9] = settings.getInt("l10e", 0);
	    _keyData = new int[7];
	    _keyData[0] = settings.getInt("k_up", 'W');
	    _keyData[1] = settings.getInt("k_down", 'S');
	    _keyData[2] = settings.getInt("k_left", 'A');
	    _keyData[3] = settings.getInt("k_right", 'D');
	    _keyData[4] = settings.getInt("k_jump", KeyEvent.KEYCODE_DPAD_CENTER);
	    _keyData[5] = settings.getInt("k_pump", KeyEvent.KEYCODE_BUTTON_X);
	    _keyData[6] = settings.getInt("k_drop", KeyEvent.KEYCODE_BUTTON_Y);
	    
	    // Both flags are set before setContentView, giving a full-screen window that stays lit
	    // while the game runs.
	    getWindow()
	    .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow()
	    .setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
	    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // Create our Preview view and set it as the content of our
        // Activity
        mGLSurfaceView = new TouchSurfaceView(this);
        setContentView(mGLSurfaceView);
        
        // Published last, so instance() returns this activity only once all arrays and the view
        // exist.
        _instance = this;
	}
    public static Activity instance()
    {
    	return _instance;
    }
    /**
     * Opens the store page for the full game and then finishes this activity.
     */
    public void openMarket()
    {
    	Uri uri = Uri.parse("market://details?id=jallavo.mootor.helium");
    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(goToMarket);
    	finish();
    }
    /**
     * Ids 0 and 1 open fixed web addresses; any other id, negatives included, opens a store
     * publisher search. The activity keeps running.
     */
    public void gotoLink(int _id)
    {
    	Uri uri;
    	if (_id == 0)
    		uri = Uri.parse("http://twitter.com/exampledev");
    	else if (_id == 1)
    		uri = Uri.parse("http://devblog.example");
    	else
    		uri = Uri.parse("market://search?q=pub:\"Example Developer\"");
    	Intent goToLink = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(goToLink);
    }
    @Override protected void onResume() {
    	super.onResume();
    	// The same native hook runs on both resume and pause, followed by a save of the current
    	// arrays before the view is resumed.
    	mootorOnPause();
    	saveOptions();
    	mGLSurfaceView.onResume();
    }
    @Override protected void onPause() {
    	super.onPause();
    	mootorOnPause();
    	saveOptions();
    	mGLSurfaceView.onPause();
    }

    /**
     * Focus goes to the view before the superclass and then to a native hook, so the engine hears
     * of every gain and loss of focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
    	mGLSurfaceView.changedFocus(hasFocus);
    	super.onWindowFocusChanged(hasFocus);
    	Log.i("callback", "mootorOnPause2");
    	mootorOnPause2();
    }
    
    /**
     * Writes every slot of all four arrays under the keys onCreate reads, so a value set through
     * the setters persists after resume, pause or stop. commit writes synchronously on the calling
     * thread.
     */
    protected void saveOptions()
    {
    	// Save options
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("levelsunlocked", _optionData[0]);
        editor.putInt("levelscleared", _optionData[1]);
        editor.putInt("soundvolume", _optionData[2]);
        editor.putInt("musicvolume", _optionData[3]);
        editor.putInt("onscreengamepad", _optionData[4]);
        editor.putInt("screensize", _optionData[5]);
        editor.putInt("levelsunlockedeasy", _optionData[6]);
        editor.putInt("levelsclearedeasy", _optionData[7]);
        editor.putInt("padsize", _optionData[8]);
        editor.putInt("dpadlocked", _optionData[9]);
        
        editor.putInt("l1", _levelData[0]);
        editor.putInt("l2", _levelData[1]);
        editor.putInt("l3", _levelData[2]);
        editor.putInt("l4", _levelData[3]);
        editor.putInt("l5", _levelData[4]);
        editor.putInt("l6", _levelData[5]);
        editor.putInt("l7", _levelData[6]);
        editor.putInt("l8", _levelData[7]);
        editor.putInt("l9", _levelData[8]);
        editor.putInt("l10", _levelData[9]);
        editor.putInt("l1e", _levelDataEasy[0]);
        editor.putInt("l2e", _levelDataEasy[1]);
        editor.putInt("l3e", _levelDataEasy[2]);
        editor.putInt("l4e", _levelDataEasy[3]);
        editor.putInt("l5e", _levelDataEasy[4]);
        editor.putInt("l6e", _levelDataEasy[5]);
        editor.putInt("l7e", _levelDataEasy[6]);
        editor.putInt("l8e", _levelDataEasy[7]);
        editor.putInt("l9e", _levelDataEasy[8]);
        editor.putInt("l10e", _levelDataEasy[9]);
        
        editor.putInt("k_up", _keyData[0]);
	    editor.putInt("k_down", _keyData[1]);
	    editor.putInt("k_left", _keyData[2]);
	    editor.putInt("k_right", _keyData[3]);
	    editor.putInt("k_jump", _keyData[4]);
	    editor.putInt("k_pump", _keyData[5]);
	    editor.putInt("k_drop", _keyData[6]);
	    
        // Commit the edits!
        editor.commit();
    }
    @Override protected void onStop() {
    	super.onStop();
    	// Pause has already saved by this point, so this writes the same state again unless
    	// something changed in between.
    	saveOptions();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Every key press reaches native code first, including Back and repeats.
    	mootorBtnDown(keyCode);
        // Only the first Back press (repeat count 0) is consumed and sent to the native back
        // handler; held-down repeats fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	mootorBackBtn();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Key releases reach native code and then the default handling; none are consumed here.
    	mootorBtnUp(keyCode);
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Only the upper bound is checked: ids at or past the length are ignored, while a negative id
     * throws ArrayIndexOutOfBoundsException. The same rule holds for every setter and getter
     * below.
     */
    public void setOption(int _id, int _value)
    {
    	if (_id < _optionData.length)
    		_optionData[_id] = _value;
    }
    public int getOption(int _id)
    {
    	// Out-of-range ids read as 0 rather than failing, e.g. getOption(10) returns 0.
    	return _id < _optionData.length ? _optionData[_id] : 0;
    }
    public void setLevelData(int _id, int _value)
    {
    	if (_id < _levelData.length)
    		_levelData[_id] = _value;
    }
    public int getLevelData(int _id)
    {
    	return _id < _levelData.length ? _levelData[_id] : 0;
    }
    public void setBtnData(int _id, int _value)
    {
    	if (_id < _keyData.length)
    		_keyData[_id] = _value;
    }
    public int getBtnData(int _id)
    {
    	return _id < _keyData.length ? _keyData[_id] : 0;
    }
    /**
     * Writes the easy table, which is persisted under the keys with an e suffix.
     */
    public void setLevelDataEasy(int _id, int _value)
    {
    	if (_id < _levelDataEasy.length)
    		_levelDataEasy[_id] = _value;
    }
    public int getLevelDataEasy(int _id)
    {
    	return _id < _levelDataEasy.length ? _levelDataEasy[_id] : 0;
    }
}
