package com.lorralio.kspace;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// ============================================================
// Activity 파일
// 파일 설명: 학습창에서 띄우는 팝업(보조 자료, 가이드, 질문 등) 웹 페이지
// extras: url (보여줄 주소), subjCode (과목 코드)

public class EduPopView3 extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()); // 링크도 이 창 안에서 열기
        setContentView(webView);
        webView.loadUrl(url);
    }
}
