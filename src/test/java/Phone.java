/*
 * Runs the SurveyApp2 MIDlet in a headless MicroEmulator inside this JVM and drives it the way a
 * user would, with each Phone getting its own home folder under target/phones. The static helpers
 * point the JVM's http.proxyHost and http.proxyPort at one of three targets: a survey server
 * process started once per JVM, a port with no listener, or a silent socket that the test
 * controls. A test builds a Phone, puts files such as the forms file into recordings or photos,
 * and only then calls start, which sets user.home and waits for a new MIDlet. After that, screen,
 * press, choose, type and pick act on the current Displayable, and stop ends the MIDlet.
 */
import static org.junit.Assert.fail;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** SurveyApp2 in MicroEmulator (headless, in this JVM) on a fresh phone folder, used as a person uses it. */
class Phone {
    /**
     * Relative to the working directory: the server process writes one folder per post here, and
     * submission searches it.
     */
    static final Path SUBMISSIONS = Path.of("target/submissions");
    /**
     * Stays 0 until serverUp has launched the server, so it also marks that launch as done for
     * every Phone in this JVM.
     */
    static int serverPort;
    /**
     * Appended to the process id so that each Phone in one JVM gets its own home, for example
     * 4211-0 and then 4211-1.
     */
    static int count;

    /**
     * Absolute, because start hands it to the emulator as user.home.
     */
    final Path home = Path.of("target/phones/" + ProcessHandle.current().pid() + "-" + count++).toAbsolutePath();
    /**
     * The tests find the phone's own files in this folder: the forms file fif, formsTally and the
     * saved *.data surveys.
     */
    final Path recordings = home.resolve(".microemulator/filesystem/c:/predefgallery/predefrecordings");
    /**
     * SurveyTest puts house.jpg here before start, and the form then offers it as a photo choice.
     */
    final Path photos = home.resolve(".microemulator/filesystem/c:/predefgallery/predefphotos");
    /**
     * Stays null until start finds the new MIDlet; stop treats null as nothing to end.
     */
    SurveyApp2 midlet;

    /** The survey server stand-in, started once for the tests of this JVM, as the README starts it. */
    static synchronized void serverUp(boolean up) throws Exception {
        // Only the first call starts the server; later calls just move the proxy, and synchronized
        // keeps two callers from starting two servers.
        if (serverPort == 0) {
            serverPort = freePort();
            // Launches the server in Java's source-file mode with the port, the forms file and the
            // submissions folder as its arguments, and sends its output to a log.
            Process server = new ProcessBuilder("java", "stubs/SurveyServer.java", "" + serverPort, "stubs/fif.xml",
                    SUBMISSIONS.toString()).redirectErrorStream(true).redirectOutput(new File("target/survey-server.log")).start();
            // Kills the server process when this JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Tries to connect every 100 ms until the server accepts; after 30 s the last connect
            // exception is thrown.
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
                try (Socket s = new Socket("127.0.0.1", serverPort)) { break; } catch (Exception e) {
                    if (System.currentTimeMillis() > end) throw e;
                }
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With up false the proxy goes to a port that freePort has just released, so with nothing
        // listening there the phone's requests fail.
        System.setProperty("http.proxyPort", "" + (up ? serverPort : freePort()));
    }

    /** A server that takes the phone's requests and answers none: the test closes each when it likes. */
    static ServerSocket silentServer() throws Exception {
        ServerSocket server = new ServerSocket(0);
        // accept throws SocketTimeoutException after 10 s instead of blocking forever when the
        // phone never connects.
        server.setSoTimeout(10000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The phone's request then stays unanswered until the test closes the accepted socket.
        System.setProperty("http.proxyPort", "" + server.getLocalPort());
        return server;
    }

    static int freePort() throws Exception {
        // The socket is closed at once, so the port is unbound when returned, though another
        // process could take it.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    Phone() throws Exception {
        // Creating these before start lets withForms and the tests write into them ahead of the
        // emulator.
        Files.createDirectories(recordings);
        Files.createDirectories(photos);
    }

    /** The submission folder that the stand-in made for the survey holding this answer. */
    static Path submission(String answer) throws Exception {
        // Returns the first folder whose answers.txt contains this exact line. Tests make the
        // answer unique with nanoTime or the home name, because every test in the JVM posts to the
        // same folder.
        try (var folders = Files.list(SUBMISSIONS)) {
            for (Path f : (Iterable<Path>) folders::iterator) {
                if (Files.readAllLines(f.resolve("answers.txt")).contains(answer)) return f;
            }
        }
        throw new AssertionError("no submission with " + answer);
    }

    /** The surveys stored on the phone (*.data in recordings). */
    java.util.List<Path> stored() throws Exception {
        try (var files = Files.list(recordings)) {
            return files.filter(f -> f.toString().endsWith(".data")).collect(java.util.stream.Collectors.toList());
        }
    }

    Phone withForms() throws Exception {
        // Files.copy throws if fif already exists, so call this at most once, and never after
        // writing fif yourself.
        Files.copy(Path.of("stubs/fif.xml"), recordings.resolve("fif"));
        return this;
    }

    Phone start() throws Exception {
        // user.home is JVM-wide, so the emulator's file system lands under the home of whichever
        // Phone started last.
        System.setProperty("user.home", home.toString());
        // the phone window's launcher loads font metrics before the MIDlet starts: do the same here
        new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(new Font("SansSerif", Font.PLAIN, 12));
        // Remembered so that the loop below does not mistake the previous test's MIDlet for this
        // one.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The instanceof SurveyApp2 check below can only match if the MIDlet's class comes from
        // the test's own class loader.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "SurveyApp2", "--propertiesjad", "target/SurveyApp2.jad"});
        // Polls every 50 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; midlet == null; Thread.sleep(50)) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof SurveyApp2 && m != before) midlet = (SurveyApp2) m;
            if (System.currentTimeMillis() > end) fail("the MIDlet did not start");
        }
        return this;
    }

    /** Ends the MIDlet, as its Exit does, and waits for the phone's launcher. */
    void stop() throws Exception {
        // Returns quietly when start never found a MIDlet or the test has already exited it, so
        // @After can always call this.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) return;
        midlet.exitMIDlet();
        // Done once the bridge no longer reports this MIDlet as current.
        for (long end = System.currentTimeMillis() + 10000; MIDletBridge.getCurrentMIDlet() == midlet; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("the MIDlet did not end");
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for the screen with this title, as a person waits for it to show. */
    Displayable screen(String title) throws Exception {
        // Polls every 50 ms for an exact title match; after 10 s the failure message shows the
        // title and text of the current screen.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) return d;
            if (System.currentTimeMillis() > end) fail("no screen \"" + title + "\", but " + (d == null ? null : d.getTitle() + ": " + text(d)));
        }
    }

    /** What the screen shows: a Form's items, an Alert's text, a List's entries. */
    static String text(Displayable d) {
        StringBuilder b = new StringBuilder();
        // An Alert gives only its string. List entries are joined by "|". Form items are run
        // together: StringItem text as it stands, a TextField in brackets, ChoiceGroup entries
        // split by "/" inside parentheses, for example "Sex\n(Male/Female)". Other items, and
        // other screen types, add nothing.
        if (d instanceof Alert) return ((Alert) d).getString();
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) b.append(i > 0 ? "|" : "").append(((List) d).getString(i));
        }
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                if (item instanceof StringItem) b.append(((StringItem) item).getText());
                if (item instanceof TextField) b.append("[").append(((TextField) item).getString()).append("]");
                if (item instanceof ChoiceGroup) {
                    ChoiceGroup c = (ChoiceGroup) item;
                    b.append("(");
                    for (int j = 0; j < c.size(); j++) b.append(j > 0 ? "/" : "").append(c.getString(j));
                    b.append(")");
                }
            }
        }
        return b.toString();
    }

    /** Presses the command with this label on the current screen. */
    void press(String label) throws Exception {
        Displayable d = current();
        // The lcdui API has no public getter for a screen's commands or its listener, so both are
        // read through MicroEmulator's Displayable by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // Calls the listener straight from the test thread, and only for the first command
                // with this label.
                listener(d).commandAction((Command) c, d);
                return;
            }
        }
        fail("no command \"" + label + "\" on " + d.getTitle());
    }

    /** Chooses this entry of the current list. */
    void choose(String entry) throws Exception {
        // Throws ClassCastException when the current screen is not a List.
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Selecting first means the listener sees this entry as selected when it handles
                // SELECT_COMMAND.
                list.setSelectedIndex(i, true);
                listener(list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry \"" + entry + "\" in " + text(list));
    }

    static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    /** The input that follows the field's title on the form. */
    static Item field(Form form, String title) {
        // Stops one short of the end because the input is the item after the title. The title must
        // match the StringItem text exactly, with its newline, for example "Members\n".
        for (int i = 0; i < form.size() - 1; i++) {
            if (form.get(i) instanceof StringItem && (title + "\n").equals(((StringItem) form.get(i)).getText())) return form.get(i + 1);
        }
        throw new AssertionError("no field " + title);
    }

    static void type(Form form, String title, String text) {
        ((TextField) field(form, title)).setString(text);
    }

    static void pick(Form form, String title, String entry) {
        // Every entry with this label gets selected; an unknown label changes nothing and raises
        // no error.
        ChoiceGroup c = (ChoiceGroup) field(form, title);
        for (int i = 0; i < c.size(); i++) {
            if (c.getString(i).equals(entry)) c.setSelectedIndex(i, true);
        }
    }
}
