/*
 * Callback that receives the result code of each payment.
 */
package com.iqiyi.sdk.listener;

public interface PayListener {
	public void paymentResult(int code);
}
