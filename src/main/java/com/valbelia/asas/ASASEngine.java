package com.valbelia.asas;

public class ASASEngine {
    
    /**
     * Return 0 if success, other value when fail.
     * @param lcpDictFile
     * @param lcpHmm
     * @param ljpDictFile
     * @param ljpHmm
     * @param mcpDictFile
     * @param mcpHmm
     * @return
     */
    public static native int ASASInit(String lcpDictFile,
            String lcpHmm,
            String ljpDictFile,
            String ljpHmm,
            String mcpDictFile,
            String mcpHmm);
    /**
     * Set document path
     */
    public static native int setDocumentPath(String path, int length);
    
    /**
     * Destroy resource, return 0 if success, other value when fail.
     * 
     * @return
     */
    public static native int ASASDestroy();    
    /**
     * 
     * @param tcObj
     * @param tcBuff
     * @param tcBuffLen
     * @return ASAS Status Code
     */
    public static native int ASASGrade(ASASScore tcObj, byte[] tcBuff, int tcBuffLen);
    
    public static native byte[] ASASTC2SC(byte[] Array, int sampleSize);
    /**
     * Return ASAS Version
     * 
     * @return String
     */
    public static native String ASASLibVersion();
    /**
     * Process ID reported by the native library
     * @return
     */
    public static native double ASASGetProcessID();

    //////////////////////////////////////////////////////////////////////////////
    // Preloading function

    public static native int ASASSetTeacherAudio(ASASController context,String path,int sessionID);

    public static native byte[] ASASPlayTeacherAudio(String id);

    public static native byte[] ASASRenewLoad12(String id);

    public static native int ASASRenewAnalyze22(ASASController context, int pIndex);
    
    public static native byte[] ASASGetTeacherAudioArray();
    
    public static native byte[] ASASGetTeacherSlowAudioArray();

    public static native void ASASAnalyzeTeacherAudio(ASASScore scObj);    //get phoneme string

    public static native short[] BridgeGetTeacherAudio();
    
    public static native int BridgeGetLengthTeacherAudio();

    public static native int GradeProc(ASASScore scObj);

	static {
		System.loadLibrary("ASAS");
		System.loadLibrary("ASASBridge");
	}
}
