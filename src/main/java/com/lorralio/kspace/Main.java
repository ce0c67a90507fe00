package com.lorralio.kspace;

/**
 * App-wide switches of the players.
 */
public class Main {

    /** 미리보기: set while a course is only previewed; the players then save no progress. */
    public static boolean isPreview = false;
}
