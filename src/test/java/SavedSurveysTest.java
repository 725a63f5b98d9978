/*
 * Checks that a survey saved on the phone is listed under "Send Saved Surveys" and, once chosen,
 * is either submitted and removed or kept when the network fails. Both tests go through
 * saveAndList, which starts a fresh Phone with forms, saves one Water point survey, opens the
 * unsent list and chooses the single stored file. Each test must call serverUp first, because that
 * call is what decides where the phone's HTTP requests go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/** Sending the surveys saved on the phone. */
public class SavedSurveysTest {
    Phone phone;

    @After
    public void end() throws Exception {
        phone.stop();
    }

    /** Saves a Water point survey on the phone and opens "Send Saved Surveys". */
    Path saveAndList(String source) throws Exception {
        // A fresh Phone has an empty recordings folder, so stored() finds exactly the one survey
        // saved here.
        phone = new Phone().withForms().start();
        phone.screen("Select a form to complete");
        phone.choose("Water point");
        Phone.type((Form) phone.screen("Water point"), "Source", source);
        phone.press("Save");
        phone.screen("Success");
        phone.press("Exit");
        phone.screen("Select a form to complete");
        phone.choose("Send Saved Surveys");
        List<Path> stored = phone.stored();
        assertEquals(1, stored.size());
        String shown = Phone.text(phone.screen("Unsent Data"));
        // The unsent list names each entry after its stored file.
        assertTrue(shown, shown.contains(stored.get(0).getFileName().toString()));
        phone.choose(stored.get(0).getFileName().toString());
        return stored.get(0);
    }

    @Test
    public void aSavedSurveyIsSentThenRemoved() throws Exception {
        Phone.serverUp(true);
        // nanoTime keeps this answer unique among all submissions of the run, so submission()
        // finds this test's folder.
        String source = "spring " + System.nanoTime();
        Path saved = saveAndList(source);
        assertEquals("The Saved Survey has been successfully submitted. Press Exit to Finish", Phone.text(phone.screen("Success")));
        // The saved Water point survey is posted with surveyId=8, the same value that SurveyTest
        // sees in a saved body.
        assertTrue(Files.readAllLines(Phone.submission("source=" + source).resolve("answers.txt")).contains("surveyId=8"));
        assertTrue(Files.notExists(saved));
        // formsTally counts successful submissions as text, here one.
        assertEquals("1", Files.readString(phone.recordings.resolve("formsTally")));
    }

    @Test
    public void aFailedSendKeepsTheSavedSurvey() throws Exception {
        Phone.serverUp(false);
        Path saved = saveAndList("pond");
        assertEquals("Sending Saved Survey has failed due to Network problems. Try again later. Press Exit to Finish",
                Phone.text(phone.screen("Network Error")));
        // Still present after the failure; the following steps show that the list can be opened
        // again and left with Back.
        assertTrue(Files.exists(saved));
        phone.press("Exit");
        phone.screen("Select a form to complete");
        phone.choose("Send Saved Surveys");
        phone.screen("Unsent Data");
        phone.press("Back");
        phone.screen("Select a form to complete");
    }
}
