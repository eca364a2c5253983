/*
 * Wraps a native speech-analysis controller for a pronunciation exercise. It downloads a lesson's
 * teacher audio, either as one OWV file per sentence or as packed OWVS files that it unpacks into
 * per-line OWV files, into an owv folder under the cache directory. The local path of each line's
 * file is kept by sentence index in m_strArrayDownloadedFiles. Renew then loads and aligns the
 * requested teacher lines and records their indices, and GetScore grades student audio against
 * exactly those indices before StoreScore copies the student word positions into the recorder
 * cache. setCacheDirectory must precede any preload, and Renew must precede GetScore.
 */
package com.briterex.myet8;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.briterex.asas3.ASAS3Controller;
import com.briterex.asas3.ModelManager;
import com.briterex.myet8.http.MyETHTTPLoader;
import com.valbelia.audio.MyETRecorderCache;
import com.valbelia.utils.MyETTime;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance owns one native controller and the download state of the current lesson.
 * GetTeacherWaveShortArray and Renew hold ASAS3Controller.renew_lock around their native calls;
 * the other methods call the controller without it.
 */
public class OwvPool {
	
	/**
	 * OWV_DIR ends with a slash so it can be joined straight onto file names; OWV_DIR_NAME is the
	 * bare suffix appended to unpacked file names.
	 */
	public static final String OWV_DIR = "owv/";
	public static final String OWV_DIR_NAME = "owv";
	
	/**
	 * These status codes are returned by the preload methods and ProcessOwvsFile. The literal 0
	 * returned elsewhere equals OWV_ERROR_NONE.
	 */
	public static final int OWV_ERROR_NONE				=  0;	//OWV的网址没有问题
	public static final int OWV_ERROR_INVALID_URL		= -1;	//不是正确的URL
	public static final int OWV_ERROR_CORRUPTED_FILE	= -2;	//文件已经损坏
	public static final int OWV_ERROR_TIMEOUT			= -3;	//下载超时

	private ASAS3Controller m_asas3;
	private Context m_appContext;
	private int m_process_id;
	public int getProcessId(){
		return m_process_id;
	}	
	
	/**
	 * Holds the local audio path for each sentence index, or null where no file was recorded. It
	 * stays null until a preload runs, and Renew answers with error 905 while it is null.
	 */
	String[] m_strArrayDownloadedFiles;	

	/**
	 * The load result of each model is only logged, so a model that fails to load does not stop
	 * construction.
	 */
	public OwvPool() {

		m_asas3 = new ASAS3Controller();
		m_process_id = m_asas3.GetProcessID();
		Log.i("OwvPool","a ver = "+ m_asas3.ASAS3LibVersion());
		ModelManager mm = ModelManager.GetInstance();		
		String strAppDataDirectory = mm.GetAppDataDirectory() + "/";
		m_asas3.ASASInitialize(strAppDataDirectory);

		// List All the model files to be loaded.
		ModelManager.ModelFileType[] mft = mm.GetModelFileTypes();
		HashMap<ModelManager.ModelFileType, String> mfp = mm.GetModelFilePaths();
		int num_model = mfp.size();
		// The count comes from the path map but the types are read by position from mft, so mft
		// must hold at least num_model entries or the loop throws.
		for (int i = 0; i < num_model; i++) {
			int loadResult = m_asas3.ASASLoadModelFile(
					mfp.get(mft[i]), mft[i].getValue());
			Log.i("OwvPool", "load model type = " + mft[i] + "LoadResult = " + loadResult);
		}
		m_strArrayDownloadedFiles =null; 

	}

	public void setAppContext(final Context context) {
		m_appContext = context;
	}
	
	/**
	 * This must be set before any preload, clear or delete call. The paths are built by string
	 * concatenation, so a null value would produce paths starting with "null/owv/".
	 */
	private String m_strCacheDirectory;
	public void setCacheDirectory(final String strDir) {
		m_strCacheDirectory = strDir;
	}
	
	/**
	 * Counts sentence slots in the current lesson. For packed lessons this is the sum of each
	 * pack's line range, not the number of packs.
	 */
	public int m_nNumSentences = 0;
	/**
	 * Set only by Renew and read by GetScore, so calling GetScore before any Renew dereferences
	 * null.
	 */
	private int[] m_naSentenceIndices;
	String[] m_strArrayWebOWVUrls;
	/**
	 * These two path-segment keys identify the lesson that is already downloaded. ClearOWVPool
	 * empties them, which makes the next preload download again.
	 */
	String m_strCurrentLesson1 = "";
	String m_strCurrentLesson_minus2 = "";

	/**
	 * The preloads set this to -1, and Renew sets it to the first renewed index.
	 * GetTeacherWaveShortArray falls back to it when given a negative index.
	 */
	int m_nCurrentSentence = 0;
	private static final boolean USE_ASAS3 = true;

	/**
	 * Downloads every non-empty URL into the cache folder and waits for all of them to finish. The
	 * argument array is stored even when it is empty, and nOwvUrlIndex is never read.
	 */
	public int PreLoadSentence(String[] strArrayOWVUrls, int nOwvUrlIndex) {

		m_strArrayWebOWVUrls = strArrayOWVUrls;
		int nNumSentences = strArrayOWVUrls.length;

		Boolean bTotallyFinish = false;
		if (nNumSentences > 0) {

			Uri uriLinkSound = Uri.parse(strArrayOWVUrls[0]);

			List<String> listUrlPath = uriLinkSound.getPathSegments();
			String strFolderName = "";
			String strParentFolderName = "";
			// Example: the path /a/L7/u2/s1.owv gives the segments [a, L7, u2, s1.owv], so
			// strFolderName is L7 and strParentFolderName is u2. With fewer than two segments both
			// stay empty, and the length check below then never treats the lesson as cached.
			if (listUrlPath.size() >= 2) {
				strFolderName = listUrlPath.get(1);
				strParentFolderName = listUrlPath.get((listUrlPath.size() - 2));
			}
			if (strFolderName.length() > 0 && strFolderName.equals(m_strCurrentLesson1)
					&& strParentFolderName.equals(m_strCurrentLesson_minus2)) {
				// Flow only need to return if current lesson is already
				// downloaded.
				return OWV_ERROR_NONE;
			} else {

				// Clearing before any download deletes the previous lesson's files and resets the
				// controller's audios. It also empties the lesson keys, so a failure further on
				// leaves no lesson marked as loaded.
				ClearOWVPool();

				// No sentence is current until Renew selects one.
				m_nCurrentSentence = -1;

				m_strCurrentLesson1 = strFolderName;
				m_strCurrentLesson_minus2 = strParentFolderName;

				m_nNumSentences = m_strArrayWebOWVUrls.length;
				m_strArrayDownloadedFiles = new String[m_nNumSentences];

				MyETHTTPLoader[] array_dlLoader = new MyETHTTPLoader[m_nNumSentences];
				String strNewOWVUrl = null;
				for (int i = 0; i < m_nNumSentences; i++) {
					if (!m_strArrayWebOWVUrls[i].equals("")) {
						// Uri.encode keeps ':' and '/' so the scheme and path separators survive,
						// while other characters are percent-encoded before the file name is
						// derived.
						Uri uriOWVUrl = Uri.parse(Uri.encode(m_strArrayWebOWVUrls[i], ":/"));

						String strFileFullName = InStorageFileNameFromUri(uriOWVUrl);
						strNewOWVUrl = m_strCacheDirectory + "/" + OWV_DIR + strFileFullName;
						String urlStr = m_strArrayWebOWVUrls[i];
						Log.d("PRELOAD", "urlStr = " + urlStr);
						// Every loader is started before any of them is waited on, and the loop
						// below tracks them only through progress().
						array_dlLoader[i] = new MyETHTTPLoader(urlStr, m_strCacheDirectory + "/" + OWV_DIR, strFileFullName, "audio/owv");
						array_dlLoader[i].start();
					}
					m_strArrayDownloadedFiles[i] = strNewOWVUrl;
				}

				// Timeout Control
				long now = MyETTime.now();
				// The loop polls every 100 ms until each started loader reports 100 percent,
				// giving up 50000 ms after the start, which is about 500 rounds. An interrupt is
				// only logged and polling goes on.
				while (!bTotallyFinish && MyETTime.now() - now < 50000) {
					bTotallyFinish = true;
					for (int i = 0; i < m_nNumSentences; i++) {
						// entries with an empty URL have no loader
						if (array_dlLoader[i] == null) {
							continue;
						}
						int nPercent = array_dlLoader[i].progress();

						if (nPercent != 100) {
							bTotallyFinish = false;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.e("owvprel", "InterruptedException");
					}
				}

				// On timeout, each started loader is stopped and the pool is cleared, so partial
				// files and the lesson keys are dropped and the next call downloads again.
				if (!bTotallyFinish) {
					Log.e("PRELOAD", "Stop by timeout ");
					for (int i = 0; i < m_nNumSentences; i++) {
						if (array_dlLoader[i] == null) {
							continue;
						}

						array_dlLoader[i].stopDownload();

					}
					ClearOWVPool();

					return OWV_ERROR_TIMEOUT;
				}
			}
		}

		return 0;
	}

	/*
	 * Downloads the packed OWVS files of a lesson and unpacks them into single OWV files.
	 * The format of an OWVS file, as read by ProcessOwvsFile, is as follows:
	 * 
	 * Byte 0:     file version: at most 1 is supported
	 * Bytes 1,2:  int: numOfFiles - this is how many OWV contained in the OWVS file
	 * Bytes 3,4:  int: numOfLines - this is how many lines the OWVS file contains
	 *
	 * In the next section, for each of the numOfFiles we have:
	 * 
	 *        a. the number of bytes of the OWV file, 4 bytes in Little Endian format
	 *        b. the content of the OWV file, with "LAB" at bytes 10 to 12
	 *        c. the number of line indices, 2 bytes
	 *        d. the indices of the lines it contains, 2 bytes for each index
	 */
	public int PreLoadPackedSentences(ArrayList<FlashGameXML.Sentence> sentences, int nOwvUrlIndex) {
		
		// Unlike PreLoadSentence, this requires the first sentence's URL to pass
		// URLUtil.isValidUrl; otherwise it returns OWV_ERROR_INVALID_URL without clearing
		// anything. nOwvUrlIndex is never read.
		int nNumSentences = sentences.size();
		Boolean bTotallyFinish = false;
		if ( nNumSentences > 0 ) {
			if ( URLUtil.isValidUrl(sentences.get(0).strOWVUrl) ) {
				Uri uriOWVPack = Uri.parse(sentences.get(0).strOWVUrl);
				List<String> listUrlPath = uriOWVPack.getPathSegments();
				String strFolderName = "";
				String strParentFolderName = "";

				if (listUrlPath.size() >= 2) {
					strFolderName = listUrlPath.get(1);
					strParentFolderName = listUrlPath.get((listUrlPath.size() - 2));
				}
				if (strFolderName.length() > 0 && strFolderName.equals(m_strCurrentLesson1)	&& strParentFolderName.equals(m_strCurrentLesson_minus2)) {
					// Flow only need to return if current lesson is already downloaded.
					return OWV_ERROR_NONE;
				}
				else
				{
					ClearOWVPool();

					m_nCurrentSentence = -1;
					m_strCurrentLesson1 = strFolderName;
					m_strCurrentLesson_minus2 = strParentFolderName;
					
					// here we recalculate the number of sentences
					// we have packed sentences array, but each sentence
					// may contains more than 1 sentence
					
					m_nNumSentences = 0;					
					for ( int i = 0 ; i < sentences.size() ; i++ ) {
						FlashGameXML.Sentence sentence = sentences.get(i);
						int nStartIndex = sentence.startIndex;
						int nEndIndex = sentence.endIndex;
						m_nNumSentences = (m_nNumSentences + ((nEndIndex - nStartIndex) + 1));
					}
					m_strArrayDownloadedFiles = new String[m_nNumSentences];
						
					nNumSentences = sentences.size();

					MyETHTTPLoader array_dlLoader[] = new MyETHTTPLoader[nNumSentences];
					// This holds one URL per pack, with null for packs that have no URL. GetOWVUrl
					// relies on a length of 1 to map every line to a single pack.
					m_strArrayWebOWVUrls = new String[nNumSentences];	//(May be difference with m_nNumSentences)
					for (int idx = 0; idx < nNumSentences; idx++) {
						if (sentences.get(idx).strOWVUrl == null || sentences.get(idx).strOWVUrl.equals(""))
							continue;
						 
						Uri uriOWVPackItem = Uri.parse(Uri.encode(sentences.get(idx).strOWVUrl, ":/"));
	
						String strFileFullName = InStorageFileNameFromUri(uriOWVPackItem);
						String strTestUrl = sentences.get(idx).strOWVUrl;
						Log.d("PRELOAD", "urlStr = " + strTestUrl);
						array_dlLoader[idx] = new MyETHTTPLoader(strTestUrl,
								m_strCacheDirectory + "/" + OWV_DIR,
								strFileFullName, null);
						Log.i("owvpool", "loader " + idx + " start");
						array_dlLoader[idx].start();
						m_strArrayWebOWVUrls[idx] = strTestUrl;
					}
					
					// Timeout Control
					long lNow = MyETTime.now();
					// This is the same 100 ms polling with a 50 second limit as in
					// PreLoadSentence.
					while (!bTotallyFinish && MyETTime.now() - lNow < 50 * 1000) {	//50 seconds
						bTotallyFinish = true;
						for (int i = 0; i < nNumSentences; i++) {
							// entries with an empty URL have no loader
							if (array_dlLoader[i] == null) continue;
							int nPercent = array_dlLoader[i].progress();
	
							if (nPercent != 100) {
								bTotallyFinish = false;
							}
						}
						try {
							// Sleep for a while.
							Thread.sleep(100);	//100 millisecond 
						} catch (InterruptedException iex) {
							Log.e("owvprel", "InterruptedException");
						}
					}
					
					// Finish Downloading
					if(!bTotallyFinish){
						Log.e("PRELOAD", "Stop by timeout ");
						for (int i = 0; i < nNumSentences; i++) {
							if (array_dlLoader[i] == null) continue;
							array_dlLoader[i].stopDownload();
						}
						// The pool is cleared so the partly downloaded lesson is not treated as
						// cached.
						ClearOWVPool();
						return OWV_ERROR_TIMEOUT;
					}
					else	// successfully pre-load owvs file
					{
						// Packs are unpacked in list order, and the first non-zero code is
						// returned at once, so later packs are not unpacked.
						int nFlag = OWV_ERROR_NONE;
						for (int idx = 0; idx < nNumSentences; idx++) {
							if (array_dlLoader[idx] == null) continue;
							nFlag = ProcessOwvsFile(sentences.get(idx));
							if(nFlag != OWV_ERROR_NONE)
							{
								return nFlag;
							}
						}
						return nFlag;
					}
				}
			}
			else {	// URL has problem
				return OWV_ERROR_INVALID_URL; 
			}
		}
		// An empty sentence list returns 0 without touching any state.
		return 0;
	}

	/**
	 * Runs DeleteAudioFiles on the owv folder and then, only if that returned true, on the soundfx
	 * folder. It returns true only when both calls return true.
	 */
	public boolean DeleteCacheFile() {
		if(!DeleteAudioFiles(m_strCacheDirectory + "/" + OWV_DIR) || !DeleteAudioFiles(m_strCacheDirectory + "/soundfx"))
		{
			return false;
		}
		return true;	
	}
	boolean DeleteAudioFiles(String f_str_path){
		File[] files = new File(f_str_path).listFiles();
		// File.listFiles returns null when the path is not a directory or cannot be read, and that
		// case counts as success.
		if (files == null) return true; // no such directory: nothing to delete
		String fName, ext;
		for (int i = 0; i < files.length; i++) {
			fName = files[i].getName();
			Log.i("DeleteAudioFiles", "fName = " + fName);
			ext  = fName.substring(fName.length() - 4);
			if(!(ext.equals("mp3") || ext.equals("owv"))){
				files[i].delete();
			}
		}
		return true;
	}

	/**
	 * Sanitizes only the last path segment. A URI with no path segments yields null, because
	 * getLastPathSegment returns null and the replace helper passes null through.
	 */
	String OwvsPackFileNameFromUri(Uri uri)
	{
		String last_seg = uri.getLastPathSegment();
		return ReplaceSpecialCharInFileName(last_seg);
	}
	/**
	 * Builds the cache file name from the last two path segments joined without a separator.
	 * Example: .../L7/s1.owv gives "L7s1.owv", then "L7s1-owv" after sanitizing. A URI with no
	 * path segments makes get(0) throw.
	 */
	String InStorageFileNameFromUri(Uri uri)
	{
		String strInStoreFileName;
		List<String> listUrlPath = uri.getPathSegments();
		if(listUrlPath.size() > 1)
		{
			// join the last two path segments
			strInStoreFileName = listUrlPath.get(listUrlPath.size() - 2) + 
					listUrlPath.get(listUrlPath.size() - 1);
		}
		else
		{
			strInStoreFileName = listUrlPath.get(0);
			Log.i("InStorageFileNameFromUri", "only one path segment");
		}
		
		return ReplaceSpecialCharInFileName(strInStoreFileName);
	}
	String ReplaceSpecialCharInFileName(String file_name)
	{
		if(file_name == null)
		{
			return null;
		}
		// Each backslash, slash, colon, asterisk, question mark, double quote, less-than or
		// greater-than sign, pipe, period, comma and space becomes one hyphen. Both the download
		// step and ProcessOwvsFile depend on producing the same name, so changing this set changes
		// which cached file is found.
		String strNewName = file_name.replaceAll("[\\\\\\/[:]\\*\\?\\\"<>\\|\\.\\., ]", "-");
		return strNewName;
	}

	/**
	 * Deletes only regular files in the owv folder, and resets the controller's audios only if
	 * that folder exists. m_strArrayDownloadedFiles and m_nNumSentences are left unchanged. It
	 * returns true in every case.
	 */
	public Boolean ClearOWVPool() {
		m_strCurrentLesson1 = "";
		m_strCurrentLesson_minus2 = "";
		
		File file = new File(m_strCacheDirectory + "/" + OWV_DIR);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = files.length - 1; i >= 0; i--) {
				File tempFile = files[i];
				if (tempFile.isFile())
					tempFile.delete();
			}
			m_asas3.TutorResetAudios();
		}
		return true;
	}

	public byte[] GetTeacherWave(int nSentenceIndex, int nWordIndex,
			String strOWVUrl) {
		if (nSentenceIndex > m_nNumSentences) {
			ErrorAlertDialog.showAlert(m_appContext, "Sentenceindex too large!");
		}

		return null;
	}

	/**
	 * Returns an empty array after an alert when the index is at or beyond the slot count, and
	 * replaces a negative index with m_nCurrentSentence. It returns null when the controller
	 * cannot supply samples.
	 */
	public short[] GetTeacherWaveShortArray(int nSentenceIndex, int nWordIndex, float tempo) {
		if (nSentenceIndex >= m_nNumSentences) {
			ErrorAlertDialog.showAlert(m_appContext, "Sentenceindex too large!");
			return new short[0];
		}
		else {
			if (nSentenceIndex <= -1) {
				nSentenceIndex = m_nCurrentSentence;
			}
		}
		
		// The samples come back through the shared controller fields saOutShortArray, nOutNum,
		// nPlayStart and nPlayEnd. Holding the lock keeps Renew's native calls out between the
		// native call and the copies below.
		synchronized(ASAS3Controller.renew_lock) {
			int nResult = m_asas3.TutorLoadAndAlign(nSentenceIndex,
					m_strArrayDownloadedFiles[nSentenceIndex]);
			// A load failure is only logged; TutorGetAudioSamples still runs, and its result
			// decides whether any samples are returned.
			if (nResult != 0) {
				// error here
				Log.e("GetTeacherWave", "Exception");
			}
	
			short[] saWaveSamples = null;
	
			// grab one whole and compare
			nResult = m_asas3.TutorGetAudioSamples(nSentenceIndex);
			if (nResult == 0) {
	
				// A word index of -1 requests the whole utterance.
				if (nWordIndex == -1) {
					
					if (tempo != 1) {
						short[] saTemp = Arrays.copyOf(m_asas3.saOutShortArray, m_asas3.nOutNum);
						m_asas3.AdjustAudioSpeed(saTemp, m_asas3.nOutNum, tempo);
					}
					
					saWaveSamples = Arrays.copyOf(m_asas3.saOutShortArray,
							m_asas3.nOutNum);
				} else {
	
					nResult = m_asas3.TutorGetWordPositionInUtternace(
							nSentenceIndex, nWordIndex);
					int nStartIndex = m_asas3.nPlayStart;
					int nEndIndex = m_asas3.nPlayEnd;
					Log.i("WordPositionInUtt", "idx = " + nWordIndex + ", start = " + nStartIndex + ", end = "
							+ nEndIndex + ", outNum = " + m_asas3.nOutNum);
					// Example: start 1600 and end 4799 with nOutNum 16000 return the 3200 samples
					// at 1600..4799, since the end index is inclusive. A start of 0, an end not
					// after the start, or an end at the last sample falls back to the whole
					// utterance.
					if ( nStartIndex > 0 && nEndIndex > nStartIndex && (nEndIndex + 1) < m_asas3.nOutNum ) // valid
					{
						saWaveSamples = Arrays.copyOfRange(m_asas3.saOutShortArray, nStartIndex,
								nEndIndex + 1);
					} else { // invalid setting
						saWaveSamples = Arrays.copyOf(m_asas3.saOutShortArray,
								m_asas3.nOutNum);
					}
				}
			}
			return saWaveSamples;
		}
	}

	/**
	 * A sentence index of -1 means the raw buffer just recorded, which is sliced by word positions
	 * from the controller. Any other index reads that sentence's stored recording through
	 * PCMReader. A missing record returns an empty array.
	 */
	public short[] GetStudentWave(int nSentenceIndex, int nWordIndex, short[] saRawWave) {

		short[] saWaveSamples = {};// Short.TYPE
		int nResult;
        if(nSentenceIndex == -1)
        {
            if(nWordIndex == -1)
            {
                saWaveSamples = saRawWave;
            }
            else{
                // call asas library
                nResult = m_asas3.StudentGetWordPositionInUtternace(nWordIndex);
                if (nResult == 0) {
                    // The +1 is needed because nPlayEnd is inclusive and copyOfRange's upper bound
                    // is exclusive.
                    saWaveSamples = Arrays.copyOfRange(saRawWave, m_asas3.nPlayStart,
                            m_asas3.nPlayEnd + 1);
                }
            }
        }
        else{
            // get sentence record from cache
            MyETRecorderCache recordCache = MyETRecorderCache.GetInstance();
            SentenceRecord sentenceRecord = recordCache.GetRecord(nSentenceIndex);
            if (sentenceRecord == null) return saWaveSamples;
            PCMReader reader = new PCMReader(sentenceRecord.GetWavPath());
            saWaveSamples = reader.GetData();
            if(nWordIndex == -1)    // get the whole sentence
            {
                return saWaveSamples;
            }
            else{
                if(sentenceRecord != null){ // get the word from index to index
                    // Word positions are read from the cached record, where StoreScore stored them
                    // after grading.
                    SentenceRecord.WordPosition wordPosition = sentenceRecord.GetWordPosition(nWordIndex);
                    saWaveSamples = Arrays.copyOfRange(saWaveSamples, wordPosition.start, wordPosition.end + 1);
                }
            }
        }
        return saWaveSamples;
	}

	public String Renew(String strSentenceIndex, int nAlignMode) {
		String strResult = "<FlashGame APReturn='INVALID_COMMAND' />";
		int nResult = 0;

		String[] stringArray = strSentenceIndex.split("[,]");

		if (stringArray.length > 0) {
			m_naSentenceIndices = new int[stringArray.length];
			for (int i = 0; i < stringArray.length; i++) {
				m_naSentenceIndices[i] = Integer.parseInt(stringArray[i]);
			}
			m_nCurrentSentence = m_naSentenceIndices[0];
		} 		
		else
		{
			m_nCurrentSentence = 0;
		}
		
		synchronized(ASAS3Controller.renew_lock)
		{
			if (stringArray.length > 0) {
				m_nCurrentSentence = Integer.parseInt(stringArray[0]);
			} 		
			else
			{
				m_nCurrentSentence = 0;
			}
			
			// Each successful line overwrites strResult, so only the last line's alignment XML is
			// returned, while the first failing line returns its error at once.
			for (int i = 0; i < stringArray.length; i++) {
				// for each sentence index
				int nSentenceIndex = Integer.parseInt(stringArray[i]);
				// Error 905 covers a missing preload and a negative index.
				if(m_strArrayDownloadedFiles == null)
				{
					strResult= "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"
							+ nSentenceIndex + "' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />";
					Log.i("Renew", "m_strArrayDownloadFiles is null. result = " + strResult);
					return strResult;
				}
				else if( nSentenceIndex < 0){
					strResult= "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"
							+ nSentenceIndex + "' ErrCode='905' ErrMsg='ArrayIndexOutOfBoundsException' />";
					Log.i("Renew", "sentenceIdx < 0, result = " + strResult);
					return strResult;
				}
				else if( nSentenceIndex >= m_strArrayDownloadedFiles.length )
				{
					strResult = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"
							+ nSentenceIndex + "' ErrCode='902' ErrMsg='ArrayIndexOutOfBoundsException' />"; 
					return strResult;	// error code will be 902
				}
				else if( m_strArrayDownloadedFiles[nSentenceIndex] == null ){
					ClearOWVPool();
					strResult = "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"
									+ nSentenceIndex + "' ErrCode='902' />"; 
					return strResult;	// error code will be 902
				}
				
				File file = new File(m_strArrayDownloadedFiles[nSentenceIndex]);
				if( file.exists() && !file.isDirectory())	// file exists, load and align it
				{
					nResult = m_asas3.TutorLoadAndAlign(nSentenceIndex, m_strArrayDownloadedFiles[nSentenceIndex]);
				}
				else
				{
					// -11 marks a missing or non-regular file so that it follows the same 902 path
					// as a failed native load.
					nResult = -11;
				}
				
				if (nResult != 0) {
					// error here
					Log.e("LoadAndAlign", "TutorLoadAndAlign 902");
					ClearOWVPool();		
					return "<FlashGame APReturn='TEACHER_WAVE' LineIdx='"
							+ nSentenceIndex + "' ErrCode='902' />"; // return value
				}
				else {	// load and align successfully, return the alignment result
					nResult = m_asas3.TutorGetAlignResult(nSentenceIndex, nAlignMode);
					if (nResult == 0) {
						// new String(byte[]) decodes the alignment bytes with the platform default
						// charset, unlike GetScore, which uses UTF-8.
						strResult = "<FlashGame APReturn='TEACHER_WAVE'>" 
									+ new String(m_asas3.cbAlignResult) + "</FlashGame>";
					} else {
						Log.e("GetAlignResult", "902");
						ClearOWVPool();
						strResult ="<FlashGame APReturn='TEACHER_WAVE' LineIdx='"
									+ nSentenceIndex + "' ErrCode='902' />";
					}					
				}
			}
		}
		return strResult;
	}

	// ---------------------------- GetScore --------------------------------
	// Process short[] audio array from java
	// ----------------------------------------------------------------------
	public String GetScore(short[] shortArray, int nReturnXMLWordScore) {
		int nResult = 0;
		String strTeacherWave = "";
		// clear the possible sentence list and fill it with the renewed sentence indices
		m_asas3.StudentResetPossibleSentence();
		for (int i = 0; nResult == 0 && i < m_naSentenceIndices.length; i++) {
			nResult = m_asas3
					.StudentAddPossibleSentence(m_naSentenceIndices[i]);
		}
		if (nResult == -1) {
			return "<FlashGame APReturn='SCORE' Score='-1' />";
		}

		// On success the score XML is decoded and its word positions are stored. A negative result
		// returns Score -1, and a positive non-zero result returns the empty string.
		nResult = m_asas3.StudentGrade(shortArray, nReturnXMLWordScore);
		if (nResult == 0) {
			int index = m_asas3.nMatchedIndex;

			strTeacherWave = new String(m_asas3.strScoreResult, StandardCharsets.UTF_8);

			// extract off the audio start and end time
			StoreScore(strTeacherWave);
		}
		if (nResult < 0) {
			return "<FlashGame APReturn=\"SCORE\" Score=\"-1\" />";
		}
		return strTeacherWave;

	}

	// ---------------------------- GetMaxPauseDuration --------------------------------
	public int GetMaxPauseDurationFromTutor() {
		return m_asas3.GetMaxPauaseDurationFromTuttor();

	}

	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. Example: the byte -1 masks to
	 * 255 and gives "FF", and 0x0A gives "0A".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	// little-endian bytes to int
	protected int BytesToInt(byte[] b) {
		// Bytes are read last to first, so b[0] ends up lowest. Example: {0x34, 0x12} gives 0x12,
		// then 0x1200 + 0x34 = 0x1234. Masking with 0xff turns negative bytes into 0..255, so a
		// 2-byte input always yields 0..65535.
		int accum = 0;
		for (int i = b.length - 1; i >= 0; i--) {
			accum <<= 8;
			accum += (b[i] < 0) ? (b[i] & 0xff) : b[i];
		}
		return accum;
	}

	/**
	 * Thrown for an unsupported or malformed pack and caught inside ProcessOwvsFile, where it
	 * becomes OWV_ERROR_CORRUPTED_FILE; it never leaves this class.
	 */
	@SuppressWarnings("serial")
	class OWVsVersionException extends Exception {	//Thrown when an OWVS file is not supported or is malformed
		
		public OWVsVersionException(String message) {
			super(message);     //Call constructor of parent Exception
	    }
	}

	// decodes a downloaded OWVS file, see the format description above PreLoadPackedSentences
	protected int ProcessOwvsFile(FlashGameXML.Sentence sentence) {
		int nFlag = OWV_ERROR_NONE;

		// The pack's local name is recomputed with the same encode and sanitize steps used when it
		// was downloaded, so it points to the same cached file.
		String strNewPackOWVUrl = InStorageFileNameFromUri(Uri.parse(Uri.encode(sentence.strOWVUrl, ":/")));
		String strFileNameWithPath = m_strCacheDirectory + "/" + OWV_DIR + strNewPackOWVUrl;

		File file = new File(strFileNameWithPath);

		// The length is taken before reading, and a missing file gives 0. It is compared with the
		// counted bytes after parsing.
		long length = file.length();
		int iBytesRead = 0;
		int readLen = 0;
		try (DataInputStream strm = new DataInputStream(new FileInputStream(file))) {
			byte[] bytesStr = new byte[1];
			readLen = strm.read(bytesStr); iBytesRead += readLen;
			Log.i("ProcessOwvsFile", "ver = " + bytesToHex(bytesStr));

			//Throws an exception when version > current supported version
			if(bytesStr[0] > 1)
			{
				throw new OWVsVersionException("OWVs version exception");
			}
			bytesStr = new byte[2];
			readLen = strm.read(bytesStr); iBytesRead += readLen;
			int nNumOfFiles = BytesToInt(bytesStr);
			Log.i("ProcessOwvsFile", "num of files = " + BytesToInt(bytesStr)+ ", int value = "+nNumOfFiles);
			
			//Throws an exception if the value is abnormally high
			if(nNumOfFiles > 1000)
			{
				throw new OWVsVersionException("OWVs contains abnormally many files");
			}
			bytesStr = new byte[2];		//Not use the numofLines information for now
			readLen = strm.read(bytesStr); iBytesRead += readLen;
			
			if(BytesToInt(bytesStr) > 1000)
			{
				throw new OWVsVersionException("OWVs contains abnormally many lines");
			}
			
			int len;
			String strFileNamePrefix;
			if(strFileNameWithPath.contains("-owvs"))
			{
				strFileNamePrefix = strFileNameWithPath.replace("-owvs", "");
			}
			else
			{				
				strFileNamePrefix = strFileNameWithPath;
				Log.e("ProcessOwvsFile", "pack file name has no -owvs suffix");
			}

			for(int i = 0; i < nNumOfFiles; i++){
				bytesStr = new byte[4];
				readLen = strm.read(bytesStr); iBytesRead += readLen;
				
				// The entry length is read as a signed little-endian int, so a value with the top
				// bit set is negative and is rejected by the minimum-size check.
				ByteBuffer bb = ByteBuffer.wrap(bytesStr);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				len = bb.getInt();
				
				//Throws exception if len >10M
				if(len > (10*1000*1000))
				{
					throw new OWVsVersionException("OWV file in the pack is too big");
				}
				// The 13-byte minimum guarantees that owvContent[10] to owvContent[12] exist for
				// the marker check.
				if(len < 13)
				{
					throw new OWVsVersionException("An OWV file is corrupted!");
				}
				byte[] owvContent = new byte[len];
				readLen = strm.read(owvContent);

				// A single read must return the whole entry; a short read is treated as corruption
				// and is not retried.
				if(readLen != len)
				{
					throw new OWVsVersionException("OWV file: read length did not match the expected length");
				}
				iBytesRead += readLen;

				boolean bValidFile = false;
				int chCheckOW   = owvContent[10];
				int chCheckO    = owvContent[11];
				int chCheckW    = owvContent[12];				
				// Bytes 10 to 12 must spell LAB in any letter case.
				if(	((chCheckOW == 'L') || (chCheckOW == 'l')) &&
					((chCheckO  == 'A') || (chCheckO  == 'a')) &&
					((chCheckW  == 'B') || (chCheckW  == 'b')) 
				)
				{
					bValidFile = true;
				}
				
				if(!bValidFile){
					throw new OWVsVersionException("An OWV file is corrupted!");
				}
				bytesStr = new byte[2];
				readLen = strm.read(bytesStr); iBytesRead += readLen;
				
				int nNoOfIndex = BytesToInt(bytesStr);

				for(int j = 0; j < nNoOfIndex; j ++){
					bytesStr = new byte[2];
					readLen = strm.read(bytesStr); iBytesRead += readLen;
					
					int currentIndex = BytesToInt(bytesStr);
					// Indices outside the slots counted by PreLoadPackedSentences are logged and
					// skipped.
					if (currentIndex < 0 || currentIndex >= m_strArrayDownloadedFiles.length) {
						Log.e("ProcessOwvsFile", "line index out of range: " + currentIndex);
						continue;
					}
					
					// The same entry bytes are written to one file per listed line index, so
					// several lines can share identical audio in separate files.
					String strNewPackOWVUrl2 = strFileNamePrefix + "-" + currentIndex + "-" + OWV_DIR_NAME;
					File eFile = new File(strNewPackOWVUrl2);
					try {
						if (!eFile.exists()) {
							eFile.createNewFile();
						}
						try (FileOutputStream fos = new FileOutputStream(eFile)) {
							fos.write(owvContent);
						}
						
						// The path is recorded only after the write completes. A failed write is
						// only logged, and that slot keeps its previous value.
						m_strArrayDownloadedFiles[currentIndex] = strNewPackOWVUrl2;
					}
					catch (Exception e) {
						Log.e("ProcessOwvsFile", e.getMessage());
					}
				}
			}
			
		} catch (FileNotFoundException e) {
			Log.e("ProcessOwvs", "FileNotFoundException!");
			nFlag = OWV_ERROR_INVALID_URL;
		} catch (IOException e) {
			Log.e("ProcessOwvs", "IOException!");
			nFlag = OWV_ERROR_CORRUPTED_FILE;
		} catch (OWVsVersionException e) {
			Log.e("ProcessOwvs", e.getMessage());
			nFlag = OWV_ERROR_CORRUPTED_FILE;
		}
		
		// This runs even after a successful parse, so counting more bytes than the file length
		// still marks the pack as corrupted.
		if(length < iBytesRead)  // file is shorter than the bytes read
		{
			nFlag = OWV_ERROR_CORRUPTED_FILE;
		}
		
		Log.i("ProcessOwvs", "finished job");
		return nFlag;
	}

	
	
	public void NoiseReduction(short[] audio, int channels, int samples_per_chan) {
		m_asas3.NoiseReduction(audio, channels, samples_per_chan);
	}

	public int GetScoreSentenceIdx() {
		return m_asas3.GetScoreSentenceIdx();
	}

	/**
	 * The field itself is returned rather than a copy, so a caller that changes it also changes
	 * what GetScore grades against.
	 */
	public int[] GetRenewIndices() {
		return m_naSentenceIndices;
	}

	public boolean TutorAudioHasAnalyzed(int index) {
		return m_asas3.TutorAudioHasAnalyzed(index);
	}

	/**
	 * With a single stored URL, every index maps to it; otherwise the index selects directly. A
	 * preload must have run first or the array is null.
	 */
	public String GetOWVUrl(int nOwvIndex) {
		
		String strReturn = null;

		if(m_strArrayWebOWVUrls.length == 1){	// OWVS case
			strReturn = m_strArrayWebOWVUrls[0];
		}
		else{	// Normal case
			strReturn = m_strArrayWebOWVUrls[nOwvIndex];
		}
		
		return strReturn;
	}
	/**
	 * Returns -1 until a preload has stored URLs.
	 */
	public int GetLengthOWVUrl(){
		if(m_strArrayWebOWVUrls != null){
			return m_strArrayWebOWVUrls.length;
		}
		return -1;	
	}
	
	/**
	 * Parses the sentence index between "SentenceIdx='" and "' Score=", and the word count between
	 * the number_of_words tags. Example: "... SentenceIdx='4' Score=..." gives 4. A marker that is
	 * absent makes the [1] lookup throw. It returns 0 in every case.
	 */
	public int StoreScore(String strScoreResult) {

		// <number_of_words>27</number_of_words>
		String strSearch = "SentenceIdx='";
		String strEnd = "' Score=";
		String[] stringArray = strScoreResult.split(strSearch);
		stringArray = stringArray[1].split(strEnd);
		Log.i("StoreScore", "sentenceIdx = " + stringArray[0]);
		int nSentenceIndex = Integer.parseInt(stringArray[0]);

		// get number of words
		strSearch = "<number_of_words>";
		strEnd = "</number_of_words>";
		stringArray = strScoreResult.split(strSearch);
		stringArray = stringArray[1].split(strEnd);
		Log.i("StoreScore", "number of words = " + stringArray[0]);
		int nNumOfWords = Integer.parseInt(stringArray[0]);

		int nStartIndex = -1;
		int nEndIndex = -1;
		MyETRecorderCache mycache = MyETRecorderCache.GetInstance();
		for (int i = 0; i < nNumOfWords; i++) {
				// The positions come from the controller's most recent StudentGrade, so this must
				// run after that grade and before any other grading call.
				m_asas3.StudentGetWordPositionInUtternace(i);
				nStartIndex = m_asas3.nPlayStart;
				nEndIndex = m_asas3.nPlayEnd;
				mycache.StoreRecordedAudio(nSentenceIndex, i, nStartIndex, nEndIndex);
		}

		return 0;
	}

	public int SelfGradePronunciation(int nSentenceIndex, String strAudioWebUrl,
			short[] saAudioBuffer, int nReturnXMLWordScore) {
		return m_asas3.SelfGradePronunciation(nSentenceIndex, strAudioWebUrl,
				saAudioBuffer, nReturnXMLWordScore);
	}

}
