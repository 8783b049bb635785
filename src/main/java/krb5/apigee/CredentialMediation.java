/*
 * Mediates an HTTP request's Negotiate authentication by logging in a service identity through
 * JAAS, accepting the caller's token from the Authorization header, and using the credential the
 * caller delegated to build a new token for a configured server principal. execute drives the
 * whole path and getServerCredential supplies the accepting credential. ServiceTicketGen runs
 * under the same logged-in Subject to produce the outgoing token. That token replaces the
 * Authorization header.
 */
package krb5.apigee;

import com.apigee.flow.execution.ExecutionContext;
import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.execution.spi.Execution;
import com.apigee.flow.message.MessageContext;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.xml.bind.DatatypeConverter;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class CredentialMediation implements Execution {

	/**
	 * Configuration read by execute under the keys krb5Conf, loginConf, loginModule and
	 * serverPrincipal.
	 */
	Map<String, String> properties;

	public CredentialMediation(Map<String, String> props) {
		properties = props;
	}

	public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
		// These JVM-wide properties are set on every call, before the LoginContext reads them; a
		// missing key gives null, which System.setProperty rejects.
		System.setProperty("java.security.krb5.conf", properties.get("krb5Conf"));
		System.setProperty("java.security.auth.login.config", properties.get("loginConf"));
		String loginModule = properties.get("loginModule");
		try {
			LoginContext loginContext = new LoginContext(loginModule);
			loginContext.login();
			Subject serviceSubject = loginContext.getSubject();
			final GSSManager manager = GSSManager.getInstance();

			GSSContext context = manager.createContext(getServerCredential(manager, serviceSubject));
			String header = (String) messageContext.getVariable("request.header.Authorization");
			// Keeps the text after "Negotiate "; a header without it yields a one-element array,
			// so index 1 fails and is wrapped below.
			header = header.split("Negotiate ")[1];
			byte[] inToken = DatatypeConverter.parseBase64Binary(header);
			context.acceptSecContext(inToken, 0, inToken.length);
			// The caller's delegated credential becomes the initiator credential for the outgoing
			// context, so the incoming token must allow delegation.
			GSSCredential incomingCreds = context.getDelegCred();
			messageContext.setVariable("incomingSubject", context.getSrcName().toString());
			String newToken = (String) Subject.doAs(serviceSubject,
					new ServiceTicketGen(incomingCreds, properties.get("serverPrincipal")));
			messageContext.setVariable("newToken", newToken);
			messageContext.setVariable("request.header.Authorization", "Negotiate " + newToken);
			context.dispose();
			loginContext.logout();
			return ExecutionResult.SUCCESS;
		} catch (Exception e) {
			// Every failure, checked or not, reaches the flow as a RuntimeException rather than a
			// returned result.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null name selects the default credential, which comes from the Subject's login since
	 * creation runs inside doAs.
	 */
	private GSSCredential getServerCredential(final GSSManager manager, Subject subject) throws PrivilegedActionException {
		PrivilegedExceptionAction<GSSCredential> action = new PrivilegedExceptionAction<GSSCredential>() {
			@Override
			public GSSCredential run() throws GSSException {

				// lifetime of 28800 seconds (8 hours)
				return manager.createCredential(null,
						28800,
						new Oid("1.2.840.113554.1.2.2"),
						GSSCredential.INITIATE_AND_ACCEPT);
			}
		};

		return Subject.doAs(subject, action);
	}

	/**
	 * Raw PrivilegedAction, so run returns Object and execute casts it to String.
	 */
	class ServiceTicketGen implements PrivilegedAction {

		private GSSCredential user;
		private String servicePrincipal;

		public ServiceTicketGen(GSSCredential user, String servicePrincipal) {
			this.user = user;
			this.servicePrincipal = servicePrincipal;
		}

		private Oid createKerberosOid() {
			try {
				return new Oid("1.2.840.113554.1.2.2");
			} catch (GSSException e) {
				// our Oid is valid - we should be okay here
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public Object run() {
			try {
				// servicePrincipal is parsed as a host-based service name, such as "HTTP@host".
				GSSManager manager = GSSManager.getInstance();

				// name of a service principal
				GSSName serverName = manager.createName(servicePrincipal,
						GSSName.NT_HOSTBASED_SERVICE);

				// a GSSContext as a client
				GSSContext context = manager
						.createContext(serverName, createKerberosOid(),
								user, GSSCredential.DEFAULT_LIFETIME);

				context.requestMutualAuth(true);
				context.requestConf(false);
				context.requestInteg(true);

				// Empty input starts the context; only this first token is produced and encoded.
				byte[] outToken = context.initSecContext(new byte[]{}, 0, 0);
				String out = DatatypeConverter.printBase64Binary(outToken);
				context.dispose();
				return out;
			} catch (GSSException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
