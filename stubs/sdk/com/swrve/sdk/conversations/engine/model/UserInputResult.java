// Stand-in for the Swrve SDK's UserInputResult (not served): a conversation input's answer.
package com.swrve.sdk.conversations.engine.model;

public class UserInputResult {
	public String pageTag;
	public String fragmentTag;
	public Object result;
}
