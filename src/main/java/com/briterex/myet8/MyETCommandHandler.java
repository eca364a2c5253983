/*
 * Parses XML command strings into a FlashGameXML action and dispatches on the action name to
 * routines for teacher sentences, recording, scoring, sound effects and speech recognition. Each
 * reply is an XML fragment that HandleCommand wraps in a JSON-like value string. One shared
 * instance owns the OwvPool of teacher sentences, the ETRecorder used for both recording and
 * playback, the sound effect player and an optional speech recognizer. setAppContext must run
 * before any method that uses the recorder, because it is the only place the recorder is created.
 * RENEW must precede STARTREC, and a handler state lets Pause block incoming commands while Stop
 * makes them return empty results.
 */
package com.briterex.myet8;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.briterex.asas3.ASAS3Controller;
import com.valbelia.audio.MyETRecorderCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class MyETCommandHandler
{
	 /**
	  * The single shared handler, created lazily by getInstance or replaced by
	  * resetAndGetInstance.
	  */
	 private static MyETCommandHandler _instance;
	 
	 private MyETActivityInterface m_actIf;
	 
	 private Context m_appContext;
	 private String m_cacheDirectory;
	 
	 private ETRecorder m_etRecorder;
	 
	 private ETSpeechRecognizer m_speechRecogn;
	 
	 /**
	  * Sentence indices the pool reports after a successful Renew. The field stays null until
	  * then, and StartRec refuses to record with error 901 while it is null.
	  */
	 private int[] m_nArraySentenceIndices;
	 
	 private static final int COMMAND_HANDLER_STATE_ON = 1;
	 private static final int COMMAND_HANDLER_STATE_PAUSED = 0;
	 private static final int COMMAND_HANDLER_STATE_STOPPED = -1;
	 
	 /**
	  * Read at the start of HandleCommand and by PlaySoundEffect. Pause, Stop and Resume change it
	  * from other threads.
	  */
	 private int m_handlerState = COMMAND_HANDLER_STATE_ON;
	 
	 private OwvPool m_pFlashOwvPool;
	 private SoundEffectPlayer m_SoundEffectPlayer;
	 /**
	  * Sample count of the current teacher sentence wave. Preload and the start of Renew reset it
	  * to 0, the end of Renew sets it, and StartRec derives the pause limit and maximum record
	  * time from it.
	  */
	 int m_nRenewWavLen = 0;
     
	 /**
	  * strCmdResult carries the wrapped reply, responseStr carries the bare XML reply, and
	  * nTimeToRespond is how many milliseconds HandleCommand sleeps after dispatching.
	  */
	 public class MyETCommandResult
	 {
		 public String strCmdResult;
		 public String responseStr;
		 int nTimeToRespond = 0;
	 };
		 
	 /**
	  * Set by SET_COMBINE_SVR and handed to each recognizer when it is created.
	  */
	 private URL m_urlPhonemeServiceUrl = null;
	 private String m_strSpeechRecogLang="EN";
	 
	 //to check whether has the RECORD_AUDIO permission
	 private boolean m_bHasRecordAudioPerm = false;

	/**
	 * The recorder is not built here; it needs the context given to setAppContext.
	 */
	private MyETCommandHandler()
	{
		m_pFlashOwvPool = new OwvPool();
		m_SoundEffectPlayer = new SoundEffectPlayer();
	}
	 
	 /**
	  * Stopping the old instance also releases any thread blocked in its paused loop, since that
	  * loop exits and the call returns an empty result.
	  */
	 public static MyETCommandHandler resetAndGetInstance()
	 {
		 if(_instance != null)
		 {
			 _instance.Stop();
			 _instance = null;
		 }
		 _instance = new MyETCommandHandler();
		 return _instance;
	 }
	 
	 public static MyETCommandHandler getInstance()
	 {
		 if(_instance == null)
		 {
			 _instance = new MyETCommandHandler();
		 }
		 return _instance;
	 }
	 
	 public void setAppContext(Context context)
	 {
		 m_appContext = context;
		 m_pFlashOwvPool.setAppContext(m_appContext);	
		 m_SoundEffectPlayer.setAppContext(m_appContext);
		 // The recorder is built only once. GetAudioSource reads m_appContext, so the assignment
		 // above must come first.
		 if(m_etRecorder == null)
		 {
			 int audioSource = GetAudioSource();
			 m_etRecorder = new ETRecorder(audioSource);
		 }
		 m_etRecorder.SetContext(m_appContext);
	 }
	 
	 public void setActivityInterface(MyETActivityInterface actIf)
	 {
		 m_actIf = actIf;
		 m_SoundEffectPlayer.setActivityInterface(actIf);
		 // Dereferences the recorder, so setAppContext must have been called earlier.
		 m_etRecorder.SetActivityInterface(m_actIf);
	 }
	 
	 public void setCacheDirectory(String path)
	 {
		 m_cacheDirectory = path;
		 m_pFlashOwvPool.setCacheDirectory(m_cacheDirectory);
		 m_SoundEffectPlayer.setCacheDirectory(m_cacheDirectory);
	 }
	 
	 public String getCacheDirectory()
	 {
		 return m_cacheDirectory;
	 }
	
	 /**
	  * The flag lets GetVolumeStatus and GetSpeechRecognStatus start recording when the recorder
	  * is uninitialized.
	  */
	 public void grantRecordAudioPermission()
	 {
		 m_bHasRecordAudioPerm = true;
	 }
	 
	 /**
	  * Starts recognition in the last requested language, then records with a one-second pause
	  * limit into a cleared buffer.
	  */
	 public void grantSpeechRecognitionPermission()
	 {
		 if(m_speechRecogn == null)
		 {
	         CreateSpeechRecognizer(m_urlPhonemeServiceUrl);		
		 }
	     m_speechRecogn.doSpeechRecognition(m_appContext, m_strSpeechRecogLang);	
	     m_etRecorder.maxPauseTime = 1000L;
	     m_etRecorder.ClearBuffer();
	     m_etRecorder.StartRecord();
	 }
	 
	 /**
	  * Runs on the caller's thread and may block for a long time: while paused, inside blocking
	  * commands, and in the sleep after dispatch. An empty string or a stopped handler yields an
	  * empty strCmdResult. Any other string yields a wrapped reply, which is an empty value when
	  * the action is unknown.
	  */
	 public MyETCommandResult HandleCommand (String str, int port)
	 {
		 // Polls once a second until Resume or Stop changes the state.
		 while(m_handlerState ==  COMMAND_HANDLER_STATE_PAUSED)
		 {
			 SystemClock.sleep(1000);
		 }
		 
		 MyETCommandResult result = new MyETCommandResult();
		 String strAPResult = "";
		 String strCmdName = "";

		 int nTimeToRespond = 0;

		 if (m_handlerState ==  COMMAND_HANDLER_STATE_STOPPED)
		 {
			 result.strCmdResult = "";
			 return result;
		 }
		 if (str.length() == 0)
		 {
			 result.strCmdResult = "";
			 result.nTimeToRespond = 0;
			 return result;
		 }
		 else
		 {
			 FlashGameXML _xml= new FlashGameXML ();
			 FlashGameXML.FlashGameClass flashGame = null;
			 
			 // The string passes through FlashGameXML.EscapeAndCharacter before it is parsed as
			 // UTF-8 bytes.
			 str = FlashGameXML.EscapeAndCharacter(str);

			 InputStream in = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
			 try
			 {
				 flashGame = _xml.parse(in);
			 }
			 catch (IOException e)
			 {
				 Log.e("HandleCommand", "IOException");
			 }

			 catch (XmlPullParserException e)
			 {
				 Log.e("HandleCommand", "XmlPullParserException");
			 }
			 
			 // If parsing failed, flashGame stays null, strCmdName stays empty and the final else
			 // branch produces an empty value.
			 if (flashGame != null)
				 strCmdName = flashGame.action;
			 
			 if( strCmdName.equals("IS_ALIVE") )
			 {
				 // Besides answering, IS_ALIVE asks the activity to check storage permission.
				 strAPResult = IsAlive (port);
				 m_actIf.checkReadWriteStoragePermission();
			 }
			 else if( strCmdName.equals("LOG") )
			 {
				 strAPResult = Log(flashGame);
			 }
			 else if( strCmdName.equals("PRELOAD") )
			 {
				 // Commands routed through HandleCommandSync are serialized by this object's lock.
				 // The others, such as STOPPLAY or GETSTATUS, run directly and can execute while a
				 // synchronized command is still running.
				 MyETCommandResult preloadResult = HandleCommandSync(flashGame);
				 strAPResult = preloadResult.strCmdResult;
				 nTimeToRespond = preloadResult.nTimeToRespond;  
			 }
			 else if( strCmdName.equals("PLAY_TEACHER_WAVE") )
			 {
				 MyETCommandResult playTeacherResult = HandleCommandSync(flashGame);
				 strAPResult = playTeacherResult.strCmdResult;
				 nTimeToRespond = playTeacherResult.nTimeToRespond; 
			 }
			 else if( strCmdName.equals("RENEW") )
			 {
				 MyETCommandResult renewResult = HandleCommandSync(flashGame);
				 strAPResult = renewResult.strCmdResult;
				 nTimeToRespond = renewResult.nTimeToRespond; 
			 }
			 else if( strCmdName.equals("GETSCORE") )
			 {
				 MyETCommandResult getScoreResult = HandleCommandSync(flashGame);
				 strAPResult = getScoreResult.strCmdResult;
				 nTimeToRespond = getScoreResult.nTimeToRespond;
			 }
			 else if( strCmdName.equals("CLEAR") )
			 {
				 MyETCommandResult clearResult = HandleCommandSync(flashGame);
				 strAPResult = clearResult.strCmdResult;
				 nTimeToRespond = clearResult.nTimeToRespond;
			 }
			 else if( strCmdName.equals("STOPPLAY") )
			 {
				 strAPResult = StopPlayTeacherWave();
				 result.nTimeToRespond = -1;
			 }
			 else if( strCmdName.equals("STARTREC") )
			 {
				 MyETCommandResult startRecResult = HandleCommandSync(flashGame);
				 strAPResult = startRecResult.strCmdResult;
				 nTimeToRespond = startRecResult.nTimeToRespond; 
			 }
			 else if( strCmdName.equals("STOPREC") )
			 {
				 strAPResult = StopRecord();
			 }
			 else if( strCmdName.equals("GETSTATUS") )
			 {
				 strAPResult = GetVolumeStatus();
			 }
			 else if( strCmdName.equals("PLAY_STUDENT_WAVE") )
			 {
				 strAPResult = PlayStudentWave(flashGame).strCmdResult;
			 }
			 else if( strCmdName.equals("PLAY_SOUND") )
			 {
				 MyETCommandResult soundEffectResult = PlaySoundEffect(flashGame);
				 strAPResult = soundEffectResult.strCmdResult;
				 nTimeToRespond = soundEffectResult.nTimeToRespond;
			 }
			 else if( strCmdName.equals("STOP_SOUND") )
			 {
				 // m_thSleep is the thread last parked in the post-dispatch sleep, so this
				 // interrupt cuts short the wait that a PLAY_SOUND command started on another
				 // thread.
				 strAPResult = StopSoundEffect();
				 if (m_thSleep != null)
				 {
					 Log.i("HandleCommand", "interrupt sleep thread ");
					 m_thSleep.interrupt();
				 }
			 }
			 else if( strCmdName.equals("UPLOAD_STUDENT_AUDIO") )
			 {
				 strAPResult = UploadStudentAudio(flashGame);
			 }
			 else if( strCmdName.equals("DEL_CACHED_DATA") )
			 {
				 strAPResult = DeleteCacheFile();
			 }
			 else if( strCmdName.equals("GETSTTSTATUS") )
			 {
				 strAPResult = GetSpeechRecognStatus();
			 }
			 else if( strCmdName.equals("STARTSTT") )
			 {
				 MyETCommandResult startSttResult = HandleCommandSync(flashGame);
				 strAPResult = startSttResult.strCmdResult;
				 nTimeToRespond = startSttResult.nTimeToRespond;  
			 }
			 else if( strCmdName.equals("STOPSTT") )
			 {
				 strAPResult = StopSpeechRecognition();
			 }
			 else if( strCmdName.equals("GETSTTRESULT") )
			 {
				 strAPResult = GetSpeechRecognResult();
			 }
			 else if( strCmdName.equals("SET_COMBINE_SVR") )
			 {
				 strAPResult = SetCombineServerUrl(flashGame);
			 }
			 else
				 strAPResult = "";

			// For example, a reply of <FlashGame APReturn='YES' /> becomes ({"value":"<FlashGame
			// APReturn='YES' />"}). Replies use single quotes so they fit inside this
			// double-quoted value. A null strAPResult, such as from GetScore, formats as the text
			// null.
			result.strCmdResult = String.format(Locale.ROOT, "({\"value\":\"%s\"})", strAPResult);
			result.responseStr = strAPResult;
			// With a value of 2500 from PlaySoundEffect, the thread sleeps 2600 ms before
			// returning. STOP_SOUND can interrupt this sleep early.
			if (nTimeToRespond > 0)
			{
				try
				{
					m_thSleep = Thread.currentThread();
					Thread.sleep(nTimeToRespond+100);
				}
				catch (InterruptedException e)
				{
					Log.e("HandleCommand", "Thread is interrupted while sleeping ");
				}
			}
		 }
		 return result;
	 }
	 /**
	  * Last thread that entered the post-dispatch sleep. It is set before sleeping and never
	  * cleared.
	  */
	 Thread m_thSleep;
	 
	 /**
	  * Handles PRELOAD, PLAY_TEACHER_WAVE, RENEW, GETSCORE, CLEAR, STARTREC and STARTSTT while
	  * holding the instance lock, so a long teacher playback delays all of them.
	  */
	 synchronized private MyETCommandResult HandleCommandSync (FlashGameXML.FlashGameClass flashGame)
	 {
		 MyETCommandResult result = new MyETCommandResult();

		 if(flashGame.action.equals("PRELOAD") == true)
		 {		
			result.strCmdResult = Preload(flashGame);
		 }
		 else
		 if(flashGame.action.equals("PLAY_TEACHER_WAVE") == true)
		 {
			 result = PlayTeacherWave(flashGame);
		 }
		 else
		 if (flashGame.action.equals("RENEW") == true)
		 {
			result.strCmdResult = Renew(flashGame);
		 }
		 else
		 if (flashGame.action.equals("GETSCORE") == true)
		 {
			result.strCmdResult = GetScore();
		 }
		 else
		 if (flashGame.action.equals("CLEAR") == true)
		 {
			result.strCmdResult = ClearOWVPool();
		 }
		 else
		 if (flashGame.action.equals("STARTREC") == true)
		 {
			result.strCmdResult = StartRec();
		 }
		 else
		 if (flashGame.action.equals("STARTSTT") == true)
		 {
			result.strCmdResult = StartSpeechRecognition(flashGame);
		 }
		 return result;
	 }
	 private String IsAlive (int port)
	 {
		 // Echoes the port the command came in on, together with the pool's process id.
		 return String.format(Locale.ROOT, "<FlashGame APReturn='IS_ALIVE' Port='%d' ProcessID='%d' />", port, m_pFlashOwvPool.getProcessId());
	 }
	 private String Log (FlashGameXML.FlashGameClass flashGame)
	 {
		 String strverbose;
		 
		 strverbose = flashGame.getAttribute("Verbose"); 
		 return "<FlashGame APReturn='Yes' />";
	 }
	 /**
	  * Builds a list of OWV URLs in which each URL sits at its sentence's file index, then asks
	  * the pool to preload them. Packed sentences ("owvs", case-insensitive) take their list
	  * position as the index, and the Sentence objects go to PreLoadPackedSentences. Otherwise the
	  * index is parsed from strIndex, and a non-numeric value throws NumberFormatException out of
	  * HandleCommand.
	  */
	 private String Preload(FlashGameXML.FlashGameClass flashGame)
	 {
		 int nFileNameIndex;
		 boolean bPackedFormat = false;
		 int sentence_idx;
		 String[] strOwvUrls; 
		 ArrayList<String> al = new ArrayList<>();
		 m_nRenewWavLen = 0;
		 
		 if( flashGame.sentencesExt != null && flashGame.sentencesExt.equalsIgnoreCase("owvs"))
			 bPackedFormat = true;
		 
		 String strStatus = "";
		 
		StopPlayTeacherWave();
		
		al.clear();
		
		String sentences_URL_prefix = "";
		if( flashGame.sentencesUrlPrefix != null)
		{
			sentences_URL_prefix = flashGame.sentencesUrlPrefix;
		}
		// Starting at -1 makes the first packed sentence land at index 0.
		nFileNameIndex = -1;
		ArrayList<FlashGameXML.Sentence> consolidated_sentences = flashGame.sentences;
		for(int k = 0; k < flashGame.sentences.size(); k ++)
		{
			 FlashGameXML.Sentence one_sentence;
			 one_sentence = consolidated_sentences.get(k);
			
			if (bPackedFormat)
			{
				// packed sentences are numbered by their position in the list
				nFileNameIndex ++;
				sentence_idx = one_sentence.startIndex;
				int sentence_idx_end = one_sentence.endIndex;
			}
			else
			{
				sentence_idx = Integer.parseInt(one_sentence.strIndex);
				nFileNameIndex = sentence_idx;
			}
			String the_url = sentences_URL_prefix + one_sentence.strOWVUrl;
			int nCurrentListSize = al.size();
			// Worked example with indices 0 and 2. The first URL is appended at position 0. For
			// the second, the list size is 1, so the loop adds two empty strings and then sets
			// position 2, giving [u0, "", u2]. An index below the current size overwrites an
			// earlier URL, so a duplicate index keeps the last URL.
			if ( nCurrentListSize == nFileNameIndex)
			{
				al.add(the_url);
			}
			else if ( nCurrentListSize  < nFileNameIndex )
			{
				while (nCurrentListSize < nFileNameIndex)
				{
					al.add("");
					nCurrentListSize = al.size() - 1;
				}
				al.set(nFileNameIndex, the_url);
			}
			else if (nCurrentListSize  > nFileNameIndex)
			{
				al.set(nFileNameIndex, the_url);
			}
		}
		strOwvUrls = new String[al.size()];
		al.toArray(strOwvUrls);
		
		strStatus = "<FlashGame APReturn='SENTENCES_READY' />";
		
		// A negative code from the pool turns the reply into SYS_ERROR, with that code placed in
		// ErrMsg. Otherwise the reply is SENTENCES_READY.
		if (bPackedFormat )
		{
			int nErrCode;
			nErrCode = m_pFlashOwvPool.PreLoadPackedSentences(consolidated_sentences, 0);
			if( nErrCode < 0 )
			{
				strStatus = "<FlashGame APReturn='SYS_ERROR' ErrCode='0' ErrMsg='" + nErrCode  + "' />";
			}
		}
		else
		{		
			int nErrCode;
			
			nErrCode = m_pFlashOwvPool.PreLoadSentence( strOwvUrls, 0);
			if( nErrCode < 0 )
			{
				strStatus = "<FlashGame APReturn='SYS_ERROR' ErrCode='0' ErrMsg='" + nErrCode  + "' />";
			}
		}
		return strStatus;
	 }

	 /**
	  * Resolves the speed, sentence and word, fetches the teacher PCM from the pool and plays it
	  * through the recorder. It then blocks until playback stops.
	  */
	 private MyETCommandResult PlayTeacherWave (FlashGameXML.FlashGameClass flashGame)
	 {		
		MyETCommandResult result = new MyETCommandResult();
		 String strRatio;
		 String strSentIdx;
		 String strWordIdx;
		 float fRatio = 1;
		 float fSpeedRatio = 1;
		 int sentIdx;
		 int wordIdx;
		 
		 strSentIdx = flashGame.getAttribute("LineIdx");
		 strWordIdx = flashGame.getAttribute("WordIdx");
		 
		 strRatio = flashGame.getAttribute("Speed");
		 String strRatio2 = flashGame.getAttribute("SpeedFactor");
		 
		 // "slow" gives 0.7, and "normal" or any other value leaves 1. When SpeedFactor is present
		 // but cannot be parsed, fRatio stays 1 rather than taking the named speed.
		 if( strRatio != null )
		 {
			 if(strRatio.toLowerCase(Locale.ENGLISH).equals("slow"))
			 	 fSpeedRatio = 0.7f;
		     else
		     if(strRatio.toLowerCase(Locale.ENGLISH).equals("normal"))
			  	 fSpeedRatio = 1;
		 }
		 // an explicit speed factor overrides the named speed
		 if( strRatio2 != null )
		 {
			 try
			 {
				 fRatio = Float.parseFloat(strRatio2);
			 }
			 catch (NumberFormatException nfe)
			 {
			 	Log.e("PlayTeacherWave", "speedFactor NumberFormatException");
			 }
		 }
		 else
			 fRatio = fSpeedRatio;
		 try
		 {
			 // A missing LineIdx also lands here, because Integer.parseInt(null) throws
			 // NumberFormatException. The fallback is the pool's scored sentence index.
			 sentIdx = Integer.parseInt(strSentIdx);
		 }
		 catch (NumberFormatException nfe)
		 {
		 	Log.e("PlayTeacherWave", "sentIdx NumberFormatException");
		 	sentIdx = m_pFlashOwvPool.GetScoreSentenceIdx();
		 }
		 try
		 {
			 wordIdx = Integer.parseInt(strWordIdx);
		 }
		 catch (NumberFormatException nfe)
		 {
		 	Log.e("PlayTeacherWave", "wordIdx NumberFormatException");
		 	// -1 is the same word index that Renew and GetScore pass when they fetch a whole
		 	// sentence wave.
		 	wordIdx = -1;
		 }
		
		 short[] pcm = m_pFlashOwvPool.GetTeacherWaveShortArray(sentIdx,wordIdx, fRatio);

		 boolean bIsArrayEmpty = false;
		
		 if( pcm == null || pcm.length == 0 )
		  {
			 bIsArrayEmpty = true;
		  }
		  
		  // the teacher wave may still be loading, so retry for a while
		  if( bIsArrayEmpty )
		  {
			  // Up to 33 retries 300 ms apart, which is about 9.9 seconds. Interruptions during
			  // these sleeps are ignored.
			  for( int i = 0; i < 33 && bIsArrayEmpty; i ++ )
			  {
				  try
					{
					  Thread.sleep(300);
					} 
				  catch (InterruptedException e)
					{
					}
				  pcm = m_pFlashOwvPool.GetTeacherWaveShortArray(sentIdx,wordIdx, fRatio);
				  if( pcm == null || pcm.length == 0 )
					 bIsArrayEmpty = true;
				  else
					  bIsArrayEmpty = false;
			  }
		  }
		m_etRecorder.PlayPCMShortArray(pcm);		 
		 boolean bFinish = false;
		
		 int i = 0;
		 // Polls every 300 ms with no upper bound, unlike PlayStudentWave's 50-poll limit. It
		 // returns only once the player reports PLAYSTATE_STOPPED.
		 do
		 {
			try
			{
			  Thread.sleep(300);
			} 
			catch (InterruptedException e)
			{
				Log.i("PlayAudioWaiting", "InterruptedException");
			}
			if( m_etRecorder.getAudioPlayerState() == AudioTrack.PLAYSTATE_STOPPED )
			{
				bFinish = true;
			}
			i ++;
			
			
		 }while(  bFinish == false);
		 
		 Log.i("PlayAudioWaiting", "loop count = " + i);
	
		 // StopPlay can be called when play is stopped
		 m_etRecorder.StopPlay();
								 
		 result.strCmdResult = "<FlashGame APReturn= 'PLAY_TEACHER_WAVE_OK' />";
		 return result;
		
	 }
	 
	 
	 /**
	  * Used directly by STOPPLAY outside the lock, and by Preload before the pool is reloaded.
	  */
	 private String StopPlayTeacherWave ()
	 {
		 m_etRecorder.StopPlay();

		 return "<FlashGame APReturn = 'PLAY_STATE' State = '0' />";
	 }
	 
	 /**
	  * Parses APSessionID, reporting error 904 and using 123 when it is not numeric. It then
	  * passes the raw comma-separated index string to the pool's Renew. For a present but empty
	  * attribute, split still yields one empty entry and the pool is called. Only a missing
	  * attribute gives INVALID_COMMAND.
	  */
	 private String Renew(FlashGameXML.FlashGameClass flashGame)
	 {				
	     String strReturnValue = "";
	     m_nRenewWavLen = 0;
	     int nAPSessionID = 0;
	     
	     String strAPSessionID = flashGame.getAttribute("APSessionID");
	     try
	     {
	    	 nAPSessionID = Integer.parseInt(strAPSessionID);

	     }
	     catch (NumberFormatException nfe)
	     {
	    	 if (strAPSessionID == null)
	    	 {
	    		 m_actIf.reportError(Integer.toString(904), "", "strAPSessionID is null");
	    	 }
	    	 else
	    	 {
	    		 m_actIf.reportError(Integer.toString(904), "", strAPSessionID);
	    	 }
	    	 nAPSessionID = 123;
	     }
	    m_nArraySentenceIndices = null;
		 String strSentIdxArray = flashGame.getAttribute("SentenceIdxArray");
		 String[] arraySentences = strSentIdxArray == null ? new String[0] : strSentIdxArray.split("[,]");
		 if(arraySentences != null && arraySentences.length > 0)
		 {
			 strReturnValue = m_pFlashOwvPool.Renew(strSentIdxArray, nAPSessionID);

			// For this specific pool failure, every loaded OWV URL is joined with two spaces and
			// reported together with the requested indices.
			if (strReturnValue.contains("ErrCode='902'") && strReturnValue.contains("ArrayIndexOutOfBoundsException"))
			{
				String strURList = "";
				int nOWVList = m_pFlashOwvPool.GetLengthOWVUrl();
				if (nOWVList > 0)
				{
					for( int i = 0; i < nOWVList; i ++)
						strURList += m_pFlashOwvPool.GetOWVUrl(i) + "  ";
				}
				String strErrorMsg = "ArrayIndexOutOfBoundsException while indices = " + strSentIdxArray;
				m_actIf.reportError("902", strURList, strErrorMsg);
			}

		     // Whole-sentence teacher wave of the pool's current sentence at speed 1. StartRec
		     // uses its length to size the recording.
		     this.m_nRenewWavLen = m_pFlashOwvPool.GetTeacherWaveShortArray(m_pFlashOwvPool.m_nCurrentSentence, -1, 1).length; 
		     
		     m_nArraySentenceIndices = m_pFlashOwvPool.GetRenewIndices();
		 }
		 else
			 strReturnValue = "<FlashGame APReturn='INVALID_COMMAND' />";
	    return strReturnValue; 
	 }
	 
	 /**
	  * Stops both recording and any playback on the shared recorder.
	  */
	 String StopRecord()
	 {
		 m_etRecorder.StopRecord();
	 
		 m_etRecorder.StopPlay();
	 
		 return "<FlashGame APReturn='AUTO_REC_STATE' State='0' />";
	 }
	 
	 /**
	  * Starts an automatic recording only when the activity confirms permission, a Renew has set
	  * the sentence indices, and every indexed teacher audio has been analyzed. The pause limit
	  * and maximum record time are scaled to the teacher sentence length.
	  */
	 String StartRec()
	 {
		 if(m_actIf.checkRecordAudioPermission())
		 {
			m_bHasRecordAudioPerm = true;
		 
		 if(m_nArraySentenceIndices == null)
		 {
			 
			 String strErrCode = Integer.toString(901);
			 String strErrMsg = m_appContext.getString(R.string.error_msg_unable_to_determine_sentence_idx);
			 m_actIf.reportError(strErrCode, "", strErrMsg);
			 return "<FlashGame APReturn='AUTO_REC_STATE' State='0' ErrCode='901'  />";
		 }
		
		 boolean bAnalyzeSuccess = true;
		 int i;
		 // The loop stops right after the first failure, so i-1 points at the failing entry. For
		 // indices [4, 7] with 7 unanalyzed, i ends at 2 and entry 1 (sentence 7) is reported. An
		 // empty array passes the check.
		 for(i = 0; i < m_nArraySentenceIndices.length && bAnalyzeSuccess ; i++)
		 {
			 bAnalyzeSuccess = m_pFlashOwvPool.TutorAudioHasAnalyzed(m_nArraySentenceIndices[i]);
		 }
		 if(!bAnalyzeSuccess)
		 {
			 String strErrCode = Integer.toString(902);
			 String strErrMsg = m_appContext.getString(R.string.error_msg_failed_to_analyze_sentece_audio);
			 int nProblemOWVIndex = m_nArraySentenceIndices[i-1];
			 Log.i("StartRec", "i = " + i + ", problemOwvIdx = " + nProblemOWVIndex);
			 String strProblemOWV = m_pFlashOwvPool.GetOWVUrl(nProblemOWVIndex);
			 m_actIf.reportError(strErrCode, strProblemOWV, strErrMsg);
			 return "<FlashGame APReturn='AUTO_REC_STATE' State='0' ErrCode='902'  />";
		 }
		 
		 long nMaxPauseTime = m_pFlashOwvPool.GetMaxPauseDurationFromTutor();
		 long nMaxPauseShift = 0;
		 // samples at 22050 Hz converted to milliseconds
		 double audioLengthInMs = m_nRenewWavLen / 22.05;
		 // Only audio longer than three seconds adds a shift. For 132300 samples, 6000 ms gives a
		 // shift of 1000 ms, so the pause becomes the tutor pause plus 1600 ms and is then capped
		 // at 1500.
		 if(audioLengthInMs > 3000)
		 {
			 nMaxPauseShift = (int) (1000 * ((audioLengthInMs - 3000)/ 3000));
		 }
		 long nMaxPauseTimeToSet = nMaxPauseTime + 600 + nMaxPauseShift;
		 
		 if(nMaxPauseTimeToSet > 1500)
			 nMaxPauseTimeToSet = 1500;//maximum cap
		
		 m_etRecorder.maxPauseTime = nMaxPauseTimeToSet;
		 
		 // 1.5 times the teacher audio, rounded to whole seconds
		 int maxRecordTime = m_nRenewWavLen * 3 / 2 + 11025;
		 double seconds = maxRecordTime / ETRecorder.m_nNumSamplesPerSecond;
		 m_etRecorder.SetMaxRecordTime(seconds);
		 
		 // Clearing first keeps samples from an earlier take out of the new one, which GetScore
		 // later reads.
		 m_etRecorder.ClearBuffer();
		 m_etRecorder.StartRecord();
		 
		 return "<FlashGame APReturn='AUTO_REC_STATE' State='1' />";
		 }
		 else
		 {
			 return "<FlashGame APReturn='AUTO_REC_STATE' State='1' />";
		 }		 		 
	 }
	 
	 /**
	  * While the recorder is uninitialized, this poll starts recording if permission was granted
	  * and answers with zero values. Otherwise it reports the current volume and auto-record
	  * state, and falls back to zero values when no volume is available.
	  */
	 String GetVolumeStatus()
	 {
		 int nAudioRecState = m_etRecorder.getAudioRecordState();
		 if( nAudioRecState == AudioRecord.STATE_UNINITIALIZED )
		 {
			 if(m_bHasRecordAudioPerm)
				 m_etRecorder.StartRecord();
		 }
		 else
		 {
			 RecordVolume currentVolume = m_etRecorder.GetCurrentVolume();
			 if(currentVolume != null)
			 {
				 return "<FlashGame APReturn='VOLUME' Value='" + currentVolume.getRecordedVolume() + "' Status='"
				 	+ this.GetAutoRecState() + "' Type='1' />";
			 }
		 }
		 return "<FlashGame APReturn='VOLUME' Value='0' Status='0' Type='1' />";
	 }
	 
	int GetAutoRecState ()
	 {
		 return this.m_etRecorder.GetAutoRecState();
	 }
	 
	short[] GetRecordedData ()
	 {
		return m_etRecorder.GetRecordedSamples();
	 }
	 
	int GetRecordedDataLength ()
	 {
		return m_etRecorder.GetNumOfSamples();
	 } 
	 
	 /**
	  * Stops recording and then, under ASAS3Controller.lock, optionally substitutes the teacher
	  * wave, noise-reduces and normalizes the samples in place, and scores them. When scoring
	  * produces a reply, the trimmed student wave is saved as a WAV file.
	  */
	 private String GetScore()
	 {				
		 String strResponse;
		 m_etRecorder.StopRecord();
		 synchronized (ASAS3Controller.lock)
		 {
			 if(BuildSetting.FakeStudentWaveUsingTeacher)
			 {			
				 short[] teacherWave = m_pFlashOwvPool.GetTeacherWaveShortArray(m_pFlashOwvPool.m_nCurrentSentence, -1, 1);
				 m_etRecorder.FakeRecordedData(teacherWave);
			 }

			 short[] rawSamples = m_etRecorder.GetRecordedDataShort();
			 m_pFlashOwvPool.NoiseReduction(rawSamples, rawSamples.length, 0);
			 m_etRecorder.NormalizeAudioVolume(rawSamples, rawSamples.length);

			 strResponse = m_pFlashOwvPool.GetScore(rawSamples, rawSamples.length);
		 
			 if(strResponse != null)
			{
			 // Escaping & and turning double quotes into single quotes keeps the reply from ending
			 // the double-quoted value built in HandleCommand.
			 strResponse = strResponse.replaceAll("&", "&amp;");
	         strResponse = strResponse.replaceAll("[\"]", "'");
	         
			 // With scored sentence index 3, the file is 3.wav. The header length is samples times
			 // 2 because the samples are 16-bit. The full raw take, named after the current
			 // sentence with _full.wav, is saved only in non-release builds.
			 String saveFile = m_pFlashOwvPool.GetScoreSentenceIdx() + ".wav";
			 Log.i("GetScore", "saveFile = " + saveFile);
			 String rawFile = m_pFlashOwvPool.m_nCurrentSentence + "_full.wav";
			 MyETRecorderCache recorderCache = MyETRecorderCache.GetInstance();
			 short[] studentWave = m_pFlashOwvPool.GetStudentWave(-1, -1, rawSamples);
			 if(studentWave != null){
				 recorderCache.saveFileFromWavHeaderAndData(
						 m_etRecorder.getRecordWavHeader(studentWave.length * 2), 
						 m_etRecorder.ShortArrayToByteArray(studentWave), saveFile);
		
				if(!BuildSetting.isRelease)
				{
					byte[] recordRawData = m_etRecorder.GetRecordedData();
					recorderCache.saveFileFromWavHeaderAndData(
							m_etRecorder.getRecordWavHeader(recordRawData.length),
							recordRawData, rawFile);
				}
			}
			}
		 	 else
		 	 {
		 		Log.i("GetScore", "strResponse is null");
		 	 }
		}
		 return strResponse;
	 }
	 /**
	  * LineIdx and WordIdx default to -1 when absent, and non-numeric values throw
	  * NumberFormatException. Playback waits at most 50 polls of 300 ms, about 15 seconds, before
	  * StopPlay is called.
	  */
	 private MyETCommandResult PlayStudentWave (FlashGameXML.FlashGameClass flashGame)
	 {		
		MyETCommandResult result = new MyETCommandResult();
		 String strWordIdx;
		 String strLineIdx;
		 int nWordIdx = -1;
		 int nLineIdx = - 1;
		 
		 strLineIdx = flashGame.getAttribute("LineIdx");
		 if( strLineIdx != null )
			 nLineIdx = Integer.parseInt(strLineIdx);

		 strWordIdx = flashGame.getAttribute("WordIdx");
		 
		 
		 if( strWordIdx != null )
			 nWordIdx = Integer.parseInt(strWordIdx) ;

		 short[] recordedData = m_etRecorder.GetRecordedDataShort();
		 
		 m_pFlashOwvPool.NoiseReduction(recordedData, recordedData.length, 0);	
		 m_etRecorder.NormalizeAudioVolume(recordedData, recordedData.length);
		 
		 short[] pcm;
		 pcm = m_pFlashOwvPool.GetStudentWave(nLineIdx, nWordIdx, recordedData);

		 m_etRecorder.PlayPCMShortArray(pcm);

		 boolean bFinish = false;
		
		 int i = 0;
		 do
		 {
			try
			{
			  Thread.sleep(300);
			} 
			catch (InterruptedException e)
			{
				Log.i("PlayAudioWaiting", "InterruptedException");
			}
			if( m_etRecorder.getAudioPlayerState() == AudioTrack.PLAYSTATE_STOPPED )
			{
				bFinish = true;
			}
			i ++;
			
		 }while(  bFinish == false && i < 50);
		 
		 Log.i("PlayAudioWaiting", "loop count = " + i);
	
		 // StopPlay can be called when play is stopped
		 m_etRecorder.StopPlay();
		 result.strCmdResult = "<FlashGame APReturn= 'PLAY_STUDENT_WAVE_OK' />";
		 
		 return result;
	 }

	 /**
	  * When the handler is not ON, it replies PLAY_SOUND_OK without playing anything. Otherwise
	  * recorder playback is stopped first so the two players do not overlap. A non-negative return
	  * becomes the post-dispatch sleep in HandleCommand, and -19 is reported to the activity as
	  * error 903.
	  */
	 private MyETCommandResult PlaySoundEffect (FlashGameXML.FlashGameClass flashGame)
	 {
		 MyETCommandResult result = new MyETCommandResult();
		 
		 if( m_handlerState == COMMAND_HANDLER_STATE_ON )
		 {
			String strSoundFile = flashGame.getAttribute("File");
			String strSoundURL = flashGame.getAttribute("Url");
			
			m_etRecorder.StopPlay();
			
			int nRet = m_SoundEffectPlayer.PlaySoundEffect(strSoundFile, strSoundURL);
			
			result.nTimeToRespond = nRet;
			
			if(nRet >= 0){
				result.strCmdResult = "<FlashGame APReturn='PLAY_SOUND_OK' />";
		 	}
		 	else{	
				if(nRet == -19)
		 	 	{
				    String strErrMsg;
					String strErrCode = Integer.toString(903);		 	
					String strErrLocation = "";
					if(strSoundFile != null)
						strErrMsg = "AudioPlayer is null. Sound file = " + strSoundFile;
					else
						strErrMsg = "AudioPlayer is null.";
					if(strSoundURL != null)
						strErrMsg = strErrMsg + ", sound URL = " + strSoundURL;
					Log.i("CmdHandler", "PlaySoundFx err: " + strErrMsg);
					m_actIf.reportError(strErrCode, strErrLocation, strErrMsg);
		 	 	}
				result.strCmdResult = "<FlashGame APReturn='PLAY_SOUND_FAILED' />";
			}
		 }
		 else
		 {
			 result.strCmdResult = "<FlashGame APReturn='PLAY_SOUND_OK' />";
		 }

		 return result;
	 }
	 
	private void CreateSpeechRecognizer(URL phonemeServiceUrl)
	{
		m_speechRecogn = new ETSpeechRecognizer();
		m_speechRecogn.setPhonemeServiceUrl(phonemeServiceUrl);
	}
	/**
	 * Resetting the pipe stream and the sample pointer makes the next GetSpeechRecognStatus open a
	 * fresh pipe and stream from sample 0. On Android 13 and later, ETRecorder also records, for
	 * up to 30 seconds with a one-second pause limit. The reply says State 1 even when permission
	 * is refused.
	 */
	private String StartSpeechRecognition(FlashGameXML.FlashGameClass flashGame)
	{			
		m_strSpeechRecogLang = flashGame.getAttribute("Lang");
		if( m_strSpeechRecogLang == null )
		{
			m_strSpeechRecogLang = "EN";
		}
		mOutputStream = null;
		m_nSpeechToTextBufferPtr = 0;
		
		  if( m_actIf.checkSpeechRecognitionPermission() )
		 {
	         if(m_speechRecogn == null)
	         {
	        	 CreateSpeechRecognizer(m_urlPhonemeServiceUrl);		
	         }
	         m_speechRecogn.doSpeechRecognition(m_appContext, m_strSpeechRecogLang);
	         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	         {
	 	     m_etRecorder.maxPauseTime = 1000L;
	 	     m_etRecorder.SetMaxRecordTime(30.0);
	 	     m_etRecorder.ClearBuffer();
	 	     m_etRecorder.StartRecord();
	         }
	     	Log.i("StartSpeechRecognition", "<FlashGame APReturn= 'STT_REC_STATE' State='1' />");
		 }
		 return "<FlashGame APReturn= 'STT_REC_STATE' State='1' />";
	 }
	 /**
	  * Write end of the recognizer's pipe. It is opened lazily by GetSpeechRecognStatus and closed
	  * by GetSpeechRecognResult.
	  */
	 ParcelFileDescriptor.AutoCloseOutputStream mOutputStream;
	/**
	 * Number of 16-bit samples already written to the recognizer pipe.
	 */
	int m_nSpeechToTextBufferPtr;
	 /**
	  * Polled during recognition. It returns the recognizer's volume and state, and on Android 13
	  * and later it starts the recorder if needed and forwards newly recorded audio through the
	  * pipe.
	  */
	 private String GetSpeechRecognStatus()
	 {
		String strResult;
		if(m_speechRecogn == null)
		{
			strResult = "<FlashGame APReturn= 'VOLUME' Value='0' Status='0' />";
		}
		else
		{
			int nState = m_speechRecogn.getState();
			float volume = m_speechRecogn.getVolume();

			if(mOutputStream == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				mOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(m_speechRecogn.getPipeWritePart());

			strResult =  "<FlashGame APReturn= 'VOLUME' Value='" + volume + "' Status='" + nState + "' />";

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				int state = m_etRecorder.getAudioRecordState();
				if(state == AudioRecord.STATE_UNINITIALIZED)
				{
					if(m_bHasRecordAudioPerm)
						m_etRecorder.StartRecord();
				}
				// forward newly recorded audio to the recognizer pipe
				if(m_etRecorder.GetEndPointBeginFlag() == true)
				{
					byte[] buffer = m_etRecorder.GetByteDataFromIndexOfShort(m_nSpeechToTextBufferPtr);
					// The buffer holds two bytes per sample, so 3200 bytes advance the pointer by
					// 1600 samples.
					m_nSpeechToTextBufferPtr += buffer.length / 2;
					try {
						mOutputStream.write(buffer);
						mOutputStream.flush();
					} catch (IOException e) {
						Log.e("WritePipe", "IOException: " + e.toString());
					}
				}


			}
		}
		return strResult;
	 }
	 /**
	  * Builds an STTRESULT reply in which all five scores default to -1. On Android 13 and later
	  * it stops recording, closes the pipe, saves the unprocessed take as speechRec.wav, then
	  * noise-reduces and normalizes it. It self-grades under ASAS3Controller.lock only when text
	  * was recognized, and places the score in the second slot. Clearing the recognizer makes the
	  * next STARTSTT create a new one.
	  */
	 private String GetSpeechRecognResult()
	 {
		String strSpeechText = m_speechRecogn.getResult();
	 	String strPhonemeText = m_speechRecogn.getPhonemeText();
		String strResponse;
		int score = -1;
     	strResponse = "<FlashGame APReturn='STTRESULT' Score='-1,-1,-1,-1,-1'><sentence_text>" 
     			+ strSpeechText + "</sentence_text></FlashGame>";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			m_etRecorder.StopRecord();
			try {
				if (mOutputStream != null) mOutputStream.close();
			} catch (IOException e) {
				Log.e("GetSpeechRecognResult", "IOException");
			}

			short[] byData = m_etRecorder.GetRecordedDataShort();
			MyETRecorderCache cache = MyETRecorderCache.GetInstance();
			cache.saveFileFromWavHeaderAndData(
					m_etRecorder.getRecordWavHeader(byData.length * 2),
					m_etRecorder.ShortArrayToByteArray(byData), "speechRec.wav");

			m_pFlashOwvPool.NoiseReduction(byData, byData.length, 0);
			m_etRecorder.NormalizeAudioVolume(byData, byData.length);
			if (strSpeechText.length() > 0) {
				synchronized (ASAS3Controller.lock) {
					Log.i("GetSpeechRecognResult", "phoneme data = " + strPhonemeText);
					Log.i("GetSpeechRecognResult", "language type = " + m_speechRecogn.getASASLanguageType());
					score = m_pFlashOwvPool.SelfGradePronunciation(m_speechRecogn.getASASLanguageType(), strPhonemeText, byData, byData.length);
				}
			}
			strResponse = "<FlashGame APReturn='STTRESULT' Score='-1," + score + ",-1,-1,-1" +
					"'><sentence_text>"
					+ strSpeechText + "</sentence_text></FlashGame>";
			Log.i("GetSpeechRecognResult", strResponse);
		}
		m_speechRecogn = null;
	 	return strResponse;
	 }
	 /**
	  * Uses the recognizer created by STARTSTT or grantSpeechRecognitionPermission.
	  */
	 private String StopSpeechRecognition()
	 {		 
		m_speechRecogn.stopRecognition();
		Log.i("StopSpeechRecognition", "<FlashGame APReturn= 'STT_STATE' State='0' />");
		return  "<FlashGame APReturn= 'STT_STATE' State='0' />";
	 }
	 /**
	  * A missing or malformed Url throws before the field is assigned, so the previous URL is
	  * kept. That URL is still pushed to an existing recognizer, and the reply is
	  * SET_COMBINE_SVR_FAIL.
	  */
	 private String SetCombineServerUrl(FlashGameXML.FlashGameClass flashGame)
	 {
		String strServiceUrl =  flashGame.getAttribute("Url");
		String strResponse = "<FlashGame APReturn='SET_COMBINE_SVR_FAIL' />";
		try
		{
			m_urlPhonemeServiceUrl = new URL(strServiceUrl); 
			strResponse = "<FlashGame APReturn='SET_COMBINE_SVR_OK' />";
		} 
		catch (MalformedURLException e)
		{
		}
		
		if(m_speechRecogn != null)
			m_speechRecogn.setPhonemeServiceUrl(m_urlPhonemeServiceUrl);
		
		return strResponse;
	 }
	 private String StopSoundEffect()
	 {
		 String strResponse;
		 
		 m_SoundEffectPlayer.StopSoundEffect();
		 strResponse = "<FlashGame APReturn='STOP_SOUND_OK' />";
		 
		 return strResponse;
	 }
	 private String UploadStudentAudio(FlashGameXML.FlashGameClass flashGame)
	 {
		 String strUrl;
		 String strFilePrefix;
		 String strSentIdxes;
		 
		 strUrl = flashGame.getAttribute("URL");
		 strFilePrefix = flashGame.getAttribute("FilePrefix");
		 strSentIdxes = flashGame.getAttribute("SentenceIdxArray");
		 
		 // The activity performs the upload and builds the reply.
		 return m_actIf.UploadStudentAudioSocket(strUrl, strFilePrefix, strSentIdxes);
	 }
	 
	 private String ClearOWVPool()
	 {
		 if(m_pFlashOwvPool.ClearOWVPool())
			 return "<FlashGame APReturn='YES' />";
		 else
			 return "<FlashGame APReturn='NO' />"; 
	 }

	 /**
	  * New HandleCommand calls block until Resume or Stop. Playback, the audio recorder and sound
	  * effects are also stopped.
	  */
	 public void Pause()
	 {
		 m_handlerState = COMMAND_HANDLER_STATE_PAUSED;
		 m_etRecorder.StopPlay();		 
		 m_etRecorder.ReleaseAudioRec();
		 m_SoundEffectPlayer.StopSoundEffect();
	 }
	 
	 /**
	  * From now on, commands return an empty result until Resume sets the state back to ON.
	  */
	 public void Stop()
	 {
		 m_handlerState = COMMAND_HANDLER_STATE_STOPPED;
	 }
	 
	 public void StopSoundFx()
	 {
		 m_SoundEffectPlayer.StopSoundEffect();
	 }
	 
	 public void InterruptRecord()
	 {
		 m_etRecorder.StopRecord();
	 }
	 
	 
	 public void Resume()
	 {
		 m_handlerState = COMMAND_HANDLER_STATE_ON;
	 }
	 
	 public void PauseAudioPlay()
	 {
			 m_etRecorder.PausePlay();
	 }
	 
	 public void ResumeAudioPlay()
	 {
		 m_etRecorder.ResumePlay();
	 }
	 
	 public void PlayPauseAudioPlayback()
	 {
		 m_etRecorder.PlayOrPause();
	 }
	 
	 /**
	  * Release builds always use the default source. Other builds read the "audio_source"
	  * preference, which requires m_appContext to be set.
	  */
	 private int GetAudioSource()
	 {
		int nMode = MediaRecorder.AudioSource.DEFAULT;
		if(!BuildSetting.isRelease)
		{
			if(null != m_appContext)
			{
				SharedPreferences sp = m_appContext.getSharedPreferences("audio_source", Context.MODE_PRIVATE);
				nMode = sp.getInt("audio_source", MediaRecorder.AudioSource.DEFAULT);
			}
		}
		Log.i("GetAudioSource", "mode = " + nMode);
		return nMode;
	 }
	 
	 private String DeleteCacheFile()
	 {
		if (this.m_pFlashOwvPool.DeleteCacheFile())
				return "<FlashGame APReturn='DEL_CACHED_DATA_OK' />";
		else
			return "<FlashGame APReturn='DEL_CACHED_DATA_FAIL' />";
	}

	/**
	 * Forwards the bare XML reply, not the wrapped value, to the activity, and always returns 0.
	 */
	public int resultCallback (MyETCommandResult result)
	{
		m_actIf.myetProtocolCallback(result.responseStr);
		return 0;
	}
}
