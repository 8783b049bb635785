// Stand-in for the Apigee host's execution result.
package com.apigee.flow.execution;

public class ExecutionResult {
	/**
	 * Only SUCCESS exists in this stub; Apigee also defines ABORT.
	 */
	public static final ExecutionResult SUCCESS = new ExecutionResult();
}
