/*
 * Lists the kinds of Message, including RESPONSE, receiver added and removed events, and
 * WAITING_START_EVENT, LOGIN_CANCELLED_EVENT and START_QUESTION_EVENT, none of which has a
 * RequestType of the same name.
 */
package com.quatatec.responsecardsdk.internal.socket;

/**
 * A message used internally for containing the Controller's response type.
 * 
 */
enum ResponseType {
    RESPONSE,
    RECEIVER_ADDED_EVENT, 
    RECEIVER_REMOVED_EVENT, 
    LICENSE, 
    /**
     * The request side uses GET_ALL_RECEIVERS, not this name.
     */
    LIST_RECEIVERS, 
    CHANGE_RECEIVER_CHANNEL, 
    PARTICIPANT_LOGIN, 
    CUSTOM_ID, 
    START_PRESENTATION, 
    STOP_PRESENTATION,  
    SELF_PACED_SETTINGS,
    SELF_PACED_START_LOGINS,
    SELF_PACED_START_QUESTIONS,
    SELF_PACED_STOP_LOGINS,
    SELF_PACED_STOP_QUESTIONS,
    LOGIN_INITIATED_EVENT,
    SELF_PACED_TOKEN_EVENT,
    VALID_PARTICIPANT_EVENT,
    GET_INITIAL_MESSAGE_EVENT,
    VALID_VERSION_EVENT,
    WAITING_START_EVENT,
    LOGIN_CANCELLED_EVENT,
    START_QUESTION_EVENT,
    GET_QUESTION_LIST_EVENT,
    GET_FINAL_MESSAGE_EVENT,
    SHUTDOWN
    ;    
}
