/*
 * Drives the game's start-up screen. On creation it sets up the TV SDK client, then a background
 * thread asks the login server for the latest version numbers and decides whether a newer native
 * library must be fetched. Every outcome is posted as a message to a main-thread handler. The
 * handler starts the game through beginCreate, shows an upgrade prompt, or reports a network error
 * and arms an exit on the next key press. Download progress from MyDownload flows through the same
 * handler, which unzips the library, stores its version and then starts the game. Static methods
 * expose account data, login, payment and exit through the shared Globe.mainActivity reference.
 */
package game;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordedex.sjlm.game.R;
import com.tordedex.tv.sdk.TVSDKClient;
import com.tordedex.tv.sdk.TVSDKGlobe;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {
    /**
     * These message codes overlap MyDownload's codes (3 is both MSG_BEGIN and DOWN_ERROR). The
     * handler tells them apart only by whether myDownload has been assigned, so 3 means begin
     * before a download starts and download error afterwards.
     */
    public static final int MSG_BEGIN = 3;
    public static final int MSG_ERROR = 4;
    public static final int MSG_SHOWUP = 5;
    //支付状态： 0=成功、1=失败、2=等待支付
    public static volatile int tvsdk_pay_Result = -1;

    // TVSDK传入的用户标识
    public String account;

    private final String TAG = "AppActivity";
    TextView tv = null;
    ImageView ivLogo = null;

    /**
     * Null until an upgrade download starts; once set, mHandler reads every message as a download
     * event.
     */
    MyDownload myDownload = null;
    /**
     * True only for the two platform ids tested at the end of tvsdk_init. It decides whether the
     * user is asked before upgrading and whether a progress percentage is shown.
     */
    private boolean isShowUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        // The loading layout supplies the title text and logo views that mHandler later updates.
        setContentView(R.layout.loading);
        tv = findViewById(R.id.lblTitle);

        account = "";
        // Published before tvsdk_init and the loader thread run, since both reach the activity
        // through Globe.
        Globe.mainActivity = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //TVSDK初始化===>
        AppActivity.this.tvsdk_init();
        //<===TVSDK初始化

        new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("begin loadSO");
                // The version request is network I/O, so it runs off the main thread; its result
                // comes back only through mHandler.
                Globe.mainActivity.loadSO();
            }
        }).start();
    }

    /**
     * Runs on a worker thread and touches no views. It reconciles stored and built-in version
     * numbers, asks the server for the latest ones and posts exactly one of MSG_BEGIN, MSG_SHOWUP
     * or MSG_ERROR.
     */
    public void loadSO()
    {
        SharedPreferences settings = getSharedPreferences("Cocos2dxPrefsFile", 0);
        // Missing keys default to 1, which is below the built-in numbers, so a fresh install keeps
        // the values from Globe.
        int savedVersionCode = settings.getInt("version_code", 1);
        int savedVersionSO = settings.getInt("version_so", 1);
        // Values can only be raised here. With built-in 166 and stored 170 the checks below use
        // 170, while a stored value lower than the built-in one is ignored.
        if (savedVersionCode > Globe.versionCode) {
            Globe.versionCode = savedVersionCode;
        }
        if (savedVersionSO > Globe.versionSO) {
            Globe.versionSO = savedVersionSO;
        }
        String SO_latest = "";
            String _url = Globe.gLoginServerUrl;
            System.out.println("verCode=" + Globe.versionCode + "; verSO=" + Globe.versionSO + "; url=" + _url);
            //请求服务器分配信息
            try {
                // account is whatever tvsdk_init parsed, or an empty string if the SDK reply could
                // not be read.
                String postString = "account="+this.account+"&platform="+Globe.platform+"&verCode="+Globe.versionCode;
                // The reply must be a JSON array of at least five items: latest code version,
                // latest library version, version name, library file name and download base URL. A
                // non-JSON reply gives a null array and a short one throws, and both end in
                // MSG_ERROR.
                JSONArray a = NetUtil.getJsonArrayFromUrl(_url + GetVerPath, postString);
                Globe.versionCode_latest = a.getInt(0);
                Globe.versionSO_latest = a.getInt(1);
                Globe.versionName = a.getString(2);
                SO_latest = a.getString(3);
                // _url now holds the download base from the server, used below to build
                // downUrl_SO.
                _url = a.getString(4);
            }
            catch (Exception ex)
            {
                System.out.println("request gLoginServerUrl error==>" + ex.getMessage());
                ex.printStackTrace();
                //返回网络连接失败
                mHandler.sendEmptyMessage(MSG_ERROR);
                return;
            }

        boolean isNew_SO = false;
        // A newer server library version always forces a download, for example latest 167 against
        // current 166.
        if (Globe.versionSO_latest > Globe.versionSO)
            isNew_SO =true;
        else
        {
            // 已升级过的so若本地文件丢失则需重新下载
            if (Globe.versionSO_Orgin < Globe.versionSO)
            {
                // Only reached when an upgrade was recorded earlier (current version above the
                // built-in one). The upgraded library lives in the files directory, so if it has
                // vanished it is fetched again even without a newer version.
                String _path = Globe.mainActivity.getFilesDir().getPath();
                String path=_path + "/libcocos2dcpp.so";
                File f = new File(path);
                if (!f.exists()) {
                    isNew_SO = true;
                }
            }
        }
        if (isNew_SO)
        {
            // Built as base + "libs/" + file name; a base ending in "app/" and name "x.zip" gives
            // ".../app/libs/x.zip".
            downUrl_SO = _url + "libs/" + SO_latest;
            //弹出版本升级提示
            mHandler.sendEmptyMessage(MSG_SHOWUP);
        }
        else
        {
            // begin
            mHandler.sendEmptyMessage(MSG_BEGIN);
        }
    }
    /**
     * Written by loadSO before MSG_SHOWUP is posted, and read later by the download thread.
     */
    String downUrl_SO;

    @Override
    protected void onResume() {
        super.onResume();
        TVSDKClient.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TVSDKClient.onPause(this);
    }

    /**
     * 当activity位于栈顶时，Launcher重新启动该activity上会回调该方法。
     * 要使activity运行该回调，需在androidmanifest.xml中配置activity标签的属性
     * android:launchMode为singleTask或singleTop
     *
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TVSDKGlobe.onNewIntent(intent);
    }

    /**
     * Set after a failed version check or download; the next key press then ends the process in
     * onKeyDown.
     */
    private boolean isExit = false;

    /**
     * Called on the main thread in onCreate, before loadSO starts, because loadSO needs the
     * platform and account parsed here. It creates the SDK client, sends the configured keys and
     * reads platform, account and price limit from the JSON the SDK returns.
     */
    public void tvsdk_init()
    {
        System.out.println("初始 tvsdk_init");

        Globe.tvsdk = new TVSDKClient();
        Map<String, String> userDeviceInfo = new HashMap<String, String>();
        userDeviceInfo.put("key", Globe.gameKey);														// 平台生成的游戏key
        userDeviceInfo.put("cpId", Globe.cpID);														//平台生成的cpId
        userDeviceInfo.put("gameId", Globe.gameID);														//平台生成的gameId
        userDeviceInfo.put("isNetGame", "true");													//false单机，true网游
        userDeviceInfo.put("deviceId", "");
        userDeviceInfo.put("userId", "");
        String userInfo = Globe.tvsdk.init(userDeviceInfo, Globe.mainActivity);
        System.out.println("userInfo:" + userInfo);

        // If a key is missing, parsing stops there and the remaining fields keep their earlier
        // values, which start as empty strings.
        try {
            JSONObject userInfos = new JSONObject(userInfo);
            Globe.platform = userInfos.getString("bossId");
            this.account = userInfos.getString("userId");
            Globe.maxPrice = userInfos.getString("maxPrice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Evaluated after parsing, so a failed parse leaves the platform empty and the flag false.
        isShowUpdate = ("343".equals(Globe.platform) || "300".equals(Globe.platform));
    }

    /**
     * Returns one "@"-separated string with ten fields in a fixed order, so a reader splitting on
     * "@" finds each field at a fixed index. The order is: account, platform, server URL, price
     * limit, current and latest code version, version name, split flag, installed versionCode and
     * app label.
     */
    public static String tvsdk_init_get()
    {
        System.out.println("初始 tvsdk_init_get");
        String vn = "";
        String an = "";
        try {
            PackageManager pm = Globe.mainActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(Globe.mainActivity.getPackageName(), 0);
            vn  = pi.versionCode+"";
            ApplicationInfo ai = pi.applicationInfo;
            // If this lookup throws, vn is already filled and only the label stays empty.
            an = Globe.mainActivity.getResources().getString(ai.labelRes);
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return Globe.mainActivity.account+"@"+Globe.platform+"@"+Globe.gLoginServerUrl+"@"+Globe.maxPrice+"@"+Globe.versionCode+"@"+Globe.versionCode_latest+"@"+Globe.versionName+"@"+Globe.isSJ+"@"+vn +"@"+ an;
    }

    public static void tvsdk_login()
    {
        // The SDK login runs on its own thread so the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("tvsdk_login Start");
                Globe.tvsdk.login();
                System.out.println("tvsdk_login End");
            }
        }).start();
    }

    /**
     * Closes the SDK client, then kills every process the ActivityManager lists other than this
     * one, and finally this process itself.
     */
    public static void tvsdk_exit() {
        System.out.println("退出 tvsdk_exit");
        Globe.tvsdk.close();
        ActivityManager am = (ActivityManager)Globe.mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo pids: runningApps) {
            if(pids.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(pids.pid);
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.out.println("tvsdk_exit..");

        System.exit(0);
    }

    /**
     * Reads and clears the payment outcome in one call: 0 success, 1 failure, 2 waiting, -1
     * nothing new. After a success, the first call returns 0 and later calls return -1 until
     * another payment finishes.
     */
    public static int tvsdk_pay_get() {
        System.out.println("tvsdk_pay_get=" + tvsdk_pay_Result);
        if (tvsdk_pay_Result != -1) {
            int r = tvsdk_pay_Result;
            tvsdk_pay_Result = -1;
            return r;
        }
        return -1;
    }

    /**
     * Overload that supplies the default notify address.
     */
    private static int tvsdk_pay(final String productId, final String orderId) {
        return tvsdk_pay(productId, orderId, "https://server.example:8082/app/Order/Notify");
    }

    /**
     * Always returns 0 straight away; the real outcome is written to tvsdk_pay_Result by the
     * worker thread and must be polled with tvsdk_pay_get.
     */
    private static int tvsdk_pay(final String productId,
                                 final String orderID,
                                 final String notifyUrl) {
        System.out.println("支付 tvsdk_pay");
        // Cleared before the thread starts, so polling sees -1 until this payment finishes.
        tvsdk_pay_Result = -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> pay = new HashMap<String, String>();
                pay.put("productId", productId);								//计费点ID
                pay.put("notifyUrl", notifyUrl);							//支付成功后通知CP服务端的地址
                pay.put("gameExtend", "");								//透传参数
                pay.put("orderCode", orderID);							//CP生成的订单号
                pay.put("userId", Globe.mainActivity.account);
                System.out.println("tvsdk.pay==>" + productId + "@" + orderID + "@" + Globe.mainActivity.account);
                // Blocking SDK call, which is why the whole payment runs off the caller's thread.
                String payInfo = Globe.tvsdk.pay(pay);
                if (payInfo != null)
                {
                    try {
                        JSONObject userInfos = new JSONObject(payInfo);
                        //支付结果
                        String payResult = userInfos.getString("payResult");
                        // Only the exact string "true" counts as success. Any other value is a
                        // failure, mapped to 2 if the info text contains "wait" and to 1
                        // otherwise.
                        if (payResult.equals("true")) {
                            System.out.println("return 0;支付成功");
                            tvsdk_pay_Result = 0;
                        } else {
                            String payResultInfo = userInfos.getString("payResultInfo");
                            System.out.println("return fail;desc=" + payResultInfo);
                            if (payResultInfo.indexOf("wait") > -1)
                                tvsdk_pay_Result = 2;
                            else
                                tvsdk_pay_Result = 1;
                        }

                    } catch (JSONException e) {
                        // A missing payResult or payResultInfo key lands here and counts as
                        // failure.
                        System.out.println("return 1;payEnd err: " + e);
                        e.printStackTrace();
                        tvsdk_pay_Result = 1;
                    }
                }
                else {
                    // A null SDK reply also counts as failure.
                    tvsdk_pay_Result = 1;
                }
            }
        }).start();
        return 0;
    }

    public static void tvsdk_openManager() {
        System.out.println("tvsdk_openManager Start");
        TVSDKGlobe.openManager();
        System.out.println("tvsdk_openManager End");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After an error has set isExit, any key press ends the process instead of being passed
        // on.
        if (isExit) {
            System.exit(0);
            return true;
        }
        System.out.println("keydown Code=" + keyCode);
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Returns 1 if the package manager knows the named package, and 0 for null, empty or unknown
     * names.
     */
    public static int checkPackage(String packageName)
    {
        System.out.println("checkPackage=" + packageName);
        if (packageName == null || "".equals(packageName)) {
            return 0;
        }
        try {
            Globe.mainActivity.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return 1;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // 升级so
    private static final String GetVerPath = "Login/GetLatestVersions";

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Its messages are therefore handled on the UI thread whichever thread sends them.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While a download is running, the logo is loaded from assets on the first message.
            if (myDownload != null) {
                if (ivLogo == null)
                {
                    System.out.println("show upgrade msg");
                    ivLogo = Globe.mainActivity.findViewById(R.id.imageView1);
                    AssetManager am = Globe.mainActivity.getAssets();
                    try {
                        Bitmap bmp = BitmapFactory.decodeStream(am
                                .open("ui/loading/loading_logo.png"));
                        ivLogo.setImageBitmap(bmp);
                    } catch (Exception ex) {
                        System.out.println("logo.png err");
                    }
                }
                switch (msg.what) {
                    case MyDownload.DOWN_UPDATE:// 下载中
                        if (AppActivity.this.tv != null)
                        {
                            if (isShowUpdate) {
                                // The percentage is downLength * 100 / maxLength, truncated; for
                                // example, 512000 of 2048000 bytes shows 25%.
                                tv.setText("版本升级中，请稍后..." + (int) (myDownload.downLength * 100.0 / myDownload.maxLength) + "%");
                            } else {
                                tv.setText("游戏正在加载中，请稍后...");
                            }
                        }
                        break;
                    case MyDownload.DOWN_OVER:// 下载结束
                        System.out.println("download ZIP OK");
                        // The zip is unpacked into the files directory, where loadSO looks for
                        // libcocos2dcpp.so on later starts.
                        String s = Globe.mainActivity.getFilesDir().getPath();
                        String path=s + "/libcocos2dcpp.zip";
                        File f = new File(path);
                        try {
                            Common.upZipFile(f, s);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            System.out.println("unzip SO Fail="+path);
                            // An unzip failure is re-posted as a download error, so the same
                            // message and exit arming apply. Returning here skips deleting the zip
                            // and saving the version.
                            sendEmptyMessage(MyDownload.DOWN_ERROR);
                            return;
                        }
                        System.out.println("unzip SO OK");
                        f.delete();
                        System.out.println("delete zip OK");

                        // Recording the new version in the same preferences file that loadSO reads
                        // lets the next start compare against it.
                        SharedPreferences settings = getSharedPreferences("Cocos2dxPrefsFile", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("version_so", Globe.versionSO_latest);
                        // commit writes synchronously, so the version is stored before the game
                        // starts.
                        editor.commit();
                        // begin
                        System.out.println("beginCreate");
                        Globe.mainActivity.beginCreate();
                        break;
                    case MyDownload.DOWN_ERROR:
                        System.out.println("download ZIP fail");
                        if (isShowUpdate)
                            tv.setText("版本升级失败，请检查网络稍后再试");
                        else
                            tv.setText("游戏加载异常，请检查网络稍后再试");
                        isExit = true;
                        break;
                }
                // Returning here stops download codes from also being matched against the MSG_
                // constants below.
                return;
            }
            if (msg.what == AppActivity.MSG_SHOWUP)
                showUpVersionDialog();
            else if (msg.what == AppActivity.MSG_BEGIN) {
                System.out.println("beginCreate");
                Globe.mainActivity.beginCreate();
            }
            else if (msg.what == AppActivity.MSG_ERROR) {
                if (ivLogo == null)
                {
                    ivLogo = Globe.mainActivity.findViewById(R.id.imageView1);
                    AssetManager am = Globe.mainActivity.getAssets();
                    try {
                        Bitmap bmp = BitmapFactory.decodeStream(am
                                .open("ui/loading/loading_logo.png"));
                        ivLogo.setImageBitmap(bmp);
                    } catch (Exception ex) {
                    }
                }
                // Shown when loadSO could not get a usable server reply; isExit then makes the
                // next key press quit.
                tv.setText("网络连接失败，请检查您的网络");
                isExit = true;
            }
        }
    };


    /**
     * When isShowUpdate is false the download starts at once without asking; otherwise a dialog
     * that cannot be cancelled offers upgrade or exit.
     */
    private void showUpVersionDialog() {
        if (!isShowUpdate) {
            new Thread(new Runnable() {
                public void run() {
                    // myDownload is assigned before downFiletoDecive sends any message, so the
                    // handler already treats the first progress message as a download event.
                    myDownload = new MyDownload(mHandler);
                    myDownload.downFiletoDecive(Globe.mainActivity, downUrl_SO, "libcocos2dcpp.zip");
                }
            }).start();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("检测到新版本需要在线升级，是否现在开始？");
        // 当点升级按钮时从服务器上下载新的so包
        builder.setCancelable(false);
        // Starts the same background download as the silent path.
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new Thread(new Runnable() {
                    public void run() {
                        myDownload = new MyDownload(mHandler);
                        myDownload.downFiletoDecive(Globe.mainActivity, downUrl_SO, "libcocos2dcpp.zip");
                    }
                }).start();
            }
        });
        // Declining the upgrade ends the process, because the game never starts without the
        // required library.
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 当取消升级时退出
                System.exit(0);
            }
        });
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }
}
