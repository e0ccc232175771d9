/*
 * Shows the registration screen: the public key from License, a field for the purchased key, and
 * reset, unlock and exit commands. Unlock passes the typed key to License.register and then
 * rechecks License.isRegistered. On success it marks the owner registered and returns to the main
 * form with a thank-you alert. On failure it shows an alert over this form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class UnlockForm extends Form implements CommandListener {

    private Command resetCommand;
    private Command unlockCommand;
    private Command exitCommand;
    private TextField publicKeyField;
    private TextField personKeyField;
    public IQHiddenSMS owner;

    public UnlockForm(String title, IQHiddenSMS owner) {
        super(title);
        this.owner = owner;
        this.resetCommand = new Command("Restablecer", Command.OK, 2);
        this.unlockCommand = new Command("Desbloquear", Command.OK, 1);
        this.exitCommand = new Command("Salida", Command.OK, 3);
        // getPublicKey creates and saves a key first when none has been loaded yet.
        this.publicKeyField = new TextField("Llave pública:", License.getPublicKey(), 10, TextField.ANY);
        this.personKeyField = new TextField("Llave persona:", "", 10, TextField.DECIMAL);

        addCommand(this.resetCommand);
        addCommand(this.unlockCommand);
        addCommand(this.exitCommand);

        append("www.register-here.example");
        append(this.publicKeyField);
        append(this.personKeyField);
        setCommandListener(this);
        // Marks the owner as showing a secondary form.
        this.owner.state = 2;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.resetCommand) {
            // Restores the shown public key and clears the entered key.
            this.publicKeyField.setString(License.getPublicKey());
            this.personKeyField.setString("");
        } else if (command == this.exitCommand) {
            System.out.println("AICI");
            this.owner.showMainForm();
        } else if (command == this.unlockCommand) {
            License.register(this.personKeyField.getString());
            // isRegistered reloads the record from the store, so success depends on register
            // having saved the new state.
            if (License.isRegistered()) {
                this.owner.registered = true;
                showResult("Gracias por el registro de esta aplicación! Esperamos que te guste!", true);
            } else {
                showResult("Datos incorrectos, por favor vaya a www.register-here.example y compre el código de registro!", false);                
            }
        }
    }

    /**
     * When backToForm is true the owner shows the text in its own alert over the main form; the
     * alert built here is used only for a failed attempt.
     */
    private void showResult(String text, boolean backToForm) {                      // Se muestra el resultado de consecuencia de registro del programa
        Alert alert = new Alert("IQ Hidden SMS", text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);                                            //alerta sin tiempo límite
                
        if (backToForm) {
            this.owner.showMainForm(text);                                            //si registro correcto, continuar a la ventana principal
        } else {
            this.owner.display.setCurrent(alert, this);                               //si registro incorrecto, continuar en la misma ventana
        }
    }
}
