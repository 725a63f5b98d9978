/*
 * Runs a mobile survey client as a single MIDlet: it lists survey forms found in a downloaded
 * definition text, builds a form screen for the chosen survey, and gathers answers for an upload
 * manager. The definition text in xmlFIF is scanned with plain indexOf/substring searches rather
 * than a real XML parser, first by checkForms for form names and then by xmlParser for one form's
 * fields and decision logic. attach turns the parsed SurveyField records into LCDUI widgets.
 * fieldsToHashtable, getSubmitImages and makeDecision later read the answers back through the same
 * records. commandAction routes every screen's commands, and a small tally file on the phone
 * counts submitted surveys.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public class SurveyApp2 extends MIDlet implements CommandListener 
{ 
	/**
	 * Set by pauseApp so that the next startApp resumes instead of starting the download again.
	 */
	private boolean midletPaused = false;
	private Command backCommand1;
	private Command FormCommand;
	private Command okCommand;
	private Command backCommand2;
	
	private Command Capture;
	private Command exitCommand;
	private Command CaptureCommand;
	private Command backCommand ;
	private Command backCommand3;
	private Command exitCommand1;
	
	public  List list;
	public List unsentList;
	private Form form;
	private Form firstTimeSetup;
	private Form errorScreen;
	private Form Submit;
	private Form Camera;
	
	private Form waitForm;
	private ChoiceGroup Radio;
	private ChoiceGroup Menu;
	private ChoiceGroup Checkbox;
	private Command CameraCommand;
	private Player mPlayer;
	private VideoControl mVideoControl;
	
	/**
	 * Name of the form picked in the main list; xmlParser matches it exactly against each
	 * FormName, and getForm uses it as the screen title.
	 */
	String selectedForm;
	String formIdentifier;
	/**
	 * Full form definition text that checkForms and xmlParser scan; both methods assume it is
	 * already filled before the list or a form is built.
	 */
	String xmlFIF;
	String imageCode = null;
	String imageTitle;
	Image image;
	/**
	 * Number of forms found by checkForms; it is also the list index of the first fixed entry
	 * ("Get New Surveys"), which listAction relies on.
	 */
	int flaggedItems = 0;
	int IndexOfImage = -1;
    byte[] ImageRawData = null;
    /**
     * Selection flags for the main list, sized in checkForms to the form count plus the three
     * fixed entries.
     */
    boolean[] flags;
    /**
     * Running count of fields read for the selected form, GPS fields included, so fieldNumber
     * values keep their position in the definition even when a field is not shown.
     */
    int ElementCount = 0;
    
    private Form mWaitForm;
    Command mCancelCommand;
    
    private UploadManager UpMan; 
    private downloadManager ConMan;
	boolean getform;
	boolean sendData;
	boolean containsImage;
	boolean sendStoredData;
	
    boolean storeData;
    
    /**
     * When true, the next getList call rebuilds the main list from xmlFIF instead of returning the
     * cached one.
     */
    boolean newListAvailable = false;
    /**
     * Answers keyed by field code, replaced wholesale each time fieldsToHashtable runs.
     */
    public Hashtable variableValueTable = new Hashtable();
    public Form WaitWhileUploading;
    
    /**
     * Name of the saved data file picked in the unsent list; it is set together with
     * sendStoredData before UpMan.go() is called.
     */
    public String unSentFileName = null;
    private Command saveCommand;
    public ChoiceGroup imageOptions;
    public boolean readXMLfile;
    public boolean downloadFIFandSave = false;
    
    /**
     * One-shot switch: when set, the next non-confirmation status screen runs makeDecision and
     * then clears it.
     */
    public boolean displayDecisionLogic = false;
    public Command getImageCommand = null;
    /**
     * One parsed entry of the selected form: either a visible field (Data, Numeric, Menu, Radio,
     * Checkbox, Image) or a "decisionType" record that holds only strLogic. For choice fields,
     * choices, indices and boxValue are filled in the same order as the ChoiceGroup items, so a
     * selected index from the widget reads the matching value from each vector.
     */
    class SurveyField 
    {
    	public String strLogic;
    	public String inForm;
    	public String title;
    	public String type;
    	public String code;
    	/**
    	 * Checkbox only: the name attribute of each entry, which fieldsToHashtable uses as the key
    	 * for a ticked box.
    	 */
    	public Vector boxValue;
    	public Vector choices;
    	public Vector indices;
    	public Vector imageFiles;
    	public TextField formField;
    	public ChoiceGroup choiceGroup;
    	/**
    	 * 1-based position of this field within its form, used to build the "FLD_n" keys that
    	 * decision logic refers to.
    	 */
    	public int fieldNumber;
    	
    	public SurveyField() 
    	{
    		choices = new Vector();
       		indices = new Vector();
       		boxValue = new Vector();
    		imageFiles = new Vector();
    	}
    }
    /**
     * Parsed fields in definition order, decision records first; rebuilt by each xmlParser run and
     * read by attach, makeDecision, fieldsToHashtable, getSubmitImages and clearAll.
     */
    Vector surveyFields = new Vector();
    /**
     * Photo file names offered to Image fields, starting with the "<SelectImage>" placeholder when
     * the photo folder could be listed.
     */
    Vector imageSet = new Vector();
    
    /**
     * A form name from the definition text paired with its list position; index equals the order
     * in which checkForms found the form.
     */
    class FormList
    {
    	public String formName;
    	public int index;
    }
    Vector formList = new Vector();
    
    
    public class imageProperties 
    {
    	String file;
    	String code;
    }
    /**
     * Field code to chosen photo file name, refilled by getSubmitImages; only fields whose choice
     * is not the placeholder are entered.
     */
    Hashtable selectedImages = new Hashtable();
	private List imageList;
    
    /**
     * Builds the two wait screens, which share one Cancel command, and calls start() on both
     * managers. This happens before startApp, so the managers already exist when startMIDlet calls
     * ConMan.go().
     */
    public SurveyApp2() 
    {
		sendData = false;
		mWaitForm = new Form("Working...");
		mCancelCommand = new Command("Cancel",Command.CANCEL, 0);
		mWaitForm.addCommand(mCancelCommand);
		mWaitForm.setCommandListener(this);
		
		String info = "Please wait while the survey is set up.\nThe survey file is being downloaded and this may take a few minutes.";
		mWaitForm.append(info);
		WaitWhileUploading = new Form ("Working ...");
		WaitWhileUploading.append("The information you have entered is being submitted. Please wait as this may take a few minutes.");
		WaitWhileUploading.addCommand(mCancelCommand);
		WaitWhileUploading.setCommandListener(this);
		
		ConMan = new downloadManager(this);
		
		ConMan.start();
		
		UpMan = new UploadManager(this);
		UpMan.start();
		CameraCommand = new Command("Camera",Command.SCREEN, 0);
	}
    private void initialize()
    { }
    
    /**
     * readXMLfile is raised before ConMan.go() so that the flag is already set when the download
     * manager is told to proceed.
     */
    public void startMIDlet()
    {
    	readXMLfile = true;
    	ConMan.go();
    }
    
    public Form firstTimeSetup()
    {
    	firstTimeSetup = new Form("Please Wait");
    	firstTimeSetup.append("Welcome. MobileSuv is running for the first time. Please wait while the form definitions are downloaded");
    	return firstTimeSetup;
    }
    
    public Form networkError()
    {
    	errorScreen = new Form("NETWORK UNAVAILABLE");
    	errorScreen.append("Failed to download survey forms.\nCheck connectivity settings or try again later.");
    	errorScreen.addCommand(getExitCommand());
    	errorScreen.setCommandListener(this);
    	return errorScreen;
    }
    public void resumeMIDlet()
    {}
    
    /**
     * With an alert, the Display shows it first and moves to nextDisplayable once it is dismissed;
     * a null nextDisplayable is passed by exitMIDlet to clear the screen.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable)
    {
        Display display = getDisplay();
        if (alert == null)
        {
            display.setCurrent(nextDisplayable);
        } else
        {
            display.setCurrent(alert, nextDisplayable);
        }
    }
    
    public Command getExitCommand() 
    {
        if (exitCommand == null) 
        {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }
    
    /**
     * Dispatches first on the screen that raised the command and then on the command itself. Many
     * screens reuse shared command objects (backCommand1, exitCommand), so the outer check is what
     * tells them apart.
     */
    public void commandAction(Command command, Displayable displayable)
    {
    	
    	if(displayable == Camera)
    	{
    		if (command == CaptureCommand) 
        	{
    	        capture();
        	}
        	else if (command == backCommand2) 
        	{
    	        switchDisplayable(null, getForm());
        	}
        	
    	}
    	else if(displayable == Submit)
    	{
    		// Leaving the result screen drops the form reference, so the next getForm builds and
    		// parses a fresh form; imageSet is emptied as well.
    		if(command == exitCommand1)
    		{
    			form = null;
    			imageSet.removeAllElements();
    			switchDisplayable(null, getList());
    		}
    		else if(command == backToSurvey)
    		{
    			switchDisplayable(null,form);
    		}
    		else if(command == backCommand3)
    		{
    			// Reached from the "Yes" button of the exit confirmation: the survey widgets are
    			// removed and the form is discarded, losing any entered answers.
    			form.deleteAll();
    			form = null;
    			switchDisplayable(null, getList());
    		}
    		
    	}
    	else if(displayable == form)
    	{
    		if (command == backCommand) 
        	{
    			// The "exit#" prefix puts displaySubmitStatus into confirmation mode, with No and
    			// Yes buttons.
    			switchDisplayable(null,displaySubmitStatus("Warning","exit#Are you sure you want to exit the Survey. \n All information entered in the survey shall be lost"));
    			
        	}
        	else if (command == okCommand)
        	{
        		// getSubmitImages must run while the form's choice groups still hold the user's
        		// selections, before the wait screen replaces the form and UpMan.go() is called.
        		sendData = true;
        		this.getSubmitImages();
        		switchDisplayable(null,WaitWhileUploading);
        		UpMan.go();
        		
        	}
    		else if(command == saveCommand)
    		{
    			// Saving follows the same steps as sending, but raises storeData instead of
    			// sendData.
    			storeData = true;
    			this.getSubmitImages();
    			switchDisplayable(null,WaitWhileUploading);
    			UpMan.go();
    			
    		}

    		
    	} 
    	else if(displayable == list)
    	{
    		if( command == List.SELECT_COMMAND)
        	{
    			listAction();
        	} 
    		else if (command == exitCommand)
        	{
    			exitMIDlet();
        	}
        	
    	}
    	else if( displayable == mWaitForm || displayable == WaitWhileUploading)
    	{
    		// Cancel is sent to both managers, whichever one is working, because the two wait
    		// screens share one Cancel command.
    		if(command == mCancelCommand)
    		{
    			ConMan.cancel();
    			UpMan.cancel();
    		}	
    	
    	}
    	else if(displayable == unsentList)
    	{
    		if( command == backCommand1)
    		{
    			switchDisplayable(null,getList());
    			
    		}
    		else if( command == List.SELECT_COMMAND)
    		{
    			// The list item text is the file name returned by the folder listing in
    			// unSentData, so it can be used directly as the file to resend.
    			sendStoredData = true;
    			unSentFileName =unsentList.getString(unsentList.getSelectedIndex());
    			switchDisplayable(null,WaitWhileUploading);
    			UpMan.go();
    			
    		}
    	}
    	else if(displayable == imageList)
    	{
    		if( command == backCommand1)
    		{
    			switchDisplayable(null,getList());
    		}
    		else if( command == List.SELECT_COMMAND)
    		{
    			// readImageToVariable reads the selected photo and deletes it from the folder as
    			// part of reading it.
    			String imageFileName = imageList.getString(imageList.getSelectedIndex());
    			this.readImageToVariable(imageFileName);
    		}
    	}
    	else if(displayable == errorScreen)
    	{
    		if (command == exitCommand)
        	{
    			this.exitMIDlet();
        	}
    	}
    	
    }
    
    public void alertD(String msg, Displayable display)
    {
        Alert alert = new Alert("Info", msg, null, null);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.INFO);
        switchDisplayable(alert, display);
    }
    
    public void errorAlert( Displayable display)
    {
        Alert alert = new Alert("Network Unavailable", "Failed to connect to GPRS. Try again later", null, null);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.ERROR);
        switchDisplayable(alert, display);
    }
    
    /**
     * Takes a still from the camera viewfinder and keeps both the raw bytes and a decoded Image.
     * On a MediaException, handleException sends the user back to the survey form.
     */
    public void capture() 
    {
        try {
        	// A null encoding asks the VideoControl for its default snapshot format.
        	ImageRawData = mVideoControl.getSnapshot(null);
            image = Image.createImage(ImageRawData, 0, ImageRawData.length);
            
            switchDisplayable(null, getForm());
        } catch (MediaException me) {
            handleException(me);
        }
    }
    
    /**
     * Builds the main menu with the form names first, followed by three fixed entries. For
     * example, with two forms the list holds the forms at 0 and 1, "Get New Surveys" at 2, "Send
     * Saved Surveys" at 3 and "Show Tally" at 4, and listAction decodes a selection by comparing
     * it with flaggedItems.
     */
    public List getList() 
    {
        if (list == null || newListAvailable) 
        {
        	if(newListAvailable)
        	{
        		newListAvailable = false;
        	}
            // list must be assigned before checkForms runs, because checkForms appends the form
            // names straight into it.
            list = new List("Select a form to complete",Choice.IMPLICIT);
           
            checkForms();
            list.append("Get New Surveys",null);
    		list.append("Send Saved Surveys",null);
    		list.append("Show Tally",null);
    		
            list.addCommand(getExitCommand());
            list.setCommandListener(this);
            // These three indexes exist because checkForms sized flags to flaggedItems+3.
            flags[flaggedItems] = false;
    		flags[flaggedItems+1] = false;
    		flags[flaggedItems+2] = false;
    		list.setSelectedFlags(flags);
    		list.setFitPolicy(Choice.TEXT_WRAP_ON);
            
        }
        return list;
    }
    /**
     * Counts every "<Form>" in xmlFIF and appends each form's name to the list, in order of
     * appearance. On any exception, such as xmlFIF being null, it shows the error in an alert and
     * keeps what was added so far.
     */
    public void checkForms()
    {
    	formList.removeAllElements();
    	try
    	{
    		int i = 0 ;
    		int j = 0 ; //Variables to achieve substring
    		int k = 0; //Variable for choosing forms
    		int start = 0;
    		int newStart = 0;
    		
    		flaggedItems = 0;
    		//look for "<Form>" in the xml
    		while ( (start = xmlFIF.indexOf("<Form>",newStart)) >=0 )
    		{
    			FormList thisForm = new FormList();
    			
    			i = xmlFIF.indexOf("<FormName>",start);
    			j = xmlFIF.indexOf("</FormName>",start);
    			// The name starts 10 characters after the opening tag, which is the length of
    			// "<FormName>"; the search for the closing tag starts at the same <Form>, so it
    			// finds this form's own name.
    			thisForm.formName = xmlFIF.substring(i+10,j);
    			thisForm.index = k;
    			formList.addElement(thisForm);
    			
    			// The next search starts one character past this "<Form>" so the same tag is not
    			// found again.
    			newStart = start+1;
    			flaggedItems++;
    			k++;
    		}
    		
    		// Sized for the forms plus the three fixed menu entries appended later by getList.
    		flags = new boolean[flaggedItems+3]; 
    		for(i = 0 ; i < formList.size();i++)
    		{
    			FormList myForm = (FormList)formList.elementAt(i);
    			
    			list.append(myForm.formName,null);
    			flags[i] = false;
    		}
    	}
    	catch(Exception x)
    	{
    		alertD(x.toString(),this.getDisplay().getCurrent());
    	}
    }
    
    /**
     * The count comes from the tally file, so it includes surveys counted in earlier runs of the
     * application.
     */
    public void showTally(Displayable display)
    {
    	String s = "You have so far successfully submitted " +Integer.toString(this.getSurveyTally())+" survey(s).";
    	
    	Alert alert = new Alert("Tally", s, null, null);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.INFO);
        switchDisplayable(alert, display);
    }
    
    /**
     * Finds the form whose name equals selectedForm and fills surveyFields with its decision logic
     * entries and its fields, then calls attach to build the widgets. It walks every "<Form>"
     * until the selected one has been read, and the field loop ends either at the form's closing
     * tag or when the first field tag past it is found. Any parse exception is shown in an alert,
     * and attach still runs with whatever was collected.
     */
    void xmlParser()
    {	
    	imageSet.removeAllElements();
    	surveyFields.removeAllElements();
    	int i = 0 ;
		int j = 0 ; //Variables to achieve substring
		int k = 0;
		int l = 0;//Variables to achieve substring
		int m = 0;//Variables to achieve substring for the rest
		int n = 0;//Variables to achieve substring
		int p = 0;//Variables to achieve substring
		int q = 0;
		int formStart = 0;
		int newFormStart = 0;
		int EoF = 0; //location of end of form
		boolean endOfForm = false; //to detect if the end of the form was reached
		
		ElementCount = 0;
		
    	try
    	{
    		
    		// endOfForm stops the scan of later forms once the selected one has been read.
    		while((formStart = xmlFIF.indexOf("<Form>",newFormStart)) >=0 && (endOfForm == false))
    		{
    			
    			// EoF bounds the field search, so "<Field>" tags belonging to the next form are
    			// not taken.
    			EoF = xmlFIF.indexOf("</Form>",formStart);
    			
    			i = xmlFIF.indexOf("<FormName>",formStart);
    			j = xmlFIF.indexOf("</FormName>",formStart);
    			System.out.println(selectedForm+":"+xmlFIF.substring(i+10,j));
    			
    			// Names must match exactly; compareTo is case-sensitive.
    			if( selectedForm.compareTo(xmlFIF.substring(i+10,j))==0)
    			{
    				
    				// 16 is the length of "<FormIdentifier>"; both searches start after FormName's
    				// closing tag, so they find this form's identifier.
    				i = xmlFIF.indexOf("<FormIdentifier>",j);
    				j = xmlFIF.indexOf("</FormIdentifier>",j);
    				formIdentifier = xmlFIF.substring(i+16,j);
    				int logicEnd = j;
    				
    				//collect the decision logic entries that come before the first field
    				 int logicStart = xmlFIF.indexOf("<DecisionLogic>",logicEnd);
    				 // A DecisionLogic block counts only if it comes before the form's first
    				 // "<Field>"; once the next one lies past that point, the loop stops.
    				 while(logicStart != -1 && logicStart < xmlFIF.indexOf("<Field>",logicEnd))
    				 {
    					 
    					 logicEnd = xmlFIF.indexOf("</DecisionLogic>",logicStart);
    					 SurveyField logicField = new SurveyField();
    					 
    					 // The block's text, up to its closing tag, is kept raw; parseDecision
    					 // takes it apart later.
    					 logicField.strLogic = xmlFIF.substring(logicStart+14,logicEnd);
    					 logicField.type = "decisionType";
    					 surveyFields.addElement(logicField);
    					 logicStart = xmlFIF.indexOf("<DecisionLogic>",logicEnd);
    				 }
    				
    				
    				int start = 0;
    				int newStart = j;
        		    // look for "<Field>" in the xml
    				
    				while ( (start = xmlFIF.indexOf("<Field>",newStart)) >=0 )
    				{
    					// A "<Field>" at or past this form's "</Form>" belongs to a later form, so
    					// reading stops there.
    					if(start >= EoF)
    					{
    						endOfForm = true;
    						break;
    					}
    					SurveyField thisField = new SurveyField();
    					
    					
    					// Tag lengths give the offsets: 7 for "<Title>" and 6 for "<Type>" and
    					// "<Code>". Each search starts at this field's "<Field>", so it finds this
    					// field's own tags.
    					i = xmlFIF.indexOf("<Title>",start);
    					j = xmlFIF.indexOf("</Title>",start);
    					thisField.title = xmlFIF.substring(i+7,j);
    					i = xmlFIF.indexOf("<Type>",start);
    					j = xmlFIF.indexOf("</Type>",start);
    					thisField.type = xmlFIF.substring(i+6,j);
    					i = xmlFIF.indexOf("<Code>",start);
    					j = xmlFIF.indexOf("</Code>",start);
    					thisField.code  = xmlFIF.substring(i+6,j);
    					
    					// The entry search starts at the "</Code>" position held in j, so entries
    					// are read only after this field's code.
    					if (thisField.type.compareTo("Menu") == 0 || thisField.type.compareTo("Radio") == 0)
    					{
    						int entryStart = 0;
    						int newEntryStart = j;
    						 // look for the entries of this field
    							while ( (entryStart = xmlFIF.indexOf("<Entry value=",newEntryStart)) >=0 )
    							{
    								// For an entry like <Entry value="3">Yes</Entry>, i+14 skips
    								// past value=" and m-1 stops before the closing quote, giving
    								// "3"; the text between '>' and </Entry> gives "Yes".
    								i = entryStart;
    								j = xmlFIF.indexOf("</Entry>",entryStart);
    								m = xmlFIF.indexOf(">",i);
    								thisField.indices.addElement(new String(xmlFIF.substring(i+14,m-1)));
    								System.out.println("Index: "+xmlFIF.substring(i+14,m-1));
    								thisField.choices.addElement(new String(xmlFIF.substring(m+1,j)));
    								System.out.println(xmlFIF.substring(i+17,j));
    								newEntryStart = j;
    								//break if not another entry
    								k = xmlFIF.indexOf("</",j+1);
    								System.out.println(xmlFIF.substring(k+2,k+7));
    								if(xmlFIF.substring(k+2,k+7).compareTo("Field") == 0)
    								{
    									break;
    								}
    								
    							}
    					}
    					if (thisField.type.compareTo("Checkbox") == 0)
    					{
    						int entryStart = 0;
    						int newEntryStart = j;
    						 // look for the entries of this field
    							while ( (entryStart = xmlFIF.indexOf("<Entry value=",newEntryStart)) >=0 )
    							{
    								i = entryStart;
    								j = xmlFIF.indexOf("</Entry>",entryStart);
    								l = xmlFIF.indexOf(">",i);
    								
    								// Checkbox entries also carry a name, as in <Entry value="2"
    								// name="b">Blue</Entry>. The index is the text from i+14 up to
    								// n-2 ("2"), the box name is the text from n+6 up to l-1
    								// ("b"), and the choice text is "Blue".
    								n = xmlFIF.indexOf("name=",i);
    								
    								System.out.println(xmlFIF.substring(n+6,l-1)+"->check Box ID");
									System.out.println(xmlFIF.substring(l+1,j)+"->Choice");
									System.out.println(xmlFIF.substring(i+14,n-2)+"->Index");
    								
    								thisField.boxValue.addElement(new String(xmlFIF.substring(n+6,l-1)));
    								thisField.choices.addElement(new String(xmlFIF.substring(l+1,j)));
    								thisField.indices.addElement(new String(xmlFIF.substring(i+14,n-2)));
    								newEntryStart = j;
    								
    								//break if not another entry
    								k = xmlFIF.indexOf("</",j+1);
    								System.out.println("Field? "+xmlFIF.substring(k+2,k+7));
    								if(xmlFIF.substring(k+2,k+7).compareTo("Field") == 0)
    								{
    									break;
    								}
    								
    							}
    					}
    					
    					
    					// j now points at this field's last closing tag (Code or Entry), so the
    					// next "<Field>" search starts after it.
    					newStart = j;
    					ElementCount++;
    					thisField.fieldNumber = ElementCount;
    					// A field titled "GPS" still takes a fieldNumber but is not added to
    					// surveyFields, so no widget is made for it.
    					if (thisField.title.compareTo("GPS") != 0)
    					{
    						surveyFields.addElement(thisField);
    					}
    					// p is this field's own "</Field>" and q is the closing tag after it; when
    					// q is "</Form>", this was the form's last field.
    					p = xmlFIF.indexOf("</",j+1);
    					q = xmlFIF.indexOf("</",p+1);
    					if(xmlFIF.substring(q+2,q+6).compareTo("Form") == 0)
    					{
    						endOfForm = true;
    						break;
    					}
    				}
    				
    			}
    			newFormStart = formStart+1;
    		}
    	}
    	catch(Exception e)
    	{
    		alertD(e.toString(),this.getDisplay().getCurrent());
    	}
    	// attach appends to the form that getForm has just created, so xmlParser must be called
    	// only after form exists.
    	attach();
    	
    }
    
    /**
     * Appends a title and a widget to form for each field, in surveyFields order, and stores the
     * widget back in the field so its answers can be read later. Decision records and unknown
     * types get no widget. A closing prompt is appended last.
     */
    public void attach() 
    {
    	boolean cameraCmdAdded = false;
    	containsImage = false;
    	
    	// getImages appends to imageSet, which xmlParser has just emptied, so the photo choices
    	// reflect the folder as it is when the form is built.
    	this.getImages();
    	
    	for(int i=0;i<surveyFields.size();i++)
    	{
    		
    		SurveyField myField = (SurveyField)surveyFields.elementAt(i);
    		if (myField.type.compareTo("Image")==0)
    		{
				// imageSet is empty only when the photo folder could not be listed, since a
				// successful listing always adds the placeholder first.
				if(imageSet.size() == 0)
				{
					form.append("No images found\n");
				}
				else
				{
					// imageFiles is filled in step with the popup items, so getSubmitImages can
					// turn the selected index back into a file name.
					imageOptions = new ChoiceGroup("",Choice.POPUP);
					for(int j = 0; j<imageSet.size();j++)
    				{
    					imageOptions.append((String)imageSet.elementAt(j),null);
    					myField.imageFiles.addElement(new String((String)imageSet.elementAt(j)));
    					
    				}
					form.append(myField.title+"\n");
	    			form.append(imageOptions);
    				myField.choiceGroup = imageOptions;
					
				}
    			
    		} 
    		if (myField.type.compareTo("Radio")==0)
    		{
    			Radio = new ChoiceGroup("",Choice.EXCLUSIVE);
    			
    			for(int c=0;c<myField.choices.size();c++)
    			{
    				Radio.append((String)myField.choices.elementAt(c),null);
    			}
    			Radio.setFitPolicy(Choice.TEXT_WRAP_ON);
    			myField.choiceGroup = Radio; //attributing the newly created ChoiceGroup to the field
    			form.append(myField.title+"\n");
    			form.append(Radio);
    		}
    		if (myField.type.compareTo("Menu")==0)
    		{
    			Menu = new ChoiceGroup("",Choice.POPUP); 
    			for(int c=0;c<myField.choices.size();c++)
    			{
    				Menu.append((String)myField.choices.elementAt(c),null);
    			}
    			Menu.setFitPolicy(Choice.TEXT_WRAP_ON);
    			myField.choiceGroup = Menu;
    			form.append(myField.title+"\n");
    			form.append(Menu);
    		}
    		if (myField.type.compareTo("Checkbox")==0) 
    		{
    			Checkbox = new ChoiceGroup("",Choice.MULTIPLE); 
    			for(int c=0;c<myField.choices.size();c++)
    			{
    				Checkbox.append((String)myField.choices.elementAt(c),null);
    			}
    			Checkbox.setFitPolicy(Choice.TEXT_WRAP_ON);
    			form.append(myField.title+"\n");
    			form.append(Checkbox);
    			myField.choiceGroup = Checkbox;
    		}
    		if (myField.type.compareTo("Data")==0)
    		{
    			// Text answers may be up to 5000 characters; Numeric fields use the same limit but
    			// with TextField.NUMERIC.
    			TextField myTextField = new TextField("","",5000,TextField.ANY);
    			myField.formField = myTextField;
    			form.append(myField.title+"\n");
    			
    			form.append(myTextField);
    			
    		}
    		if (myField.type.compareTo("Numeric")==0)
    		{
    			TextField myTextField = new TextField("","",5000,TextField.NUMERIC);
    			myField.formField = myTextField;
    			form.append(myField.title+"\n");
    			form.append(myTextField);
    			
    		}
    	}
    	
    	// Added after every field so it always appears at the bottom of the form.
    	form.append("\n\nYou have reached the end of your Survey, select Save or Send to finish.");
    }
    /**
     * On construction, turns each decisionType record in surveyFields into a Hashtable of "FLD_n"
     * keys mapped to the expected answer text, plus a "content" entry. The tables are collected in
     * conditions, in the same order as the records.
     */
    public class parseDecision
	{
    	Vector conditions;
    	String cdisplay;
    	public parseDecision()
    	{
    		conditions = new Vector();
    		cdisplay = new String();
    		for(int i=0;i < surveyFields.size();i++)
			{
				SurveyField myField = (SurveyField)surveyFields.elementAt(i);
				if(myField.type.compareTo("decisionType")== 0)
				{
					Hashtable fieldValue = new Hashtable();
					String str = myField.strLogic;
					// The content name is taken from 16 characters past the start of "CONTENT_",
					// and only the text before "CONTENT_" is then scanned for conditions.
					int j = str.indexOf("CONTENT_");
					cdisplay = str.substring(j+16);
					int start=0;
					int newStart=0;
					
					
					//strip the decision content, leaving only the field conditions
					str = str.substring(0,j);
					System.out.println("New str: " + str);
					
					// The text is split at each "FLD_" into key:value pairs; for "FLD_2:Yes
					// FLD_5:No" this gives FLD_2 mapped to "Yes " and FLD_5 mapped to "No". Values
					// keep surrounding spaces, which makeDecision trims.
					while((start = str.indexOf("FLD_",newStart)) >= 0)
					{
						
						int b = start;
						int c = str.indexOf("FLD_",b+1);
						if (c != -1)
						{
							//More expressions in this
							String fieldnValue = str.substring(b,c);
							System.out.println("\n" + fieldnValue);
							
							int k = fieldnValue.indexOf(":");
							String field = fieldnValue.substring(0,k);
							String value = fieldnValue.substring(k+1);
							fieldValue.put(field,value);
							// Starting just before the next "FLD_" makes the following indexOf
							// land exactly on it.
							newStart = c-1;
						}
						else
						{//Last in this
							String fieldnValue = str.substring(b);
							System.out.println("\n" + fieldnValue);
							
							int k = fieldnValue.indexOf(":");
							String field = fieldnValue.substring(0,k);
							String value = fieldnValue.substring(k+1);
							fieldValue.put(field,value);
							break;
						}
					}

					// The content is stored under a key no condition can use, since condition keys
					// all begin with "FLD_".
					fieldValue.put("content",cdisplay);
					
					conditions.addElement(fieldValue);
				}
			}
    	}
	}
    
    /**
     * Collects the chosen text of every Menu and Radio field under its "FLD_n" key and tests the
     * decision conditions in order. The first condition whose every field matches, and whose
     * content is not empty, produces a message naming that content; otherwise it returns an empty
     * string.
     */
    public String makeDecision()
    {
    	Hashtable fieldAnswers = new Hashtable();
    	String Value = null; String fieldNo = null;
    	for(int i=0;i < surveyFields.size();i++)
		{
    		
			SurveyField myField = (SurveyField)surveyFields.elementAt(i);
			if(myField.type.compareTo("Menu")==0 || myField.type.compareTo("Radio")== 0 )
			{
				// Answers are compared by choice text, not by the entry value attribute that
				// fieldsToHashtable sends.
				fieldNo = "FLD_" + Integer.toString(myField.fieldNumber);
				Value = (String)myField.choices.elementAt(myField.choiceGroup.getSelectedIndex());
				fieldAnswers.put(fieldNo,Value);
			}
			
		}
    	Hashtable condition = null;
    	boolean showContent = false; 
    	String contentToDisplay = "";
    	parseDecision p = new parseDecision();
		Enumeration vElements = p.conditions.elements();
		// The loop stops at the first match, so an earlier condition in the definition takes
		// precedence over a later one.
		while(vElements.hasMoreElements() && showContent == false)
		{
			int ctr = 0;
			condition = (Hashtable)vElements.nextElement();
			contentToDisplay =(String) condition.get("content");
			// "content" is removed so that condition.size() counts only field keys in the match
			// test below.
			condition.remove("content");
			Enumeration keys = condition.keys();
			while(keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				String value = (String) condition.get(key);
				String answer = (String) fieldAnswers.get(key);
				// Both sides are trimmed because values cut from the logic text can carry spaces;
				// a key with no answer (for example a Checkbox or text field number) never
				// matches.
				if(value != null && answer != null &&value.trim().compareTo(answer.trim()) == 0)
				{
					ctr++;
				}
				
			}
			// Every key must match. A condition with no field keys has size 0 and matches straight
			// away if its content is not empty.
			if(ctr == condition.size() && contentToDisplay.length() > 0)
			{
				showContent = true;
			}
		}
		if(showContent)
		{
			showContent = false;
			return "\n\nYour survey has matched a known condition.\nPlease exit the application then go to Gallery > Recieved files  and open the content named "+contentToDisplay;
		}
		
		return "";
    }
    
    
    /**
     * Decodes the main list selection against flaggedItems: lower indexes open a survey form,
     * while flaggedItems, +1 and +2 start a new download, show saved data, and show the tally.
     */
    public void listAction() 
    {
    	int selectedIndex = list.getSelectedIndex();
    	
    	try
    	{
    		// Only form entries go through the try block; errors while opening a form are shown in
    		// an alert over the current screen.
    		if(selectedIndex < flaggedItems)
    		{
    			//Not a saved form
    			selectedForm = null;

    			for(int i = 0 ; i < formList.size();i++)
    			{
    				FormList myForm = (FormList)formList.elementAt(i);
    				// FormList.index equals the list position because checkForms appends names in
    				// the order it numbers them.
    				if(myForm.index == selectedIndex)
    				
    					selectedForm = myForm.formName;
    			}
    			switchDisplayable(null, getForm());
    			
    		}
    		
    	}
    	catch (Exception e)
    	{
    		alertD(e.toString(),this.getDisplay().getCurrent());
    	}
    	
    	// downloadFIFandSave is raised before ConMan.go() so the manager sees a request for new
    	// forms rather than the first-run read.
    	if(selectedIndex == flaggedItems)
    	{
    		downloadFIFandSave = true;
    		switchDisplayable(null,mWaitForm);
    		ConMan.go();
    		
    	}
    	if(selectedIndex == flaggedItems + 1)
    	{
    		switchDisplayable(null,unSentData());
    	}
    	
    	
    	if(selectedIndex == flaggedItems + 2)
    	{
    		showTally(list);
    	}
    }
    /**
     * Builds a fresh list of saved "*.data" files in the recordings folder, including hidden files
     * because the second argument of list is true. A listing error is shown in an alert, and the
     * list is returned empty.
     */
    public List unSentData() {
    
    	FileConnection fileCon = null;
        unsentList = new List("Unsent Data",Choice.IMPLICIT);
        try {
        	fileCon = (FileConnection) Connector.open("file:///c:/predefgallery/predefrecordings");
        	Enumeration rootEnum = fileCon.list("*.data", true);
        	String content;
            while(rootEnum.hasMoreElements())
            {
                content=(String)rootEnum.nextElement();
                unsentList.append(content,null);
            }
            fileCon.close();

        }catch (Exception ioe)
        {
        	this.alertD(ioe.toString(),this.getDisplay().getCurrent());
        }
        backCommand1 = new Command("Back",Command.BACK, 0);
    	unsentList.addCommand(backCommand1);
    	unsentList.setCommandListener(this);
        return unsentList;
    }
    /**
     * Appends the photo folder's "*.jpg" names, hidden files excluded, to imageSet; an IOException
     * leaves imageSet as it was and is shown in an alert.
     */
    public void getImages() 
    {
    	FileConnection fileCon = null;
        try {
        	fileCon =(FileConnection) Connector.open("file:///c:/predefgallery/predefphotos", Connector.READ);
        	Enumeration rootEnum = fileCon.list("*.jpg",false);
        	String content;
        	imageSet.addElement("<SelectImage>");//placeholder entry meaning no image is chosen
            while(rootEnum.hasMoreElements())
            {
                content=(String)rootEnum.nextElement();
                imageSet.addElement(content);
            }
            fileCon.close();

        }catch (IOException ioe)
        {
            alertD(ioe.toString(), this.getDisplay().getCurrent());
        }
        
    }
    /**
     * Rebuilds selectedImages from the Image fields' current popup choices, mapping each field
     * code to the chosen file. If two fields share a code, the later one wins.
     */
    public void getSubmitImages() 
    {	
    	if(!selectedImages.isEmpty())
        {
        	selectedImages.clear();
        }
    	for(int i=0;i<surveyFields.size();i++)
    	{
    		
    		SurveyField myField = (SurveyField)surveyFields.elementAt(i);
    		if (myField.type.compareTo("Image")==0)
    		{
    			imageProperties thisImage = new imageProperties();
    			
    			//an image field without any image files has no choice group
    			if(!myField.imageFiles.isEmpty())
    			{
    				// Works because attach added the choices and imageFiles in the same order,
    				// starting with the placeholder.
    				thisImage.file = (String) myField.imageFiles.elementAt(myField.choiceGroup.getSelectedIndex());
    				thisImage.code = myField.code;
    				
    				if(thisImage.file.compareTo("<SelectImage>") != 0)
    				{
    					 
    						selectedImages.put(thisImage.code,thisImage.file);
    					
    					
    				}
    				
    				
    			}
    			
    		} 
    	}
    	
    }
    
    /**
     * Reads a photo from the photo folder into a byte array and then deletes the file. It returns
     * null when the file is empty or any step fails, and the failure is shown in an alert.
     */
    public byte[] readImageToVariable(String imageFileName)
    {
    	String file = "file:///c:/predefgallery/predefphotos/"+imageFileName;
    	InputStream fis = null;
    	FileConnection fileConn = null;
    	byte[] imageData = null;
    	byte[] readData = null;
    	int bytesRead;
    	boolean deleteImage = false;
    	int chunckSize = 512;
    	long overallSize;
    	try
    	{
    		// Opened READ_WRITE because FileConnection.delete needs write access.
    		fileConn = (FileConnection)Connector.open(file,Connector.READ_WRITE);
    		fis = fileConn.openInputStream();
    		overallSize = fileConn.fileSize();
    		if(overallSize > 0)
    		{
	    		deleteImage = true;
	    		readData = new byte[(int)overallSize];
	    		bytesRead = 0;
	    		int count;
	    		int chunck = chunckSize;
	    		
	    		// Reads in chunks of up to 512 bytes, with the last chunk cut to what remains; a
	    		// 1300-byte file is read as 512, 512 and 276.
	    		while(bytesRead < overallSize)
	    		{
	    			chunck = chunckSize;
	    			if(overallSize - bytesRead < chunckSize)
	    			{
	    				chunck = (int)(overallSize - bytesRead); 
	    			}
	    			
	    			count = fis.read(readData, bytesRead, chunck) ;
	    			if(count >0)
	    			{
	    				bytesRead = bytesRead + count;
	    			}
	    		}
	    		
	    		imageData = readData;
	    		
    		}
    		
    		
    		fis.close();
    		//Delete the file once it has been read
    		if(deleteImage)
    		{
				deleteImage = false;
				// Only a file that had content is deleted; an empty file is left in place.
				fileConn.delete();
			}
    		fileConn.close();
    	}catch(Exception ex)
    	{
    		this.alertD(ex.toString(),this.getDisplay().getCurrent());
    	}
    	
    	return imageData;
    	
    }
    
    public Command getBackCommand() 
    {
        if (backCommand == null) 
        {
            backCommand = new Command("Back", Command.BACK, 0);
        }
	return backCommand;
    }
    public Command getBackCommand1() 
    {
        if (backCommand1 == null) 
        {
            backCommand1 = new Command("Back", Command.BACK, 0);
        }
	return backCommand1;
    } 
    /**
     * Creates the survey screen once per survey: its commands are added first, then xmlParser and
     * attach fill it from selectedForm. Later calls return the same form until commandAction sets
     * form back to null.
     */
    public Form getForm()
    {
        if (form == null)
        {
            form = new Form(selectedForm,new Item[0]);
            form.addCommand(new Command("NA", Command.OK, 0));
            
            saveCommand = new Command("Save",Command.OK,0);
            getImageCommand = new Command("Attach Image",Command.OK,1);
            form.addCommand(saveCommand);
            form.addCommand(getBackCommand());
            form.addCommand(getOkCommand());
            form.setCommandListener(this);
            
            
            xmlParser();
        }
        return form;
    }
    public Command getFormCommand() 
    {
        if (FormCommand == null) 
        {
            FormCommand = new Command("Back", Command.BACK, 0);
        }
	return FormCommand;
    }
    
    /**
     * Builds the camera screen once and reuses it. The player is realized before getControl so
     * that the VideoControl is available, and the viewfinder is added as a form item before the
     * player starts.
     */
    public Form getCamera()
    {
        if (Camera == null) 
        {
            Camera = new Form("CameraForm");
            Camera.addCommand(getBackCommand2());
            Camera.addCommand(getCaptureCommand());
            Camera.setCommandListener(this);
            
            try 
            {
                mPlayer = Manager.createPlayer("capture://video");
                mPlayer.realize();
                mVideoControl = (VideoControl) mPlayer.getControl("VideoControl");
               
                // USE_GUI_PRIMITIVE with a null argument returns an LCDUI Item that can be
                // appended to a Form.
                Item item = (Item) mVideoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                Camera.append(item);
                mPlayer.start(); 
            } 
            catch (IOException ioe) 
            {
                
                alertD(ioe.toString(), this.getDisplay().getCurrent());
            } 
            catch (MediaException me) 
            {
                
                alertD(me.toString(), this.getDisplay().getCurrent());
            }
        }
        return Camera;
    }
    
    private void handleException(Exception e) 
    {
        Alert a = new Alert("Exception", e.toString(), null, null);
        a.setTimeout(Alert.FOREVER);
        switchDisplayable(null, getForm());
    }
    public Command getCapture()
    {
        if (Capture == null) 
        {
            Capture = new Command("Ok", Command.OK, 0);
        }
	return Capture;
    } 
    public Command getBackCommand2() 
    {
        if (backCommand2 == null) 
        {
            backCommand2 = new Command("Back", Command.BACK, 0);
        }
	return backCommand2;
    }
    public Command getCaptureCommand() 
    {
        if (CaptureCommand == null) 
        {
            CaptureCommand = new Command("Capture", Command.OK, 0);
        }
	return CaptureCommand;
    }
    public Command getOkCommand() 
    {
        if (okCommand == null) 
        {
            okCommand = new Command("Send", Command.OK, 0);
        }
	return okCommand;
    }
    public Command getBackCommand3() 
    {
        if (backCommand3 == null) 
        {
            backCommand3 = new Command("Exit", Command.BACK, 0);
        }
	return backCommand3;
    }
    
    private Command backToSurvey = null;
    
    /**
     * Builds the "Completed" form only when Submit is null; because displaySubmitStatus also
     * assigns Submit, this can return whichever status form was built last.
     */
    public Form displaySubmitComplete()
    {
        if (Submit == null)
        {
            Submit = new Form("Completed");
            Submit.append("The information you entered has been successfully submitted. Press Exit to finish");
            Submit.addCommand(getExitCommand1());
            Submit.setCommandListener(this);
        }
        return Submit;
    }
    
    /**
     * Always builds a new form for Submit. A message with text before '#', such as "exit#Are you
     * sure…", becomes a confirmation: the text after '#' is shown with No (back to the survey) and
     * Yes (discard). Any other message, including one whose '#' is the first character, is shown
     * as-is with an Exit command.
     */
    public Form displaySubmitStatus(String heading, String message)
    {
        Submit = new Form(heading);
        int hashIndex = message.indexOf("#");
        //a message with a "#" prefix asks the user to confirm leaving the survey
        if(hashIndex > 0)
        {
            message = message.substring(hashIndex+1);
            Submit.append(message);
            backToSurvey = new Command("No",Command.OK, 0);
            backCommand3 = new Command("Yes",Command.BACK, 0);
            Submit.addCommand(backToSurvey);
            Submit.addCommand(backCommand3);
            Submit.setCommandListener(this);
            return Submit;

        }
        else
        {
            Submit.append(message);
            String decisionResult = "";
            // When the flag is set, decision logic runs once and the flag is cleared, so later
            // status screens do not repeat it.
            if(displayDecisionLogic)
            {
            	displayDecisionLogic = false;
            	decisionResult = makeDecision();
            	if(decisionResult.length() > 0)
            	{
            		Submit.append(decisionResult);
            	}
            	else
            	{
            		Submit.append(" Press Exit to Finish");
            	}
            	
            }
            else
            {
            	Submit.append(" Press Exit to Finish");
            }
            Submit.addCommand(getExitCommand1());
            Submit.setCommandListener(this);
            return Submit;
        }
        
    }
    
    /**
     * Shares the Submit field with the other status screens, so it builds its own text only if
     * none of them has built a form yet.
     */
    public Form displaySaveComplete()
    {
        if (Submit == null)
        {
            Submit = new Form("Completed");
            Submit.append("The information you saved has been successfully submitted. Press Exit to finish");
            Submit.addCommand(getExitCommand1());
            Submit.setCommandListener(this);
        }
        return Submit;
    }
    
    public Command getExitCommand1() 
    {
        if (exitCommand1 == null) 
        {
            exitCommand1 = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand1;
    }
    
    public Display getDisplay()
    {
        return Display.getDisplay(this);
    }
    
    
    /**
     * Clears the screen, lets destroyApp halt the download manager, and then tells the platform
     * the MIDlet has ended.
     */
    public void exitMIDlet()
	{
    	switchDisplayable(null,null);
    	destroyApp(true);
        notifyDestroyed();
	}
    
    /**
     * Only the first start (or a start after destroy) runs startMIDlet and begins the download;
     * after a pause, the empty resumeMIDlet leaves things as they were.
     */
    public void startApp() 
    {
        if ( midletPaused )
            resumeMIDlet ();
        else
        {
            initialize ();
            startMIDlet();
        }
        midletPaused = false;
    }
    
    public void pauseApp()
    {
        midletPaused = true;
    } 
    
    public void destroyApp(boolean unconditional)
    {
        ConMan.halt();
    } 
    //Finds the IMEI using the system property of the phone's maker
    public String IMEI(){
		String phoneImei = null;
		String nokiaMidImei = null;
		String nokiaImei = null;
		String sonyEricssonImei = null;
		String imei = null;
		 
		 // The properties are checked in a fixed order and the first non-null one wins; the method
		 // returns null when none is defined.
		 nokiaMidImei = System.getProperty("com.nokia.mid.imei");//Nokia
		 phoneImei = System.getProperty("phone.imei"); 
		 nokiaImei = System.getProperty("com.nokia.IMEI"); 
		 sonyEricssonImei = System.getProperty("com.sonyericsson.IMEI");
		 if(nokiaMidImei != null){imei = nokiaMidImei;}
		 else if(phoneImei != null){imei = phoneImei;}
		 else if(nokiaImei != null){imei = nokiaImei;}
		 else if(sonyEricssonImei != null){imei = sonyEricssonImei;}
		 
		 return imei;
	}
    
    /**
     * Collects every answer into a new table keyed by field code and replaces variableValueTable
     * with it. Text fields send their text, Menu and Radio fields send the value attribute of the
     * chosen entry, and each ticked checkbox sends its value under its own name.
     */
    public void fieldsToHashtable()
    {
    	Hashtable params = new Hashtable();
    	String textValue = null;
    	String textLabel = null;
    	// Hashtable does not accept null values, so the "phone-id" application property and
    	// formIdentifier must both be set, or put throws.
    	params.put("phoneId",this.getAppProperty("phone-id"));
    	params.put("surveyId",formIdentifier);
    	for(int i=0;i < surveyFields.size();i++)
		{
			SurveyField myField = (SurveyField)surveyFields.elementAt(i);
			if(myField.type.compareTo("Data")== 0||myField.type.compareTo("Numeric")== 0)
			{
				textLabel = myField.code;
				textValue = myField.formField.getString();
				params.put(textLabel,textValue);
				
			}
			else if(myField.type.compareTo("Menu")==0 || myField.type.compareTo("Radio")== 0 )
			{
				
				textLabel = myField.code;
				// indices holds entry value attributes in choice order, so the selected item's
				// index gives its value (for example "3" for the entry value="3").
				textValue = (String)myField.indices.elementAt(myField.choiceGroup.getSelectedIndex());
				params.put(textLabel,textValue);
			
			}
			else if(myField.type.compareTo("Checkbox")==0)
			{
				// With entries value="1" name="a" and value="2" name="b", ticking only the second
				// box stores b mapped to "2"; unticked boxes add nothing.
				boolean[] a = new boolean[myField.choiceGroup.size()];
				myField.choiceGroup.getSelectedFlags(a);
				
				for(int j=0;j<myField.choiceGroup.size();j++)
				{
					
					if(a[j] == true)
					{
						textLabel = (String)myField.boxValue.elementAt(j);
						
						textValue = (String)myField.indices.elementAt(j);
						params.put(textLabel,textValue);
						
					}
				}
			}
		}
    	variableValueTable = params;
    }
    
    /**
     * Only text fields are reset; choice groups keep their current selections, and the captured
     * image is dropped.
     */
    public void clearAll()
    {
    	for(int i=0;i < surveyFields.size();i++)
		{
			SurveyField myField = (SurveyField)surveyFields.elementAt(i);
			//only text fields have a formField
			if(myField.formField != null)
			{
				myField.formField.setString("");
			}
			
		}
    	image = null;
    	ImageRawData = null; 
    	
    }
    
    /**
     * Reads, adds one and writes back, so a missing tally file becomes 1 after the first
     * submission.
     */
    public void incrementSurveysTally()
    {
    	int count = this.getSurveyTally();
    	count++;
    	this.saveSurveyTally(count);
    }
    
    /**
     * Writes the tally as decimal text to "formsTally" in the recordings folder, ignoring every
     * error.
     */
    public void saveSurveyTally(int tally)
    {
    	//Save tally to file
    	String tallyString = Integer.toString(tally);
    	byte[] byteTally = tallyString.getBytes();
    	String folderPath = "file:///c:/predefgallery/predefrecordings";
    	String tallyName = "formsTally";
    	//get the file path name
    	String filePath = folderPath + "/" + tallyName;
    	FileConnection filecon=null;
    	OutputStream os=null;
    	try
    	{
	    	filecon = (FileConnection)Connector.open(filePath,Connector.READ_WRITE);
			
			if(!filecon.exists())
			{
				filecon.create();
			}
			else
			{
				// Deleting and recreating empties the file, so a shorter number such as "9" cannot
				// leave digits from an older, longer value behind.
				filecon.delete();
				filecon.create();
			}
			//Write the file
			os = filecon.openOutputStream();
			
			os.write(byteTally);
			os.flush();
			os.close();
			filecon.close();
	    	
	    	
    	}
    	catch (Exception ex)
    	{
    	}
    }
    
    /**
     * Reads the tally file's decimal text and returns it as an int, or 0 when the file is missing,
     * empty or unreadable. For example, a file holding "12" gives 12.
     */
    public int getSurveyTally()
    {
    	boolean tallyExists = false;
    	byte fileData[] = null;
    	
    	String folderPath = "file:///c:/predefgallery/predefrecordings";
    	String tallyName = "formsTally";
    	
    	//Get the file...
    	try
    	{
			FileConnection fc = (FileConnection) Connector.open(folderPath + "/" + tallyName, Connector.READ);
			InputStream fis = fc.openInputStream();
			
			byte[] readData = null;
    		int bytesRead;
    		int chunckSize = 512;
    		long overallSize;
    		
			// Opening a missing file's stream throws before this point, so the catch below leaves
			// tallyExists false and the method returns 0.
			overallSize = fc.fileSize();
    		if(overallSize > 0)
    		{
    			tallyExists = true;
	    		readData = new byte[(int)overallSize];
	    		bytesRead = 0;
	    		int count;
	    		int chunck = chunckSize;
	    		
	    		while(bytesRead < overallSize)
	    		{
	    			chunck = chunckSize;
	    			if(overallSize - bytesRead < chunckSize)
	    			{
	    				chunck = (int)(overallSize - bytesRead); 
	    			}
	    			
	    			count = fis.read(readData, bytesRead, chunck) ;
	    			if(count >0)
	    			{
	    				bytesRead = bytesRead + count;
	    			}
	    		}
        		fileData = readData;
    		}
    		
    		
    		fis.close();
			fc.close();
			
    	}
    	catch (Exception ex)
    	{
    	}
    	if(tallyExists)
    	{
    		String tallyInformation = new String(fileData);
    	
    		// parseInt runs outside the try block, so the file must hold a plain decimal number.
    		int tally = Integer.parseInt(tallyInformation);
    	
    		return tally; 
    	}
    	else
    	{
    		return 0;
    	}
    }
}
