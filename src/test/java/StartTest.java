/*
 * Tests start-up and the fixed list entries. A missing fif is downloaded at start, and "Get New
 * Surveys" downloads it again and rebuilds the list. An existing fif builds the list without
 * network, and "Show Tally" reads formsTally. The failure tests either point the proxy at a dead
 * port with serverUp(false), or use silentServer, wait for the busy screen, then accept the
 * request and close it unanswered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starting the app, its form list, and the list's own entries. */
public class StartTest {
    static final String LIST = "Select a form to complete";
    /**
     * The two form names come from stubs/fif.xml; the four entries after them are always added.
     */
    static final String ENTRIES = "Household|Water point|Get New Surveys|Send Saved Surveys|Show Tally";
    /**
     * A one-form file, so the list before the download reads "Old|Get New Surveys|Send Saved
     * Surveys|Show Tally".
     */
    static final String OLD_FORMS = "<Forms>\n<Form>\n<FormName>Old</FormName>\n<FormIdentifier>1</FormIdentifier>\n"
            + "<Field><Title>A</Title><Type>Data</Type><Code>a</Code></Field>\n</Form>\n</Forms>\n";

    Phone phone;

    @After
    public void end() throws Exception {
        phone.stop();
    }

    /** The download's alert, then the list and the forms file from the server. */
    void seeTheFormsDownloaded() throws Exception {
        assertEquals("New Surveys have been successfully downloaded", Phone.text(phone.screen("Info")));
        phone.press("OK");
        assertEquals(ENTRIES, Phone.text(phone.screen(LIST)));
        // Byte for byte, the downloaded forms file is stored as fif without change.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/fif.xml")), Files.readAllBytes(phone.recordings.resolve("fif")));
    }

    @Test
    public void firstStartDownloadsTheForms() throws Exception {
        Phone.serverUp(true);
        // No withForms, so fif is missing and start has to download it.
        phone = new Phone().start();
        seeTheFormsDownloaded();
    }

    @Test
    public void firstStartWithoutTheServerEndsAtNetworkUnavailable() throws Exception {
        try (ServerSocket server = Phone.silentServer()) {
            phone = new Phone().start();
            // Waiting for this screen first means the request is in flight; closing the accepted
            // connection without a reply makes it fail.
            phone.screen("Please Wait");
            server.accept().close();
        }
        phone.screen("Network Unavailable");
        phone.press("OK");
        phone.screen("NETWORK UNAVAILABLE");
        phone.press("Exit");
        // After Exit the emulator no longer reports this MIDlet as current.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // A failed download leaves no forms file behind.
        assertFalse(Files.exists(phone.recordings.resolve("fif")));
    }

    @Test
    public void theListComesFromTheFormsFileWithoutNetwork() throws Exception {
        Phone.serverUp(false);
        phone = new Phone().withForms().start();
        assertEquals(ENTRIES, Phone.text(phone.screen(LIST)));
        phone.press("Exit");
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void getNewSurveysDownloadsAndRebuildsTheList() throws Exception {
        Phone.serverUp(true);
        phone = new Phone();
        // Written before start so the first list comes from it; the later expected list differs,
        // which shows the rebuild.
        Files.writeString(phone.recordings.resolve("fif"), OLD_FORMS);
        phone.start();
        assertEquals("Old|Get New Surveys|Send Saved Surveys|Show Tally", Phone.text(phone.screen(LIST)));
        phone.choose("Get New Surveys");
        seeTheFormsDownloaded();
    }

    @Test
    public void getNewSurveysWithoutTheServerKeepsTheList() throws Exception {
        try (ServerSocket server = Phone.silentServer()) {
            phone = new Phone().withForms().start();
            phone.screen(LIST);
            phone.choose("Get New Surveys");
            phone.screen("Working...");
            server.accept().close();
        }
        assertEquals("Failed to connect to GPRS. Try again later", Phone.text(phone.screen("Network Unavailable")));
        phone.press("OK");
        assertEquals(ENTRIES, Phone.text(phone.screen(LIST)));
    }

    @Test
    public void showTallyTellsTheSubmittedCount() throws Exception {
        Phone.serverUp(false);
        phone = new Phone().withForms();
        // The tally file holds the count as plain text.
        Files.writeString(phone.recordings.resolve("formsTally"), "3");
        phone.start().screen(LIST);
        phone.choose("Show Tally");
        assertEquals("You have so far successfully submitted 3 survey(s).", Phone.text(phone.screen("Tally")));
    }

    @Test
    public void cancelClosesTheDownloadAndReturnsToTheList() throws Exception {
        try (ServerSocket server = Phone.silentServer()) {
            phone = new Phone().withForms().start();
            phone.screen(LIST);
            phone.choose("Get New Surveys");
            phone.screen("Working...");
            try (Socket request = server.accept()) {
                // If the phone never closes its side, a read here throws after 10 s instead of
                // hanging.
                request.setSoTimeout(10000);
                phone.press("Cancel");
                InputStream in = request.getInputStream();
                // Reads until end of stream, so this returns only once Cancel has made the phone
                // close its connection.
                while (in.read() != -1) { }
            }
        }
        // the list shows, maybe under the closed download's warning
        for (long end = System.currentTimeMillis() + 10000; !(phone.current() instanceof List); Thread.sleep(50)) {
            // Dismisses any Alert by calling its listener with DISMISS_COMMAND, the command a
            // user's dismiss would deliver.
            if (phone.current() instanceof Alert) Phone.listener(phone.current()).commandAction(Alert.DISMISS_COMMAND, phone.current());
            assertTrue("no list after Cancel", System.currentTimeMillis() < end);
        }
        assertEquals(ENTRIES, Phone.text(phone.screen(LIST)));
    }
}
