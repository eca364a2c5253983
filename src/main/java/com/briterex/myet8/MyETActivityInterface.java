package com.briterex.myet8;

/**
 * What the command handler and its helpers ask of the activity.
 */
public interface MyETActivityInterface {
    int myetProtocolCallback(String res);

    void reportError(String errCode, String errOwvUrl, String desc);

    void ShowDebugData(String strDbgData);

    boolean hasRecordAudioPermission();

    boolean checkRecordAudioPermission();

    boolean checkReadWriteStoragePermission();

    boolean checkSpeechRecognitionPermission();

    String UploadStudentAudioSocket(String srvUrl, String accId, String wavIdx);
}
