// Stand-in for the Apigee host's execution context.
package com.apigee.flow.execution;

public class ExecutionContext {
}
