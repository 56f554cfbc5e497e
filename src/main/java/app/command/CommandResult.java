package app.command;

import android.os.Bundle;

/**
 * Mutable outcome of one command run, later persisted by CommandStatusMapper.
 */
public class CommandResult {

	private String commandName;
	private ResultState state;
	private int code;
	private String message;
	private String uri;
	/**
	 * Final and created eagerly, so getExtras() never returns null and callers fill it in place.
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
	 * Success always uses code 0.
	 */
	public void markSuccess() {
		setState(ResultState.SUCCESS);
		setCode(0);
		setMessage("success");
	}

	public String getUri() {
		return uri;
	}

	public ResultState getState() {
		return state;
	}

	public void setState(ResultState state) {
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
	 * Plain errors always use code 1. Use markErrorWithCode for any other code.
	 */
	public void markError(String error) {
		setState(ResultState.ERROR);
		setCode(1);
		setMessage(error);
	}

	public void markErrorWithCode(int code, String error) {
		setState(ResultState.ERROR);
		setCode(code);
		setMessage(error);
	}

	public String getCommandName() {
		return commandName;
	}

	public int getCode() {
		return code;
	}

	public enum ResultState {
		SUCCESS,
		ERROR,
		RETRY,
		RUNNING,
		NOT_SENT
	}
}
