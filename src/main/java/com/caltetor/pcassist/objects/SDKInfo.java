/*
 * Bean holding the SDK level, the release string and the model. Device reads sdk_model to fill
 * field 0 of its reply.
 */
package com.caltetor.pcassist.objects;

public class SDKInfo {
	private int sdk_int;
	private String sdk_release;
	private String sdk_model;
	public int getSdk_int() {
		return sdk_int;
	}
	public void setSdk_int(int sdk_int) {
		this.sdk_int = sdk_int;
	}
	public String getSdk_release() {
		return sdk_release;
	}
	public void setSdk_release(String sdk_release) {
		this.sdk_release = sdk_release;
	}
	public String getSdk_model() {
		return sdk_model;
	}
	public void setSdk_model(String sdk_model) {
		this.sdk_model = sdk_model;
	}
}
