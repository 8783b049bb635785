/*
 * Builds the inputs the callout receives and runs it once from main. properties() supplies the
 * four policy properties that the tests share. aliceToken() points the JVM's Kerberos and JAAS
 * settings at the conf files and logs alice in. Acting as alice, it then opens an initiator
 * context for HTTP@localhost with delegation requested and returns the first token in Base64.
 */
package krb5.apigee;

import com.apigee.flow.execution.ExecutionContext;
import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.message.MessageContext;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.xml.bind.DatatypeConverter;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

// Does the Apigee host's part: alice logs in and delegates, the policy's properties, one call.
public class Example {

	/**
	 * Each call returns a new map, so a caller that changes its copy does not affect other
	 * callers.
	 */
	static Map<String, String> properties() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("krb5Conf", "conf/krb5.conf");
		properties.put("loginConf", "conf/login.conf");
		properties.put("loginModule", "CredentialMediation");
		properties.put("serverPrincipal", "backend@localhost");
		return properties;
	}

	static String aliceToken() throws Exception {
		// These system properties apply to the whole JVM and stay set after this method returns;
		// they must be set before the LoginContext is created.
		System.setProperty("java.security.krb5.conf", properties().get("krb5Conf"));
		System.setProperty("java.security.auth.login.config", properties().get("loginConf"));
		// "alice" is the entry name looked up in the login configuration.
		LoginContext login = new LoginContext("alice");
		login.login();
		return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<String>) () -> {
			GSSManager manager = GSSManager.getInstance();
			GSSContext context = manager.createContext(
					manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
					new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
			// Requesting delegation makes the token carry a forwarded credential for alice.
			context.requestCredDeleg(true);
			// An initiator starts with empty input, and only this first token is produced; the
			// context is not carried further.
			return DatatypeConverter.printBase64Binary(context.initSecContext(new byte[0], 0, 0));
		});
	}

	public static void main(String[] args) throws Exception {
		MessageContext messageContext = new MessageContext();
		messageContext.setVariable("request.header.Authorization", "Negotiate " + aliceToken());
		ExecutionResult result = new CredentialMediation(properties()).execute(messageContext, new ExecutionContext());
		// The check compares references, because SUCCESS is one shared instance.
		System.out.println("SUCCESS: " + (result == ExecutionResult.SUCCESS));
		System.out.println("incomingSubject: " + messageContext.getVariable("incomingSubject"));
		System.out.println("Authorization: " + messageContext.getVariable("request.header.Authorization"));
	}
}
