/*
 * Runs a browser-embedded audio recorder control whose state lives in this applet and in
 * AppConfig's static fields. init asserts file permission, looks up the page window and reads
 * AppConfig flags, then either reports an error or creates the NativeAudio recorder. Page script
 * drives the uppercase methods RECORD, PLAYBACK, PAUSE, STOPRP, UPLOAD and WEBPLAY, which refuse
 * to start while recording, playing, an upload (uploader) or a stream (player) is active. Status,
 * timer and level text go back to the page through window.eval, and message text is passed through
 * escapeScript first. A thread started by start only sleeps until stop or destroy clears the
 * thread field.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class RPApplet extends Applet implements Runnable {
  /**
   * Volatile so the run loop sees the null written by stop or destroy from another thread; the
   * loop ends once this no longer equals the running thread.
   */
  volatile Thread thread = null;
  /**
   * Stays null if getWindow throws, and then every eval and call below fails inside its try and is
   * silently dropped.
   */
  JSObject window;
  AppConfig config;

  LibraryLoader recorder = null;

  /** class for recording */
  NativeAudio audio = null;
  
  /** class for netstreaming playback */
  NetAudioPlayer player = null;
  
  /** class for streaming recorded data */
  ServerVerifier uploader = null;
  
  private Image   offscreenImage;
  private Graphics graphics;
  
  private File    file;
  private int     sentinel;
  
  private boolean ready,
      busy,
      active,
      visible,
      closed;

  int levelCount;
  int levelMax;
  int levelMin;
  int levelStep;
  double ratio;

  /**
   * Last split of the elapsed time made by setJsTimer; reset to zero when the recording limit is
   * reached.
   */
  int hours = 0, minutes = 0, seconds = 0;
  double ratioOld = 0;
  int extra;

  
  /** constructor */
  public RPApplet() {
    super();
  }
  
  public void init() {
    // at first we check the permission.
    try {
      // Class.forName throws when the class is absent, and the catch also swallows a refusal from
      // assertPermission, so init carries on without the permission.
      final Class reflectSecurityPermission = Class.forName( unscramble(""));
      if ( reflectSecurityPermission != null) {
        PolicyEngine.assertPermission( PermissionID.FILEIO);
      }
    } catch( final Throwable fallthrough) {
      // security classes unavailable or permission refused
    }
    try {
      // obtains the instance of this window which contains this java applet.
      window = JSObject.getWindow( this /* Applet */);
    } catch( final JSException jserr) {
      System.out.println( unscramble(""));
      jserr.printStackTrace();
    }
    
    // The new instance is not kept; everything read afterwards comes from AppConfig statics.
    new AppConfig( this);        
    AppConfig.setHTMLParameters();
    
    // A check failure is reported in preference to expiry; in both cases audio stays null, so
    // RECORD, PLAYBACK, PAUSE and STOPRP return early at their audio null test.
    if ( AppConfig.checkFailed || AppConfig.dateExpired ) {
      if ( AppConfig.checkFailed )
        report( AppConfig.checkFailedMessage);
      else if ( AppConfig.dateExpired )
        report( AppConfig.dateExpiredMessage);
    } else {
      // if error appeared at appletError
      if ( AppConfig.appletError ) {
        // Forcing loaded to true is what skips the audio setup below; every error flag that is set
        // gets reported, not only the first.
        AppConfig.loaded = true; // force to be true
        report( AppConfig.appletErrorMessage);
      }
      if ( AppConfig.urlError ) {
        AppConfig.loaded = true; // force to be true
        report( AppConfig.urlErrorMessage);
      }
      if ( AppConfig.ioError ) {
        AppConfig.loaded = true; // force to be true
        report( AppConfig.ioErrorMessage);
      }
      if ( !AppConfig.loaded ) {
        setBackground( AppConfig.backgroundColor);
        audio = new NativeAudio( this);
        recorder = new LibraryLoader(this);
      }
    }
  }

  /**
   * Creates the thread only when none is set, so repeated start calls do not add threads.
   */
  public void start() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public void stop() {
    if (thread != null) {
      thread = null;
    }
  }

  /**
   * delete16k runs before the reference is dropped; clearing thread also ends the run loop.
   */
  public void destroy() {
    if (audio != null) {
      audio.delete16k();
      audio = null;
      thread = null;
    }
  }

  
  /**
   * Wakes every 100 ms and does no other work; an interrupted sleep is ignored and the loop
   * re-checks the thread field.
   */
  public void run() {
    while (thread == Thread.currentThread()) {
      try {
        Thread.sleep(100);
      } catch (Exception x) {
        // will handle nothing
      }
    }
  }

  boolean allocateBuffer() {
    if ( audio.new16k() )
      return true;
    else
      return false;
  }

  /**
   * report and setStatus both wrap the escaped message between two fixed script fragments; any
   * failure, including a null window, is swallowed.
   */
  public void report(String message) {
    try {
      window.eval(unscramble("") + escapeScript(message) + unscramble(""));
    } catch(Exception x) {
    }
  }

  public void setStatus(String message) {
    try {
      window.eval(unscramble("") + escapeScript(message) + unscramble(""));
    } catch(Exception x) {
    }
  }

  public void scriptSTOP() {
    try {
      window.eval(unscramble(""));
    } catch(Exception x) {
    }
  }

  /**
   * Synchronized so concurrent calls do not interleave writes to the shared time fields. Example:
   * elapsed[0] = 3725.9 gives hours 1, minutes (int)62.098 % 60 = 2, seconds 3725 % 60 = 5.
   */
  synchronized public void setJsTimer(double[] elapsed) {
    double sec = elapsed[0];
    hours = (int)(sec / 3600.0);
    minutes = (int)(sec / 60.0) % 60;
    seconds = (int)sec % 60;

    String sh;
    String sm;
    String ss;

    String th;
    String tm;
    String ts;

    String timerText;

    // Values below 10 get a different prefix from two-digit values; the same pattern is used for
    // every component below.
    if (hours < 10) {
      sh = "";
    } else {
      sh = "";
    }
    if (minutes < 10) {
      sm = "";
    } else {
      sm = "";
    }
    if (seconds < 10) {
      ss = "";
    } else {
      ss = "";
    }

    // while recording: elapsed time against the configured limit,
    // stopping once the limit is reached
    if (audio.recording && !audio.playing && player == null) {
      if (AppConfig.hourCount < 10) {
        th = "";
      } else {
        th = "";
      }
      if (AppConfig.minuteCount < 10) {
        tm = "";
      } else {
        tm = "";
      }
      if (AppConfig.secondCount < 10) {
        ts = "";
      } else {
        ts = "";
      }

      // Needs exact equality of all three parts, so the stop fires on the call whose split matches
      // the configured limit; the limit is then stored as the recorded length and STOPRP ends the
      // recording.
      if (hours == AppConfig.hourCount && minutes == AppConfig.minuteCount && seconds == AppConfig.secondCount) {
        AppConfig.recordedHours = hours;
        AppConfig.recordedMinutes = minutes;
        AppConfig.recordedSeconds = seconds;

        hours = 0;
        minutes = 0;
        seconds = 0;
        STOPRP();
      } else {
        // The hours part is shown only when the configured limit has hours.
        if (AppConfig.hourCount != 0) {
          timerText = sh + hours + "" + sm + minutes + "" + ss + seconds + "" 
              + th + AppConfig.hourCount + "" 
              + tm + AppConfig.minuteCount + "" 
              + ts + AppConfig.secondCount;
        } else {
          timerText = sm + minutes + "" + ss + seconds + "" 
              + tm + AppConfig.minuteCount + "" 
              + ts + AppConfig.secondCount;
        }
        try {
          window.eval(unscramble("") + timerText + unscramble(""));
        } catch(Exception x) {
        }
        // The recorded length follows the latest elapsed time, so playback later shows it as the
        // total.
        AppConfig.recordedHours = hours;
        AppConfig.recordedMinutes = minutes;
        AppConfig.recordedSeconds = seconds;
      }
    }

    // A recording call ends here; otherwise the display continues only while playing or armed.
    if (audio.recording) return;
    if (!audio.playing && !audio.armed) return;

    // otherwise: elapsed time against the recorded length
    if (AppConfig.recordedHours < 10) {
      th = "";
    } else {
      th = "";
    }
    if (AppConfig.recordedMinutes < 10) {
      tm = "";
    } else {
      tm = "";
    }
    if (AppConfig.recordedSeconds < 10) {
      ts = "";
    } else {
      ts = "";
    }

    // Hours appear only when the recorded length has hours.
    if (AppConfig.recordedHours != 0) {
      timerText = sh + hours + "" 
          + sm + minutes + "" + ss + seconds + ""
          + th + AppConfig.recordedHours + "" 
          + tm + AppConfig.recordedMinutes + "" 
          + ts + AppConfig.recordedSeconds;
    } else {
      timerText = sm + minutes + "" 
          + ss + seconds + "" 
          + tm + AppConfig.recordedMinutes + "" 
          + ts + AppConfig.recordedSeconds;
    }

    try {
      window.eval(unscramble("") + timerText + unscramble(""));
    } catch(Exception x) {
    }
  }

  /**
   * Any level other than exactly 100 is sent to the page as a number; 100 instead shows the idle
   * status text.
   */
  public void setJsDll(int level) {
    if (level != 100) {
      try
      {
        window.eval(unscramble("") + level + unscramble(""));
        return;
      } 
      catch(Exception x) 
      {
        return;
      }
    }
    
    try 
    {
      window.eval(unscramble("") + escapeScript(AppConfig.idleStatus) + unscramble(""));
    } 
    catch(Exception x) 
    {
    }
  }

  public void setRecordLevel(int gain) {
    try {
      // Passes the gain boxed as an Integer together with a null second argument.
      window.call(unscramble(""), new Object[] {new Integer(gain), null});
    } catch(Exception x) {
    }
  }
  
  // start recording process
  public boolean RECORD() {
    if ( !AppConfig.infoShown || audio == null)
      return false;
    
    if ( audio.recording || audio.playing || uploader != null || player != null)
      return false;
    
    // With data in the buffer and overwrite not yet allowed, the first call only warns, sets the
    // allowance and returns true without recording; a second call then records over the buffer.
    if ((audio.getRecBuffer().size() != 0) && !AppConfig.overwriteAllowed) {
      // reports only once
      AppConfig.overwriteAllowed = true;
      try {
        window.eval(unscramble("") + escapeScript(AppConfig.bufferNotEmptyMessage) + unscramble(""));
      } 
      catch(Exception x) 
      {
      }
      return true;
    }
    
    if (audio.jRecord()) {
    System.out.println(unscramble(""));
    setStatus(AppConfig.recordingStatus);
    // Unless alwaysOverwrite is set, the allowance is cleared so the next recording over data
    // warns again.
    if (!AppConfig.alwaysOverwrite) AppConfig.overwriteAllowed = false;
    return true;
    }
    else return false;
  }
  
  // start replaying process
  public boolean PLAYBACK() {
    // 今録音状態じゃない
    // 今プレイバック状態じゃない
    // 今アップローディング状態じゃない
    // 今ストリーミング状態じゃない
    if (AppConfig.infoShown && audio != null && !audio.recording && !audio.playing && uploader == null && player == null) {
      // もしRecBufferが空じゃないなら
      if (audio.getRecBuffer().size() != 0) {
        // それをプレイ
        if (audio.jPlay()) {
          System.out.println(unscramble(""));
          setStatus(AppConfig.playingStatus);
          return true;
        }
        else
        return false;
      }
      else {
      // An empty buffer is reported and playback is refused.
      report(AppConfig.noRecordingMessage);
      return false;
      }
    }
    else
    return false;
  }

  /**
   * Each call toggles through jPause; the status shown afterwards depends on whether recording or
   * playing is flagged. It does nothing during an upload.
   */
  public void PAUSE() {
    if (!AppConfig.infoShown || audio == null || uploader != null)
    return;
    if (!audio.paused) {
      audio.jPause();
      setStatus(AppConfig.pausedStatus);
      if (audio.recording) System.out.println(unscramble(""));
      if (audio.playing) System.out.println(unscramble(""));
    }
    else if (audio.paused) {
      audio.jPause();
      if (audio.recording) {
      setStatus(AppConfig.recordingStatus);
      System.out.println(unscramble(""));
      }
      if (audio.playing) {
      setStatus(AppConfig.playingStatus);
      System.out.println(unscramble(""));
      }
    }
  }

  // common stopping functions
  public boolean STOPRP() {
    // The overwrite allowance is cleared even when the guard below refuses the stop.
    AppConfig.overwriteAllowed = false;
    if (!AppConfig.infoShown || audio == null || uploader != null)
      return false;
    audio.jStop();
    setStatus(AppConfig.stoppedStatus);
    System.out.println(unscramble(""));
    // An active stream is stopped and its slot freed so WEBPLAY and the other actions can run
    // again.
    if (player != null) {
      // if netplayer hasn't yet been stopped
      // push Kill Switch!
      player.stopPlay();
      player = null;
    }
    // Flags are forced false after jStop regardless of what it left set.
    audio.recording = false;
    audio.playing = false;
    audio.paused = false;
    return true;
  }

  /**
   * Checks in order: state guard, empty buffer, empty name, forbidden characters. On success
   * uploadName has been stored by checkFileName, and uploader stays set, blocking other actions,
   * until resetRecording or cancelUpload clears it.
   */
  public boolean UPLOAD(String name) {
    
    try {
      final Class reflectSecurityPermission = Class.forName( unscramble(""));
      if ( reflectSecurityPermission != null) {
        PolicyEngine.assertPermission( PermissionID.NETIO);
      }
    } catch( final Throwable fallthrough) {
      // security classes unavailable or permission refused
    }
    
    // 情報表示されていない、録音状態でない、プレイバック状態でない、アップロード状態でない、ストリーミング状態でない時
    if (!AppConfig.infoShown || audio.recording || audio.playing || uploader != null || player != null)
      return false;
    // もしRecBufferが無いなら
    if (audio.getRecBuffer().size() == 0) {
      report(AppConfig.noUploadDataMessage);
      return false;
    }
    if (name.equals("")) {
      report(AppConfig.emptyNameMessage);
      return false;
    }
    // check the file name for forbidden characters
    int forbiddenIndex = checkFileName(name);
    if (forbiddenIndex != -1){
      report(AppConfig.invalidNameMessage);
      return false;
    }
    uploader = new ServerVerifier(this, audio.getRecBuffer());
    setStatus(AppConfig.uploadingStatus);
    return true;
  }
  
  
  /**
   * Starts a stream from playBaseUrl plus playUrl; player stays set, blocking recording and
   * playback, until STOPRP clears it.
   */
  public boolean WEBPLAY(String playUrl) {
    
    try {
      final Class reflectSecurityPermission = Class.forName( unscramble(""));
      if ( reflectSecurityPermission != null) {
        PolicyEngine.assertPermission( PermissionID.NETIO);
      }
    } catch( final Throwable fallthrough) {
      // security classes unavailable or permission refused
    }
    // 情報表示されていない場合はだめ！
    if ( !AppConfig.infoShown || audio.recording || 
        audio.playing || player != null || uploader != null)
    {
      return false;
    }
    if ( playUrl == null) 
    {
        report( AppConfig.noPlayUrlMessage);
        return false;
    }
    else
    {
        setStatus( AppConfig.streamingStatus);
        player = new NetAudioPlayer( this);
        player.startPlay( AppConfig.playBaseUrl, playUrl);
    }
    return true;
  }

  /**
   * Clears the upload slot, empties the recorded buffer and upload info, then pushes the idle
   * status and the stored upload name to the page.
   */
  void resetRecording() {
  uploader = null;
  audio.getRecBuffer().reset();
  AppConfig.uploadInfo = "";
  setStatus(AppConfig.idleStatus);
  try {
    window.eval(unscramble("") + escapeScript(AppConfig.idleStatus) + unscramble(""));
  } 
  catch(Exception x) 
  {
  }
  try {
    window.eval(unscramble("") + escapeScript(AppConfig.uploadName) + unscramble(""));
  } 
  catch(Exception x) 
  {
    }
  }

  /**
   * Like resetRecording but keeps the recorded buffer, so the same recording can be uploaded
   * again, and reports the cancellation.
   */
  void cancelUpload() {
  uploader = null;
  AppConfig.uploadInfo = "";
  setStatus(AppConfig.idleStatus);
  try {
    window.eval(unscramble("") + escapeScript(AppConfig.idleStatus) + unscramble(""));
  } 
  catch(Exception x) 
  {
    }
  report(AppConfig.uploadCancelledMessage);
  }

  //--------------------------------------------------------------------------
  // file handling

  public boolean isExistFile(String filename) {
    // new File throws NullPointerException for a null name, which is reported and answered with
    // false; each file helper overwrites the shared file field.
    try 
    {
      file = new File(filename);
    } 
    catch(NullPointerException npe) 
    {
      System.out.println(unscramble(""));
      return false;
    }
    return file.exists();
  }

  public int getFileSize(String filename) {
    try {
      file = new File(filename);
    } catch(NullPointerException npe) {
      System.out.println(unscramble(""));
      return 0;
    }
    // A missing file has length 0; lengths above Integer.MAX_VALUE wrap when cast to int.
    return (int)file.length();
  }

  boolean deleteFile(String filename) {
    
    // at the first time, check security
    try {
      // Delete asserts file permission first; as in init, failure to assert is swallowed and the
      // delete is still tried.
      final Class reflectSecurityPermission = Class.forName( unscramble(""));
      if ( reflectSecurityPermission != null) {
        PolicyEngine.assertPermission( PermissionID.FILEIO);
      }
    } catch( final Throwable fallthrough) {
      // security classes unavailable or permission refused
    }
    // end of first time security    

    try {
      file = new File(filename);
    } catch(NullPointerException npe) {
      System.out.println(unscramble(""));
      return false;
    }
    return file.delete();
  }

  // returns the index of a forbidden character in name before its suffix
  // (0 if name starts with the suffix), else -1 after storing the upload name
  private int checkFileName(String name) {
    // Only the first occurrence of the suffix counts, and text after it is not checked. Example:
    // "take1" plus the suffix checks "take1" and stores the whole name; plain "take1" is stored
    // with the suffix appended; "a:b" returns 1.
    boolean hasSuffix = true;
    int suffixIndex = name.indexOf(AppConfig.uploadSuffix);
    if (suffixIndex == -1) hasSuffix = false;
    if (suffixIndex == 0)
      return 0;
    String namePart;
    if (hasSuffix)
      namePart = name.substring(0, suffixIndex);
    else
      namePart = name;
    // The dot is forbidden, so a name with another dot before the suffix is rejected.
    int forbiddenIndex = indexOfForbiddenChar(namePart);
    if (forbiddenIndex != -1)
      return forbiddenIndex;
    if (hasSuffix)
      AppConfig.uploadName = name;
    else
      AppConfig.uploadName = namePart + AppConfig.uploadSuffix;
    return forbiddenIndex;
  }

  /**
   * Tests characters in a fixed order and returns the position of the first listed character
   * found, not the earliest one: "a/b\c" returns 3 for the backslash rather than 1 for the slash.
   * Callers only compare the result with -1.
   */
  private int indexOfForbiddenChar(String s) {
    int index = -1;
    if ((index = s.indexOf('\\')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('.')) != -1) {
      return index;
    }
    else if ((index = s.indexOf(',')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('/')) != -1) {
      return index;
    }
    else if ((index = s.indexOf(':')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('?')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('\"')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('<')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('>')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('|')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('@')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('#')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('%')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('^')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('&')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('+')) != -1) {
      return index;
    }
    else if ((index = s.indexOf('*')) != -1) {
      return index;
    }
    else {
      System.out.println(unscramble(""));
      return index;
    }
  }

  // escapes text for use inside a JavaScript string literal
  private static String escapeScript(final String text) {
    // String.valueOf turns a null message into the text "null" instead of throwing.
    final String s = String.valueOf(text);
    final StringBuffer out = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
          || c < 0x20 || c == '\u2028' || c == '\u2029') {
        final String hex = Integer.toHexString(c);
        out.append("\\u");
        for (int p = hex.length(); p < 4; p++) out.append('0');
        out.append(hex);
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  // XOR-decodes a string with a repeating five-value key
  private static String unscramble(final String string) {
    // XORs each character with a key picked by its position modulo 5; applying it twice returns
    // the input unchanged.
    final char[] chars = string.toCharArray();
    final int length = chars.length;
    int index = 0;
    while (index < length) {
      int key;
      switch (index % 5) {
        case 0:
          key = 119;
          break;
        case 1:
          key = 120;
          break;
        case 2:
          key = 74;
          break;
        case 3:
          key = 118;
          break;
        default:
          key = 10;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars);
  }
  
}
