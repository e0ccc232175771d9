import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

//*****************************************************************************
//  DESCRIPTION 
//   Sends an SMS on its own thread and reports the result to the MIDlet.
//*****************************************************************************

public final class SmsSender implements Runnable {

	private String phoneNumber;
	private String messageText;
	private IQHiddenSMS owner;
	/**
	 * Starts true and is only ever cleared, so an instance that failed once keeps reporting
	 * failure if run again.
	 */
	private boolean sent = true;

	public SmsSender(IQHiddenSMS owner, String number, String text) {
		phoneNumber = number;
		messageText = text;
		this.owner = owner;
	}

	public final void startThread() {
		Thread t = new Thread(this);// this class implements the Runnable
		try {
			t.start();// Starting the thread
		} catch (Exception e) {
			System.out.println("Error starting thread: " + e);
		}
	}

	/*
	 * Runs on the thread started by startThread()
	 */

	public final void run() {
//this is were the SMS send runs
		MessageConnection smsconn = null;
		try {
			String connectionString = "sms://" + phoneNumber;
			smsconn = (MessageConnection) Connector
					.open(connectionString);
			// Sends a SMS
			TextMessage txtmessage = (TextMessage) smsconn
					.newMessage(MessageConnection.TEXT_MESSAGE);
			txtmessage.setPayloadText(messageText);
			// Sending can block or wait for the user's permission, which is why this runs on its
			// own thread rather than the MIDlet's.
			smsconn.send(txtmessage);

		} catch (IllegalArgumentException e) {
			// Connector.open throws this for a malformed address, such as a bad phone number.
			sent = false;
		} catch (Exception e) {
			sent = false;
		} finally {
			if (smsconn != null) {
				try {
					smsconn.close();
				} catch (Exception e) {
				}
			}
		}

		// The alert is raised from this worker thread, not the UI thread.
		if (sent) {
			owner.showAlert("Die Mitteilung wurde zum Manager SMS des Telefons geschickt.\n Empf\u00e4nger"
					+ phoneNumber);
		} else {
			owner.showAlert("Die Mitteilung nicht gesendet! Bitte, lassen Die Anwendung Mitteilungen senden.!");
		}
	}
}
