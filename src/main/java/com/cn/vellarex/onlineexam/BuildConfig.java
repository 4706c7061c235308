package com.cn.vellarex.onlineexam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
