/*
 * Tests filling in the two forms of stubs/fif.xml: how a form shows its fields, what Send posts to
 * the server, the .data file that Save or a failed send writes to recordings, what happens when
 * storage is gone, and the confirmation on Back. open sets the proxy, puts the forms and a photo
 * on a new Phone, then starts it and opens the named form. The photo must be in place before start
 * to be offered. answers reads a submission's answers.txt into a set, so the order of lines does
 * not matter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Test;

/** Filling in a survey, then sending, saving or leaving it. */
public class SurveyTest {
    /**
     * Holds each value from 0 to 255 once, so the byte comparison catches any byte the post or the
     * server changes.
     */
    static final byte[] PHOTO = new byte[256];
    static {
        for (int i = 0; i < 256; i++) PHOTO[i] = (byte) i;
    }

    Phone phone;

    Form open(String formName, boolean serverUp) throws Exception {
        Phone.serverUp(serverUp);
        phone = new Phone().withForms();
        Files.write(phone.photos.resolve("house.jpg"), PHOTO);
        phone.start().screen("Select a form to complete");
        phone.choose(formName);
        return (Form) phone.screen(formName);
    }

    @After
    public void end() throws Exception {
        phone.stop();
    }

    Set<String> answers(Path submission) throws Exception {
        return new HashSet<>(Files.readAllLines(submission.resolve("answers.txt")));
    }

    @Test
    public void aFormShowsEachOfItsFields() throws Exception {
        Form form = open("Household", true);
        // Each title ends in "\n" and is followed by its input. The photo choice lists
        // "<SelectImage>" first, then the files in photos.
        assertEquals("Name\n[]Members\n[]Sex\n(Male/Female)Fever\n(No/Yes)Assets\n(Radio/Bicycle)Photo\n(<SelectImage>/house.jpg)"
                + "\n\nYou have reached the end of your Survey, select Save or Send to finish.", Phone.text(form));
        assertEquals(TextField.NUMERIC, ((TextField) Phone.field(form, "Members")).getConstraints());
    }

    @Test
    public void sendPostsTheAnswersAndThePhoto() throws Exception {
        Form form = open("Household", true);
        // The home folder name is unique for each Phone, which makes the posted name unique as
        // well.
        String name = "Amina " + phone.home.getFileName();
        Phone.type(form, "Name", name);
        Phone.type(form, "Members", "5");
        Phone.pick(form, "Sex", "Female");
        Phone.pick(form, "Fever", "Yes");
        Phone.pick(form, "Assets", "Bicycle");
        Phone.pick(form, "Photo", "house.jpg");
        phone.press("Send");
        String shown = Phone.text(phone.screen("Success"));
        assertTrue(shown, shown.startsWith("The information you entered has been successfully sent."));
        assertTrue(shown, shown.contains("Your survey has matched a known condition.") && shown.endsWith("named malaria.jpg"));
        Path sent = Phone.submission("hh_name=" + name);
        // The picked entries are posted as the codes that follow from the forms file, for example
        // Female as sex=2. The photo goes as a file part named house_photo.
        assertEquals(Set.of("phoneId=356938035643809", "surveyId=7", "hh_name=" + name, "members=5", "sex=2", "fever=10",
                "bike_own=2"), answers(sent));
        assertArrayEquals(PHOTO, Files.readAllBytes(sent.resolve("house_photo")));
        // Sending with a photo deletes the photo from the phone.
        assertFalse(Files.exists(phone.photos.resolve("house.jpg")));
        assertEquals("1", Files.readString(phone.recordings.resolve("formsTally")));
        phone.press("Exit");
        phone.screen("Select a form to complete");
    }

    @Test
    public void untouchedChoicesSendTheirFirstEntryAndNoPhotoAndMatchNoCondition() throws Exception {
        Form form = open("Household", true);
        String name = "Baraka " + phone.home.getFileName();
        Phone.type(form, "Name", name);
        phone.press("Send");
        assertEquals("The information you entered has been successfully sent. Press Exit to Finish", Phone.text(phone.screen("Success")));
        Path sent = Phone.submission("hh_name=" + name);
        // Untouched choices post their first entry's code. Assets posts no line at all, and
        // members is posted empty.
        assertEquals(Set.of("phoneId=356938035643809", "surveyId=7", "hh_name=" + name, "members=", "sex=1", "fever=1"), answers(sent));
        // Only answers.txt is written, so no photo part was posted.
        assertEquals(Set.of(sent.resolve("answers.txt")), Set.copyOf(Files.list(sent).toList()));
        assertTrue(Files.exists(phone.photos.resolve("house.jpg")));
    }

    @Test
    public void aFailedSendSavesTheSurveyOnThePhone() throws Exception {
        Form form = open("Water point", false);
        Phone.type(form, "Source", "river");
        phone.press("Send");
        String shown = Phone.text(phone.screen("Network Error"));
        assertTrue(shown, shown.contains("Survey has been saved to phone, try sending it later"));
        assertEquals(1, phone.stored().size());
        // Stored surveys are named with eight digits, an underscore, six digits and .data.
        assertTrue(phone.stored().get(0).getFileName().toString().matches("\\d{8}_\\d{6}\\.data"));
        // The file holds the multipart body as it would be posted, with CRLF line ends.
        assertTrue(Files.readString(phone.stored().get(0)).contains("name=\"source\"\r\n\r\nriver\r\n"));
        // Nothing was submitted, so no tally file exists yet.
        assertFalse(Files.exists(phone.recordings.resolve("formsTally")));
    }

    @Test
    public void saveWritesTheSurveyToThePhone() throws Exception {
        Form form = open("Water point", false);
        Phone.type(form, "Source", "well");
        phone.press("Save");
        assertEquals("The Survey has been successfully saved. Press Exit to Finish", Phone.text(phone.screen("Success")));
        assertEquals(1, phone.stored().size());
        String body = Files.readString(phone.stored().get(0));
        assertTrue(body, body.contains("name=\"source\"\r\n\r\nwell\r\n") && body.contains("name=\"surveyId\"\r\n\r\n8\r\n"));
    }

    @Test
    public void aSurveyThatCannotBeStoredIsNotShownAsSaved() throws Exception {
        Form form = open("Water point", false);
        Phone.type(form, "Source", "lake");
        // A folder can only be deleted once it is empty, so fif goes first; afterwards the phone
        // has nowhere to store a survey.
        Files.delete(phone.recordings.resolve("fif"));
        Files.delete(phone.recordings);
        phone.press("Save");
        assertTrue(Phone.text(phone.screen("Error")).startsWith("The Survey could not be saved to the phone."));
        phone.press("Exit");
        phone.screen("Select a form to complete");
        // The list was built at start, so it still offers Water point even though fif is gone.
        phone.choose("Water point");
        Phone.type((Form) phone.screen("Water point"), "Source", "lake");
        // The proxy points at a dead port, so the send fails and the fallback save fails too.
        phone.press("Send");
        String shown = Phone.text(phone.screen("Network Error"));
        assertTrue(shown, shown.contains("Survey could not be saved to the phone."));
    }

    @Test
    public void backAsksBeforeTheSurveyIsDropped() throws Exception {
        Form form = open("Water point", true);
        Phone.type(form, "Source", "tap");
        phone.press("Back");
        assertTrue(Phone.text(phone.screen("Warning")).startsWith("Are you sure you want to exit the Survey"));
        phone.press("No");
        // No returns to the form with the answer still filled in; Yes drops it, so reopening the
        // form shows an empty Source.
        assertTrue(Phone.text(phone.screen("Water point")).startsWith("Source\n[tap]"));
        phone.press("Back");
        phone.screen("Warning");
        phone.press("Yes");
        phone.screen("Select a form to complete");
        phone.choose("Water point");
        assertTrue(Phone.text(phone.screen("Water point")).startsWith("Source\n[]"));
    }
}
