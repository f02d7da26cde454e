import org.cynevel.mail.MailSender;

//----- Sends one HTML mail with To, Cc and one attachment: SendMail host port to cc -----
public class SendMail {

	public static void main(String[] args) throws Exception {

		// Needs four arguments (host, port, To, Cc); fewer throws before any mail is sent.
		MailSender sender = new MailSender("me@localhost", "me", "secret", true, true, args[0], args[1], true);

		sender.SendAMail(args[2], args[3], null, "Hello from MailSender",
				"<h1>Hello</h1><p>Sent by MailSender.</p>", true,
				new String[] {"notes.txt"}, new byte[][] {"Some notes.".getBytes()}, new String[] {"text/plain"});
	}
}
