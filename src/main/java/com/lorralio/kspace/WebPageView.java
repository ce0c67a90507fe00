package com.lorralio.kspace;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

/**
 * The LMS study page that opens a player with type "WebPageView". The player hands its progress
 * back here, and it goes on to the LMS (setStudyProgress.crd).
 */
public class WebPageView {

    static final String TAG = "WebPageView";

    /** interval: furthest second watched, total: length in seconds, tstep: progress in percent */
    public static void updateStudyProgress(int interval, int total, double tstep) {
        updateStudyProgress(interval, total, tstep, "");
    }

    public static void updateStudyProgress(int interval, int total, double tstep, String historySeq) {
        String url = LorralioActivity.lmsPage("setStudyProgress.crd")
                + "?p_interval=" + interval
                + "&p_total=" + total
                + "&p_tstep=" + (tstep == Math.rint(tstep) ? String.valueOf((long) tstep) : String.valueOf(tstep));
        if (historySeq != null && historySeq.length() > 0) {
            url += "&p_historyseq=" + LorralioActivity.enc(historySeq);
        }
        new StudyProgressTask().execute(url);
    }

    static class StudyProgressTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... url) {
            return LorralioApplication.fetchJson(url[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.e(TAG, "study progress " + result);
        }
    }
}
