/*
 * Contract for an input component: it receives an extras map when reply data is needed, reports
 * whether it is valid, and accepts a UserInputResult.
 */
package com.swrve.sdk.conversations.ui;

import com.swrve.sdk.conversations.engine.model.UserInputResult;

import java.util.Map;

/**
 * The main interface for ConversationInput components.
 */
public interface ConversationInput {

    void onReplyDataRequired(Map<String, Object> extras);

    boolean isValid();

    void setUserInput(UserInputResult result);

}
