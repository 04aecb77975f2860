/*
 * Checks paying as the native game does: AppActivity's JNI pay entry stores each order in the
 * DangbeiSdkOrders store, and tvsdk_pay_get reads back a code mapped from the billing answer.
 * DangbeiRmsAdapter keeps records by id across reopens. ChannelSdk's billing answer is set by
 * reflection.
 */
package com.tordedex.tv.sdk;

import static game.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import channel.ChannelSdk;

import game.AppActivity;
import game.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayAndOrdersTest {
	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		TestSupport.launch();
	}

	@After
	public void tearDown() throws Exception {
		// The billing fields are static, so they are reset to unpaid to keep one test's answer out
		// of the next.
		answerBilling(false, "unpaid");
	}

	/** Sets the billing stand-in's answer; only this test's own code changes it. */
	private static void answerBilling(boolean paid, String words) throws Exception {
		Field billingPaid = ChannelSdk.class.getDeclaredField("billingPaid");
		Field billingWords = ChannelSdk.class.getDeclaredField("billingWords");
		billingPaid.setAccessible(true);
		billingWords.setAccessible(true);
		billingPaid.setBoolean(null, paid);
		billingWords.set(null, words);
	}

	/** Pays as the native game does, over JNI, and waits for tvsdk_pay_get's answer. */
	private static int pay(String orderId) throws Exception {
		Method pay = AppActivity.class.getDeclaredMethod("tvsdk_pay", String.class, String.class);
		pay.setAccessible(true);
		pay.invoke(null, "gold-60", orderId);
		int[] result = { -1 };
		// tvsdk_pay_get gives -1 while no answer is ready. The one-element array lets the lambda
		// keep the value it polled.
		waitFor("the pay answer", () -> (result[0] = AppActivity.tvsdk_pay_get()) != -1);
		return result[0];
	}

	@Test
	public void anUnpaidOrderFailsOnceAndIsKeptInTheOrdersStore() throws Exception {
		assertEquals(1, pay("order-1"));
		// A second read gives -1, so each answer is handed out only once.
		assertEquals(-1, AppActivity.tvsdk_pay_get());
		assertEquals(1, pay("order-2"));

		// pay puts each order at getNumRecords() + 1, so the two orders sit under ids 1 and 2.
		DangbeiRmsAdapter reopened = new DangbeiRmsAdapter("DangbeiSdkOrders");
		assertEquals(2, reopened.getNumRecords());
		assertEquals("order-1", new JSONObject(reopened.getString("order-1", 1)).getString("orderCode"));
		assertEquals("gold-60", new JSONObject(reopened.getString("order-2", 2)).getString("productId"));
	}

	@Test
	public void paidGivesZeroAndWaitingGivesTwo() throws Exception {
		answerBilling(true, "paid");
		assertEquals(0, pay("order-3"));
		answerBilling(false, "wait for the user to confirm");
		assertEquals(2, pay("order-4"));
	}

	@Test
	public void theStoreKeepsRecordsByIdAcrossReopens() {
		DangbeiRmsAdapter store = new DangbeiRmsAdapter("saves");
		store.put("name", "text", 1);
		store.put("gold", 42, 2);
		store.put("map", new byte[] { 1, 2, 3, 4, 5 }, 3);
		store.put("tail", "end", 4);
		// Putting under an existing id replaces that record, so the store keeps four records and
		// name reads hero.
		store.put("name", "hero", 1);

		DangbeiRmsAdapter reopened = new DangbeiRmsAdapter("saves");
		assertEquals("hero", reopened.getString("name", 1));
		assertEquals(42, reopened.getInt("gold", 2));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, reopened.getByteArray("map", 3));
		assertArrayEquals(new byte[] { 2, 3, 4 }, reopened.getByteArray("map", 1, 3, 3));
		// Each record is the key as writeUTF (2 + its length), then the value.
		assertEquals(12 + 10 + 14 + 11, reopened.getUsedSize());
		assertTrue(Arrays.asList(DangbeiRmsAdapter.getAllDbNames()).contains("saves"));

		// Removing id 2 shifts later records down, so map is read at id 2 and tail at 3, and the
		// used size loses gold's 10 bytes.
		reopened.remove(2);
		assertEquals(3, new DangbeiRmsAdapter("saves").getNumRecords());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, new DangbeiRmsAdapter("saves").getByteArray("map", 2));
		assertEquals("end", new DangbeiRmsAdapter("saves").getString("tail", 3));
		assertEquals(12 + 14 + 11, new DangbeiRmsAdapter("saves").getUsedSize());
		// On the same instance, id 3 is now tail, the record that moved down.
		reopened.remove(3);
		assertEquals(12 + 14, new DangbeiRmsAdapter("saves").getUsedSize());

		// removeAll deletes the store itself: its name leaves getAllDbNames, a reopen is empty and
		// ids restart at 1.
		reopened.removeAll();
		assertFalse(Arrays.asList(DangbeiRmsAdapter.getAllDbNames()).contains("saves"));
		assertEquals(0, new DangbeiRmsAdapter("saves").getNumRecords());
		assertEquals(1, DangbeiRecordStore.openRecordStore("saves", true).getNextRecordID());
	}
}
