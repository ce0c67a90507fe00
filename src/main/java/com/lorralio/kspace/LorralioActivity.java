package com.lorralio.kspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorralio.kspace.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

// ============================================================
// Activity 파일
// 파일 설명: 학습 화면(동영상 플레이어)들의 공통 부모 activity
//
// The launching screen (the course list) sets the static course state below before it opens a
// player. The players share the touch settings, the menu actions of their layouts, the course
// manifest lookups and the tasks that report to the LMS.

public class LorralioActivity extends Activity implements View.OnClickListener {

    static final String TAG = "LorralioActivity";

    /* 과정 목차(manifest): docs/<과목코드>/manifest.xml, 다운로드 폴더에 받은 것이 우선 */
    static final String MANIFEST_FOLDER = "docs";
    static final String MANIFEST_FILE = "manifest.xml";
    static final String PAGE_PATH = "manifest\\objects\\object\\pages\\page";

    /* 화면 밝기, 터치 */
    WindowManager.LayoutParams windowParams;                 // 화면 밝기 조절용 window 속성
    public static float savedBrightness = 0.5f;             // 마지막 밝기, 다음 화면도 이 밝기로 시작
    int scrollThreshold;                                     // 한 번의 scroll에서 이보다 좌우로 움직이면 상하 드래그가 아님 (px)
    int flingMinVelocity;                                    // 페이지 넘김 fling의 최소 가로 속도 (px/s)
    int flingMaxCrossVelocity;                               // 페이지 넘김 fling의 최대 세로 속도 (px/s)
    boolean spinnerTouched = false;                          // 스피너, 위젯 버튼 터치 후의 탭은 메뉴 토글 안 함
    boolean menuOpened = false;                              // 우측 메뉴(위젯)가 열려 있는지

    /* MovieView */
    public static int resumeSeconds = 0;                     // 1초 넘으면 DB 대신 이 위치부터 재생
    public static String syncMode = "N";                     // "Y"면 시크바로 이동 안 함
    public static boolean refreshNeeded = false;             // 학습창 닫힌 뒤 목록 새로고침 필요

    /* 고용보험 */
    public static String isGoyong = "N";
    public static String studyStatus = "";                   // "ING": 학습 중
    public static String goyongControlTime = "0";            // 제한 시간 (분)
    public static String goyongControlMessage = "";
    public static boolean goyongFinished = false;            // 제한 시간 끝남

    /* 학습, 미리보기 */
    public static boolean previewStudy = false;
    public static boolean previewStudyEnded = false;
    public static boolean previewing = false;
    public static boolean seekbarHold = false;               // 학습시간제어 과정: 끝까지 보기 전엔 시크바, 배속, 다음 불가
    public static boolean seekbarUnlocked = false;           // 학습시간제어 예외
    public static boolean showControlsOnStart = true;
    public static boolean eduNextStudyPoint = false;

    /* 컨텐츠 위치 */
    public static boolean useDirectFile = false;
    public static String directFileUrl = "";
    public static String contentServerUrl = LorralioApplication.baseUrl + LorralioApplication.contextPath + "/contents/";
    public static String playType = "streaming";            // "streaming" 또는 "download"
    public static String downloadPrefix = "";
    public static String downloadSeq = "";
    public static int lessonNo = 0;                          // 차시
    public static boolean movieLoading = false;              // 페이지 이동 후 새 페이지가 재생을 시작하기 전
    public static String loadingMessage = "동영상을 불러오는 중입니다.";
    public static String contentType = "";                   // "template"이면 팝업은 templateBaseUrl 아래
    public static String contentPath = "";
    public static String templateBaseUrl = "";
    public static boolean usePrimaryHost = true;

    /* 제목 */
    TextView titleText;                                      // 과정명
    TextView indicatorTitleText;                             // 과정명
    TextView indicatorObjectText;                            // 객체(차시)명

    private static String playTypeBeforeMonitoring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        scrollThreshold = (int) (20 * density);
        flingMinVelocity = (int) (200 * density);
        flingMaxCrossVelocity = (int) (250 * density);
    }

    @Override
    public void onClick(View v) {
    }

    /** Whether a tap lies on the screen area that toggles the controls; the players narrow it. */
    public boolean isTouchInVideoArea(MotionEvent event) {
        View root = getWindow().getDecorView();
        return event.getRawX() >= 0 && event.getRawX() < root.getWidth()
                && event.getRawY() >= 0 && event.getRawY() < root.getHeight();
    }

    /* ---------------------------------------------------------- 메뉴 */

    public void onHome(View v) {
        prepareFinish();
        finish();
    }

    /** Before the screen closes: the screen may sleep again and the opener learns whether to refresh. */
    public void prepareFinish() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent data = new Intent();
        data.putExtra("refresh", refreshNeeded);
        setResult(RESULT_OK, data);
    }

    public void onList(View v) { // 목차: 학습창을 닫고 목록으로
        prepareFinish();
        finish();
    }

    public void onGuide(View v) {
        openPopup(lmsPage("guide.crd"));
    }

    public void onDownload(View v) {
        openPopup(lmsPage("downloadMgr.crd") + "?p_subj=" + enc(subjCode()));
    }

    public void onQuestion(View v) {
        openPopup(lmsPage("question.crd") + "?p_subj=" + enc(subjCode())
                + "&p_objectno=" + getIntent().getIntExtra("objectNo", 0)
                + "&p_pageno=" + getIntent().getIntExtra("pageNo", 0));
    }

    private void openPopup(String url) {
        Intent intent = new Intent(this, EduPopView3.class);
        intent.putExtra("url", url);
        intent.putExtra("subjCode", subjCode());
        startActivity(intent);
    }

    public void closeByNetworkError() {
        prepareFinish();
        finish();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showAlert(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("알림")
            .setMessage(message)
            .setPositiveButton("확인", listener)
            .setCancelable(false)
            .show();
    }

    /* ---------------------------------------------------------- 위젯(우측 메뉴) */

    public void showWidget(View v, View rightMenu, View top, View arrow, View bottom) {
        rightMenu.setVisibility(View.VISIBLE);
        arrow.setVisibility(View.GONE); // 우측 메뉴가 페이지 화살표를 가림
        menuOpened = true;
    }

    public void hideWidget(View v, View rightMenu, View top, View arrow, View bottom) {
        rightMenu.setVisibility(View.GONE);
        if (top.getVisibility() == View.VISIBLE) arrow.setVisibility(View.VISIBLE);
        menuOpened = false;
    }

    /** 모니터링, 부서담당: 다운로드 받은 파일 대신 서버의 컨텐츠를 재생. false는 원래 재생 방식으로 되돌림. */
    public void setMonitoring(boolean on) {
        if (on) {
            playTypeBeforeMonitoring = playType;
            playType = "streaming";
        } else if (playTypeBeforeMonitoring != null) {
            playType = playTypeBeforeMonitoring;
            playTypeBeforeMonitoring = null;
        }
    }

    /* ---------------------------------------------------------- 과정 페이지 */

    String subjCode() {
        String subj = getIntent().getStringExtra("subjCode");
        return subj == null ? "" : subj;
    }

    /** The course's page elements in manifest order; none when the course has no manifest. */
    List<Element> coursePages() {
        List<Element> found = new ArrayList<Element>();
        String path = MANIFEST_FOLDER + "/" + subjCode() + "/" + MANIFEST_FILE;
        try {
            File downloaded = new File(((LorralioApplication) getApplication()).downloadPath, path);
            InputStream in = downloaded.exists() ? new FileInputStream(downloaded) : getAssets().open(path);
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                String[] names = PAGE_PATH.split("\\\\");
                if (names[0].equals(root.getTagName())) collect(root, names, 1, found);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "no course manifest " + path + ": " + e);
        }
        return found;
    }

    private static void collect(Element parent, String[] names, int depth, List<Element> found) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(names[depth])) {
                if (depth == names.length - 1) found.add((Element) n);
                else collect((Element) n, names, depth + 1, found);
            }
        }
    }

    /** id attribute of the element, else its 1-based place among its parent's elements of that tag. */
    static int number(Element e) {
        String id = e.getAttribute("id");
        if (id.length() > 0) return Integer.parseInt(id.trim());
        int n = 1;
        for (Node s = e.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
            if (s instanceof Element && ((Element) s).getTagName().equals(e.getTagName())) n++;
        }
        return n;
    }

    static Element objectOf(Element page) {
        return (Element) page.getParentNode().getParentNode(); // page < pages < object
    }

    static int indexOf(List<Element> pages, int objectNo, int pageNo) {
        for (int i = 0; i < pages.size(); i++) {
            if (number(objectOf(pages.get(i))) == objectNo && number(pages.get(i)) == pageNo) return i;
        }
        return -1;
    }

    /** {objectNo, pageNo} of the page dir (-1 or 1) steps away; the same page at either end. */
    public int[] findPage(int dir, int objectNo, int pageNo) {
        List<Element> pages = coursePages();
        int i = indexOf(pages, objectNo, pageNo);
        if (i < 0 || i + dir < 0 || i + dir >= pages.size()) return new int[] { objectNo, pageNo };
        Element page = pages.get(i + dir);
        return new int[] { number(objectOf(page)), number(page) };
    }

    /** {pages of the object, place of the page in it}; {1, 1} when the course has no manifest. */
    public int[] getPageInfo(int objectNo, int pageNo) {
        int total = 0, current = 0;
        for (Element page : coursePages()) {
            if (number(objectOf(page)) != objectNo) continue;
            total++;
            if (number(page) == pageNo) current = total;
        }
        if (total == 0) return new int[] { 1, 1 };
        return new int[] { total, current };
    }

    public boolean canMovePage() {
        if (movieLoading) { // 이전 이동의 페이지가 아직 재생 전
            Toast.makeText(this, "페이지를 불러오는 중입니다.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** Opens the page in a new viewer of this kind, with the page's manifest entry as jsonItem. */
    public void movePage(int objectNo, int pageNo) {
        List<Element> pages = coursePages();
        int i = indexOf(pages, objectNo, pageNo);
        if (i < 0) {
            Toast.makeText(this, "페이지 정보가 없습니다.", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject item = new JSONObject();
        NamedNodeMap attrs = pages.get(i).getAttributes();
        try {
            for (int a = 0; a < attrs.getLength(); a++) {
                item.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
            }
        } catch (JSONException e) {
            Log.e(TAG, "jsonItem " + e);
        }
        Intent intent = new Intent(this, getClass());
        intent.putExtra("jsonItem", item.toString());
        intent.putExtra("subjCode", subjCode());
        intent.putExtra("objectNo", objectNo);
        intent.putExtra("pageNo", pageNo);
        movieLoading = true;
        startActivity(intent);
        finish();
    }

    /** 과정명, 과정명, 객체명을 manifest에서 읽어 제목 View에 표시 */
    class ContentLoadTask extends AsyncTask<Void, Void, String[]> {
        final int objectNo = getIntent().getIntExtra("objectNo", 1);

        @Override
        protected String[] doInBackground(Void... params) {
            String course = "", object = "";
            for (Element page : coursePages()) {
                Element obj = objectOf(page);
                course = ((Element) obj.getParentNode().getParentNode()).getAttribute("title");
                if (number(obj) == objectNo) {
                    object = obj.getAttribute("title");
                    break;
                }
            }
            return new String[] { course, course, object };
        }

        @Override
        protected void onPostExecute(String[] titles) {
            if (titleText != null) titleText.setText(titles[0]);
            if (indicatorTitleText != null) indicatorTitleText.setText(titles[1]);
            if (indicatorObjectText != null) indicatorObjectText.setText(titles[2]);
        }
    }

    /* ---------------------------------------------------------- LMS */

    static String lmsPage(String page) {
        return LorralioApplication.baseUrl + LorralioApplication.contextPath + "/main/kodapp/" + page;
    }

    static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /** 고용보험 제한 시간이 끝났음을 LMS에 알림 */
    class GoyongEndTask extends AsyncTask<Void, Void, JSONObject> {
        final String url = lmsPage("setGoyongEnd.crd")
                + "?p_subj=" + enc(subjCode())
                + "&p_objectno=" + getIntent().getIntExtra("objectNo", 0)
                + "&p_pageno=" + getIntent().getIntExtra("pageNo", 0)
                + "&p_controltime=" + enc(goyongControlTime);
        final LorralioApplication app = (LorralioApplication) getApplication();

        @Override
        protected JSONObject doInBackground(Void... params) {
            return app.getJson(url);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.e(TAG, "goyong end " + result);
        }
    }

    /** MovieView가 DB에 저장한 진도(전체, 위치, 완료 점수)를 LMS에 보냄 */
    class ProgressSyncTask extends AsyncTask<Void, Void, JSONObject> {
        final LorralioApplication app = (LorralioApplication) getApplication();
        String url;

        @Override
        protected void onPreExecute() {
            // Runs on the caller's thread, right after the screen saved and before it closes its
            // database.
            String key = getIntent().getStringExtra("movieUrl");
            if (key == null) return;
            DatabaseHelper db = new DatabaseHelper(LorralioActivity.this).open();
            try {
                if (db.countMovie(key) == 0) return;
                Cursor c = db.fetchMovie(key);
                url = lmsPage("setMovieProgress.crd")
                        + "?p_movie=" + enc(key)
                        + "&p_time_all=" + enc(c.getString(c.getColumnIndexOrThrow("movie_replay_time_all")))
                        + "&p_time_num=" + enc(c.getString(c.getColumnIndexOrThrow("movie_replay_time_num")))
                        + "&p_complete=" + enc(c.getString(c.getColumnIndexOrThrow("movie_replay_complete")))
                        + "&p_resume=" + resumeSeconds;
                c.close();
            } finally {
                db.close();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return url == null ? null : app.getJson(url);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.e(TAG, "progress sync " + result);
        }
    }
}
