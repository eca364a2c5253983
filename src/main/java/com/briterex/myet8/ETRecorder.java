/*
 * Records 16-bit mono PCM at 22050 Hz on a background thread. It pre-amplifies each buffer through
 * ASASUtil and feeds the amplified samples to an end-pointer, whose tags drive a
 * RecordingStateMachine that decides when the read loop stops. StartRecord reuses or rebuilds the
 * AudioRecord and starts the thread. StopRecord raises the terminate flag, stops the device and
 * recomputes pre-amplifier coefficients, which are kept in shared preferences between takes. Raw
 * samples collect in a RecordBuffer that callers read as shorts or little-endian bytes, while the
 * UI polls GetAutoRecState for a status mixed from the thread's result and a log-scaled volume. A
 * single static AudioTrack plays recorded data back.
 */
package com.briterex.myet8;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MicrophoneDirection;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.valbelia.asas.ASASUtil;
import com.valbelia.audio.RecordingStateMachine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

/**
 * Two threads share this object's fields: the caller and the recording thread. m_bTerminateThread
 * is volatile. Writes to m_nRecordingStatus made after the end-point analysis, and the one made
 * when the loop ends, take the object lock that GetAutoRecState also holds.
 */
public class ETRecorder {
    protected AudioRecord audioRec;
    protected Thread m_hAutoRecordThread;
    protected Context m_appContext;
    protected int m_nRecordingStatus = RECORD_STATUS_IDLE;
    protected  String m_strAutoRecWavFilename;
    protected String m_strCacheDirectory;//应用文件夹地址
    protected int m_nBuffersize=8192*64;
    /**
     * Set to true by StopRecord and to false by StartRecord just before the thread starts; the
     * read loop checks it once per buffer.
     */
    protected volatile Boolean m_bTerminateThread = false;
    Date m_timeToStartRecord;
    Date m_timeToShowBackgroundNoisyIcon;
    private MyETActivityInterface m_actIf;

    public static final Boolean SHOULD_ENABLE_AUTO_GAIN_CONTROL = true;
    /**
     * HAS_ASAS is derived from this value too, so all three switches follow the auto-gain flag.
     */
    public static final Boolean SHOULD_ENABLE_NOISE_SUPPRESSOR = SHOULD_ENABLE_AUTO_GAIN_CONTROL;


    /**
     * The AudioRecord source given to the constructor and used whenever InitAudioRec builds a new
     * recorder.
     */
    protected int m_nAudioSource=0;


    /**
     * Holds the raw samples of the current take; SaveTempRecordedData appends to it and the Get*
     * methods copy out of it.
     */
    protected RecordBuffer m_rbEPTempBuffer = new RecordBuffer();
    protected static final int m_nNumSamplesPerSecond = 22050;
    protected static final int m_nChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    protected static final int m_nAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Taken from getMinBufferSize. It sizes both m_sReadBuf and m_sPreAmpBuf, so one read never
     * returns more shorts than this.
     */
    protected int m_nMinBufSize;
    protected short[] m_sReadBuf;

    /**
     * Set to true by the recording thread once the state machine reports RECORDING. Until then the
     * buffer is trimmed on each read and the pre-amplifier may be recalibrated.
     */
    Boolean bUtteranceBegan = false;

    Boolean bUtteranceFound = false;
    int nUtteranceEndCount = 0;
    /**
     * The end-pointer's maximum pause is the larger of 600 and this value plus a fifth: 1000 gives
     * 1200, and 500 or 0 gives 600.
     */
    public long maxPauseTime = 0;
    /**
     * The recalibration window truncates this to whole seconds: 10.5 behaves as 10, which is
     * 220500 samples.
     */
    private double maxRecordTime = 10.0;  //seconds
    RecordVolume m_recordVol;

    private ASASUtil.EPTag currentArrayTag = ASASUtil.EPTag.none;
    /**
     * Decides whether the constructor builds the state machine and whether the loop stops on
     * stateMachine.isStop() or on bUtteranceFound.
     */
    private static final Boolean HAS_ASAS = SHOULD_ENABLE_NOISE_SUPPRESSOR;
    private RecordingStateMachine stateMachine;
    MicrophoneDetect micDetect;

    /**
     * RECORDING_VALID is only used inside GetAutoRecState, which reports it as RECORDING; the
     * negative codes are the end and idle states.
     */
    public static final int RECORD_STATUS_RECORDING = 0;
    public static final int RECORD_STATUS_SILENCE = 1;
    public static final int RECORD_STATUS_NOISY = 2;
    public static final int RECORD_STATUS_DETECT_BACKGROUND_NOISY = 3;
    public static final int RECORD_STATUS_COMPLETE = -1;
    public static final int RECORD_STATUS_INTERRUPT = -2;
    public static final int RECORD_STATUS_IDLE = -3;
    public static final int RECORD_STATUS_RECORDING_VALID = 4;
    public static final short RECORD_VALUE_TARGETMAX = (short)12000;
    public static final short RECORD_VALUE_UPPER_BOUND = (short)32000;
    public static final short RECORD_NORMALIZER_THRESHOLD = (short)800;
    public static final float RECORD_NORMALIZER_MAXSCALE = 10.0f;
    public static final double THRESHOLD_UTTERANCE_BEGIN = 0.4;
    public static final double THRESHOLD_UTTERANCE_END = 0.1;
    /**
     * The RIFF size field is the data length plus this minus 8, that is plus 36.
     */
    public static final int WAV_HEADER_LENGTH = 44;

    /**
     * Builds the state machine and the read buffers, but no AudioRecord; StartRecord creates that.
     * SetContext must be called before StartRecord because the thread uses micDetect and
     * m_appContext.
     */
    public ETRecorder(int nSource) {
        if (HAS_ASAS) {
            stateMachine = new RecordingStateMachine();
        }
        m_nMinBufSize = AudioRecord.getMinBufferSize(m_nNumSamplesPerSecond,
                m_nChannelConfig, m_nAudioFormat);
        Log.i("ETRecorder", "constructor m_nMinBufSize = " + m_nMinBufSize);
        m_sReadBuf = new short[m_nMinBufSize];
        m_sPreAmpBuf = new short[m_nMinBufSize];
        m_nAudioSource=nSource;
    }
    /**
     * Returns null until the first buffer has been measured, because GetVolume creates the object
     * lazily. After that it returns the same instance, which later reads update in place.
     */
    public RecordVolume GetCurrentVolume() {
        return m_recordVol;
    }

    private boolean InitAudioRec() {
        // Returns true only if the new recorder reaches STATE_INITIALIZED. Both callers set
        // audioRec to null first, so when the constructor throws audioRec stays null and the
        // result is false.
        boolean bResult = false;
        try {
            audioRec =  new AudioRecord(m_nAudioSource, m_nNumSamplesPerSecond, m_nChannelConfig,
                    m_nAudioFormat, m_nMinBufSize);
        }
        catch ( IllegalArgumentException err )
        {
            Log.e("audioRec", "IllegalArgument");
        }
        catch ( SecurityException err )
        {
            Log.e("audioRec", "SecurityException!");

        }
        catch ( Exception ee )
        {
            Log.e("audioRec", "any Exception");
        }
        if( audioRec != null ) {
            if (audioRec.getState() == AudioRecord.STATE_INITIALIZED) {

                // setPreferredMicrophoneDirection is only called on API levels above Q.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    audioRec.setPreferredMicrophoneDirection(MicrophoneDirection.MIC_DIRECTION_TOWARDS_USER);
                }
                    bResult = true;
            }
            else if (audioRec.getState() == AudioRecord.STATE_UNINITIALIZED) {
                // The alert is posted to the main looper because StartRecord may run off the UI
                // thread. The effects below are still attached to the uninitialized recorder.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorAlertDialog.showAlertNoMic(m_appContext);
                    }
                });
            }

            // Each effect is bound to the recorder's audio session id, so it has to be created
            // again for every new recorder.
            if(AutomaticGainControl.isAvailable()&&SHOULD_ENABLE_AUTO_GAIN_CONTROL) {
                Log.i("Audio Recorder", "Enable Gain Control");
                automaticGainControl = AutomaticGainControl.create (audioRec.getAudioSessionId ());
                if (automaticGainControl != null) automaticGainControl.setEnabled(true);
            }

            if(NoiseSuppressor.isAvailable()&&SHOULD_ENABLE_NOISE_SUPPRESSOR) {
                Log.i("Audio Recorder", "Enable NoiseSuppressor");
                noiseSuppressor = NoiseSuppressor.create (audioRec.getAudioSessionId ());
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        }
        else
        {
            Log.e("ETRecorder", "new AudioRecord returned NULL!!!");
        }

        return  bResult;
    }

    // kept so that they stay enabled, and released with the recorder
    private AutomaticGainControl automaticGainControl;
    private NoiseSuppressor noiseSuppressor;

    /**
     * Stops before releasing, and waits for the recording thread to leave its read loop; the next
     * StartRecord builds a new recorder.
     */
    public void ReleaseAudioRec() {
        if (audioRec != null) {
            Log.i("ETRecorder", "ReleaseAudioRec");
            StopRecord();
            if (m_hAutoRecordThread != null) {
                try {
                    // Blocks until run() returns. Calling this from the recording thread itself
                    // would wait forever.
                    m_hAutoRecordThread.join();
                } catch (InterruptedException e) {
                    Log.e("ETRecorder", "interrupted while waiting for the recording thread");
                }
            }
            if (automaticGainControl != null) automaticGainControl.release();
            if (noiseSuppressor != null) noiseSuppressor.release();
            automaticGainControl = null;
            noiseSuppressor = null;
            // The effects are released before the recorder whose session they belong to.
            audioRec.release();
            audioRec = null;
        }
    }
    /**
     * Checks for a microphone and shows the QR-code dialog if none is found. It then loads the
     * stored pre-amplifier, noise and signal levels, which need the context set just above.
     */
    public void SetContext(Context appContext) {
        m_appContext = appContext;
        micDetect = new MicrophoneDetect(appContext);
        boolean hasMic = micDetect.checkMicrophone();
        if (!hasMic) {
            ErrorAlertDialog.showBuyMicQRCode(appContext);
        }
        loadAutoRecCoefs();
    }
    public void SetActivityInterface(MyETActivityInterface actIf) {
        m_actIf = actIf;
    }

    protected int SaveTempRecordedData(short[] newData, int length) {
        // Always returns 0. The volume is measured even when length is zero or negative, as long
        // as length does not exceed the array size; only a positive length appends samples.
        Log.i("SaveTempRecData", "newData length = " + newData.length + ", len = " + length);

        //find volume
        GetVolume(newData, length);

        //until the utterance begins, keep only the recent data

        if (!bUtteranceBegan) {
            // Before the utterance begins, removeOldData runs on every read, so only recent audio
            // is kept ahead of speech.
            m_rbEPTempBuffer.removeOldData();
        }

        if (length > 0) {
            int checkedLength = length;
            // A count larger than the array is clamped: length 5000 on a 4096-short array appends
            // 4096.
            if (length > newData.length) {
                checkedLength = newData.length;
            }
            m_rbEPTempBuffer.append(newData, checkedLength);

            Log.i("SaveTempRecordedData", "rbEPTempBuffer size = " + m_rbEPTempBuffer.getDataLength());
        }
        return 0;
    }
    protected byte[] GetRecordedData() {
        // Copies only the valid part of the buffer and returns two bytes per sample.
        short[] shortData = new short[m_rbEPTempBuffer.getDataLength()];

        System.arraycopy(m_rbEPTempBuffer.buffer, 0, shortData, 0, m_rbEPTempBuffer.getDataLength());
        return ShortArrayToByteArray(shortData);
    }

    protected byte[] GetByteDataFromIndexOfShort(int indexOfNewShortBuf) {
        // Requires 0 <= indexOfNewShortBuf <= data length. An index past the end makes the array
        // size negative, and the allocation throws.
        int tempBufferLen = m_rbEPTempBuffer.getDataLength();
        short[] shortData = new short[tempBufferLen - indexOfNewShortBuf];
//        example, original filed = 20, indexOfNewShortBuf = 20, we should not copy anything
//        20 - 20 = 0, fine
//        original filed = 20, indexOfNewShortBuf = 10 , we should copy to 10, from index = 10, 20 - 10 = 10, fine
//        original filed = 20, indexOfNewShortBuf = 0, we should copy 20, index = 0, 20 - 0 = 20, fine
        System.arraycopy(m_rbEPTempBuffer.buffer, indexOfNewShortBuf, shortData, 0, shortData.length);
        byte[] newByteData = ShortArrayToByteArray(shortData);
        Log.i("GetRecordedData", "tempBufferLen length = " + tempBufferLen + " length = " + newByteData.length);
        return newByteData;
    }

    /**
     * Replaces the whole take with the given samples, so later getters return exactly this data.
     */
    public void FakeRecordedData(short[] fakeData) {
        m_rbEPTempBuffer.clearBuffer();
        m_rbEPTempBuffer.append(fakeData, fakeData.length);
    }

    protected short[] GetRecordedDataShort() {
        short[] shortData = new short[m_rbEPTempBuffer.getDataLength()];

        System.arraycopy(m_rbEPTempBuffer.buffer, 0, shortData, 0, m_rbEPTempBuffer.getDataLength());
        return shortData;
    }
    protected byte[] ShortArrayToByteArray(short[] shortData) {
        // Each short becomes two little-endian bytes: 0x1234 is written as 0x34, 0x12.
        byte[] data = new byte[shortData.length * 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortData);
        return data;
    }
    //little-endian bytes to shorts
    private short[] ByteToShort(byte[] data) {
        // A trailing odd byte is dropped. The bytes {0x34, 0x12} give 0x1234, with the high byte
        // masked so its sign does not spread.
        short[] dataShort = new short[data.length / 2];
        for (int i = 0; i < dataShort.length; i++) {
            dataShort[i] = (short) (((data[2 * i + 1] & 0xff) << 8) | (data[2 * i] & 0xff));
        }
        return dataShort;
    }

    //mean absolute deviation of the values
    private double calculate_energy(double[] data) {
        // With {1, 3}, the average is 2, each deviation is 1, and the result is 1. A null or empty
        // array gives 0.
        double result = 0;
        if (data != null && data.length > 0) {
            double average = 0.;
            for (double item : data) {
                average += item;
            }
            average /= data.length;
            for (double item : data) result += Math.abs(item - average);
            result /= data.length;
        }
        return result;
    }

    /**
     * Uses the array length, not the number of valid samples, and scans at most the first 3520
     * samples (about 160 ms at 22050 Hz).
     */
    private short GetMaxVolumeInFrame(short[] a)
    {
        short uRetVol = 0;
        int nMaxSamples = 3520; //only check the beginning of the frame
        int nLength = a.length > nMaxSamples ? nMaxSamples : a.length;
        int index;
        int nTemp;

        index = nLength - 1;
        while( index >= 0 )
        {
            // -32768 has no positive short, so it counts as 32767
            nTemp = Math.min(Math.abs(a[index]), Short.MAX_VALUE);
            if( nTemp > uRetVol )
            {
                uRetVol = (short) nTemp;
            }
            index--;
        }

        return uRetVol;
    }
    /**
     * Maps the peak to log10(peak/32767)+1, floored at 0. A peak of 32767 gives 1.0, 16384 gives
     * about 0.70, and any peak below 3277 (a tenth of full scale) gives 0. A zero peak gives
     * negative infinity, which is clamped to 0.
     */
    private void GetVolume(short[] a, int length) {
        if (m_recordVol == null) {
            m_recordVol = new RecordVolume(0.0);
        }
        if (a == null || length > a.length) return;
        short v = GetMaxVolumeInFrame(a);
        double result = Math.log10(v / 32767.0) + 1.0;
        if (result < 0.0) result = 0.0;
        m_recordVol.setVolume(result);
    }

    public void DumpBuffer100(short[] buffer, int length, String label) {
        int maxLength = 100;
        int finalLength = 0;
        if (length >= maxLength) {
            finalLength = maxLength;
        } else {
            finalLength = length;
        }
        String finalOutputString = "";
        for (int index = 0; index < finalLength; index ++) {
            finalOutputString += buffer[index] + ", ";
        }
    }

    /**
     * Logs every valid sample on its own line, so a long take produces one log entry per sample.
     */
    public void DumpTempBuffer() {
        if (m_rbEPTempBuffer.buffer != null) {
            int length = m_rbEPTempBuffer.getDataLength();
            short[] sBuffer = new short[length];
            System.arraycopy(m_rbEPTempBuffer.buffer, 0, sBuffer, 0, m_rbEPTempBuffer.getDataLength());
            for (int i = 0; i < length; i ++) {
                Log.i("DumpTempBuffer", "i = " + i + ", byte = " + sBuffer[i]);
            }
        }
    }

	public Boolean StartRecord() {
		// The status starts as IDLE and stays there if initialization fails; the thread sets
		// RECORDING once it runs.
		m_nRecordingStatus = RECORD_STATUS_IDLE;

        m_bIsDetectBackgroundNoisy = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        });

		Boolean bResult = false;
		// There are three cases: with no recorder, one is built; an uninitialized recorder is
		// released and rebuilt; an initialized one is reused as it is.
		if(audioRec == null){
			bResult = InitAudioRec();
		}
		else if(audioRec.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audioRec.release();
			audioRec = null;
			bResult = InitAudioRec();
		}
		else if(audioRec.getState() == AudioRecord.STATE_INITIALIZED) {
			bResult = true;
		}
        // When initialization fails, no thread starts, status stays IDLE and StartRecord returns
        // false.
        if(bResult){
			// The volume is reset and the terminate flag cleared before the thread starts, so the
			// new loop does not exit at once on a flag left over from the previous take.
			audioRec.startRecording();
            if( m_recordVol != null )
            {
                m_recordVol.reset();
            }
			m_bTerminateThread = false;
			m_hAutoRecordThread =new Thread(new RecordingRunnable(),"Recording Thread");
            m_hAutoRecordThread.start();

            bUtteranceBegan = false;
            bUtteranceFound = false;
            nUtteranceEndCount = 0;
        }

        // GetAutoRecState measures its 4-second cycle from this time. The counter reset gives the
        // recalibration window a fresh start.
        m_timeToStartRecord = new Date();
        mInputBufferCounter = 0;
		return  bResult;
	}

	/**
	 * Always returns true. It is also called from the recording thread when a read fails. The
	 * utt_end tag tells the state machine the take is over, whether or not speech was found.
	 */
	public Boolean StopRecord()
	{
		Boolean bResult = true;
		m_bTerminateThread = true;
		if (audioRec != null)
		{
            stateMachine.updateStateWithEPTag(ASASUtil.EPTag.utt_end);
			//avoid IllegalStateException on an uninitialized recorder
			if (audioRec.getState() != AudioRecord.STATE_UNINITIALIZED) {
				audioRec.stop();
			}
		}

        mPreAmplifyFactor = ASASUtil.PreProcPredictFactor();
        // Recomputes the amplification factor and levels from what ASAS measured during the take
        // and saves them, so the next take starts from them.
        UpdatePreAmplifierCoefs();
        return bResult;
	}

	/**
	 * Polled by the UI. It holds the object lock, so it cannot run between the thread's locked
	 * status writes.
	 */
	public synchronized int GetAutoRecState(){

		double dbCurrentVolume = 0.0;
        if (m_recordVol != null) {
            dbCurrentVolume = m_recordVol.getRecordedVolume();
        }

        if (m_nRecordingStatus == RECORD_STATUS_RECORDING
                || m_nRecordingStatus == RECORD_STATUS_NOISY
                || m_nRecordingStatus == RECORD_STATUS_SILENCE) {
            // Volume only reclassifies the live states. COMPLETE, IDLE and DETECT_BACKGROUND_NOISY
            // pass through this block unchanged.
            Date current = new Date();
            //position within a 4-second cycle since the recording started
            double timeOffset = (double) (current.getTime() - m_timeToStartRecord.getTime())/1000.0 % 4.0;

            // Above 0.7 (a peak above about half of full scale), the status becomes NOISY, unless
            // silence has already been reported.
            if( dbCurrentVolume > 0.7 )
            {
                if( m_nRecordingStatus != RECORD_STATUS_SILENCE )
                    m_nRecordingStatus = RECORD_STATUS_NOISY;
            }
            else if( dbCurrentVolume < 0.1 ) {
                // Below 0.1 (a peak under about 4125), SILENCE is reported only late in each
                // cycle. At 7.5 s the offset is 3.5, so SILENCE applies; at 5 s the offset is 1,
                // so the status falls back to RECORDING. Once NOISY, a quiet frame returns to
                // RECORDING, never to SILENCE.
                if (m_nRecordingStatus != RECORD_STATUS_NOISY && timeOffset >= 3) {
                    m_nRecordingStatus = RECORD_STATUS_SILENCE;
                } else {
                    m_nRecordingStatus = RECORD_STATUS_RECORDING;
                }

            }
            else
            {
                // A mid-range volume counts as valid speech. It is stored as RECORDING_VALID so
                // the NOISY and SILENCE checks above no longer hold it back.
                m_nRecordingStatus = RECORD_STATUS_RECORDING_VALID;
            }
        }

        // Latches the first time background noise is seen and starts a timer; StartRecord and the
        // thread clear the latch.
        if (!m_bIsDetectBackgroundNoisy && m_nRecordingStatus == RECORD_STATUS_DETECT_BACKGROUND_NOISY) {
            m_bIsDetectBackgroundNoisy = true;
            m_timeToShowBackgroundNoisyIcon = new Date();
        }

        if (m_bIsDetectBackgroundNoisy) {
            Date current = new Date();
            //complete 3 seconds after the background noise was detected
            double timeOffset = (double) (current.getTime() - m_timeToShowBackgroundNoisyIcon.getTime())/1000.0;
            // COMPLETE is reported only after more than 3 seconds, which gives the UI time to show
            // the noise state.
            if (timeOffset > 3.0) {
                m_nRecordingStatus = RECORD_STATUS_COMPLETE;
            }
        }

        if (m_nRecordingStatus == RECORD_STATUS_RECORDING_VALID) {
            return RECORD_STATUS_RECORDING;
        }

        return m_nRecordingStatus;
	}

	/**
	 * The path is the directory and the file name joined with no separator added, so the directory
	 * must end with one. The whole file, as read, is written to the static track.
	 */
	public void PlaybackRecordedFile()
    {
        if( m_strAutoRecWavFilename == null || m_strCacheDirectory == null ) return;

        String fName=m_strCacheDirectory+m_strAutoRecWavFilename;

        try (FileInputStream fis= new FileInputStream(fName))
        {
            int fileLen=fis.available();
            byte[] bytes = new byte[fileLen];
            fis.read(bytes);

            {
                // Stops any current playback and creates the track on first use; the track is then
                // kept for later calls.
                checkInitAudioTrack();
                // a static track plays only once it holds data
                pcmTrack.write(bytes,0,fileLen);
                pcmTrack.play();
            }
        }catch(FileNotFoundException err){
            Log.e("PlaybackRecordedFile","FileNotFound");
        }catch(IOException err){
            Log.e("PlaybackRecordedFile","IOException");
        }
    }

    int playDataLen;
    AudioTrack pcmTrack;
    /**
     * Returns -1 for null input. Otherwise it returns the duration in milliseconds for 16-bit
     * mono: 44100 bytes give 44100*1000/2/22050 = 1000.
     */
    public int PlayPCMBytes( byte[] data ) {
        int seconds = -1;
        if (data != null) {
            {
                checkInitAudioTrack();
                pcmTrack.write(data,0,data.length);
                pcmTrack.play();
            }
            seconds = data.length*1000/2/m_nNumSamplesPerSecond ;
        }
        return seconds;
    }

    public int PlayPCMShortArray( short[] data ) {
        int seconds = -1;
        if (data != null) {
            {
                checkInitAudioTrack();
                // Appends 10000 zero samples, about 0.45 s. playDataLen keeps the count without
                // this padding, so getAudioPlayerState reports the end once the real samples have
                // played. The padded array must fit in the track's 1,000,000-sample buffer.
                int nLen = data.length + 10000;
                short[] nData = new short[nLen];
                for(int i=0;i<data.length;i++) nData[i] = data[i];
                for(int i=data.length;i<nLen;i++) nData[i] = 0;

                playDataLen = data.length;
                pcmTrack.write(nData,0,nLen);
                pcmTrack.play();
            }
            seconds = data.length*1000/2/m_nNumSamplesPerSecond ;
        }
        return seconds;
    }

    /**
     * For a static track, stop followed by reloadStaticData rewinds to the start so the same data
     * can play again. A track without data is skipped, and an IllegalStateException is logged and
     * ignored.
     */
    public void StopPlay() {
        if ( pcmTrack!= null ) {
            try {
                if (pcmTrack.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
                    pcmTrack.stop();
                    pcmTrack.reloadStaticData();
                }
            } catch (IllegalStateException e) {
                Log.e("StopPlay", "We got IllegalStateException. Do no thing");
            }
        }
    }

    /**
     * Pauses only a track that is playing and holds data, so calling it while paused or stopped
     * does nothing.
     */
    public void PausePlay() {
        if( pcmTrack != null ) {
            if (pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                if (pcmTrack.getState() != AudioTrack.STATE_NO_STATIC_DATA)
                    pcmTrack.pause();
            }
        }
    }

    public void ResumePlay() {
        if( pcmTrack != null ) {
            if( pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED )
                pcmTrack.play();
        }
    }

    /**
     * Toggles between paused and playing; a stopped track, or no track at all, is left alone.
     */
    public void PlayOrPause() {
        Log.i("PlayOrPause", "clicked");
        {
            if( pcmTrack != null )
            {
                Log.i("PlayOrPause", "1111111");
                if( pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED ) {
                    pcmTrack.play();
                }
                else if( pcmTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ) {
                    Log.i("PlayOrPause", "3333333");
                    pcmTrack.pause();
                }
            }
        }
    }

    private void checkInitAudioTrack() {
        if( pcmTrack != null ) StopPlay();
        // Only one track is ever built. Its static buffer holds 2,000,000 bytes, which is about 45
        // s of 16-bit mono at 22050 Hz.
        if( pcmTrack == null ) {
            //usage和contentType的设置直接影响AudioTrack从哪个声音通道输出
            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)//音频数据格式
                    .setSampleRate(m_nNumSamplesPerSecond)//采样率
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)//设置声道
                    .build();
            pcmTrack = new AudioTrack(audioAttr, audioFormat, 2000000,
                    AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
        }

    }

    /**
     * Logs at most the first 128 bytes as signed decimals, in up to 8 rows of 16.
     */
    public void DebugDump120Bytes(byte[] aWav) {
        int nMaxLength = 128;
        int nLen = aWav.length > nMaxLength ? nMaxLength : aWav.length;
        String strDump = "\n";
        for( int i = 0; i < 8; i++ )
        {
            for( int j = 0; j < 16; j++ )
            {
                int index = i*16 + j;
                if( index >= nLen ) break;
                strDump += ""+aWav[index]+" ";
            }
            strDump += "\n";
        }
        Log.i("DebugDump120Bytes", strDump);
    }

    /**
     * Returns the buffer array itself, which may be longer than the take, so read only
     * GetNumOfSamples() entries from it.
     */
    public short[] GetRecordedSamples()
    {
        return m_rbEPTempBuffer.buffer;
    }
    public int GetNumOfSamples()
    {
        return m_rbEPTempBuffer.getDataLength();
    }



    /**
     * Always returns true. The name gives PlaybackRecordedFile its file: index 3 gives
     * MyETAutoRecord3.wav.
     */
    public Boolean SetSentenceIndex(int nIndex) {
        String sentencefileName = "MyETAutoRecord" + nIndex + ".wav";
        m_strAutoRecWavFilename = sentencefileName;
        return true;
    }

    byte[] getRecordWavHeader(long length) {
        // length is the number of data bytes. All fields are little-endian; for 44100 data bytes
        // the RIFF size is 44136 and the data size is 44100. The channel count, sample rate and
        // bits per sample come from MyETSetting.
        long totalLength = length + WAV_HEADER_LENGTH - 8;

        long sampleRate;
        sampleRate = com.valbelia.MyETSetting.FileSampleRate;
        byte[] header = new byte[] {0x52, 0x49, 0x46, 0x46,  //RIFF
                (byte)(totalLength & 0xff),  //file size except RIFF and size
                (byte)((totalLength >> 8) & 0xff),
                (byte)((totalLength >> 16) & 0xff),
                (byte)((totalLength >> 24) & 0xff),
                (byte)0x57, (byte)0x41, (byte)0x56, (byte)0x45, //WAVE
                (byte)0x66, (byte)0x6d, (byte)0x74, (byte)0x20, //fmt
                (byte)16, (byte)0x00, 0x00, 0x00,  //size of fmt, 16
                (byte)0x01, 0x00, //PCM = 1
                (byte)com.valbelia.MyETSetting.Channel, 0x00, //channel
                (byte)(sampleRate & 0xff), //sampling rate
                (byte)((sampleRate >> 8) & 0xff),
                (byte)((sampleRate >> 16) & 0xff),
                (byte)((sampleRate >> 24) & 0xff),
                (byte)0x44, (byte)0xAC, 0x00, 0x00, //byte rate = 44100
                0x02, 0x00,  //block align, 2 bytes per frame
                (byte)MyETSetting.WavBitPerSample, 0x00,  //bits per sample
                0x64, 0x61, 0x74, 0x61, //data
                (byte)(length & 0xff),  //data size
                (byte)((length >> 8) & 0xff),
                (byte)((length >> 16) & 0xff),
                (byte)((length >> 24) & 0xff)};

        return header;
    }

    /**
     * Reports PLAYING only for an initialized track whose head, in frames, is still before
     * playDataLen and which is not stopped, so a paused track counts as playing. A head of 30000
     * with playDataLen 22050 gives STOPPED, even while the padding is still sounding.
     */
    public int getAudioPlayerState() {
        int result = AudioTrack.PLAYSTATE_STOPPED;
        if( pcmTrack != null ) {
            if (pcmTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    int playHead = pcmTrack.getPlaybackHeadPosition();
                    if (playHead < playDataLen)
                    {

                        if (pcmTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                            result = AudioTrack.PLAYSTATE_PLAYING;
                        }
                    } else {
                        Log.i("getAudioPlayerState", "playHead >= playDataLen, playHead  " + playHead + ", playDataLen = " + playDataLen);
                    }
                } catch (IllegalStateException e) {
                    Log.e("ETRecorder", "getAudioPlayerState caused IllegalStateException.");
                }
            }
        }

        return result;
    }

    public int getAudioRecordState() {
        // Gives 0 when no recorder exists; otherwise it gives AudioRecord's RECORDSTATE_STOPPED or
        // RECORDSTATE_RECORDING.
        int result = 0;
        if (audioRec != null) {
            result = audioRec.getRecordingState();
        }
        return result;
    }

    /*
    normalize the volume by volume contour of all samples
    */
    public void NormalizeAudioVolume(
            short[] input,
            int length) {
        // Use frames of 220 samples to calculate volume contour
        int nFrameNumMax = length / 220;
        // the factor needs the third biggest frame peak; shorter input is left as it is
        if (nFrameNumMax < 3) return;
        // Each 220-sample frame (10 ms at 22050 Hz) contributes its absolute peak. Samples after
        // the last whole frame are scaled below but do not count toward the contour.
        int[] pnVolumeContour = new int[nFrameNumMax];
        int nCurrentFrameMaxAmplitude;
        int i, j;
        for (i = 0; i < nFrameNumMax; i++) {
            // Any absolute value is at least 0, so the first sample always replaces this start
            // value.
            nCurrentFrameMaxAmplitude = Short.MIN_VALUE;
            for (j = 0; j < 220; j++) {
                nCurrentFrameMaxAmplitude = Math.max(
                        nCurrentFrameMaxAmplitude,
                        Math.abs(input[i * 220 + j]));
            }
            pnVolumeContour[i] = nCurrentFrameMaxAmplitude;
        }

        // Normalization
        float fAmpFactor = (float) (Short.MAX_VALUE * 0.8) / GetThirdBiggestAbsoluteValue(pnVolumeContour, nFrameNumMax);
        int nSample;
        for (i = 0; i < length; i++) {
            nSample = (int)(input[i] * fAmpFactor); // Multiple sample amplitude by factor
            // Threshold avoid overflow
            nSample = Math.min(nSample, Short.MAX_VALUE);
            nSample = Math.max(nSample, Short.MIN_VALUE);
            input[i] = (short)nSample; // Updata samples
        }
    }

    /**
     * Keeps the top three values in max[3] >= max[2] >= max[1], and max[0] is not used. Duplicates
     * count separately: {5, 9, 2, 7} gives 5 and {9, 9, 9} gives 9. With fewer than three values,
     * the result is Short.MIN_VALUE.
     */
    int GetThirdBiggestAbsoluteValue(
            int[] vec,
            int length)
    {
        short[] max=new short[4];
        max[3]=Short.MIN_VALUE;
        max[2]=Short.MIN_VALUE;
        max[1]=Short.MIN_VALUE;
        for (int i=0;i<length;i++)
        {
            short  n=(short)Math.abs(vec[i]);
            if (n>max[3]) {max[1]=max[2];max[2]=max[3];max[3]=n;}
            else if (n>max[2]) {max[1]=max[2];max[2]=n;}
            else if (n>max[1]) {max[1]=n;}
        }
        return max[1];
    }

    public void ClearBuffer() {
        m_rbEPTempBuffer.clearBuffer();
    }

    protected double mPreAmplifyFactor;
    protected double mBackgroundNoise;
    protected double mSignalLevel;
    /**
     * A stored value of zero or less is replaced by a default: 1.0 for the factor, 200 for noise
     * and 1000 for signal.
     */
    protected void loadAutoRecCoefs() {
        mPreAmplifyFactor = MyETSharedPreferences.GetFloatPreference("PreAmpFactor", m_appContext);
        if( mPreAmplifyFactor <= 0 ) mPreAmplifyFactor = 1.0;

        mBackgroundNoise = MyETSharedPreferences.GetFloatPreference("AutoRecBgNoiseLevel", m_appContext);
        if( mBackgroundNoise <= 0 ) mBackgroundNoise = 200;

        mSignalLevel = MyETSharedPreferences.GetFloatPreference("AutoRecSignalLevel", m_appContext);
        if( mSignalLevel <= 0 ) mSignalLevel = 1000;
    }
    protected void saveAutoRecCoefs() {
        // Stored as floats under the same keys loadAutoRecCoefs reads.
        MyETSharedPreferences.SetPreference("PreAmpFactor", (float)mPreAmplifyFactor, m_appContext);
        MyETSharedPreferences.SetPreference("AutoRecBgNoiseLevel", (float)mBackgroundNoise, m_appContext);
        MyETSharedPreferences.SetPreference("AutoRecSignalLevel", (float)mSignalLevel, m_appContext);
    }

    protected void AdjustPreAmplifier(double fNewAmp) {
        // The end-pointer gets levels scaled to the amplified signal: signal 1000 and noise 200 at
        // factor 1.5 become 1500 and 300.
        double fNewSignalLevel = mSignalLevel * fNewAmp;
        double fNewNoiseLevel = mBackgroundNoise * fNewAmp;
        //ASAS pre-processing
        ASASUtil.PreProcSetAmpFactor(fNewAmp);
        ASASUtil.SetSignalAndNoise(fNewSignalLevel, fNewNoiseLevel);

        // The text shows mPreAmplifyFactor, which matches fNewAmp because both callers pass that
        // field.
        String preText = String.format("AF:%2.2f BG:%.1f S:%.1f", mPreAmplifyFactor, fNewNoiseLevel, fNewSignalLevel);
        if( m_actIf != null ) m_actIf.ShowDebugData(preText);
    }

    protected void UpdatePreAmplifierCoefs() {
        // If either level is negative, the stored coefficients are reloaded. Either way the result
        // is applied and saved, so the fallback rewrites the values it has just read.
        double fNewAmp = ASASUtil.PreProcPredictFactor();
        short nNewSignalLevel = ASASUtil.PreProcGetSignalLevel();
        short nNewNoiseLevel = ASASUtil.PreProcGetBackgroundNoise();
        if( nNewSignalLevel < 0 || nNewNoiseLevel < 0 ) {
            loadAutoRecCoefs();
        }
        else {
            mPreAmplifyFactor = fNewAmp;
            mSignalLevel = nNewSignalLevel;
            mBackgroundNoise = nNewNoiseLevel;
        }

        AdjustPreAmplifier(mPreAmplifyFactor);
        saveAutoRecCoefs();
    }

    /**
     * Receives the amplified copy of each read. End-point tagging uses it, while the stored take
     * and the volume use the raw m_sReadBuf.
     */
    protected short[] m_sPreAmpBuf;
    Boolean m_bIsDetectBackgroundNoisy = false;
    public final static int MINIMUM_ARRAY_FOR_TAG_ANALYSIS = 352; //about 16 milliseconds at 22.05 samples per millisecond
    /**
     * Runs one take. It checks the microphone, sets up the state machine and end-pointer, then
     * reads, amplifies, stores and tags buffers until a stop is requested or the state machine
     * says to stop.
     */
    private class RecordingRunnable implements Runnable {
        @Override
        public void run() {
            Log.i("AudioRec", "Run!!");

            m_bIsDetectBackgroundNoisy = false;
            boolean hasMic = micDetect.checkMicrophone();

            if (!hasMic) {
                Log.i("AudioRec", "checkMicrophone failed");
                // Without RECORD_AUDIO permission, the failed check is only logged and no alert is
                // shown.
                if (ActivityCompat.checkSelfPermission(m_appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    //have permission to record audio
                    ErrorAlertDialog.showAlertNoMic(m_appContext);
                }
            }

            // The state machine is reset before its sensitivity and silence limit go to the
            // end-pointer, so the end-pointer starts from the fresh values.
            stateMachine.initialize();
            ASASUtil.ASASInitEndPointerWrap(stateMachine.getSensitiveLevel(), stateMachine.maxSilentTime );
            long currentMaxPause = maxPauseTime > 600 ? maxPauseTime*6/5 : 600;
            ASASUtil.SetMaxiPause(currentMaxPause);


            // Applies the stored factor before the first buffer is amplified.
            AdjustPreAmplifier(mPreAmplifyFactor);

            Log.i("ETRecorder","StartRecord, mPreAmplifier = " + mPreAmplifyFactor);

            //the first buffer may be not cleared, so clean it first
            m_nRecordingStatus = RECORD_STATUS_RECORDING;
            if( m_sReadBuf != null )
            {
                Arrays.fill(m_sReadBuf,(short)0);
            }
            if( m_sPreAmpBuf != null ) Arrays.fill(m_sPreAmpBuf,(short)0);

            /**
             * Loop to repeatedly read from source to read buffer.
             */
            Boolean bIsStop = false;
            // The loop condition is checked once before any read, using whichever stop source
            // HAS_ASAS selects.
            if (HAS_ASAS) {
                bIsStop = stateMachine.isStop();
            } else {
                bIsStop = bUtteranceFound;
            }

            while ( m_bTerminateThread == false && !bIsStop)
            {
                // A blocking read. It returns the number of shorts read or a negative AudioRecord
                // error code.
                int nShortsRead = audioRec.read(m_sReadBuf, 0, m_sReadBuf.length);


                // After more than maxRecordTime whole seconds of samples without an utterance
                // (220500 for 10 s), the coefficients are recomputed and the count starts over;
                // after an utterance the count only grows.
                int nNewCounter = mInputBufferCounter + nShortsRead;
                ASASUtil.PreProcAnalyzeFrames(m_sReadBuf, nShortsRead);
                if (nNewCounter > ((int)maxRecordTime)*m_nNumSamplesPerSecond &&
                        !bUtteranceBegan) {
                    UpdatePreAmplifierCoefs();
                    mInputBufferCounter =0;
                } else {
                    mInputBufferCounter = nNewCounter;
                }
                // Amplification runs before the error check; on a failed read both buffers still
                // hold the previous buffer's samples.
                ASASUtil.PreProcAmplifyShorts(m_sReadBuf, nShortsRead, m_sPreAmpBuf,nShortsRead);
                // A failed read (any negative error code) stops recording and alerts on the main
                // thread; the loop then exits at its next check.
                if (nShortsRead < 0) {
                    StopRecord();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ErrorAlertDialog.showAlertNoMic(m_appContext);
                        }
                    });
                }
                // The raw, unamplified samples are what the take keeps.
                SaveTempRecordedData(m_sReadBuf, nShortsRead);
                // No tags are fetched until at least 352 samples are stored, so the state machine
                // sees nothing for the first 16 ms.
                if( m_rbEPTempBuffer.getDataLength() >= MINIMUM_ARRAY_FOR_TAG_ANALYSIS) {
                    if (HAS_ASAS) {
                        // Tags are computed from the amplified samples of this read only.
                        currentArrayTag = ASASUtil.ASASGetEPTagWarp(m_sPreAmpBuf, nShortsRead);
                        // Outside release builds, begin and end tags are shown as toasts on the
                        // main thread.
                        if (!BuildSetting.isRelease) {
                            if (currentArrayTag.value == ASASUtil.EPTag.utt_begin.value) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(m_appContext, "utt_begin", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (currentArrayTag.value == ASASUtil.EPTag.utt_end.value) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(m_appContext, "utt_end", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        stateMachine.updateStateWithEPTag(currentArrayTag);
                        RecordingStateMachine.RECORDING_STATE state = stateMachine.getState();
                        // RECORDING marks the utterance as started, which stops the trimming and
                        // recalibration above.
                        if (state == RecordingStateMachine.RECORDING_STATE.RECORDING) {
                            bUtteranceBegan = true;
                        } else if (state == RecordingStateMachine.RECORDING_STATE.STOP_EXCEED_LIMIT) {
                            Log.i("recordingState", "STOP_EXCEED_LIMIT");
                            // under the lock of GetAutoRecState, which would overwrite it
                            synchronized (ETRecorder.this) { m_nRecordingStatus = RECORD_STATUS_DETECT_BACKGROUND_NOISY; }
                        }
                    }
                }

                // The stop condition is re-read after each buffer so that the loop ends right
                // after the state machine stops.
                if (HAS_ASAS) {
                    bIsStop = stateMachine.isStop();
                } else {
                    bIsStop = bUtteranceFound;
                }
                Log.i("RecordingRunnable", "m_bTerminateThread = " + m_bTerminateThread + ", isStopped = " + bIsStop);
                // Keeps bUtteranceFound equal to the state machine's stop flag.
                if (HAS_ASAS) {
                    bUtteranceFound = bIsStop;
                }
            }
            // DETECT_BACKGROUND_NOISY is left in place so GetAutoRecState can run its 3-second
            // countdown before reporting COMPLETE. The lock keeps GetAutoRecState from overwriting it.
            synchronized (ETRecorder.this) {
                // Any other status, including a NOISY or SILENCE left by GetAutoRecState, becomes
                // COMPLETE.
                if (m_nRecordingStatus != RECORD_STATUS_DETECT_BACKGROUND_NOISY) {
                    m_nRecordingStatus = RECORD_STATUS_COMPLETE;
                }
            }

        }
        /**
         * Maps AudioRecord read error codes to their constant names for logging; any other code
         * gives "Unknown (code)".
         */
        private String getBufferReadFailureReason(int errorCode) {
            switch (errorCode) {
                case AudioRecord.ERROR_INVALID_OPERATION:
                    return "ERROR_INVALID_OPERATION";
                case AudioRecord.ERROR_BAD_VALUE:
                    return "ERROR_BAD_VALUE";
                case AudioRecord.ERROR_DEAD_OBJECT:
                    return "ERROR_DEAD_OBJECT";
                case AudioRecord.ERROR:
                    return "ERROR";
                default:
                    return "Unknown (" + errorCode + ")";
            }
        }
    }
    /**
     * Samples read since the take started or since the last recalibration.
     */
    protected int mInputBufferCounter;

    /**
     * True once the state machine has reported RECORDING during the current take.
     */
    public boolean GetEndPointBeginFlag() {
        return bUtteranceBegan;
    }

    /**
     * Sets both the recalibration window here and the state machine's own limit, so the state
     * machine must already exist.
     */
    public void SetMaxRecordTime(double dbMaxTimeInSec) {
        maxRecordTime = dbMaxTimeInSec;
        stateMachine.maxRecordTime = dbMaxTimeInSec;
    }
}
