/*
 * Sends SMTP email through JavaMail. Either constructor stores the sender address and login, then
 * builds a Session whose Authenticator supplies those credentials on demand, so construction must
 * finish before any send. The short SendAMail delegates to the full one, which builds a multipart
 * MIME message with the body as its first part, adds any attachments and hands it to
 * Transport.send.
 */
package org.cynevel.mail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class MailSender {

	private String email = null;
	private String username = null;
	private String password = null;
	private Properties props = null;
	private Session session = null;
	private Transport transport = null;
	
	public MailSender(
			String email,
			String username, 
			String password, 
			boolean auth, 
			boolean starttls, 
			String host,
			String port,
			boolean debug
			) throws NoSuchProviderException {
		
		// Session settings: host and port as given, the auth and STARTTLS switches, and server
		// identity checking always turned on.
		props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.auth", auth);
		props.put("mail.smtp.starttls.enable", starttls);
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.debug", String.valueOf(debug));
		props.put("mail.smtp.ssl.checkserveridentity", "true");
		
		this.username = username;
		this.password = password;
		this.email = email;
		
		_getSession();
	}
	
	public MailSender(
			String username, 
			String password,
			Properties props) throws NoSuchProviderException {

		this.props = props;
		this.username = username;
		this.password = password;
		// The sender address is taken from the caller's mail.from property rather than from a
		// separate argument.
		this.email = props.getProperty("mail.from");
		
		_getSession();
	}

	private void _getSession() throws NoSuchProviderException {
		
		// The Authenticator reads the stored username and password only when the provider asks for
		// a login during sending.
		session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				
				return new PasswordAuthentication(
						_getUsername(), 
						_getPassword());
			}
		});
		
		transport = session.getTransport();
	}
	
	private String _getUsername() {
		return username;
	}
	
	private String _getPassword() {
		return password;
	}

	public void setDebug(boolean debug) {
		session.setDebug(debug);
	}
	
	/**
	 * Convenience form that sends to one To list, with no Cc, Bcc or attachments.
	 */
	public void SendAMail(String recipient, String stringSubject, 
			String stringMessage, boolean htmlMessage) throws IOException, FileNotFoundException, MessagingException {

		SendAMail(recipient, null, null, stringSubject, stringMessage, htmlMessage, null, null, null);
	}

	/**
	 * Synchronized, so sends through one instance run one at a time. Each address argument is a
	 * comma-separated list parsed by InternetAddress.parse, and a null argument leaves that header
	 * out.
	 */
	public synchronized void SendAMail(String recipientsTo, 
			String recipientsCc, 
			String recipientsBcc, 
			String subjectString, 
			String messageString, 
			boolean htmlMessage,
			String[] attachmentName,
			byte[][] attachment,
			String[] attachmentType
			) throws FileNotFoundException, IOException, MessagingException {

		//----- Get a Message object and set header information. -----
		Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress(email));

		if(recipientsTo != null){
			message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(recipientsTo));
		}

		if(recipientsCc != null){
			message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(recipientsCc));
		}

		if(recipientsBcc != null){
			message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(recipientsBcc));
		}

		message.setSubject(subjectString);

		//----- create multipart object that hold message string and attachment -----
		// list of MimeBodyParts.
		Multipart multiPart = new MimeMultipart();

		//----- create the message text  -----
		MimeBodyPart messageText = new MimeBodyPart();

		String messageType = null;

		// Both body types declare UTF-8, so non-ASCII text keeps its characters.
		if(htmlMessage)
			messageType = "text/html; charset=utf-8";
		else
			messageType = "text/plain; charset=utf-8";

		//----- set messageText -----
		messageText.setContent(messageString, messageType);
		multiPart.addBodyPart(messageText);

		//----- Attachments stuff -----
		if(attachment != null 
				&& attachmentType != null 
				&& attachment.length == attachmentType.length){

			MimeBodyPart mimeAttachment = null;

			for(int i=0; i<attachment.length; i++){

				// An index whose bytes, type or name is null is skipped, and the other entries are
				// still attached.
				if(attachment[i] != null 
						& attachmentType[i] != null
						& attachmentName[i] != null){

					mimeAttachment = new MimeBodyPart();

					// The bytes are wrapped as a data source with the given MIME type, and the
					// name becomes the attachment's file name.
					ByteArrayDataSource bads = new ByteArrayDataSource(attachment[i], attachmentType[i]);
					mimeAttachment.setDataHandler(new DataHandler(bads));

					mimeAttachment.setFileName(attachmentName[i]);

					multiPart.addBodyPart(mimeAttachment);
				}
			}
		}

		//----- put the Multipart in the message -----
		message.setContent(multiPart);

		//----- send mail -----
		Transport.send(message);
	}

}
