/*
 * Checks three separate pieces: ChatUtils turning [e]n[/e] markup into img tags, the application's
 * handling of an uncaught exception, and two constant helpers. The crash test needs the
 * Application to be the default uncaught-exception handler. It checks that the process was killed
 * and that an error logged under "GameApplication" names the thread and holds the stack trace.
 */
package com.minelor.spartanwar.utils.chat;

import static org.junit.Assert.*;

import android.util.Log;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.consts.GameConfig;
import com.minelor.spartanwar.consts.PaymentChannel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class ChatCrashConstantsTest extends GameTestBase {

	@Test
	public void emoticonsToHtml() {
		// The 20 by 24 size appears in every img tag. "[e]12[/e] hi" becomes a space, the tag, a
		// space, then " hi"; the opening tag matches in either case.
		ChatUtils.SetImageSize(20, 24);
		String img = "<img src='12.png' width='20' height='24'/> ";
		assertEquals(" " + img + " hi", ChatUtils.Symbol2Html("[e]12[/e] hi"));
		assertEquals("hi " + img, ChatUtils.Symbol2Html("hi [E]12[/e]"));
		assertEquals("12.png", ChatUtils.GetImageNameWithCode("[e]12[/e]"));
	}

	@Test
	public void uncaughtExceptionIsLoggedAndEndsTheProcess() throws Exception {
		assertSame(RuntimeEnvironment.getApplication(), Thread.getDefaultUncaughtExceptionHandler());
		Thread crasher = new Thread(null, () -> {
			throw new IllegalStateException("boom");
		}, "Crasher", 256 * 1024);
		crasher.start();
		crasher.join();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("GameApplication").get(0);
		assertEquals(Log.ERROR, item.type);
		assertTrue(item.msg.contains("Crasher"));
		assertTrue(item.msg.contains("IllegalStateException: boom\n\tat "));
	}

	@Test
	public void gameConstants() {
		assertEquals(PaymentChannel.QIHU, PaymentChannel.valueOf(0));
		assertEquals(PaymentChannel.ALIPAY, PaymentChannel.valueOf(1));
		assertEquals(PaymentChannel.AMAZON, PaymentChannel.valueOf(2));
		// An unknown number gives null rather than throwing.
		assertNull(PaymentChannel.valueOf(3));
		assertFalse(GameConfig.isSupportGoogleBilling());
		// This static flag goes back to its initial value for the next test when freshProcess
		// re-runs static initializers.
		GameConfig.setSupportGoogleBilling(true);
		assertTrue(GameConfig.isSupportGoogleBilling());
	}
}
