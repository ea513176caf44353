/*
 * Holds one protocol message as an action, a command and a list of data fields, in the text form
 * "action=cmd~field~field". makeMsg fills in defaults for null parts: request, "?" and an empty
 * list. makeFromString parses the text and returns null if it fails. toString rebuilds the text by
 * joining the data with "~" through CdcwFormat.strFromList.
 */
package com.tellato.c3pollingsupport;

import com.valrevia.common.CdcwFormat;

import java.util.ArrayList;
import java.util.List;

public class ServiceMsg {
	private String action;
	private String cmd;
	private List<String> data;

	public static ServiceMsg makeMsg(String action, String cmd, List<String> data) {
		ServiceMsg sm = new ServiceMsg();
		if (action == null)
			action = Vocabulary.ACTION_REQUEST;
		sm.setAction(action);
		if (cmd == null)
			cmd = "?";
		sm.setCmd(cmd);
		if (data == null)
			data = new ArrayList<String>();
		sm.setData(data);
		return sm;
	}

	public static ServiceMsg makeFromString(String s) {
		ServiceMsg sm = new ServiceMsg();
		if (sm.fromString(s) == true)
			return sm;
		else
			return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.action != null && this.cmd != null)
			sb.append(action + "=" + cmd);
		if (this.data != null) {
			String ds = CdcwFormat.strFromList(data, "~");
			sb.append("~" + ds);
			// Removes one trailing '~' so the text does not end with an empty field.
			if (sb.charAt(sb.length() - 1) == '~')
				sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	public boolean fromString(String s) {
		if (s == null)
			return false;
		String[] dArr = s.split("~");
		// The part before the first '~' must split on '=' into exactly two pieces, so
		// "request=exit" passes, while "request", "request=" or "a=b=c" returns false.
		String[] aArr = dArr[0].split("=");

		if (aArr.length != 2)
			return false;
		action = aArr[0];
		cmd = aArr[1];

		data = new ArrayList<String>();
		// Each field after the header becomes one data entry, and split drops trailing empty
		// fields, so "event=x~a~~" yields the data [a].
		for (int i = 1; i < dArr.length; i++) {
			data.add(dArr[i]);
		}
		return true;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public List<String> getData() {
		return data;
	}

	public void setData(List<String> data) {
		this.data = data;
	}

}
