/*
 * Lists the kinds of request a Request can carry. Most constants share a name with a ResponseType
 * constant, while RESPONSE and the receiver added and removed events exist only in ResponseType.
 */
package com.quatatec.responsecardsdk.internal.socket;

/**
 * A message used internally for containing the Controller's request type.
 * 
 */
enum RequestType {
    LICENSE, 
    GET_ALL_RECEIVERS, 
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
    GET_QUESTION_LIST_EVENT,
    GET_FINAL_MESSAGE_EVENT,
    SHUTDOWN
    ;    
}
