package com.quatatec.responsecardsdk.internal.socket;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.InvalidLicenseException;
import com.quatatec.responsecardsdk.License;
import com.quatatec.responsecardsdk.LicenseExpiredException;
import com.quatatec.responsecardsdk.Participant;
import com.quatatec.responsecardsdk.PresentationModeNotSupportedException;
import com.quatatec.responsecardsdk.PresenterCardCommand;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.SelfPacedModeNotSupportedException;
import com.quatatec.responsecardsdk.internal.Question;
import com.quatatec.responsecardsdk.presentation.CustomIdNotSupportedException;
import com.quatatec.responsecardsdk.presentation.ParticipantLoginsNotSupportedException;
import com.quatatec.responsecardsdk.presentation.Presentation;
import com.quatatec.responsecardsdk.presentation.PresentationListener;
import com.quatatec.responsecardsdk.presentation.PresentationQuestionMissingException;
import com.quatatec.responsecardsdk.presentation.PresentationSettingBuilder;
import com.quatatec.responsecardsdk.presentation.PresentationSettingMissingException;
import com.quatatec.responsecardsdk.question.Essay;
import com.quatatec.responsecardsdk.question.MultipleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.Numeric;
import com.quatatec.responsecardsdk.question.ShortAnswer;
import com.quatatec.responsecardsdk.question.SingleResponseMultipleChoice;
import com.quatatec.responsecardsdk.question.TrueFalse;
import com.quatatec.responsecardsdk.receiver.Receiver;
import com.quatatec.responsecardsdk.receiver.ReceiverListener;
import com.quatatec.responsecardsdk.receiver.ReceiverManager;
import com.quatatec.responsecardsdk.selfpaced.DisplayMessage;
import com.quatatec.responsecardsdk.selfpaced.QuestionList;
import com.quatatec.responsecardsdk.selfpaced.SelfPaced;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedListener;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedMode;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedSettingBuilder;
import com.quatatec.responsecardsdk.selfpaced.SelfPacedSettingMissingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class processes requests from the client application.
 * 
 */
class RequestMessageProcessor implements Runnable, PresentationListener, SelfPacedListener, ReceiverListener {

	/** logger instance. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(RequestMessageProcessor.class);

	/** Queue used to receive socket requests. */
	private BlockingQueue<String> requestQueue;

	/** Queue used to send socket responses. */
	private BlockingQueue<Message> responseQueue;

	/** Socket server. */
	private AbstractSocketServer socketServer;

	/** Array of receivers. */
	private List<Receiver> receivers = new ArrayList<Receiver>();
	/** internal reference to presentation object. */
	private Presentation presentation;

	/** internal reference to self paced object. */
	private SelfPaced selfPaced;

	/**
	 * Receiving the login from a request sets what the user needs to do for the
	 * login.
	 */
	private LoginRequest loginRequest;

	/**
	 * Receiving the custom ID from a request sets whether a custom ID is
	 * requested.
	 */
	private LoginRequest customIdRequest;

	/**
	 * This object is used as an internal representation of the loginInitiated
	 * event and is sent to the client application.
	 */
	private SocketSelfPacedLoginInitiatedEvent loginInitiatedEvent;

	/**
	 * This object is used as an internal representation of the tokenEvent event
	 * and is sent to the client application.
	 */
	private SocketSelfPacedTokenEvent tokenEvent;

	/**
	 * This object is used as an internal representation of the
	 * isValidParticipant event and is sent to the client application.
	 */
	private SocketSelfPacedValidParticipantEvent validParticipantEvent;

	/**
	 * This object is used as an internal representation of the
	 * validVersionEvent event and is sent to the client application.
	 */
	private SocketSelfPacedValidVersionEvent validVersionEvent;

	/**
	 * This object is used as an internal representation of the
	 * getInitialMessage event and is sent to the client application.
	 */
	private SocketSelfPacedGetInitialMessageEvent getInitialMessageEvent;

	/**
	 * This object is used as an internal representation of the getFinalMessage
	 * event and is sent to the client application.
	 */
	private SocketSelfPacedGetFinalMessageEvent getFinalMessageEvent;

	/**
	 * This object is used as an internal representation of the getQuestionList
	 * event and is sent to the client application.
	 */
	private SocketSelfPacedGetQuestionListEvent getQuestionListEvent;

	/** The Constant EVENT_CALLBACK_MAX_WAIT_TIME. */
	private static final long EVENT_CALLBACK_MAX_WAIT_TIME = 5000L;

	/**
	 * The mutex needed to coordinate between the event and callback from the
	 * client.
	 */
	private final Object loginInitiatedEventMutex = new Object();

	/**
	 * The mutex needed to coordinate between the event and callback from the
	 * client.
	 */
	private final Object tokenEventMutex = new Object();

	/**
	 * The mutex needed to coordinate between the event and callback from the
	 * client.
	 */
	private final Object validParticipantEventMutex = new Object();

	/**
	 * The mutex needed to coordinate between the event and callback from the
	 * client.
	 */
	private final Object getInitialMessageEventMutex = new Object();

	/**
	 * The mutex needed to coordinate between the event and callback from the
	 * client.
	 */
	private final Object validVersionEventMutex = new Object();

	/**
	 * The mutex needed to coordinate between the event and callback from the
	 * client.
	 */
	private final Object getFinalMessageEventMutex = new Object();

	/**
	 * The mutex needed to coordinate between the event and callback from the
	 * client.
	 */
	private final Object getQuestionListEventMutex = new Object();

	/**
	 * Constructor.
	 * 
	 * @param requestQueue
	 *            Queue used to receive socket requests.
	 * @param responseQueue
	 *            Queue used to send socket responses.
	 * @param socketServer
	 *            Socket server.
	 */
	RequestMessageProcessor(final BlockingQueue<String> requestQueue, final BlockingQueue<Message> responseQueue,
			final AbstractSocketServer socketServer) {
		// Only stores references. This runs from AbstractSocketServer's field initializer while
		// that server is still being built, so nothing on it may be used here.
		this.requestQueue = requestQueue;
		this.responseQueue = responseQueue;
		this.socketServer = socketServer;
	}

	/**
	 * Run.
	 */
	@Override
	public void run() {
		// The loop ends when the server stops listening, when the thread is interrupted, or after
		// the first unexpected exception. Any such exception stops all further request processing.
		while (socketServer.continueListeningToClient && !Thread.interrupted()) {
			try {
				// This blocks until a request arrives. Interrupting the thread makes take() throw,
				// which ends the loop.
				String requestString = requestQueue.take();
				// Null or empty strings are skipped and get no reply.
				if (requestString != null && requestString.length() > 0) {
					LOGGER.info(requestString);
					// processRequest never returns null, so the type check below cannot throw.
					Message msg = processRequest(requestString);
					// Callback and shutdown requests leave the message untyped, so nothing is sent
					// back for them. A parse failure in processRequest also leaves the type unset,
					// so that error result is never queued either.
					if (msg.getType() != null) {
						// offer does not block. If a bounded queue is full, the response is
						// dropped silently.
						responseQueue.offer(msg);
					}
				}
			} catch (InterruptedException e) {
				// do nothing
				break;
			} catch (Exception e) {
				// Once the loop ends, no further callbacks are read, so any waiting listener
				// method can only time out.
				LOGGER.error("Exception thrown processing queue", e);
				break;
			}
		}
		LOGGER.debug("shutting down");
	}

	/**
	 * This method block of code is responsible for processing a request.
	 * Depending on the type of request processRequest(...) will invoke helper
	 * methods in order to process the request.
	 * 
	 * @param requestString
	 *            JSON representation to process
	 * @return the message with information based on the JSON request to send to
	 *         the client
	 */
	private Message processRequest(final String requestString) {
		// This is created outside the try so the catch block can still attach an error result to
		// it.
		Message msg = new Message();
		try {
			Request request = new Request();
			request.deserialize(requestString);
			// A null request type makes the switch throw NullPointerException, which the catch
			// below treats as a parse error. A type without a case leaves msg untyped.
			switch (request.getType()) {
			case LICENSE:
				msg = processLicenseRequest(request);
				break;
			case CHANGE_RECEIVER_CHANNEL:
				msg = processChangeReceiverChannel(request);
				break;
			case PARTICIPANT_LOGIN:
				msg = processParticipantLogin(request);
				break;
			case CUSTOM_ID:
				msg = processCustomId(request);
				break;
			case START_PRESENTATION:
				msg = processStartPresentationRequest(request);
				break;
			case GET_ALL_RECEIVERS:
				msg = processGetReceiversRequest();
				break;
			case STOP_PRESENTATION:
				msg = processStopPresentationRequest();
				break;
			case SELF_PACED_SETTINGS:
				msg = processSelfPacedSettings(request);
				break;
			case SELF_PACED_START_LOGINS:
				msg = processStartSelfPacedLogins();
				break;
			case SELF_PACED_START_QUESTIONS:
				msg = processStartSelfPaceQuestions();
				break;
			case SELF_PACED_STOP_LOGINS:
				msg = processStopSelfPacedLogins();
				break;
			case SELF_PACED_STOP_QUESTIONS:
				msg = processStopSelfPacedQuestions();
				break;
			case LOGIN_INITIATED_EVENT:
				// Callbacks run here on the processor thread. They hand the client's answer to a
				// listener method that is waiting on another thread.
				processSelfPacedLoginInitiatedEventCallback(request);
				break;
			case SELF_PACED_TOKEN_EVENT:
				processSelfPacedTokenEventCallback(request);
				break;
			case VALID_PARTICIPANT_EVENT:
				processSelfPacedIsValidParticipantEventCallback(request);
				break;
			case GET_INITIAL_MESSAGE_EVENT:
				processSelfPacedGetInitialMessageEventCallback(request);
				break;
			case VALID_VERSION_EVENT:
				processSelfPacedIsValidVersionEventCallback(request);
				break;
			case GET_QUESTION_LIST_EVENT:
				processSelfPacedGetQuestionListEventCallback(request);
				break;
			case GET_FINAL_MESSAGE_EVENT:
				processSelfPacedGetFinalMessageEventCallback(request);
				break;
			case SHUTDOWN:
				// After this the loop sees continueListeningToClient as false and stops.
				processShutdownRequest();
				break;
			}
		} catch (Exception e) {
			Result result = new Result();
			result.setErrorMessage(ErrorMessage.JSON_PARSING_EXCEPTION);
			// The message has no type here, so run() will not forward it.
			setResults(msg, result);
		}
		return msg;
	}

	/**
	 * Set message.
	 * 
	 * @param msg
	 *            the msg
	 * @param result
	 *            the result
	 */
	private void setResults(final Message msg, final Result result) {
		try {
			// If serializing fails, the body stays unset but the type is kept, so run still
			// forwards the message.
			msg.setMessage(result.serialize());
		} catch (Exception e) {
			LOGGER.error("" + e.getMessage());
		}
	}

	/**
	 * This private helper method block of code is responsible for processing a
	 * JSON request of the type LICENSE.
	 * 
	 * @param request
	 *            Request Object that led the JSON Request
	 * @return the message with information based on the JSON request for a
	 *         license
	 */
	private Message processLicenseRequest(final Request request) {
		Message msg = new Message();
		msg.setType(ResponseType.LICENSE);
		Result result = new Result();
		if (request.getMessage() != null) {
			try {
				License license = new License();
				license.deserialize(request.getMessage());
				// Receivers are snapshotted when the license is applied. After that, the list is
				// kept current only through the receiverAdded and receiverRemoved callbacks
				// registered on the next line.
				ReceiverManager receiverManager = ReceiverManager.getInstance(license);
				// Each successful license request replaces the list with the manager's current
				// receivers.
				receivers = receiverManager.getAllReceivers();
				receiverManager.setReceiverListener(this);
				result.setSuccess(true);
			} catch (InvalidLicenseException ile) {
				// The specific license exceptions must stay ahead of the catch-all, which reports
				// any other failure as a parse error.
				result.setErrorMessage(ErrorMessage.INVALID_LICENSE_EXCEPTION);
			} catch (LicenseExpiredException lee) {
				result.setErrorMessage(ErrorMessage.LICENSE_EXPIRED_EXCEPTION);
			} catch (Exception re) {
				result.setErrorMessage(ErrorMessage.JSON_PARSING_EXCEPTION);
			}
		} else {
			result.setErrorMessage(ErrorMessage.EMPTY_REQUEST_MESSAGE);
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * This private helper method block of code is responsible for processing a
	 * JSON request of the type CHANGE_RECEIVER_CHANNEL.
	 * 
	 * @param request
	 *            the request
	 * @return the message with information based on the JSON request for a
	 *         change to a receivers channel
	 */
	private Message processChangeReceiverChannel(final Request request) {
		Message msg = new Message();
		msg.setType(ResponseType.CHANGE_RECEIVER_CHANNEL);

		Result result = new Result();
		if (request.getMessage() != null) {
			try {
				ReceiverForSocket receiverForSocket = new ReceiverForSocket();
				receiverForSocket.deserialize(request.getMessage());
				// Only the first receiver with a matching id is changed. If no id matches, the
				// request fails with NO_RECEIVERS_FOUND.
				for (Receiver r : receivers) {
					if (r.getId().equals(receiverForSocket.getId())) {
						r.setChannel(receiverForSocket.getChannel());
						result.setSuccess(true);
						break;
					}
				}
				if (!result.isSuccess()) {
					result.setErrorMessage(ErrorMessage.NO_RECEIVERS_FOUND_EXCEPTION);
				}
			} catch (Exception re) {
				result.setErrorMessage(ErrorMessage.JSON_PARSING_EXCEPTION);
			}
		} else {
			result.setErrorMessage(ErrorMessage.EMPTY_REQUEST_MESSAGE);
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * This private helper method block of code is responsible for processing a
	 * JSON request of the type GET_ALL_RECEIVERS.
	 * 
	 * @return the message with information about all receivers
	 */
	private Message processGetReceiversRequest() {
		Message msg = new Message();
		msg.setType(ResponseType.LIST_RECEIVERS);
		// Default mapper settings, so null fields are written here, unlike in finalSendEvent.
		ObjectMapper objectMapper = new ObjectMapper();
		List<ReceiverForSocket> receiverForSockets = new ArrayList<ReceiverForSocket>();
		for (Receiver receiver : receivers) {
			ReceiverForSocket receiverForSocket = new ReceiverForSocket(receiver);
			receiverForSockets.add(receiverForSocket);
		}
		try {
			msg.setMessage(objectMapper.writeValueAsString(receiverForSockets));
		} catch (Exception e) {
			LOGGER.error("Error serializing array of receivers", e);
			// An empty array keeps the reply valid JSON when serializing fails.
			msg.setMessage("[]");
		}
		return msg;
	}

	/**
	 * This private helper method block of code is responsible for processing a
	 * JSON request of the type START_PRESENTATION.
	 * 
	 * @param request
	 *            the request
	 * @return the message with information based on the JSON request for a
	 *         request to start a presentation
	 */
	private Message processStartPresentationRequest(final Request request) throws IOException {
		Message msg = new Message();
		Result result = new Result();
		msg.setType(ResponseType.START_PRESENTATION);

		if (request.getMessage() != null) {

			PresentationRequest presentationRequest = new PresentationRequest();
			// This deserialize is outside the inner try. If it throws, processRequest's catch
			// handles it and no START_PRESENTATION reply is sent.
			presentationRequest.deserialize(request.getMessage());

			List<Receiver> receiversForPresentation = new ArrayList<Receiver>();
			// Requested ids are matched against the known receivers, and unknown ids are ignored.
			// If the same id is requested twice, that receiver is added twice.
			for (ReceiverForSocket rfs : presentationRequest.getReceivers()) {
				for (Receiver r : receivers) {
					if (r.getId().equals(rfs.getId())) {
						receiversForPresentation.add(r);
						break;
					}
				}
			}

			if (receiversForPresentation.size() > 0) {
				try {
					// One Presentation instance is reused across starts. Each start replaces its
					// setting and question.
					if (presentation == null) {
						presentation = new Presentation();
					}
					PresentationSettingBuilder builder = new PresentationSettingBuilder();
					// This class is the listener, so presentation responses come back as RESPONSE
					// messages on responseQueue.
					builder.setPresentationListener(this);
					builder.setReceivers(receiversForPresentation);
					presentation.setPresentationSetting(builder.build());
					// A null question type throws NullPointerException rather than
					// MalformedRequestQuestionException. Both end as
					// MALFORMED_REQUEST_QUESTION_EXCEPTION.
					presentation.setQuestion(getQuestionFromRequest(presentationRequest.getQuestion()));
					// The last PARTICIPANT_LOGIN choice is reapplied on each start. If that
					// request was never received, the presentation's existing login setting is
					// left as it is.
					if (loginRequest != null) {
						if (loginRequest.isRequired()) {
							presentation.enableRequireParticipantLogins();
						} else {
							presentation.disableRequireParticipantLogins();
						}
					}
					// The last CUSTOM_ID choice is reapplied the same way.
					if (customIdRequest != null) {
						if (customIdRequest.isRequired()) {
							presentation.enableRequestCustomId();
						} else {
							presentation.disableRequestCustomId();
						}
					}

					presentation.start();
					result.setSuccess(true);
				} catch (PresentationSettingMissingException psme) {
					result.setErrorMessage(ErrorMessage.PRESENTATION_SETTING_MISSING_EXCEPTION);
				} catch (PresentationQuestionMissingException pqme) {
					result.setErrorMessage(ErrorMessage.PRESENTATION_QUESTION_MISSING_EXCEPTION);
				} catch (MalformedRequestQuestionException mrqe) {
					result.setErrorMessage(ErrorMessage.MALFORMED_REQUEST_QUESTION_EXCEPTION);
				} catch (PresentationModeNotSupportedException pmnae) {
					result.setErrorMessage(ErrorMessage.PRESENTATION_MODE_NOT_SUPPORTED_EXCEPTION);
				} catch (ParticipantLoginsNotSupportedException pe) {
					result.setErrorMessage(ErrorMessage.PARTICIPANT_LOGINS_NOT_SUPPORTED_EXCEPTION);
				} catch (CustomIdNotSupportedException ce) {
					result.setErrorMessage(ErrorMessage.CUSTOM_ID_NOT_SUPPORTED_EXCEPTION);
				} catch (Exception e) {
					LOGGER.error("processStartPresentationRequest", e);
					// Any other failure, including an unmappable question, is reported to the
					// client as a malformed question.
					result.setErrorMessage(ErrorMessage.MALFORMED_REQUEST_QUESTION_EXCEPTION);
				}
			} else {
				result.setErrorMessage(ErrorMessage.NO_RECEIVERS_FOUND_EXCEPTION);
			}
		} else {
			result.setErrorMessage(ErrorMessage.EMPTY_REQUEST_MESSAGE);
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * This private helper method block of code is responsible for processing a
	 * JSON request of the type PARTICIPANT_LOGIN.
	 * 
	 * @param request
	 *            the request
	 * @return the message indicating success or reason for failure of the
	 *         request
	 */
	private Message processParticipantLogin(final Request request) {
		Message msg = new Message();
		msg.setType(ResponseType.PARTICIPANT_LOGIN);
		Result result = new Result();
		if (request.getMessage() != null) {
			try {
				// The login choice is stored so it can be applied to presentations started later.
				// It is also applied right away to an existing presentation.
				if (loginRequest == null) {
					// One LoginRequest is reused, and each deserialize overwrites it, so only the
					// latest choice counts.
					loginRequest = new LoginRequest();
				}
				// The choice is stored before it is applied. It is kept even when the presentation
				// rejects it with ParticipantLoginsNotSupportedException, and it is reapplied on
				// the next start.
				loginRequest.deserialize(request.getMessage());
				if (presentation != null) {
					if (loginRequest.isRequired()) {
						presentation.enableRequireParticipantLogins();
					} else {
						presentation.disableRequireParticipantLogins();
					}
				}
				result.setSuccess(true);
			} catch (ParticipantLoginsNotSupportedException pe) {
				LOGGER.error("processParticipantLogin", pe);
				result.setErrorMessage(ErrorMessage.PARTICIPANT_LOGINS_NOT_SUPPORTED_EXCEPTION);
			} catch (Exception re) {
				LOGGER.error("processParticipantLogin", re);
				result.setErrorMessage(ErrorMessage.JSON_PARSING_EXCEPTION);
			}
		} else {
			result.setErrorMessage(ErrorMessage.EMPTY_REQUEST_MESSAGE);
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * This private helper method block of code is responsible for processing a
	 * JSON request of the type CUSTOM_ID.
	 * 
	 * @param request
	 *            the request
	 * @return the message indicating success or reason for failure of the
	 *         request
	 */
	private Message processCustomId(final Request request) {
		Message msg = new Message();
		msg.setType(ResponseType.CUSTOM_ID);
		Result result = new Result();
		if (request.getMessage() != null) {
			try {
				// The custom ID choice is stored so it can be applied to presentations started
				// later. It is also applied right away to an existing presentation.
				if (customIdRequest == null) {
					customIdRequest = new LoginRequest();
				}
				// Stored before it is applied. It is kept even when CustomIdNotSupportedException
				// is thrown.
				customIdRequest.deserialize(request.getMessage());
				if (presentation != null) {
					if (customIdRequest.isRequired()) {
						presentation.enableRequestCustomId();
					} else {
						presentation.disableRequestCustomId();
					}
				}
				result.setSuccess(true);
			} catch (CustomIdNotSupportedException ce) {
				LOGGER.error("processCustomId", ce);
				result.setErrorMessage(ErrorMessage.CUSTOM_ID_NOT_SUPPORTED_EXCEPTION);
			} catch (Exception re) {
				LOGGER.error("processCustomId", re);
				result.setErrorMessage(ErrorMessage.JSON_PARSING_EXCEPTION);
			}
		} else {
			result.setErrorMessage(ErrorMessage.EMPTY_REQUEST_MESSAGE);
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * This private helper method block of code is responsible for processing a
	 * JSON request of the type STOP_PRESENTATION.
	 * 
	 * @return the message indicating success or reason for failure of request
	 *         to stop a presentation
	 */
	private Message processStopPresentationRequest() {
		Message msg = new Message();
		Result result = new Result();
		msg.setType(ResponseType.STOP_PRESENTATION);
		// A presentation that was created once counts as started from then on, so stopping it
		// again still reports success.
		if (presentation != null) {
			presentation.stop();
			result.setSuccess(true);
		} else {
			result.setErrorMessage(ErrorMessage.PRESENTATION_NOT_STARTED);
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * Process self paced settings.
	 * 
	 * @param request
	 *            the request
	 * @return the message
	 */
	private Message processSelfPacedSettings(final Request request) {
		Message msg = new Message();
		Result result = new Result();
		msg.setType(ResponseType.SELF_PACED_SETTINGS);
		if (request.getMessage() != null) {

			try {
				SelfPacedSettingsRequest selfPacedRequest = new SelfPacedSettingsRequest();
				selfPacedRequest.deserialize(request.getMessage());
				List<Receiver> receiversForSelfPaced = new ArrayList<Receiver>();
				// Matching works as it does for presentations: unknown ids are skipped, and a
				// repeated id adds the receiver twice.
				for (ReceiverForSocket rfs : selfPacedRequest.getReceivers()) {
					for (Receiver r : receivers) {
						if (r.getId().equals(rfs.getId())) {
							receiversForSelfPaced.add(r);
							break;
						}
					}
				}
				// When no requested receiver is known, nothing is set and success stays false, yet
				// no error message is attached.
				if (receiversForSelfPaced.size() > 0) {
					try {
						// One SelfPaced instance is reused, and each settings request replaces its
						// setting.
						if (selfPaced == null) {
							selfPaced = new SelfPaced();
						}
						SelfPacedSettingBuilder builder = new SelfPacedSettingBuilder();
						builder.setReceivers(receiversForSelfPaced);
						builder.setDisplayVersionPrompt(selfPacedRequest.isPromptVersion());
						builder.setVersionKeypadInputMode(selfPacedRequest.getVersionKeypadInputMode());
						builder.setDisplayUserIdPrompt(selfPacedRequest.getUserIdPromptMode());
						builder.setUserIdKeypadInputMode(selfPacedRequest.getUserIdKeypadInputMode());
						builder.setDisplayInitialMessage(selfPacedRequest.isDisplayInitialMessage());
						builder.setDisplayFinalMessage(selfPacedRequest.getDisplayFinalMessage());
						// Keypad events then call this class's listener methods. Each of those
						// sends an event to the client and waits up to
						// EVENT_CALLBACK_MAX_WAIT_TIME for the callback.
						builder.setSelfPacedListener(this);
						selfPaced.setSelfPacedSetting(builder.build());
						result.setSuccess(true);
					} catch (SelfPacedModeNotSupportedException e) {
						result.setErrorMessage(ErrorMessage.SELF_PACED_MODE_NOT_SUPPORTED_EXCEPTION);
					}
				}
			} catch (Exception e) {
				LOGGER.error("processSelfPacedSettings", e);
				result.setErrorMessage(ErrorMessage.JSON_PARSING_EXCEPTION);
			}
		} else {
			result.setErrorMessage(ErrorMessage.EMPTY_REQUEST_MESSAGE);
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * Process start self paced logins.
	 * 
	 * @return the message
	 */
	private Message processStartSelfPacedLogins() {
		Message msg = new Message();
		Result result = new Result();
		msg.setType(ResponseType.SELF_PACED_START_LOGINS);
		// SELF_PACED_SETTINGS must come first, since without it there is no SelfPaced to start.
		if (selfPaced == null) {
			result.setErrorMessage(ErrorMessage.SELF_PACED_NOT_CREATED_EXCEPTION);
		} else {
			try {
				selfPaced.startLogins();
				result.setSuccess(true);
			} catch (SelfPacedModeNotSupportedException e) {
				result.setErrorMessage(ErrorMessage.SELF_PACED_MODE_NOT_SUPPORTED_EXCEPTION);
			} catch (SelfPacedSettingMissingException e) {
				result.setErrorMessage(ErrorMessage.SELF_PACED_SETTING_MISSING_EXCEPTION);
			}
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * Process start self pace questions.
	 * 
	 * @return the message
	 */
	private Message processStartSelfPaceQuestions() {
		Message msg = new Message();
		Result result = new Result();
		msg.setType(ResponseType.SELF_PACED_START_QUESTIONS);
		if (selfPaced == null) {
			result.setErrorMessage(ErrorMessage.SELF_PACED_NOT_CREATED_EXCEPTION);
		} else {
			try {
				selfPaced.startQuestions();
				result.setSuccess(true);
			} catch (SelfPacedModeNotSupportedException e) {
				result.setErrorMessage(ErrorMessage.SELF_PACED_MODE_NOT_SUPPORTED_EXCEPTION);
			} catch (SelfPacedSettingMissingException e) {
				result.setErrorMessage(ErrorMessage.SELF_PACED_SETTING_MISSING_EXCEPTION);
			}
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * Process stop self paced logins.
	 * 
	 * @return the message
	 */
	private Message processStopSelfPacedLogins() {
		Message msg = new Message();
		Result result = new Result();
		msg.setType(ResponseType.SELF_PACED_STOP_LOGINS);
		if (selfPaced != null) {
			try {
				selfPaced.stopLogins();
				result.setSuccess(true);
			} catch (SelfPacedModeNotSupportedException e) {
				result.setErrorMessage(ErrorMessage.SELF_PACED_MODE_NOT_SUPPORTED_EXCEPTION);
			}
		} else {
			result.setErrorMessage(ErrorMessage.SELF_PACED_NOT_CREATED_EXCEPTION);
		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * Process stop self paced questions.
	 * 
	 * @return the message
	 */
	private Message processStopSelfPacedQuestions() {
		Message msg = new Message();
		Result result = new Result();
		msg.setType(ResponseType.SELF_PACED_STOP_QUESTIONS);
		if (selfPaced != null) {
			try {
				selfPaced.stopQuestions();
				result.setSuccess(true);
			} catch (SelfPacedModeNotSupportedException e) {
				result.setErrorMessage(ErrorMessage.SELF_PACED_MODE_NOT_SUPPORTED_EXCEPTION);
			}
		} else {
			result.setErrorMessage(ErrorMessage.SELF_PACED_NOT_CREATED_EXCEPTION);

		}
		setResults(msg, result);
		return msg;
	}

	/**
	 * Process shutdown request.
	 */
	private void processShutdownRequest() {
		// The receiver manager is closed before the server shuts down.
		ReceiverManager.closeInstance();
		socketServer.shutdown();
	}

	/**
	 * Gets the question from request.
	 * 
	 * @param requestQuestion
	 *            the request question
	 * @return the question from request
	 * @throws MalformedRequestQuestionException
	 *             the malformed request question exception
	 */
	private Question getQuestionFromRequest(final RequestQuestion requestQuestion)
			throws MalformedRequestQuestionException {
		Question question;
		// Types outside this switch are rejected with MalformedRequestQuestionException.
		switch (requestQuestion.getQuestionType()) {
		case MULTIPLE_CHOICE_SINGLE:
			// Response counts are not checked here.
			question = new SingleResponseMultipleChoice(requestQuestion.getMultipleChoiceType(),
					requestQuestion.getResponseCount());
			break;
		case MULTIPLE_CHOICE_MULTIPLE:
			question = new MultipleResponseMultipleChoice(requestQuestion.getMultipleChoiceType(),
					requestQuestion.isAllowDuplicates(), requestQuestion.getResponseCount());
			break;
		case ESSAY:
			question = new Essay();
			break;
		case TRUE_FALSE:
			question = new TrueFalse();
			break;
		case SHORT_ANSWER:
			question = new ShortAnswer();
			break;
		case NUMERIC:
			question = new Numeric();
			break;
		default:
			throw new MalformedRequestQuestionException("QuestionType " + requestQuestion.getQuestionType()
					+ " not valid");

		}
		return question;
	}

	/**
	 * Process request question list.
	 * 
	 * @param requestQuestionList
	 *            the request question list
	 * @return the list
	 */
	private List<Question> processRequestQuestionList(final RequestQuestionList requestQuestionList) {
		List<Question> questions = new ArrayList<Question>();
		for (RequestQuestion q : requestQuestionList.getQuestions()) {
			try {
				// Only MalformedRequestQuestionException is dropped per question. Any other
				// exception, such as the one from a null type, leaves this method and fails the
				// whole list in getQuestionList. A dropped question moves every later question up
				// one place.
				questions.add(getQuestionFromRequest(q));
			} catch (MalformedRequestQuestionException e) {
				// A malformed question is dropped rather than failing the whole list.
				e.printStackTrace();
			}
		}
		return questions;
	}

	/**
	 * Receiver removed.
	 * 
	 * @param receiver
	 *            the receiver
	 */
	@Override
	public void receiverRemoved(final Receiver receiver) {
		// The receiver is removed by equality, using the same list the request handlers search.
		receivers.remove(receiver);
		Message msg = new Message();
		msg.setType(ResponseType.RECEIVER_REMOVED_EVENT);
		// Questions that cannot be mapped are skipped, so the resulting list can be shorter than
		// the client's list.
		try {
			ReceiverForSocket receiverForSocket = new ReceiverForSocket(receiver);
			msg.setMessage(receiverForSocket.serialize());
		} catch (Exception e) {
			LOGGER.error("Error serializing receiver", e);
		}
		// The event is queued even if serialization failed, and then it carries no body.
		responseQueue.offer(msg);
	}

	/**
	 * Receiver added.
	 * 
	 * @param receiver
	 *            the receiver
	 */
	@Override
	public void receiverAdded(final Receiver receiver) {
		// Added to the list the request handlers search, so later requests can name the new
		// receiver.
		receivers.add(receiver);
		Message msg = new Message();
		msg.setType(ResponseType.RECEIVER_ADDED_EVENT);
		try {
			ReceiverForSocket receiverForSocket = new ReceiverForSocket(receiver);
			msg.setMessage(receiverForSocket.serialize());
		} catch (Exception e) {
			LOGGER.error("Error serializing receiver", e);
		}
		responseQueue.offer(msg);
	}

	/**
	 * Checks if is valid participant login.
	 * 
	 * @param device
	 *            the device
	 * @param participant
	 *            the participant
	 * @return true, if is valid participant login
	 */
	@Override
	public boolean isValidParticipantLogin(final Device device, final Participant participant) {
		// Every participant login is accepted without any check.
		return true;
	}

	/**
	 * Response received event.
	 * 
	 * @param response
	 *            the response
	 */
	@Override
	public void responseReceivedEvent(final Response response) {
		Message msg = new Message();
		// Live responses and final sends share the RESPONSE type. Here the body is one response;
		// in finalSendEvent it is an array.
		msg.setType(ResponseType.RESPONSE);
		try {
			msg.setMessage(response.serialize());
		} catch (Exception e) {
			LOGGER.error("Error serializing response", e);
		}
		responseQueue.offer(msg);

	}

	/**
	 * Participant message received event.
	 * 
	 * @param device
	 *            the device
	 * @param username
	 *            the username
	 */
	@Override
	public void participantMessageReceivedEvent(final Device device, final String username) {
		// do nothing
	}

	/**
	 * Presenter card command received event.
	 * 
	 * @param device
	 *            the device
	 * @param presenterCardCommand
	 *            the presenter card command
	 */
	@Override
	public void presenterCardCommandReceivedEvent(final Device device, final PresenterCardCommand presenterCardCommand) {
		// do nothing
	}

	/**
	 * Final send event.
	 * 
	 * @param device
	 *            the device
	 * @param responses
	 *            the responses
	 */
	@Override
	public void finalSendEvent(final Device device, final List<Response> responses) {
		Message msg = new Message();
		msg.setType(ResponseType.RESPONSE);
		ObjectMapper objectMapper = new ObjectMapper();
		// Null values are left out of the serialized responses.
		objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		try {
			msg.setMessage(objectMapper.writeValueAsString(responses));
			// Queued only when serialization succeeds. On failure this final send never reaches
			// the client.
			responseQueue.offer(msg);
		}
		catch(Exception e) {
			LOGGER.error("Error serializing array of receivers", e);
		}
	}

	/**
	 * Waiting to start event.
	 * 
	 * @param device
	 *            the device
	 */
	@Override
	public void waitingToStartEvent(final Device device) {
		Message msg = new Message();
		msg.setType(ResponseType.WAITING_START_EVENT);
		// The body carries only the device id. The login cancelled and starting questions events
		// use the same shape.
		SocketSelfPacedEvent event = new SocketSelfPacedEvent();
		event.setDeviceId(device.getId());
		try {
			msg.setMessage(event.serialize());
			responseQueue.offer(msg);
		} catch (IOException e) {
			LOGGER.error("waitingToStartEvent", e);
		}
	}

	/**
	 * Login cancelled event.
	 * 
	 * @param device
	 *            the device
	 */
	@Override
	public void loginCancelledEvent(final Device device) {
		Message msg = new Message();
		msg.setType(ResponseType.LOGIN_CANCELLED_EVENT);
		SocketSelfPacedEvent event = new SocketSelfPacedEvent();
		event.setDeviceId(device.getId());
		try {
			msg.setMessage(event.serialize());
			responseQueue.offer(msg);
		} catch (IOException e) {
			LOGGER.error("loginCancelledEvent", e);
		}
	}

	/**
	 * Starting questions event.
	 * 
	 * @param device
	 *            the device
	 */
	@Override
	public void startingQuestionsEvent(final Device device) {
		Message msg = new Message();
		msg.setType(ResponseType.START_QUESTION_EVENT);
		SocketSelfPacedEvent event = new SocketSelfPacedEvent();
		event.setDeviceId(device.getId());
		try {
			msg.setMessage(event.serialize());
			responseQueue.offer(msg);
		} catch (IOException e) {
			LOGGER.error("startingQuestionsEvent", e);
		}
	}

	/**
	 * Process self paced login initiated event callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void processSelfPacedLoginInitiatedEventCallback(final Request request) {
		if (request.getMessage() != null) {
			SocketSelfPacedLoginInitiatedEvent event = new SocketSelfPacedLoginInitiatedEvent();
			try {
				event.deserialize(request.getMessage());
				// The device id is compared before the mutex is taken, against whatever event the
				// waiting side last stored. A reply for a device other than the one currently
				// awaited is logged and dropped, so the waiter is not woken by it. If no event has
				// been requested yet, the field is null and the comparison throws, and the catch
				// below logs it.
				if (event.getDeviceId().equals(loginInitiatedEvent.getDeviceId())) {
					synchronized (loginInitiatedEventMutex) {
						// Replacing the shared field and notifying both happen inside the same
						// mutex the waiter released, so the waiter sees the client's event when it
						// wakes. notify wakes a single waiter, which is enough because each event
						// kind has one outstanding request at a time under its mutex.
						loginInitiatedEvent = event;
						loginInitiatedEventMutex.notify();
					}
				} else {
					LOGGER.warn(String.format("%s received event with deviceId %s when expecting deviceId %s",
							"processSelfPacedLoginInitiatedEventCallback", event.getDeviceId(),
							loginInitiatedEvent.getDeviceId()));
				}
			} catch (Exception e) {
				LOGGER.error("processSelfPacedLoginInitiatedEventCallback", e);
			}
		}
	}

	/**
	 * Login initiated event.
	 * 
	 * @param device
	 *            the device
	 * @return the self paced mode
	 */
	@Override
	public SelfPacedMode loginInitiatedEvent(final Device device) {
		// NEW is returned when serializing, queuing or waiting throws. On a timeout, the mode
		// comes from the unanswered local event instead.
		SelfPacedMode mode = SelfPacedMode.NEW;
		Message msg = new Message();
		msg.setType(ResponseType.LOGIN_INITIATED_EVENT);
		// The listener methods must not run on the processor thread. The client's callback is
		// handled by that thread, so a wait there would always time out.
		synchronized (loginInitiatedEventMutex) {
			// A fresh event is created under the mutex before the request is queued. This means
			// the callback's device-id check always compares against the request that is currently
			// outstanding.
			loginInitiatedEvent = new SocketSelfPacedLoginInitiatedEvent();
			loginInitiatedEvent.setDeviceId(device.getId());
			try {
				msg.setMessage(loginInitiatedEvent.serialize());
				responseQueue.offer(msg);
				// Blocks this listener thread for at most EVENT_CALLBACK_MAX_WAIT_TIME (5000 ms)
				// while releasing the mutex, so the request thread can enter the callback's
				// synchronized block and swap in the client's reply. If no reply arrives in time,
				// the wait simply returns and the locally created event, with its default mode, is
				// read instead.
				loginInitiatedEventMutex.wait(EVENT_CALLBACK_MAX_WAIT_TIME);
				mode = loginInitiatedEvent.getSelfPacedMode();
			} catch (Exception e) {
				LOGGER.error("loginInitiatedEvent", e);
			}
		}
		return mode;
	}

	/**
	 * Process self paced token event callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void processSelfPacedTokenEventCallback(final Request request) {
		if (request.getMessage() != null) {
			SocketSelfPacedTokenEvent event = new SocketSelfPacedTokenEvent();
			try {
				event.deserialize(request.getMessage());
				// Same device-id check, mutex swap and notify as the login initiated callback.
				if (event.getDeviceId().equals(tokenEvent.getDeviceId())) {
					synchronized (tokenEventMutex) {
						tokenEvent = event;
						tokenEventMutex.notify();
					}
				} else {
					LOGGER.warn(String.format("%s received event with deviceId %s when expecting deviceId %s",
							"processSelfPacedTokenEventCallback", event.getDeviceId(), tokenEvent.getDeviceId()));
				}
			} catch (Exception e) {
				LOGGER.error("processSelfPacedTokenEventCallback", e);
			}
		}
	}

	/**
	 * Self paced token event.
	 * 
	 * @param device
	 *            the device
	 * @param token
	 *            the token
	 * @return the string
	 */
	@Override
	public String selfPacedTokenEvent(final Device device, final String token) {
		// This stays an empty string only if an exception occurs. On a timeout it takes the
		// locally stored token, which is the same token that was sent to the client.
		String returnedToken = "";
		Message msg = new Message();
		msg.setType(ResponseType.SELF_PACED_TOKEN_EVENT);
		synchronized (tokenEventMutex) {
			// Stored under the mutex before sending, so the callback's device-id check matches
			// this request.
			tokenEvent = new SocketSelfPacedTokenEvent();
			tokenEvent.setDeviceId(device.getId());
			tokenEvent.setToken(token);
			try {
				msg.setMessage(tokenEvent.serialize());
				responseQueue.offer(msg);
				tokenEventMutex.wait(EVENT_CALLBACK_MAX_WAIT_TIME);
				returnedToken = tokenEvent.getToken();
			} catch (Exception e) {
				LOGGER.error("selfPacedTokenEvent", e);
			}
		}
		// An empty string is not null, so SelfPacedLoginInitiatedEvent sends it as the token in
		// place of the one it offered.
		return returnedToken;
	}

	/**
	 * Process self paced is valid participant event callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void processSelfPacedIsValidParticipantEventCallback(final Request request) {
		if (request.getMessage() != null) {
			SocketSelfPacedValidParticipantEvent event = new SocketSelfPacedValidParticipantEvent();
			try {
				event.deserialize(request.getMessage());
				// Same device-id check, mutex swap and notify as the login initiated callback.
				if (event.getDeviceId().equals(validParticipantEvent.getDeviceId())) {
					synchronized (validParticipantEventMutex) {
						validParticipantEvent = event;
						validParticipantEventMutex.notify();
					}
				} else {
					LOGGER.warn(String.format("%s received event with deviceId %s when expecting deviceId %s",
							"processSelfPacedIsValidParticipantEventCallback", event.getDeviceId(),
							validParticipantEvent.getDeviceId()));
				}
			} catch (Exception e) {
				LOGGER.error("processSelfPacedIsValidParticipantEventCallback", e);
			}
		}
	}

	/**
	 * Checks if is valid participant.
	 * 
	 * @param device
	 *            the device
	 * @param participant
	 *            the participant
	 * @return true, if is valid participant
	 */
	@Override
	public boolean isValidParticipant(final Device device, final Participant participant) {
		// Participants are accepted by default when the exchange fails. On a timeout, the result
		// is whatever isValid() returns on the unanswered local event.
		boolean valid = true;
		Message msg = new Message();
		msg.setType(ResponseType.VALID_PARTICIPANT_EVENT);
		synchronized (validParticipantEventMutex) {
			validParticipantEvent = new SocketSelfPacedValidParticipantEvent();
			validParticipantEvent.setDeviceId(device.getId());
			validParticipantEvent.setParticipantId(participant.getId());
			try {
				msg.setMessage(validParticipantEvent.serialize());
				responseQueue.offer(msg);
				validParticipantEventMutex.wait(EVENT_CALLBACK_MAX_WAIT_TIME);
				valid = validParticipantEvent.isValid();
			} catch (Exception e) {
				LOGGER.error("isValidParticipant", e);
			}
		}
		// A true result makes SelfPacedVerifyUserIdEvent store the participant for the device.
		return valid;
	}

	/**
	 * Process self paced get initial message event callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void processSelfPacedGetInitialMessageEventCallback(final Request request) {
		if (request.getMessage() != null) {
			SocketSelfPacedGetInitialMessageEvent event = new SocketSelfPacedGetInitialMessageEvent();
			try {
				event.deserialize(request.getMessage());
				// Same device-id check, mutex swap and notify as the login initiated callback.
				if (event.getDeviceId().equals(getInitialMessageEvent.getDeviceId())) {
					synchronized (getInitialMessageEventMutex) {
						getInitialMessageEvent = event;
						getInitialMessageEventMutex.notify();
					}
				} else {
					LOGGER.warn(String.format("%s received event with deviceId %s when expecting deviceId %s",
							"processSelfPacedGetInitialMessageEventCallback", event.getDeviceId(),
							getInitialMessageEvent.getDeviceId()));
				}
			} catch (Exception e) {
				LOGGER.error("processSelfPacedGetInitialMessageEventCallback", e);
			}
		}
	}

	/**
	 * Gets the initial message.
	 * 
	 * @param device
	 *            the device
	 * @return the initial message
	 */
	@Override
	public DisplayMessage getInitialMessage(final Device device) {
		// Never returns null, so SelfPacedInitialMessageEvent always writes the text lines, even
		// after a timeout or a failure.
		DisplayMessage displayMessage = new DisplayMessage();
		Message msg = new Message();
		msg.setType(ResponseType.GET_INITIAL_MESSAGE_EVENT);
		synchronized (getInitialMessageEventMutex) {
			getInitialMessageEvent = new SocketSelfPacedGetInitialMessageEvent();
			getInitialMessageEvent.setDeviceId(device.getId());
			try {
				msg.setMessage(getInitialMessageEvent.serialize());
				responseQueue.offer(msg);
				getInitialMessageEventMutex.wait(EVENT_CALLBACK_MAX_WAIT_TIME);
				// On a timeout the lines are copied from the unanswered local event.
				displayMessage.setTopMessage(getInitialMessageEvent.getTopMessage());
				displayMessage.setBottomMessage(getInitialMessageEvent.getBottomMessage());
			} catch (Exception e) {
				LOGGER.error("getInitialMessage", e);
			}
		}
		return displayMessage;
	}

	/**
	 * Process self paced is valid version event callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void processSelfPacedIsValidVersionEventCallback(final Request request) {
		if (request.getMessage() != null) {
			SocketSelfPacedValidVersionEvent event = new SocketSelfPacedValidVersionEvent();
			try {
				event.deserialize(request.getMessage());
				// Same device-id check, mutex swap and notify as the login initiated callback.
				if (event.getDeviceId().equals(validVersionEvent.getDeviceId())) {
					synchronized (validVersionEventMutex) {
						validVersionEvent = event;
						validVersionEventMutex.notify();
					}
				} else {
					LOGGER.warn(String.format("%s received event with deviceId %s when expecting deviceId %s",
							"processSelfPacedIsValidVersionEventCallback", event.getDeviceId(),
							validVersionEvent.getDeviceId()));
				}
			} catch (Exception e) {
				LOGGER.error("processSelfPacedIsValidVersionEventCallback", e);
			}
		}
	}

	/**
	 * Checks if is valid version.
	 * 
	 * @param device
	 *            the device
	 * @param version
	 *            the version
	 * @return true, if is valid version
	 */
	@Override
	public boolean isValidVersion(final Device device, final String version) {
		// Versions are accepted by default when the exchange fails. On a timeout, the result is
		// isValid() of the unanswered local event.
		boolean valid = true;
		Message msg = new Message();
		msg.setType(ResponseType.VALID_VERSION_EVENT);
		synchronized (validVersionEventMutex) {
			validVersionEvent = new SocketSelfPacedValidVersionEvent();
			validVersionEvent.setDeviceId(device.getId());
			validVersionEvent.setVersion(version);
			try {
				msg.setMessage(validVersionEvent.serialize());
				responseQueue.offer(msg);
				validVersionEventMutex.wait(EVENT_CALLBACK_MAX_WAIT_TIME);
				valid = validVersionEvent.isValid();
			} catch (Exception e) {
				LOGGER.error("isValidVersion", e);
			}
		}
		return valid;
	}

	/**
	 * Process self paced get question list event callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void processSelfPacedGetQuestionListEventCallback(final Request request) {
		if (request.getMessage() != null) {
			SocketSelfPacedGetQuestionListEvent event = new SocketSelfPacedGetQuestionListEvent();
			try {
				event.deserialize(request.getMessage());
				// Same device-id check, mutex swap and notify as the login initiated callback.
				if (event.getDeviceId().equals(getQuestionListEvent.getDeviceId())) {
					synchronized (getQuestionListEventMutex) {
						getQuestionListEvent = event;
						getQuestionListEventMutex.notify();
					}
				} else {
					LOGGER.warn(String.format("%s received event with deviceId %s when expecting deviceId %s",
							"processSelfPacedGetQuestionListEventCallback", event.getDeviceId(),
							getQuestionListEvent.getDeviceId()));
				}
			} catch (Exception e) {
				LOGGER.error("processSelfPacedGetQuestionListEventCallback", e);
			}
		}
	}

	/**
	 * Gets the question list.
	 * 
	 * @param device
	 *            the device
	 * @return the question list
	 */
	@Override
	public QuestionList getQuestionList(final Device device) {
		// This stays null when the client does not answer, when the answer carries no question
		// list, or when the exchange throws.
		QuestionList list = null;
		Message msg = new Message();
		msg.setType(ResponseType.GET_QUESTION_LIST_EVENT);
		synchronized (getQuestionListEventMutex) {
			getQuestionListEvent = new SocketSelfPacedGetQuestionListEvent();
			getQuestionListEvent.setDeviceId(device.getId());
			try {
				msg.setMessage(getQuestionListEvent.serialize());
				responseQueue.offer(msg);
				getQuestionListEventMutex.wait(EVENT_CALLBACK_MAX_WAIT_TIME);
				// Null when the reply carried no list or when no reply came before the timeout.
				RequestQuestionList requestList = getQuestionListEvent.getQuestionList();
				if (requestList != null) {
					// The id is taken from the request list's version field.
					list = new SocketQuestionList();
					((SocketQuestionList) list).setId(requestList.getVersion());
					((SocketQuestionList) list).setDescription(requestList.getDescription());
					((SocketQuestionList) list).setQuestions(processRequestQuestionList(requestList));
				}
			} catch (Exception e) {
				LOGGER.error("getQuestionList", e);
			}
		}
		return list;
	}

	/**
	 * Process self paced get final message event callback.
	 * 
	 * @param request
	 *            the request
	 */
	private void processSelfPacedGetFinalMessageEventCallback(final Request request) {
		if (request.getMessage() != null) {
			SocketSelfPacedGetFinalMessageEvent event = new SocketSelfPacedGetFinalMessageEvent();
			try {
				event.deserialize(request.getMessage());
				// Same device-id check, mutex swap and notify as the login initiated callback.
				if (event.getDeviceId().equals(getFinalMessageEvent.getDeviceId())) {
					synchronized (getFinalMessageEventMutex) {
						getFinalMessageEvent = event;
						getFinalMessageEventMutex.notify();
					}
				} else {
					LOGGER.warn(String.format("%s received event with deviceId %s when expecting deviceId %s",
							"processSelfPacedGetFinalMessageEventCallback", event.getDeviceId(),
							getFinalMessageEvent.getDeviceId()));
				}
			} catch (Exception e) {
				LOGGER.error("processSelfPacedGetFinalMessageEventCallback", e);
			}
		}
	}

	/**
	 * Gets the final message.
	 * 
	 * @param device
	 *            the device
	 * @return the final message
	 */
	@Override
	public DisplayMessage getFinalMessage(final Device device) {
		// Never returns null, like getInitialMessage. On a timeout the lines come from the
		// unanswered local event.
		DisplayMessage displayMessage = new DisplayMessage();
		Message msg = new Message();
		msg.setType(ResponseType.GET_FINAL_MESSAGE_EVENT);
		synchronized (getFinalMessageEventMutex) {
			getFinalMessageEvent = new SocketSelfPacedGetFinalMessageEvent();
			getFinalMessageEvent.setDeviceId(device.getId());
			try {
				msg.setMessage(getFinalMessageEvent.serialize());
				responseQueue.offer(msg);
				getFinalMessageEventMutex.wait(EVENT_CALLBACK_MAX_WAIT_TIME);
				displayMessage.setTopMessage(getFinalMessageEvent.getTopMessage());
				displayMessage.setBottomMessage(getFinalMessageEvent.getBottomMessage());
			} catch (Exception e) {
				LOGGER.error("getFinalMessage", e);
			}
		}
		return displayMessage;
	}
}
