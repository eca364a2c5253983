package com.briterex.myet8;

/**
 * Build-time switches of the app.
 */
public class BuildSetting {
    /** false: the debug audio-source selector and the debug data are reachable */
    public static final boolean isRelease = false;
    public static final boolean disableBranchIO = false;
    /** false: start-up does not wait for a push token; the token is still sent when it comes */
    public static final boolean useFCM = false;
    public static final boolean enableWebDebug = !isRelease;
    /** true replaces the learner's take by the teacher's audio before scoring */
    public static final boolean FakeStudentWaveUsingTeacher = false;
    public static final boolean is_TV_AOSP = false;
}
