/*
 * Exercises MailSender end to end against an in-process GreenMail SMTP server that is rebuilt for
 * each test. Each test builds a sender with the shared helpers, sends, and then inspects what
 * GreenMail received. Together the tests cover plain and multipart messages, To/Cc/Bcc delivery,
 * attachment filtering, failed authentication, a Properties-based constructor and debug output.
 * The knownUser step must run before sending, since authentication only succeeds for the account
 * it registers.
 */
package org.cynevel.mail;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

//----- Sends through MailSender to a real GreenMail SMTP server on a loopback port. -----
public class MailSenderTest {

	/**
	 * Port 0 lets the server bind any free loopback port, which port() reads back at run time, so
	 * parallel or repeated runs do not collide.
	 */
	@Rule
	public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(0, "127.0.0.1", "smtp"));

	@Before
	public void knownUser() {
		// Registers the only credentials the server accepts; a sender built with any other
		// password is expected to fail authentication.
		greenMail.setUser("me@localhost", "me", "secret");
	}

	private String port() {
		return String.valueOf(greenMail.getSmtp().getPort());
	}

	private MailSender sender(String password, boolean debug) throws Exception {
		return new MailSender("me@localhost", "me", password, true, true, "127.0.0.1", port(), debug);
	}

	/**
	 * The cast assumes MailSender always sends multipart content, even for a plain text body;
	 * index i follows arrival order.
	 */
	private Multipart received(int i) throws Exception {
		return (Multipart) greenMail.getReceivedMessages()[i].getContent();
	}

	/**
	 * Reads the decoded bytes of a part, so the check does not depend on the transfer encoding
	 * chosen for attachments.
	 */
	private static byte[] bytes(BodyPart part) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.getDataHandler().writeTo(out);
		return out.toByteArray();
	}

	/**
	 * Expects exactly one stored message, with the body as the first part of the multipart
	 * content.
	 */
	private void assertPlainMail(String to, String subject, String body) throws Exception {
		MimeMessage[] all = greenMail.getReceivedMessages();
		assertEquals(1, all.length);
		assertEquals("me@localhost", all[0].getFrom()[0].toString());
		assertEquals(to, all[0].getAllRecipients()[0].toString());
		assertEquals(subject, all[0].getSubject());
		BodyPart text = received(0).getBodyPart(0);
		assertTrue(text.isMimeType("text/plain"));
		assertEquals(body, text.getContent());
	}

	@Test
	public void shortSendAMailDeliversPlainTextToOneRecipient() throws Exception {
		sender("secret", false).SendAMail("you@x.org", "Hi", "Hello there", false);
		assertPlainMail("you@x.org", "Hi", "Hello there");
	}

	@Test
	public void fullSendAMailReachesEveryListWithHtmlAndAttachments() throws Exception {
		// The To list uses ", " and the Cc list uses ","; both forms must be split into separate
		// addresses.
		sender("secret", false).SendAMail("a@x.org, b@x.org", "c@x.org,d@x.org", "e@x.org,f@x.org", "News", "<b>Hi</b>",
				true, new String[] {"a.txt", "b.bin"}, new byte[][] {"one".getBytes(), {1, 2, 3}},
				new String[] {"text/plain", "application/octet-stream"});

		// Six recipients, each expected to hold exactly one message in its own inbox; the name is
		// passed as the assertion message so a failure shows which one missed it.
		for (String name : "a b c d e f".split(" ")) {
			assertEquals(name, 1, greenMail.getManagers().getImapHostManager()
					.getInbox(greenMail.getUserManager().getUserByEmail(name + "@x.org")).getMessageCount());
		}
		Multipart parts = received(0);
		assertEquals(3, parts.getCount());
		assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
		assertEquals("<b>Hi</b>", parts.getBodyPart(0).getContent());
		assertEquals("a.txt", parts.getBodyPart(1).getFileName());
		assertTrue(parts.getBodyPart(1).isMimeType("text/plain"));
		assertArrayEquals("one".getBytes(), bytes(parts.getBodyPart(1)));
		assertEquals("b.bin", parts.getBodyPart(2).getFileName());
		assertTrue(parts.getBodyPart(2).isMimeType("application/octet-stream"));
		assertArrayEquals(new byte[] {1, 2, 3}, bytes(parts.getBodyPart(2)));
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingIsDelivered() throws Exception {
		try {
			sender("wrong", false).SendAMail("you@x.org", "Hi", "Hello", false);
			fail("sent with a wrong password");
		} catch (AuthenticationFailedException expected) {
			assertEquals(0, greenMail.getReceivedMessages().length);
		}
	}

	@Test
	public void attachmentsAreLeftOutOnUnevenArraysAndNullPartsAreSkipped() throws Exception {
		MailSender sender = sender("secret", false);
		String[] names = {"a.txt", "b.txt", null};
		byte[][] data = {null, "two".getBytes(), "three".getBytes()};
		// With 3 names, 3 data entries and 1 type, the counts differ, so only the body part is
		// expected.
		sender.SendAMail("you@x.org", null, null, "Uneven", "Body", false, names, data, new String[] {"text/plain"});
		// With all three arrays of length 3, a.txt (null data) and the third entry (null name) are
		// expected to be dropped, leaving the body plus b.txt.
		sender.SendAMail("you@x.org", null, null, "Skip", "Body", false, names, data, new String[] {"a/b", "c/d", "e/f"});

		assertEquals(1, received(0).getCount());
		Multipart skipped = received(1);
		assertEquals(2, skipped.getCount());
		assertEquals("b.txt", skipped.getBodyPart(1).getFileName());
		assertArrayEquals("two".getBytes(), bytes(skipped.getBodyPart(1)));
	}

	@Test
	public void propertiesSenderSendsFromMailFrom() throws Exception {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", "127.0.0.1");
		props.put("mail.smtp.port", port());
		props.put("mail.smtp.auth", "true");
		// No from address is passed to this constructor, so the sender is expected to come from
		// mail.from.
		props.put("mail.from", "me@localhost");
		new MailSender("me", "secret", props).SendAMail("you@x.org", "Hi", "Hello", false);
		assertPlainMail("you@x.org", "Hi", "Hello");
	}

	@Test
	public void debugFlagPrintsTheSmtpDialogue() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream caught = new ByteArrayOutputStream();
		// Autoflush makes the debug text reach the buffer at once. The finally block restores the
		// console even if sending throws.
		System.setOut(new PrintStream(caught, true));
		try {
			sender("secret", true).SendAMail("you@x.org", "Hi", "Hello", false);
		} finally {
			System.setOut(console);
		}
		assertTrue(caught.toString().contains("RCPT TO:<you@x.org>"));
	}
}
