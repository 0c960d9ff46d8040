/*
 * Base class with empty callbacks; subclasses override only the events they need.
 */
package com.iqiyi.sdk.platform;

public abstract class GamePlatformListener {
	
	public void loginResult(int code, GameUser userData) {
		
	}
	
	public void logout() {
		
	}
	
	public void paymentResult(int code) {
		
	}
	
	public void leavePlatform() {
		
	}

}
