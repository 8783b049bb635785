/*
 * Checks the CredentialMediation callout end to end. A delegating token for alice goes in through
 * the Authorization header, and the rewritten header's token must be accepted by the backend's
 * keytab identity while still naming alice. A second test sends a missing header and a Basic
 * header and expects a RuntimeException with the header left as it was. Both tests take their
 * policy properties and alice's login from Example, so the Kerberos config and the backend keytab
 * file must exist.
 */
package krb5.apigee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.apigee.flow.execution.ExecutionContext;
import com.apigee.flow.execution.ExecutionResult;
import com.apigee.flow.message.MessageContext;

import java.io.File;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.xml.bind.DatatypeConverter;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.Test;

public class CredentialMediationTest {

	@Test
	public void forwardsAliceDelegatedCredentialToTheBackend() throws Exception {
		MessageContext messageContext = new MessageContext();
		messageContext.setVariable("request.header.Authorization", "Negotiate " + Example.aliceToken());
		ExecutionResult result = new CredentialMediation(Example.properties()).execute(messageContext, new ExecutionContext());
		assertSame(ExecutionResult.SUCCESS, result);
		// The callout exposes the incoming client principal as a plain string in incomingSubject.
		assertEquals("alice@EXAMPLE.COM", messageContext.getVariable("incomingSubject"));
		String newToken = (String) messageContext.getVariable("newToken");
		// The rewritten header and the newToken variable must carry the same Base64 token.
		assertEquals("Negotiate " + newToken, messageContext.getVariable("request.header.Authorization"));

		Subject backendSubject = new Subject();
		// The Subject holds only the backend keytab, so the acceptor below can get its key from
		// nowhere else.
		backendSubject.getPrivateCredentials().add(KeyTab.getInstance(
				new KerberosPrincipal("backend/localhost@EXAMPLE.COM"), new File("target/kdc/backend.keytab")));
		String source = Subject.doAs(backendSubject, (PrivilegedExceptionAction<String>) () -> {
			// A null credential makes the acceptor use default credentials, which under doAs come
			// from backendSubject's keytab.
			GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
			byte[] token = DatatypeConverter.parseBase64Binary(newToken);
			// Any reply token is discarded; only the initiator's name is read afterwards.
			context.acceptSecContext(token, 0, token.length);
			return context.getSrcName().toString();
		});
		// The token was issued for alice, not for the callout's own identity.
		assertEquals("alice@EXAMPLE.COM", source);
	}

	@Test
	public void refusesAMissingOrNonNegotiateHeader() {
		// Null covers an absent header; the Basic value covers a header with the wrong scheme.
		for (String header : new String[] { null, "Basic YWxpY2U=" }) {
			MessageContext messageContext = new MessageContext();
			messageContext.setVariable("request.header.Authorization", header);
			try {
				new CredentialMediation(Example.properties()).execute(messageContext, new ExecutionContext());
				fail("accepted " + header);
			} catch (RuntimeException expected) {
				// After the refusal the header must be unchanged, and for the null case still
				// null.
				assertEquals(header, messageContext.getVariable("request.header.Authorization"));
			}
		}
	}
}
