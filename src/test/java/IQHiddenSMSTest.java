/*
 * Starts the IQHiddenSMS MIDlet headless before each test, with standard output captured, because
 * the SMS connection reports each delivered message by printing it. Each test drives the app by
 * calling its commandAction or itemStateChanged directly. It then checks the current screen, the
 * form items, the alert text, the printed lines and the send count kept in record store "IQ03RG".
 * After any step that changes the display, settle() must run before the screen is read, since
 * MicroEmulator applies setCurrent on its own event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the MIDlet as MicroEmulator hosts it (headless, record stores in memory), unregistered.
public class IQHiddenSMSTest {
    /**
     * Kept so restoreOut can hand the real stream back after each test.
     */
    private final PrintStream stdout = System.out;
    /**
     * Collects everything printed during one test; count and waitForOutput search it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private IQHiddenSMS app;

    @Before
    public void start() throws Exception {
        // Redirects before the emulator starts so every later print lands in the buffer, encoded
        // as UTF-8 to match how count decodes it.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        Headless.main(new String[] {"--appclassloader", "system", "IQHiddenSMS"});
        app = (IQHiddenSMS) MIDletBridge.getCurrentMIDlet();
        settle();
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    @Test
    public void startShowsMainFormWithOnePhoneFieldAndUnlockCommand() throws Exception {
        assertSame(app.mainForm, app.display.getCurrent());
        assertEquals(2, app.mainForm.size());
        assertEquals("Número de teléfono 1", app.mainForm.get(0).getLabel());
        assertSame(app.messageField, app.mainForm.get(1));
        // getCommands is not public on Displayable, so reflection is the only way to see which
        // commands the form holds.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertTrue(((Vector) commands.invoke(app.mainForm)).contains(app.unlockCommand));
    }

    @Test
    public void numberOfRecipientsGivesNumberedFieldsOrAnAlert() throws Exception {
        // Asking for 3 recipients gives 3 phone fields plus the message field, so 4 items; labels
        // count from 1, so item 2 reads "Número de teléfono 3".
        app.commandAction(app.beneficiariesCommand, app.mainForm);
        settle();
        app.countField.setString("3");
        app.commandAction(app.okCommand, app.beneficiariesForm);
        settle();
        assertSame(app.mainForm, app.display.getCurrent());
        assertEquals(4, app.mainForm.size());
        assertEquals("Número de teléfono 3", app.mainForm.get(2).getLabel());

        // Both an out-of-range count and an empty one must raise the alert and leave the 4 items
        // from the step above.
        for (String wrong : new String[] {"25", ""}) {
            app.commandAction(app.beneficiariesCommand, app.mainForm);
            settle();
            app.countField.setString(wrong);
            app.commandAction(app.okCommand, app.beneficiariesForm);
            assertEquals("Número incorrecto de beneficiarios", alertText());
            assertEquals(4, app.mainForm.size());
        }
    }

    @Test
    public void sendDeliversOneMessageToEachNumberAndCountsThem() throws Exception {
        fill("Hola", new String[] {"+34600111222", "5551234"});
        app.commandAction(app.sendCommand, app.mainForm);
        // Each wait is independent, so the order in which the two numbers are sent does not
        // matter.
        waitForOutput("SMS to 5551234: Hola");
        waitForOutput("SMS to +34600111222: Hola");
        assertEquals("2", storedCount());
    }

    @Test
    public void demoLimitOpensUnlockScreenAndSendsNothing() throws Exception {
        fill("Hola", new String[] {"111", "222", "333"});
        app.commandAction(app.sendCommand, app.mainForm);
        // The first send uses up the demo allowance of 3 messages; the second is refused.
        waitForOutput("SMS to 333: Hola");
        app.commandAction(app.sendCommand, app.mainForm);
        assertTrue(alertText().startsWith("Esta versión demo"));
        assertTrue(app.unlockForm != null);
        // Still 3 announcements after two sends, so the refused send announced no recipient.
        assertEquals(3, count("Trimit catre:"));
        assertEquals("3", storedCount());
    }

    @Test
    public void resetEmptiesNumbersAndMessage() throws Exception {
        fill("Hola", new String[] {"5551234"});
        app.commandAction(app.resetCommand, app.mainForm);
        assertEquals("", phone(0).getString());
        assertEquals("", app.messageField.getString());
    }

    @Test
    public void typingInMessageShowsItsLength() {
        // setString does not call the item listener, so the test calls itemStateChanged itself;
        // "Hola!" has 5 characters.
        app.messageField.setString("Hola!");
        app.itemStateChanged(app.messageField);
        assertEquals("Mensaje (5)", app.messageField.getLabel());
    }

    @Test
    public void wrongCodeLeavesAppUnregisteredAndSalidaReturnsToMainForm() throws Exception {
        app.commandAction(app.unlockCommand, app.mainForm);
        settle();
        UnlockForm unlock = app.unlockForm;
        assertSame(unlock, app.display.getCurrent());
        TextField code = (TextField) unlock.get(2);
        code.setString("123");
        // Commands on UnlockForm are private fields, read through command().
        unlock.commandAction(command(unlock, "resetCommand"), unlock);
        assertEquals("", code.getString());

        code.setString("123");
        unlock.commandAction(command(unlock, "unlockCommand"), unlock);
        assertTrue(alertText().startsWith("Datos incorrectos"));
        assertFalse(app.registered);
        assertFalse(License.isRegistered());

        unlock.commandAction(command(unlock, "exitCommand"), unlock);
        settle();
        assertSame(app.mainForm, app.display.getCurrent());
    }

    @Test
    public void salidaEndsTheMidlet() throws Exception {
        app.commandAction(app.exitCommand, app.mainForm);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void emptyFieldStopsSendingWithAlert() throws Exception {
        // Only one announcement is printed before the empty field stops the run, so fields are
        // checked one recipient at a time, not all before sending.
        fill("Hola", new String[] {"", "5551234"});
        app.commandAction(app.sendCommand, app.mainForm);
        assertTrue(alertText().startsWith("Por favor, introduzca datos válidos"));
        assertEquals(1, count("Trimit catre:"));
    }

    @Test
    public void malformedNumberEndsInFailureAlert() throws Exception {
        // "12*34" fails the connection's number pattern, so opening it throws and no "SMS to" line
        // is printed.
        fill("Hola", new String[] {"12*34"});
        app.commandAction(app.sendCommand, app.mainForm);
        // The failure alert appears apart from this call, so the test polls for it for up to 5
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(app.display.getCurrent() instanceof Alert) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(alertText().startsWith("Die Mitteilung nicht gesendet!"));
        assertEquals(0, count("SMS to"));
    }

    @Test
    public void recordStoreGivesMinusOneUntilSavedAndKeepsValuesAcrossReopen() throws Exception {
        RmsStore store = new RmsStore();
        store.open("TEST", 2);
        // A fresh store holds "-1" in each of its 2 records.
        assertEquals("[-1, -1]", store.read().toString());
        Vector v = new Vector();
        v.addElement("7");
        v.addElement("x");
        store.write(v);
        store.close();
        store = new RmsStore();
        // Reopening finds 2 records already there, so open adds none and the written values
        // survive.
        store.open("TEST", 2);
        assertEquals("[7, x]", store.read().toString());
        store.close();
    }

    @Test
    public void licenseKeepsItsPublicKeyAcrossReload() throws Exception {
        String key = License.getPublicKey();
        Field publicKey = License.class.getDeclaredField("publicKey");
        publicKey.setAccessible(true);
        // Forces the static key field to -1; getPublicKey must still return the key read before.
        publicKey.setInt(null, -1);
        assertFalse(License.isRegistered());
        assertEquals(key, License.getPublicKey());
    }

    private void fill(String message, String[] numbers) throws Exception {
        app.commandAction(app.beneficiariesCommand, app.mainForm);
        settle();
        // The count dialog must run first so that recipients holds exactly numbers.length fields.
        app.countField.setString(String.valueOf(numbers.length));
        app.commandAction(app.okCommand, app.beneficiariesForm);
        for (int i = 0; i < numbers.length; i++) {
            phone(i).setString(numbers[i]);
        }
        app.messageField.setString(message);
        settle();
    }

    private TextField phone(int i) {
        // recipients holds the phone TextFields in form order.
        return (TextField) app.recipients.elementAt(i);
    }

    private static Command command(UnlockForm form, String name) throws Exception {
        Field field = UnlockForm.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command) field.get(form);
    }

    // Waits until MicroEmulator has shown what the app set current, then reads the alert on screen.
    private String alertText() throws Exception {
        settle();
        return ((Alert) app.display.getCurrent()).getString();
    }

    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs only after the display events already queued, so the latch releasing
        // means earlier screen changes are done; a 5-second stall fails the test.
        app.display.callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private String storedCount() throws Exception {
        RmsStore store = new RmsStore();
        // Opening with n=1 adds a "-1" record only if the store is empty, so it reads the app's
        // count without overwriting it.
        store.open("IQ03RG", 1);
        String count = store.read().elementAt(0).toString();
        store.close();
        return count;
    }

    private int count(String text) throws Exception {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of matches:
        // "aXbX" split on "X" gives 3 pieces, so 2 matches. quote makes "+" or "*" in numbers
        // match literally.
        return out.toString("UTF-8").split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private void waitForOutput(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 seconds.
        while (count(text) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Requires exactly one match, so a message sent twice fails as well.
        assertEquals(text, 1, count(text));
    }
}
