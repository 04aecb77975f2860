/*
 * Process-wide static state shared by the activity, its worker threads and the SDK calls. It holds
 * fixed SDK credentials and the server address, version numbers that loadSO raises from
 * preferences and the server, and values filled from the SDK reply.
 */
package game;

import com.tordedex.tv.sdk.TVSDKClient;

public class Globe {
    //平台生成的游戏key
    public static final String gameKey = "YOUR_GAME_KEY";
    //平台生成的cpId
    public static final String cpID = "YOUR_CP_ID";
    //平台生成的gameId
    public static final String gameID = "YOUR_GAME_ID";

    public static final String gLoginServerUrl = "https://server.example:8082/app/";

    public static String platform = "";
    public static int versionSO = 166;
    /**
     * loadSO treats a versionSO above this built-in value as proof that an upgraded library was
     * installed.
     */
    public static final int versionSO_Orgin = 166;
    public static int versionSO_latest = 0;
    public static int versionCode = 544;
    public static int versionCode_latest = 0;
    public static String versionName = "4.0.3";

    public static AppActivity mainActivity;
    public static TVSDKClient tvsdk;
    // 关闭分包
    public static final boolean isSJ = false;

    //最高计费点
    public static String maxPrice = "";
}
