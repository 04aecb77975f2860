/*
 * Streams a URL into a private file in the app's files directory and reports to a handler:
 * DOWN_UPDATE after each read chunk, then DOWN_OVER, or DOWN_ERROR on any exception. maxLength and
 * downLength are public so the handler can compute a percentage from them while this thread
 * updates them.
 */
package game;

import android.content.Context;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyDownload {
    public static final int DOWN_UPDATE = 1;
    public static final int DOWN_OVER = 2;
    public static final int DOWN_ERROR = 3;

    MyDownload (Handler _h)
    {
        maxLength=0;
        downLength=0;
        downHandler = _h;
    }

    public int maxLength=0;
    public int downLength=0;

    private Handler downHandler;

    public void downFiletoDecive(Context context, String urlStr, String fileName) {//下载文件到本地
        // Reset so a reused instance starts its progress from zero.
        maxLength = 0;
        downLength = 0;

        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            System.out.println("downFiletoDecive==>" + urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // This is the Content-Length header, which is -1 when the server sends none.
            maxLength = conn.getContentLength();
            // MODE_PRIVATE truncates any earlier file of the same name.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            InputStream is = conn.getInputStream();
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                // Each read of up to 1024 bytes posts one update, so a 1 MB file sends about a
                // thousand messages.
                downLength = total;
                // 给Handler发送进度条更新的消息
                downHandler.sendEmptyMessage(DOWN_UPDATE);
            }
            // 给Handler发送完成下载的完成通知
            downHandler.sendEmptyMessage(DOWN_OVER);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a bad URL or a failed write, becomes DOWN_ERROR; bytes
            // already written remain in the file.
            downHandler.sendEmptyMessage(DOWN_ERROR);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
