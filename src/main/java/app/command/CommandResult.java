/*
 * Mutable outcome of one command run: its state, a numeric code and a message. It also carries a
 * Bundle of extras that CommandStatusMapper copies into the stored command profile.
 */
package app.command;

import android.os.Bundle;

import com.garrobex.emalib.util.ErrorCode;

public class CommandResult {

	private String commandName;
	private Status state;
	private int code;
	private String message;
	private String uri;
	/**
	 * Starts as UNKNOWN_ERROR, and none of the mark methods change it, so only setErrorCode does.
	 */
	private ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
	/**
	 * Final but mutable. Handlers add metadata through getExtras, for example "logId" or
	 * "snapshotSize".
	 */
	private final Bundle extras = new Bundle();

	public CommandResult() {
	}

	public CommandResult(String uri, String commandName) {
		setUri(uri);
		setCommandName(commandName);
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * A fresh instance already has code 0 but a null state, so the state, not the code, tells
	 * success apart from a result that was never marked.
	 */
	public void markSuccess() {
		setState(Status.SUCCESS);
		setCode(0);
		setMessage("success");
	}

	public String getUri() {
		return uri;
	}

	public Status getState() {
		return state;
	}

	public void setState(Status state) {
		this.state = state;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public Bundle getExtras() {
		return extras;
	}

	/**
	 * Always uses code 1. Use markErrorWithCode to report any other code.
	 */
	public void markError(String error) {
		setState(Status.ERROR);
		setCode(1);
		setMessage(error);
	}

	public void markErrorWithCode(int code, String error) {
		setState(Status.ERROR);
		setCode(code);
		setMessage(error);
	}

	public String getCommandName() {
		return commandName;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Another name for setCode. Both name the same field.
	 */
	public void setResultCode(int resultCode) {
		setCode(resultCode);
	}

	public int getResultCode() {
		return getCode();
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public enum Status {
		SUCCESS,
		ERROR,
		RETRY,
		RUNNING,
		NOT_SENT
	}
}
