/*
 * Serializable bundle of display settings: fields with defaults, plain getters and setters, and
 * two checks, checkSelf for the required tab list and is_bind for a pending bind URL.
 */
package com.misarel.webview;

import com.misarel.webview.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * How EntryActivity shows its pages: the tabs, GET or POST, the top bar and its buttons, the
 * language and a one-shot bind URL. Drawable ids of 0 mean none (the bars are then white).
 */
public class Sdk_config implements Serializable {
    /**
     * Fixed, so that a serialized instance still reads back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until setTab_configs is called.
     */
    private ArrayList<Tab_config> tab_configs;
    /**
     * False by default, so pages load with GET.
     */
    private boolean is_post = false;
    /**
     * Drawable resource ids for the two top-bar buttons.
     */
    private int back_btn_id;
    private int close_btn_id;
    private int top_bar_bg;
    private int tab_bar_bg;
    private String lang;
    private String bind_url;
    /**
     * Plain http unless this is set.
     */
    private boolean use_https = false;
    /**
     * All show flags start true, so every bar and button shows unless it is turned off.
     */
    private boolean top_bar_show = true;
    private boolean top_textimg_show = true;
    private boolean back_btn_show = true;
    private boolean close_btn_show = true;
    private boolean tab_bar_show = true;

    public ArrayList<Tab_config> getTab_configs() {
        return tab_configs;
    }

    public void setTab_configs(ArrayList<Tab_config> tab_configs) {
        this.tab_configs = tab_configs;
    }

    public boolean is_post() {
        return is_post;
    }

    public void setIs_post(boolean is_post) {
        this.is_post = is_post;
    }

    public int getBack_btn_id() {
        return back_btn_id;
    }

    public void setBack_btn_id(int back_btn_id) {
        this.back_btn_id = back_btn_id;
    }

    public int getClose_btn_id() {
        return close_btn_id;
    }

    public void setClose_btn_id(int close_btn_id) {
        this.close_btn_id = close_btn_id;
    }

    public int getTop_bar_bg() {
        return top_bar_bg;
    }

    public void setTop_bar_bg(int top_bar_bg) {
        this.top_bar_bg = top_bar_bg;
    }

    public int getTab_bar_bg() {
        return tab_bar_bg;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getBind_url() {
        return bind_url;
    }

    public void setBind_url(String bind_url) {
        this.bind_url = bind_url;
    }

    /** A bind URL is waiting to be loaded. */
    public boolean is_bind() {
        // Tools.isNullOrEmpty decides, so once bind_url is set to null this reads false.
        return !Tools.isNullOrEmpty(bind_url);
    }

    public boolean isUse_https() {
        return use_https;
    }

    public boolean isTop_bar_show() {
        return top_bar_show;
    }

    public boolean isTop_textimg_show() {
        return top_textimg_show;
    }

    public boolean isBack_btn_show() {
        return back_btn_show;
    }

    public boolean isClose_btn_show() {
        return close_btn_show;
    }

    public boolean isTab_bar_show() {
        return tab_bar_show;
    }

    /** The required part is there: the tab list. */
    public boolean checkSelf() {
        // Checks only for null; an empty tab list passes.
        return tab_configs != null;
    }
}
