package game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tordedex.sjlm.game.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.StandInServer;

/**
 * The start: runs the stand-in server and launches AppActivity as a TV's launcher would, keeps the
 * main looper running until loading ends, then prints what the loading screen shows and which
 * engine library the engine stand-in was asked to start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		StandInServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
		TextView title = activity.findViewById(R.id.lblTitle);
		long end = System.currentTimeMillis() + 60000;
		while (Cocos2dxActivity.startedLibrary == null && !title.getText().toString().contains("失败")
				&& !title.getText().toString().contains("异常") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(20);
		}
		System.out.println("Loading screen: " + title.getText());
		System.out.println("Account and versions: " + AppActivity.tvsdk_init_get());
		System.out.println("Engine library started: " + Cocos2dxActivity.startedLibrary);
	}
}
