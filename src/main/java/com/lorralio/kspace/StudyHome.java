package com.lorralio.kspace;

/**
 * The LMS study home that opens a player with type "StudyHome". Its progress goes to the LMS the
 * same way as WebPageView's.
 */
public class StudyHome {

    public static void updateStudyProgress(int interval, int total, double tstep) {
        WebPageView.updateStudyProgress(interval, total, tstep);
    }

    public static void updateStudyProgress(int interval, int total, double tstep, String historySeq) {
        WebPageView.updateStudyProgress(interval, total, tstep, historySeq);
    }
}
