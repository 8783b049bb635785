// Stand-in for the Apigee host's message context, keeping the flow variables in a map.
package com.apigee.flow.message;

import java.util.HashMap;
import java.util.Map;

public class MessageContext {
	private final Map<String, Object> variables = new HashMap<String, Object>();

	public Object getVariable(String name) {
		return variables.get(name);
	}

	/**
	 * Accepts null and returns nothing here; Apigee's setVariable returns a boolean.
	 */
	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}
}
