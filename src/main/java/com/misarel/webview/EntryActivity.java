/*
 * Shows web pages in a full-screen portrait activity with an optional top bar and a tab bar, each
 * tab backed by a freshly built AgentWeb view. onCreate reads a userInfo map and an Sdk_config
 * from the Intent, checks required keys, optionally rewrites URLs to https and hands the
 * credentials to GspProxy. It then checks the network, builds the bars from the config and wires
 * the buttons. Selecting a tab rebuilds the web view, starts a 10-second timer that shows a
 * slow-load toast through handler, and loads the bind or tab URL with GspProxy's parameter string
 * by GET or POST. Page callbacks, tab changes and onDestroy all share the timer, mAgentWeb and
 * webView fields.
 */
package com.misarel.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.misarel.webview.log.Logger;
import com.misarel.webview.utils.Constants;
import com.misarel.webview.utils.KeyBoardListener;
import com.misarel.webview.utils.NetworkUtils;
import com.misarel.webview.utils.Tools;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  入口Activity
 */
public class EntryActivity extends FragmentActivity {
    /**
     * Set only after pri_init succeeds; the toasts in handler and init_tab_and_pager use it as
     * their context.
     */
    private Context mContext = null;
    /**
     * Class.toString yields "class " followed by the full class name, so that is the log tag.
     */
    private final String TAG = EntryActivity.class.toString();

    private AgentWeb mAgentWeb = null;
    private WebView webView = null;
    private Sdk_config sdk_config = null;

    private Timer timer;
    private Logger mLogger = Logger.getLogger(TAG, false);

    RelativeLayout top_part;
    RelativeLayout.LayoutParams layoutParams;

    private ProgressBar loadingAnime;
    private TabLayout mTabLayout;
    private LayoutInflater layoutInflater;

    private ImageView top_imgview;
    private ImageView top_back;
    private ImageView top_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // 参数解析，顺序不可以变
            parse_params();
            if (isFinishing()) {
                // parse_params refused the parameters and has called finish.
                return;
            }

            // WEBVIEW初始化
            if (!pri_init()){
                return;
            }
            mContext = this;
            // pri_init has to run first because requestWindowFeature throws once content has been
            // set. Layouts and view ids here and below are looked up by name with getIdentifier,
            // so the resource names must exist in the host package.
            setContentView(getResources().getIdentifier("sdk_main_fb", "layout", getPackageName()));
            init_view();
            init_env();
        }
        catch (Exception e){
            // Any exception during setup logs its message and closes the activity instead of
            // leaving a half-built screen.
            Log.e(TAG, e.getMessage());
            finish();
        }
    }

    /**
     * Loads the language constants before the network check so the offline toast uses the
     * configured language. Returns false after calling finish when there is no connection, which
     * makes onCreate stop.
     */
    private boolean pri_init()
    {
        // 设置语言包
        Constants.init(sdk_config.getLang());
        // TODO checkConnect
        if( false == NetworkUtils.isConnect(getApplicationContext())){
            String tips = Constants.NETWORK_NOT_AVAILABLE_TIPS;
            Toast.makeText(getApplicationContext(),
                    tips ,
                    Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return true;
    }


    private void init_view(){
        init_top_nav();
        init_tab_and_pager();
    }

    /**
     * When the top bar is hidden, top_imgview, top_back and top_close are never looked up and stay
     * null.
     */
    private void init_top_nav(){
        top_part = (RelativeLayout) findViewById(getResources().getIdentifier("top_part", "id", getPackageName()));
        if(!sdk_config.isTop_bar_show()){
            top_part.setVisibility(View.GONE);
        }else{
            // A resource id of 0 means no background was configured, so plain white is used
            // instead.
            if(sdk_config.getTop_bar_bg() != 0){
                top_part.setBackgroundResource(sdk_config.getTop_bar_bg());
            }else{
                top_part.setBackgroundColor(Color.WHITE);
            }

            top_imgview = (ImageView) findViewById(getResources().getIdentifier("top_img", "id", getPackageName()));
            if(!sdk_config.isTop_textimg_show()){
                // 设置文字图片不需要显示的话
                top_imgview.setVisibility(View.GONE);
            }

            top_back = (ImageView) findViewById(getResources().getIdentifier("btn_back", "id", getPackageName()));
            if(!sdk_config.isBack_btn_show()){
                // 设置返回按钮不需要显示的话
                top_back.setVisibility(View.GONE);
            }else{
                top_back.setImageResource(sdk_config.getBack_btn_id());
            }

            top_close = (ImageView) findViewById(getResources().getIdentifier("btn_close", "id", getPackageName()));
            if(!sdk_config.isClose_btn_show()){
                // 设置关闭按钮不需要显示的话
                top_close.setVisibility(View.GONE);
            }else{
                top_close.setImageResource(sdk_config.getClose_btn_id());
            }
        }
    }

    /**
     * The listener is registered before any tab is added, so any selection made while adding tabs,
     * or by the select call after the loop, reaches onTabChanged.
     */
    private void init_tab_and_pager(){
        loadingAnime = (ProgressBar) findViewById(getResources().getIdentifier("loading_animation", "id", getPackageName()));

        layoutInflater = LayoutInflater.from(this);
        mTabLayout = (TabLayout) findViewById(getResources().getIdentifier("tabLayout", "id", getPackageName()));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // 处理Tab切换
                int position = (Integer) tab.getTag();
                onTabChanged(position);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        int size = sdk_config.getTab_configs().size();
        // With no tab configs there is no page to load, so the activity closes and no tabs are
        // added.
        if(size < 1){
            Toast.makeText(mContext,"Tab Config error", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The tab bar's container is hidden when tabs are disabled or there is only one tab, but
        // that single tab is still added and selected so its page loads.
        if(!sdk_config.isTab_bar_show() || size < 2){
            ((ViewGroup) mTabLayout.getParent()).setVisibility(View.GONE);
        }else{
            if(sdk_config.getTab_bar_bg() != 0){
                mTabLayout.setBackgroundResource(sdk_config.getTab_bar_bg());
            }else{
                mTabLayout.setBackgroundColor(Color.WHITE);
            }
        }

        for (int i = 0; i < size; i++) {
            // Tab 带的显示内容
            TabLayout.Tab tab = mTabLayout.newTab();
            tab.setCustomView(getTabItemView(i));
            // Storing the index i is what lets onTabSelected find the matching Tab_config.
            tab.setTag(i);
            mTabLayout.addTab(tab);
        }

        // 默认选中第一个
        mTabLayout.getTabAt(0).select();
    }

    // 返回自定义Tab
    private View getTabItemView(int index) {
        // 绑定layout
        ArrayList<Tab_config> tab_configs = sdk_config.getTab_configs();
        // Each tab's view is inflated with no parent; its image switches between the selected and
        // unselected drawables of the matching Tab_config.
        View view = layoutInflater.inflate(getResources().getIdentifier(
                "tab_content_fb", "layout", getPackageName()), null);
        ImageView tab_img = (ImageView) view.findViewById(getResources().getIdentifier(
                "tab_imageview", "id", getPackageName()));
        tab_img.setImageDrawable(createDrawableSelector(this
                ,tab_configs.get(index).getSelected_bgm()
                ,tab_configs.get(index).getNoselect_bgm()));
        view.setVisibility(View.VISIBLE);
        return view;
    }


    /**
     * Builds an image that follows view state. A StateListDrawable returns the first entry, in
     * insertion order, whose state set the current state satisfies, so the order of addState calls
     * decides the result.
     */
    private StateListDrawable createDrawableSelector(Context context, int selectBm,
                                                     int noSelectBm)
    {

        // 获得选择的Drawable
        Drawable select = context.getResources().getDrawable(selectBm);
        // 获得未选择的Drawable
        Drawable noSelect = context.getResources().getDrawable(noSelectBm);

        // 创建一个StateListDrawable对象
        StateListDrawable stateDrawable = new StateListDrawable();

        // 给StateListDrawable对象添加所有可能用到的图片，
        // 当改变其状态时，会自动在图片间切换，不需要反复设置ImageView的图片。
        stateDrawable.addState(new int[] { android.R.attr.state_enabled,
                android.R.attr.state_selected }, select);
        stateDrawable.addState(new int[] { android.R.attr.state_enabled,
                android.R.attr.state_pressed }, select);
        stateDrawable.addState(new int[] { android.R.attr.state_selected },
                select);
        stateDrawable
                .addState(new int[] { android.R.attr.state_pressed }, select);
        // Example: an enabled, selected tab matches the first entry and shows select. An enabled
        // tab that is neither selected nor pressed skips the first four entries and lands here
        // with noSelect. The empty set below matches any state as the final fallback.
        stateDrawable.addState(new int[] { android.R.attr.state_enabled },
                noSelect);

        // 结束，默认的一张图片
        stateDrawable.addState(new int[] {}, noSelect);
        return stateDrawable;
    }

    /**
     * Click listeners are attached only to buttons the config marks as shown.
     */
    private void init_env(){
        // x5内核初始化
        initX5();

        // 返回按钮
        if(sdk_config.isBack_btn_show()){
            top_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // 调用返回关闭程序
                        mLogger.d("click back");
                        // When back() returns false, this click does nothing. onBackPressed, by
                        // contrast, then closes the activity.
                        if (mAgentWeb != null) {
                            if(mAgentWeb.back()){
                                mLogger.d("back finish");
                            }
                        }
                    }catch(Exception e){
                        mLogger.e(" onBackPressed()"+e.getCause().toString());
                    }
                }
            });
        }
        // 关闭按钮
        if(sdk_config.isClose_btn_show()){
            top_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 调用关闭程序
                    mLogger.d("click close");
                    finish();
                }
            });
        }
    }

    public void initX5(){
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity itself pauses, and resumed in the same order
        // in onResume.
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onResume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending 10-second task from posting the slow-load toast after
        // the activity is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
    }


    // TODO 必须参数检测
    private void parse_params() {
        // Both extras are cast without checks; a map or config of another type throws and lands in
        // the catch.
        Map<String, String> userInfo = null;
        try{
            userInfo = (Map<String, String>) getIntent().getSerializableExtra("userInfo");
            sdk_config = (Sdk_config) getIntent().getSerializableExtra("sdk_config");
        }catch(Exception e){
            Log.e(TAG, "require param cast failed");
            finish();
        }

        // checkSelf must return exactly true. A missing extra or failed self-check closes the
        // activity, and onCreate notices through isFinishing.
        if(userInfo == null || sdk_config == null || sdk_config.checkSelf() != true){
            Log.e(TAG, "userInfo or is tab_config is null or require param checkSelf error");
            finish();
            return;
        }

        // Every one of these keys must be present in userInfo. The secret value is read and then
        // removed from the map, so it reaches GspProxy.init only as its own argument.
        String[] neccessryParamList = {"app", "uid", "level", "name", "secret"};
        String secret = null;
        for (String key : neccessryParamList) {
            if (!userInfo.containsKey(key)) {
                Log.e(TAG, "missing necessary param:" + key);
                finish();
                return;
            }
            if (key == "secret")
            {
                secret = userInfo.get(key);
                userInfo.remove(key);
            }
        }

        // 判断强制https访问
        if(sdk_config.isUse_https()){
            // SDK-WEBVIEW强制使用https
            convert2https();
        }

        // The language comes from the config if set, then from the userInfo "lang" entry, and
        // otherwise defaults to "zh-hans". pri_init relies on it being non-null after this.
        if(sdk_config.getLang() == null){
            // 从参数中取了
            String lang = userInfo.get("lang");
            if(lang != null){
                sdk_config.setLang(lang);
            }else{
                // 默认中文
                sdk_config.setLang("zh-hans");
            }
        }

        // The map passed here no longer holds the secret entry, because the loop above removed it.
        GspProxy.getInstance().init(userInfo.get("app"), secret, userInfo.get("uid"), userInfo);
    }


    /**
     * Rewrites the bind URL and each tab URL in the config in place. Null or empty URLs are left
     * untouched.
     */
    private void convert2https(){
        String bindurl = sdk_config.getBind_url();
        if(!Tools.isNullOrEmpty(bindurl)){
            sdk_config.setBind_url(http2https(bindurl));
        }

        ArrayList<Tab_config> tabConfigs = sdk_config.getTab_configs();
        for(int i=0; i<tabConfigs.size(); i++){
            Tab_config tab_config = tabConfigs.get(i);
            bindurl = tab_config.getTab_url();
            if(!Tools.isNullOrEmpty(bindurl)){
                tab_config.setTab_url(http2https(bindurl));
            }
        }
    }

    private String http2https(String url){
        // 将http转化为https
        if(url.startsWith("http://")){
            String new_url = url.replaceFirst("http://", "https://");
            Log.e("test", "convert from "+url+" to "+new_url);
            return new_url;
        }
        return url;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    // TODO -----------主要业务函数---------------------

    // 处理Tab切换
    public void onTabChanged(int position){
        // Position is the tab's stored index, so it is always within the range of getTab_configs.
        Tab_config tab_config = sdk_config.getTab_configs().get(position);
        // 需要设置文字图片
        if(sdk_config.isTop_bar_show() && sdk_config.isTop_textimg_show()){
            top_imgview.setImageResource(tab_config.getTab_top_bgm());
        }

        // Any timer from a previous tab is cancelled first, so only the latest load can raise the
        // slow-load toast.
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
        // A Timer runs its task on its own background thread, which is why the task only sends a
        // message to handler instead of touching views.
        timer = new Timer(false);
        // Fires once after 10000 ms unless onPageFinished, onReceivedError or onDestroy cancels it
        // first.
        timer.schedule(new TimerTask(){
            @Override
            public void run(){
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }, 10000);

        // The web view is rebuilt only when the progress bar was found. The spinner then stays
        // visible until onPageFinished or onReceivedError hides it.
        if(loadingAnime != null){
            resetWebView(position);
            loadingAnime.setVisibility(View.VISIBLE);
        }


        String cur_url;
        // In bind mode the bind URL is loaded once and then cleared in the config; otherwise the
        // tab's own URL is used.
        if(sdk_config.is_bind()) {
            cur_url = sdk_config.getBind_url();
            sdk_config.setBind_url(null);
        }else{
            cur_url = tab_config.getTab_url();
        }
        String param = GspProxy.getInstance().build_param();

        // The request method is chosen here. POST is used only when is_post is set and the URL
        // does not contain "index.php/bind/wx"; every other case uses GET with the parameters
        // appended. Example: with is_post true, ".../index.php/bind/wx" is sent as GET and
        // ".../home" as POST.
        if(sdk_config.is_post()){
            if(cur_url.contains("index.php/bind/wx") ){
                http_send(webView, cur_url, param, true);
            }else{
                http_send(webView, cur_url, param,false);
            }
        }else{
            http_send(webView, cur_url, param, true);
        }
    }


    /**
     * A Handler built with no Looper uses the one of the thread constructing the activity, the
     * main thread, so the toast in handleMessage is shown on that thread. Message code 2 is the
     * only one acted on.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);

            try{
                switch (msg.what) {
                    case 2:
                        // 超过10秒就弹提示
                        Toast.makeText(mContext, Constants.WEBVIEW_TIME_TIPS ,Toast.LENGTH_LONG).show();
                    default:
                        break;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };


    // 重置当前的webview，即重新创建AgentWeb
    private void resetWebView(int position){
        // Leaves everything as it was when the container is not found. Otherwise it stops and
        // destroys the old AgentWeb before clearing the container, so no two web views share it.
        // The fields are then pointed at the new instance.
        ViewGroup mViewGroup = (ViewGroup) this.findViewById(getResources().getIdentifier("webViewContainer", "id", getPackageName()));

        if( null != mViewGroup ){
            if( null != mAgentWeb ) {
                mAgentWeb.getUrlLoader().stopLoading();
                mAgentWeb.destroy();
                mAgentWeb = null;
                webView = null;
            }
            mViewGroup.removeAllViews();
            mAgentWeb = createNewWebView(position);
            webView =  mAgentWeb.getWebCreator().getWebView();
            KeyBoardListener.getInstance(this).init();
        }

    }

    /**
     * The local mAgentWeb hides the field of the same name. The caller assigns the returned
     * instance to the field.
     */
    private AgentWeb createNewWebView(int position){
        int errorpage_id = getResources().getIdentifier("agentweb_error_page", "layout", getPackageName());
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ViewGroup mViewGroup = (ViewGroup) findViewById(getResources().getIdentifier("webViewContainer", "id", getPackageName()));

        AgentWeb mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent( mViewGroup , webViewParams )
                .useDefaultIndicator()
                .setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                    }
                })
                .setWebViewClient(  new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Both the success and error callbacks cancel the shared timer and hide
                        // the spinner, so a page that ends either way does not trigger the
                        // slow-load toast.
                        if(null != timer){
                            timer.cancel();
                            timer = null;
                        }

                        if(loadingAnime != null){
                            loadingAnime.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        if(null != timer){
                            timer.cancel();
                            timer = null;
                        }

                        if(loadingAnime != null){
                            loadingAnime.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setMainFrameErrorView(errorpage_id, -1)
                .setSupportCamera(false)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setWebLayout(new SmartRefreshWebLayout(this))
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()//拦截找不到相关页面的Scheme
                .createAgentWeb()//创建AgentWeb。
                .ready()//设置 WebSettings。
                .get();

        // 记录对应的tab下标
        mAgentWeb.getWebCreator().getWebView().setTag(position);

        return mAgentWeb;
    }

    // TODO 发送请求
    private void http_send(WebView webview, String url, String format_pram, boolean is_get){
        // Returns without loading anything when Tools.isNullOrEmpty reports either the web view or
        // the URL as empty.
        if(Tools.isNullOrEmpty(webview) || Tools.isNullOrEmpty(url)){
            return;
        }

        // Stops any load still in progress, so a slow earlier request cannot finish after this
        // one.
        mAgentWeb.getUrlLoader().stopLoading();

        if(is_get){
            // 拼接？
            String billchar = "?";
            if(url.contains("?")){
                // 带了问号的拼&
                billchar = "&";
            }
            mAgentWeb.getUrlLoader().loadUrl(url + billchar + format_pram);
            mLogger.d("load url is:"+url + billchar + format_pram);
        }else{
            // For POST, the parameter string is the request body, encoded with String.getBytes's
            // default charset.
            mAgentWeb.getUrlLoader().postUrl(url, format_pram.getBytes());
            mLogger.d("load url is:"+url);
        }
    }

    @Override
    public void onBackPressed(){
        try{
            mLogger.d("onBackPressed");
            if (mAgentWeb == null ) {
                super.onBackPressed();
            }
            else if (mAgentWeb.back()) {
                // Web页面后退
                mLogger.d("back finish");
            } else {
                super.onBackPressed();
            }
        }catch(Exception e){
            mLogger.e("onBackPressed"+e.getCause().toString());
            super.onBackPressed();
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. That
     * exception is caught and logged, leaving packageInfo null so the method returns false.
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

}
