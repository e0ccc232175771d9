/*
 * Runs the main screen of a MIDlet that collects from 1 to 20 phone numbers and one message text,
 * then hands each number and message pair to an SmsSender that runs on its own thread. A count of
 * sent messages is kept in a record store and reloaded at start. While License reports no
 * registration, sending is allowed only while that count is below 3; otherwise the unlock screen
 * is shown. The state field tells commandAction whether the main form (1) or a secondary form (2)
 * is active. UnlockForm calls back into showMainForm once registration is done.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class IQHiddenSMS extends MIDlet implements CommandListener, ItemStateListener {
    public Form mainForm = new Form("IQ Hidden SMS");
    public Form beneficiariesForm;
    public UnlockForm unlockForm;
    public RmsStore store;
    /**
     * Holds one PHONENUMBER TextField per recipient, and setRecipientCount keeps its size equal to
     * recipientCount. Fields are reused, so numbers already typed survive a change of count.
     */
    public Vector recipients = new Vector();
    public TextField messageField = new TextField("Mensaje", "", 1000, TextField.ANY);
    public Command exitCommand = new Command("Salida", Command.OK, 7);
    public Command sendCommand = new Command("Envia", Command.SCREEN, 4);
    public Command resetCommand = new Command("Restablecer", Command.BACK, 8);
    public Command unlockCommand = new Command("Desbloquear", Command.CANCEL, 8);
    public TextField countField;
    public TextField recipientField;
    public Command beneficiariesCommand = new Command("Número de beneficiarios", Command.SCREEN, 8);
    public Command okCommand = new Command("OK", Command.SCREEN, 4);
    public Display display = Display.getDisplay(this);
    /**
     * Starts at 0 so that the call setRecipientCount(1) in startApp sees a difference and builds
     * the first field.
     */
    public int recipientCount = 0;
    /**
     * Is 1 while the main form is active and 2 after showBeneficiariesForm or the UnlockForm
     * constructor; the exit command reads it.
     */
    public int state = 1;
    /**
     * Loaded from the record store at start and saved after each send; the trial check compares it
     * with 3.
     */
    public int sentCount = 0;
    public boolean registered;
    /**
     * Set by sendMessage when a number or the message is empty, so the send loop ends at its next
     * pass.
     */
    public boolean stopSending = false;

    public void startApp() {
        mainForm.setItemStateListener(this);
        mainForm.addCommand(exitCommand);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(resetCommand);
        mainForm.addCommand(beneficiariesCommand);
        
        loadSentCount();
        // Reads the license record. The unlock command is added only when this is false, and
        // showMainForm(String) removes it after a later registration.
        registered = License.isRegistered();
        if (!registered) {
            mainForm.addCommand(unlockCommand);
        }
        // Builds the first phone field, sets the command listener and shows the main form.
        setRecipientCount(1);
    }

    /**
     * Takes the first element of the vector read from the store. "-1" means no count was saved yet
     * and gives 0; any other value is parsed as a decimal integer. The store is closed and
     * released after the read.
     */
    private void loadSentCount() { //cargar el número de mensajes enviados
        Vector v = null;
        try {
            store = new RmsStore();
            store.open("IQ03RG", 1);
            v = store.read();
        } catch (Exception e) {
            System.out.println("Error RMS " + e);
        }
        String s = v.elementAt(0).toString();
        System.out.println("SENT MESSAGES" + s);
        if (s.equals("-1")) {
            sentCount = 0;
        } else {
            sentCount = Integer.parseInt(s);
        }
        store.close();
        store = null;
    }

    /**
     * Writes a single-element vector holding the decimal count, using the same store name and
     * version as loadSentCount, so a saved "2" is read back as 2.
     */
    private void saveSentCount() { //guarda el número de mensajes enviados, restricción de la versión de prueba (3 mensajes)
        Vector v = new Vector();
        v.addElement(String.valueOf(sentCount));
        try {
            store = new RmsStore();
            store.open("IQ03RG", 1);
            store.write(v);
        } catch (Exception e) {
            System.out.println("Error RMS " + e);
        }
        store.close();
        store = null;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            // When state is not 1, exit applies the typed recipient count instead of quitting.
            if (this.state == 1) {
                exitApp();
            } else {
                applyRecipientCount();
            }
        } else if (command == this.resetCommand) {
            resetFields();
        } else if (command == this.sendCommand) {
            stopSending = false;
            // Reduces to registered or sentCount below 3. For example, an unregistered user with a
            // count of 2 may send, and with 3 gets the alert and the unlock form.
            if (((!registered) && (sentCount < 3)) || registered) {
                // Walks the recipients in order, incrementing and saving the count after each one.
                for (int i = 0; i < recipientCount; i++) {
                    if (stopSending) {
                        break;
                    }
                    sendMessage(((TextField) recipients.elementAt(i)).getString(), messageField.getString());
                    sentCount++;
                    saveSentCount();
                    System.out.println("Trimit catre:"+ ((TextField) recipients.elementAt(i)).getString());
                }
            } else {
                String alertText = "Esta versión demo de la aplicación te permite enviar 3 mensajes. Para quitar esta restricción , por favor visite www.register-here.example y compre el código de registro. ";
                showUnlockForm(alertText);
            }
        } else if (command == this.beneficiariesCommand) {
            showBeneficiariesForm();
        } else if (command == this.okCommand) {
            applyRecipientCount();
        } else if (command == this.unlockCommand) {
            showUnlockForm();
        }
    }

    /**
     * Rebuilds the form on each call, prefilled with the current count in a two-digit numeric
     * field. Setting state to 2 makes both OK and exit route to applyRecipientCount.
     */
    private void showBeneficiariesForm() {
        this.beneficiariesForm = new Form("IQ Hidden SMS");
        this.countField = new TextField("Número de beneficiarios 1-20:", String.valueOf(this.recipientCount), 2, TextField.NUMERIC);
        this.beneficiariesForm.append(countField);
        this.beneficiariesForm.addCommand(this.okCommand);
        this.beneficiariesForm.setCommandListener(this);
        this.display.setCurrent(this.beneficiariesForm);
        this.state = 2;
    }

    private void setRecipientCount(int recipientCount) {
        mainForm.setCommandListener(this);
        this.state = 1;

        // Counts outside 1 to 20 only show an alert over the main form and leave the fields
        // unchanged.
        if ((recipientCount >= 1) && (recipientCount <= 20)) {
            if (recipientCount != this.recipientCount) {
                // Grows or shrinks the vector at its end: going from 3 to 5 adds two empty fields,
                // and going from 5 to 2 removes the last three.
                if (recipientCount > this.recipientCount) {
                    for (int i = 0; i < recipientCount - this.recipientCount; i++) {                        
                        recipientField = new TextField("Número de teléfono", null, 1000, TextField.PHONENUMBER);
                        this.recipients.addElement(recipientField);
                    }
                } else {
                    for (int i = 0; i < this.recipientCount - recipientCount; i++) {
                        this.recipients.removeElementAt(this.recipients.size() - 1);
                    }
                }
                this.recipientCount = recipientCount;
                // The form is emptied and refilled so that the labels "Número de teléfono 1" to
                // "n" follow the positions, with the message field always last.
                this.mainForm.deleteAll();
                for (int i = 0; i < this.recipientCount; i++) {
                    ((TextField) this.recipients.elementAt(i)).setLabel("Número de teléfono " + (i + 1));
                    this.mainForm.append((TextField) recipients.elementAt(i));
                }
                this.mainForm.append(messageField);
            }
            // Also runs when the count is unchanged, so a valid count always brings the main form
            // back.
            this.display.setCurrent(mainForm);
            
        } else {
            showAlert("Número incorrecto de beneficiarios");
        }
    }

    /**
     * An empty or non-numeric entry becomes 0, which fails the range check in setRecipientCount
     * and shows the alert.
     */
    private void applyRecipientCount() {
        try {
            setRecipientCount(Integer.parseInt(countField.getString()));
        } catch (NumberFormatException e) {                                         // campo vacío o sin número: número incorrecto
            setRecipientCount(0);
        }
    }

    private void exitApp() {                                                        //Final del programa: se liberan las variables
        System.out.println("ExitApp");
        mainForm = null;
        recipients = null;
        messageField = null;
        exitCommand = null;
        sendCommand = null;
        resetCommand = null;
        beneficiariesCommand = null;
        display = null;
        destroyApp(false);
        notifyDestroyed();
    }

    private void resetFields() {                                                    //Se vacían los campos de teléfono y el mensaje
        for (int i = 0; i < this.recipientCount; i++) {
            ((TextField) this.recipients.elementAt(i)).setString("");
        }
        this.messageField.setString("");
    }

    private void sendMessage(String address, String message) {                      // Se verifica disponibilidad de la dirección y del mensaje
        // When both strings are non-empty, the send is handed to a new SmsSender; otherwise an
        // alert is shown and the loop in commandAction is stopped.
        if ((!address.equals("")) && (!message.equals(""))) {
            SmsSender smsSender = new SmsSender(this, address, message);
            smsSender.startThread();
        } else {
            showAlert("Por favor, introduzca datos válidos: número de teléfono(s) no vacío y el mensaje!");
            stopSending = true;
        }
    }

    public void pauseApp() {                                                        // Método necesario para MIDP2.0
    }

    public void destroyApp(boolean unconditional) {                                 // Método necesario para MIDP2.0

    }

    public void showAlert(String text) {                                            // Se muestra un mensaje de alerta
        Alert alert = new Alert("IQ Hidden SMS");
        alert.setString(text);
        // A FOREVER timeout waits for the user, and dismissing the alert returns to mainForm.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, mainForm);
    }

    /**
     * Called after a successful registration: the unlock command is dropped from the main form,
     * and the text is shown in an alert over it.
     */
    public void showMainForm(String text) {                                         // Se muestra la ventana principal del programa
        showMainForm();
        if (registered) {                                                           //si licencia activa, esconder el comando de registro
            mainForm.removeCommand(unlockCommand);
        }
        Alert alert = new Alert("IQ Hidden SMS");
        alert.setString(text);
        alert.setTimeout(Alert.FOREVER);                                            //alerta sin tiempo límite
        showMainForm();
        display.setCurrent(alert, mainForm);
    }

    public void showMainForm() {                                                    // Se muestra la ventana principal del programa
        mainForm.setCommandListener(this);
        // State is reset to 1 only when switching from another screen. Clearing unlockForm means
        // the next unlock request builds a fresh form.
        if (display.getCurrent() != mainForm) {
            display.setCurrent(this.mainForm);
            state = 1;
        }
        unlockForm = null;
    }

    public void showUnlockForm(String text) {                                       // Se muestra ventana con pedido de registro del programa con comentario especial
        Alert alert = new Alert("IQ Hidden SMS");
        alert.setString(text);
        alert.setTimeout(Alert.FOREVER);                                            //alerta sin tiempo límite
        // The UnlockForm constructor sets itself as its own listener and sets state to 2.
        unlockForm = new UnlockForm("Desbloquear", this);
        display.setCurrent(alert, unlockForm);
    }

    public void showUnlockForm() {                                                  // Se muestra ventana con pedido de registro del programa
        unlockForm = new UnlockForm("Desbloquear", this);
        unlockForm.setCommandListener(unlockForm);
        display.setCurrent(this.unlockForm);
    }

    public void itemStateChanged(Item item) {
        if (item == messageField) {
            // Keeps a live character count in the label, for example "Mensaje (12)" after twelve
            // characters.
            messageField.setLabel("Mensaje (" + messageField.getString().length() + ")");
        }
    }
}
