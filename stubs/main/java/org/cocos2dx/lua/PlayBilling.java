/*
 * Stand-in for Google Play billing, which no reachable registry serves and which is not rebuilt:
 * every purchase answers not paid; only a test's own call to setAnswerPaid makes it answer paid.
 */
package org.cocos2dx.lua;

public class PlayBilling {
	private static boolean answerPaid;

	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	/**
	 * Buys the product; true when it is paid.
	 */
	public static boolean purchase(String productId) {
		System.out.println("billing stand-in: purchase " + productId + (answerPaid ? " paid" : " not paid"));
		return answerPaid;
	}
}
