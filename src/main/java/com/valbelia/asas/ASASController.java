/*
 * Bridges a Java caller to the native ASAS speech-scoring library: it loads the engine models,
 * picks a teacher recording from a preloaded file list, grades a student's speech and cuts
 * word-sized pieces out of the teacher and student audio. One of the RENEW methods must run first:
 * it splits the comma-separated sentence index list, makes the first index the current teacher
 * audio, loads that audio in the native engine and returns XML with its waveform. GETSCORE then
 * grades the speech against every listed sentence and keeps the best match's teacher audio, word
 * positions and student span. The getTeacherArray and getStudentArray methods slice those buffers
 * by word index, and native analysis calls are serialized on the static renew_lock.
 */
package com.valbelia.asas;

import android.os.Environment;
import android.util.Log;

import com.briterex.myet8.MyETSetting;
import com.briterex.myet8.StringConvert;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ASASController {
	
	public static Object lock = new Object();
	/**
	 * Static, so it serializes ASASRenewAnalyze22 and teacher analysis across all controller
	 * instances and the worker below.
	 */
	public static Object renew_lock = new Object();
	
	private String storagePath = MyETSetting.storagePath;
	
	/**
	 * Word boundaries from the best-scoring grade; entry k and k+1 bound word k, counted in
	 * two-byte units.
	 */
	private int[] t_word_position,s_word_position;
	/**
	 * Negative until a RENEW call accepts an index, which blocks the current-audio branches of
	 * getTeacherArray and makes GetCurrentTechFileName return an empty string.
	 */
	private int currentTechAudioIndex = -2;
	private byte[] currentTeacherArray,currentStudentArray;
	private String[] currentTeacherFilesName;
	public double suggestedStopTime = 0.0;
	private String[] sentenceIdxArray;
	private int[] arrIntSentencesIdx;
	
	public int GetProcessID(){
		return (int)ASASEngine.ASASGetProcessID();
	}

	public double GetAudioPauseTime() {
		return suggestedStopTime;
	}

	public String GetCurrentTechFileName() {
		if(currentTeacherFilesName != null && currentTechAudioIndex >= 0 && currentTeacherFilesName.length > currentTechAudioIndex)
			return currentTeacherFilesName[currentTechAudioIndex];
		else
			return "";
	}
	
	/**
	 * Returns true only when ASASInit returns 0; the document path is passed to the engine even if
	 * init fails.
	 */
	public Boolean setup(){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		int pathLength = path.length();
		int o = ASASEngine.ASASInit(storagePath + "BriteRex-Dictionary.txt", 
				storagePath + "ASAS-db.hmm",
				storagePath + "LCP_Dictory.txt",
				storagePath + "ASAS-cdb.hmm",
				storagePath + "LJP_Dictory.txt",
				storagePath + "ASAS-jdb.hmm"
			);
		ASASEngine.setDocumentPath(path, pathLength);
		return (o == 0);
	}
	
	public String getASASLibVersion(){
		return new String(ASASEngine.ASASLibVersion());
	}
	
	public void setPreloadFiles(String[] filenames){
		currentTeacherFilesName = filenames;
	}

	/**
	 * With lineIdx >= 0 it plays that preloaded file, using the name as given, and returns null if
	 * the index is past the list or the file does not exist. Otherwise it reads the current
	 * teacher audio: "Slow" returns the whole slow array, and any other speed returns the normal
	 * array cut to word wordIdx. Either way currentTeacherArray is overwritten, so later word
	 * slices use the new buffer.
	 */
	public byte[] getTeacherArray(int lineIdx, int wordIdx, String speed){
		
		if(lineIdx>=0){
			
			if(lineIdx>=currentTeacherFilesName.length || (new File(currentTeacherFilesName[lineIdx])).exists() == false ){
				return null;
			}
			
			currentTeacherArray = ASASEngine.ASASPlayTeacherAudio(currentTeacherFilesName[lineIdx]);
		}else{
			
			if(currentTechAudioIndex<0)
				return null;
			
			if(speed.equals("Slow"))
				currentTeacherArray = ASASEngine.ASASGetTeacherSlowAudioArray();
			else{
				currentTeacherArray = ASASEngine.ASASGetTeacherAudioArray();
				return getSampleArray(wordIdx, "TEACHER");
			}

		}
		return currentTeacherArray;
	}
	
	/**
	 * WordIdx and Speed are required and a missing key returns null; LineIdx is optional. Unlike
	 * the int overload, the file name is prefixed with storagePath and its existence is not
	 * checked.
	 */
	public byte[] getTeacherArray(JSONObject data){
		
		Boolean hasLineIdx;
		int WordIdx,lineIdx;
		String speed;
		
		hasLineIdx = data.has("LineIdx");
		
		try {
			WordIdx = data.getInt("WordIdx");
			speed = data.getString("Speed");
			if(hasLineIdx)
				lineIdx = data.getInt("LineIdx");
			else 
				lineIdx=-1;
		} catch (JSONException e1) {
			return null;
		}
		
		if(hasLineIdx && lineIdx>=0){
			
			if(lineIdx>=currentTeacherFilesName.length)
				return null;
			
			currentTeacherArray = ASASEngine.ASASPlayTeacherAudio(storagePath+currentTeacherFilesName[lineIdx]);
		}else{
			
			if(currentTechAudioIndex<0)
				return null;
			
			if(!speed.equals("Slow")){
				currentTeacherArray = ASASEngine.ASASGetTeacherAudioArray();
				return getSampleArray(WordIdx, "TEACHER");
			}
			else
				currentTeacherArray = ASASEngine.ASASGetTeacherSlowAudioArray();

		}
		return currentTeacherArray;
	}
	
	/**
	 * Returns null until a GETSCORE has found a non-zero score, because the student buffer is
	 * filled only then.
	 */
	public byte[] getStudentArray(int WordIdx){
		Log.d("playStudentWave",""+WordIdx);
		return getSampleArray(WordIdx, "STUDENT");
	}
	
	public byte[] getStudentArray(JSONObject data){
		
		int WordIdx;
		try {
			WordIdx = data.getInt("WordIdx");
			Log.d("playStudentWave",""+WordIdx);
		} catch (JSONException e) {
			return null;
		}
		return getSampleArray(WordIdx, "STUDENT");
	}
	
	/**
	 * Example: with positions {0, 400, 900}, WordIdx 1 gives bytes 800 to 1800, a 1000-byte copy.
	 * A negative or last index, missing positions, or offsets outside the buffer return the whole
	 * buffer instead of a slice.
	 */
	private byte[] getSampleArray(int WordIdx, String kind){
		
		byte[] Array;
		int[] word_position;
		
		if(kind == "TEACHER")
			Array = currentTeacherArray;
		else
			Array = currentStudentArray;
		
		if(kind == "TEACHER")
			word_position = t_word_position;
		else
			word_position = s_word_position;
		
		// word positions exist only once a take has been scored
		if(WordIdx >= 0 && word_position != null && WordIdx + 1 < word_position.length){
			
			int size_byte;
			int offset_head = word_position[WordIdx]*2;
			int offset_tail = word_position[WordIdx+1]*2;
			
			if(Array == null || offset_head < 0 || offset_tail < offset_head || offset_tail > Array.length)
				return Array;
			
			size_byte = offset_tail - offset_head;

			byte[] copy_byte;
			copy_byte = new byte[size_byte];

			for(int i = 0; i < size_byte; i++) {
				copy_byte[i] = Array[i + offset_head];
			}

			return copy_byte;
		}
		
		return Array;

	}
	
	/**
	 * Keeps only the scored part of the speech. Example: a head offset of 100 and a last student
	 * position of 3000 copy bytes 200 to 6199, which is 6000 bytes.
	 */
	private void phonemeAnalysis(ASASScore score,byte[] voice_curve){
		
		t_word_position = score.getWordIndex("TEACHER");
		s_word_position = score.getWordIndex("STUDENT");
		
		int studentMaxIndex = s_word_position[s_word_position.length-1];
		
		currentStudentArray = new byte[studentMaxIndex*2];
		
		int offset_head = score.s_audio_head_offset * 2;
		int s_audio_tail_offset = score.s_audio_tail_offset;
		
		for(int i = 0; i < currentStudentArray.length; i++) {
			currentStudentArray[i] = voice_curve[i + offset_head];
		}

	}

	/**
	 * Needs sentenceIdxArray from a prior RENEW call. Entry 0 is graded against the teacher audio
	 * RENEW already loaded, and each later entry first reloads and re-analyzes its own file. A
	 * failed grade counts as 0, ties keep the earliest entry, and the result is null when every
	 * score is 0.
	 */
	public String GETSCORE(byte[] speech, boolean ENGINE_DEBUG_ON) {

		String xmlString = null;
		if(sentenceIdxArray.length>0){

			ASASScore[] scores = new ASASScore[sentenceIdxArray.length];
			byte[][] teacherArrays = new byte[sentenceIdxArray.length][];
			for(int i=0 ;i<sentenceIdxArray.length;i++){
				int py = 0;
				scores[i] = new ASASScore(ENGINE_DEBUG_ON);
				
				if(i>0){
					py = Integer.parseInt(sentenceIdxArray[i]);
					currentTeacherArray = (byte[])ASASEngine.ASASRenewLoad12(storagePath + currentTeacherFilesName[py]);
					
					synchronized (renew_lock) {
						ASASEngine.ASASRenewAnalyze22(ASASController.this, sessionID);
					}
				}
				teacherArrays[i] = currentTeacherArray;

				int status;
				
				// Each grade gets its own copy of the speech, so all sentences are scored from the
				// same samples.
				status = ASASEngine.ASASGrade(scores[i], (byte[])speech.clone(), speech.length);
				if(status !=0){
					Log.e("ASASGrade", "Grade Fail " + status);
					scores[i].set_total_score((byte) 0);
				}
			}
			
			int max_score_idx = 0;
			int max_score = scores[0].get_total_score();
			for(int i=1;i<sentenceIdxArray.length;i++){
				int score = scores[i].get_total_score();
				if( score > max_score){
					max_score = score;
					max_score_idx = i;
				}
			}
			
			if(max_score!=0){

				int p_index;
				p_index = Integer.parseInt(sentenceIdxArray[max_score_idx]);
				xmlString = scores[max_score_idx].genScoreXML(p_index);
				// the teacher audio of the best match, which its word positions refer to
				currentTeacherArray = teacherArrays[max_score_idx];
				phonemeAnalysis(scores[max_score_idx], speech);
				
			}
		}

		return xmlString;
	}
	
	/**
	 * Runs the same locked native analysis step as RENEW on a separate thread, for the given
	 * controller and session.
	 */
	private class AnalysisWorker implements Runnable {
		ASASController context;
		int sessionID;
		public AnalysisWorker(ASASController c, int id) {
			sessionID = 0;
			sessionID = id;
			context = c;
		}

		public void run() {			
			synchronized (renew_lock) {
				ASASEngine.ASASRenewAnalyze22(context, sessionID);	
			}
		}
	}
	
	/**
	 * Set by RENEW and RENEW_TWO_STAGE and reused by GETSCORE when it re-analyzes the other
	 * sentences.
	 */
	int sessionID;
	/**
	 * Example: "3,5,7" makes file 3 the teacher audio, so at least four names must be preloaded. A
	 * non-numeric first entry is not caught here, and the name is used without the storagePath
	 * prefix.
	 */
	public String RENEW(String SentenceIdxArray, int sessionID){
		
		String result;
		
		int indexOfArray;
		
		updateSentenceIdxArray(SentenceIdxArray);
		
		if(sentenceIdxArray.length>0)
			indexOfArray = Integer.parseInt(sentenceIdxArray[0]);
		else
			indexOfArray = -1;
		this.sessionID = sessionID;
		
		if(   ( currentTeacherFilesName == null || currentTeacherFilesName.length <= indexOfArray )
				|| indexOfArray == -1 ){
			Log.e("RENEW", "Invalid index " + indexOfArray+ " of " + (currentTeacherFilesName == null ? 0 : currentTeacherFilesName.length));
			return "<FlashGame APReturn='INVALID_COMMAND' />";
		}
		
		currentTechAudioIndex = indexOfArray;
		Log.i("RENEW_TWO_STAGE", currentTeacherFilesName[indexOfArray] + " sessionID = " +  this.sessionID);

		currentTeacherArray = (byte[])ASASEngine.ASASRenewLoad12(currentTeacherFilesName[indexOfArray]);
		if(currentTeacherArray!=null){
			ASASScore score = new ASASScore(false);
			
			synchronized (renew_lock) {
				ASASEngine.ASASRenewAnalyze22(ASASController.this, sessionID);
				ASASEngine.ASASAnalyzeTeacherAudio(score);
			}
			
			// The phoneme position list holds two entries per phoneme, so its length is twice the
			// phoneme count.
			result="<FlashGame APReturn='TEACHER_WAVE'><t_wave_y>"
					+ GenWaveFormXML.gen_waveform_xml(currentTeacherArray) 
					+ "</t_wave_y><phoneme>"
					+ score.phoneme_str
					+ "</phoneme><t_number_of_samples>" 
					+ score.t_number_of_sample
					+ "</t_number_of_samples><t_phoneme_position>"
					+  StringConvert.intArrayToString(score.get_t_phoneme_position(), 2*score.get_number_of_phoneme())
					+ "</t_phoneme_position></FlashGame>";
			return result;
		}
		else
			return "<FlashGame APReturn=\"INVALID_COMMAND\" />";
		
	}

	/**
	 * A parse failure before the index is read leaves the index at -1 and returns INVALID_COMMAND.
	 * If only APSessionID is missing, the call goes ahead with session 0. A negative status from
	 * ASASSetTeacherAudio returns INVALID_COMMAND with nothing loaded.
	 */
	public String RENEW(JSONObject data){

		String result = "<FlashGame APReturn=\"INVALID_COMMAND\" />";

		int indexOfArray = -1,APSessionID = 0;

		try {
			updateSentenceIdxArray(data.getString("SentenceIdxArray"));
			if(sentenceIdxArray.length>0)
				indexOfArray = Integer.parseInt(sentenceIdxArray[0]);
			else
				indexOfArray = -1;
			APSessionID = data.getInt("APSessionID");
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			Log.e("RENEW", "JSONException " + e.toString());
		}
		if(   ( currentTeacherFilesName == null || currentTeacherFilesName.length <= indexOfArray )
				|| indexOfArray == -1 ){
			Log.e("RENEW", "Invalid index " + indexOfArray+ " of " + (currentTeacherFilesName == null ? 0 : currentTeacherFilesName.length));
			return result;	
		}
		
		int statusCode = -1;
		currentTechAudioIndex = indexOfArray;
		
		statusCode = ASASEngine.ASASSetTeacherAudio(ASASController.this,storagePath+currentTeacherFilesName[indexOfArray], APSessionID);
		
		if(statusCode >= 0){
			currentTeacherArray = ASASEngine.ASASGetTeacherAudioArray();
			result = "<FlashGame APReturn=\"TEACHER_WAVE\"><t_wave_y>"
					+ GenWaveFormXML.gen_waveform_xml(currentTeacherArray) 
					+ "</t_wave_y></FlashGame>";
		}else
			Log.e("RENEW", "ASASSetTeacherAudio with " + storagePath + currentTeacherFilesName[indexOfArray] + " Fail!");

		return result;
	}

	/**
	 * Same parsing and index checks as the JSON RENEW, but the file is loaded and analyzed in two
	 * steps, so the reply also carries the phoneme string and positions. A null load returns
	 * INVALID_COMMAND.
	 */
	public String RENEW_TWO_STAGE(JSONObject data){

		String result = "<FlashGame APReturn=\"INVALID_COMMAND\" />";

		int indexOfArray = -1;
		try {
			updateSentenceIdxArray(data.getString("SentenceIdxArray"));
			if(sentenceIdxArray.length>0)
				indexOfArray = Integer.parseInt(sentenceIdxArray[0]);
			else
				indexOfArray = -1;
			sessionID = data.getInt("APSessionID");
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			Log.e("RENEW", "JSONException " + e.toString());
		}
		if(   ( currentTeacherFilesName == null || currentTeacherFilesName.length <= indexOfArray )
				|| indexOfArray == -1 ){
			Log.e("RENEW", "Invalid index " + indexOfArray+ " of " + (currentTeacherFilesName == null ? 0 : currentTeacherFilesName.length));
			return result;	
		}

		currentTechAudioIndex = indexOfArray;
		currentTeacherArray = (byte[])ASASEngine.ASASRenewLoad12(storagePath+currentTeacherFilesName[indexOfArray]);
		if(currentTeacherArray!=null){
			ASASScore score = new ASASScore(false);
			synchronized (renew_lock) {
				ASASEngine.ASASRenewAnalyze22(ASASController.this, sessionID);
				ASASEngine.ASASAnalyzeTeacherAudio(score);
			}
			
			result="<FlashGame APReturn=\"TEACHER_WAVE\"><t_wave_y>"
					+ GenWaveFormXML.gen_waveform_xml(currentTeacherArray) 
					+ "</t_wave_y><phoneme>"
					+ score.phoneme_str
					+ "</phoneme><t_number_of_samples>" 
					+ score.t_number_of_sample
					+ "</t_number_of_samples><t_phoneme_position>"
					+  StringConvert.intArrayToString(score.get_t_phoneme_position(), 2*score.get_number_of_phoneme())
					+ "</t_phoneme_position></FlashGame>";
		}
		

		return result;
	}

	
	/**
	 * Example: "4" yields {"4"}. An empty string yields one empty entry, which parseInt rejects in
	 * the callers.
	 */
	private void updateSentenceIdxArray(String input){
		if(sentenceIdxArray!=null){
			sentenceIdxArray = null;
		}
		sentenceIdxArray = input.split(",");
		
		
	}
	
}
