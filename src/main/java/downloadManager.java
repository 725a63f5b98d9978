/*
 * Runs a worker thread that sleeps on its own monitor and, when woken, either downloads the survey
 * form XML over HTTP or loads a copy saved earlier on the device, passing the text to the MIDlet
 * and switching its screen. The MIDlet's downloadFIFandSave and readXMLfile flags choose the work
 * for each pass. go() wakes the thread, halt() ends its loop, and cancel() closes an open
 * connection. Connect() fetches the XML and, when it starts with "<Forms>", stores it through
 * saveFIF(); readFIF() reads that stored file back.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.TextField;

public class downloadManager extends Thread
{
	private SurveyApp2 mMIDlet;
	private HttpConnection mHttpConnection;
	private boolean mTrucking;
	/**
	 * Set by cancel() so that Connect's failure handler skips closing a connection cancel()
	 * already closed; cleared again after each failure.
	 */
	private boolean mCancel;
	
	// Folder path of fif to be saved for offline usage
	  public static String folderPath = "file:///c:/predefgallery/predefrecordings";
 
	  //Name of fif to be saved to file system
	  public static String fifName = "fif" ;
	  
      /**
       * The only address Connect() opens.
       */
      public static String externalDownloadUrl = "http://survey-server.example/mobile/FIF/fif.xml";
    
      public static String internalDownloadUrl = "http://192.168.1.253/mobile/FIF/fif.xml";
    
	class SurveyField {
    	
    	public String title;     // TextBox title
    	public String type;      // Input type: Text, letters, numbers...
    	public String code;      // User defined unique field code
    	public TextField formField;   // Actual field object

    	public SurveyField() {
    	}
	}

	public downloadManager(SurveyApp2 midlet)
    {
    	mMIDlet = midlet;
		mTrucking = true;
    }
    public synchronized void run()
    {
    	while (mTrucking)
    	{
    		try
			{
				// the start may ask before this thread is waiting
				if(!mMIDlet.readXMLfile)
					wait();
			}
    		catch (InterruptedException ie) {}
    		// Checked again after waking because halt() clears mTrucking and then notifies;
    		// without this a halted thread would do one more pass.
    		if (mTrucking)
    		{
		    	// A download request wins over reading the stored file. The flag is cleared only
		    	// after Connect returns, because Connect reads it to pick the screen for its error
		    	// alert.
		    	if(mMIDlet.downloadFIFandSave)
		    	{
		    		Connect();
		    		mMIDlet.downloadFIFandSave = false;
		    	}    
		    	else if(mMIDlet.readXMLfile)
		    	{
		    		// Cleared before the read so the next pass does not repeat it.
		    		mMIDlet.readXMLfile = false;
		    		
		    		if(readFIF())	    		
		    			mMIDlet.switchDisplayable(null, mMIDlet.getList());
		    		else
		    		{	//No Fif saved means we have to download the fif from the assigned server : Indicate
		    			// Reached when the file is missing, empty or unreadable.
		    			mMIDlet.switchDisplayable(null, mMIDlet.firstTimeSetup());
		    			//Now get the fif from the server.
		    			Connect();
		    		}
		    	}
	    	}
    	}
    }

    public synchronized void go()
    {
    	notify();
    }
    
    /**
     * Not synchronized, so it can be called while run() holds the monitor during a download.
     */
    public void cancel()
    {
    	try
    	{
    		mCancel = true;           
        	mMIDlet.sendData = false;
        	mMIDlet.getform = false;
        	if (mHttpConnection != null)
        		mHttpConnection.close();
			mMIDlet.switchDisplayable(null, mMIDlet.list);
    	}
    	catch (IOException ignored)
    	{
			mMIDlet.switchDisplayable(null, mMIDlet.list);
    	}
    }

	public synchronized void halt()
	{
		mTrucking = false;
    	notify();
	}

    public void Connect() {
        InputStream is = null;
        StringBuffer sb = new  StringBuffer();
			try {
		    
					mHttpConnection = (HttpConnection) Connector.open(externalDownloadUrl, Connector.READ_WRITE, true);							    
				    mHttpConnection.setRequestMethod(HttpConnection.GET);
					
					is = mHttpConnection.openInputStream();
					
					int ch;
					
				    // Each byte becomes one char.
				    while ((ch = is.read()) != -1) {
				    
				    	sb.append((char) ch);
	
				    }
				    
				    is.close();
				    mHttpConnection.close();
				    
		        }
		        catch (IOException  x){
		        	if(!mCancel)
		        	{
			    		try {
							if(is!=null)
								is.close();
							
			    			if(mHttpConnection!=null)
								mHttpConnection.close();
						} 
			    		catch (IOException ex)
						{
			        		mMIDlet.alertD(ex.toString(), mMIDlet.getDisplay().getCurrent());
						}
		        	}
		        	mCancel = false;		        	
		        	
		        	mMIDlet.alertD("GPRS Connection is either Down or Incorrectly Configured" +x.toString(), mMIDlet.getDisplay().getCurrent());
		        	
			    }
			    
			    // On a failed connection sb stays empty, so the error branch runs. If a download
			    // was requested the error alert returns to the list; otherwise it shows the
			    // network error screen.
			    if(sb.toString().startsWith("<Forms>")){
			             			    
			     saveFIF(sb.toString());
			     		    
			     mMIDlet.xmlFIF = sb.toString();
			     
			     mMIDlet.newListAvailable = true;
			    
			     mMIDlet.switchDisplayable(new Alert("Info", "New Surveys have been successfully downloaded", null, AlertType.INFO), mMIDlet.getList());			     
			    }
			    else
			    {
			    	if(mMIDlet.downloadFIFandSave){
			    		mMIDlet.errorAlert(mMIDlet.getList()); 
			    	}
			    	else
			    	mMIDlet.errorAlert(mMIDlet.networkError());
			    }
    }

    			
		//Save FIF xml
		
	  public void saveFIF(String xmlFIF){
		  
		  
    	byte[] byteFIF= xmlFIF.getBytes();
    	
    	String filePath = folderPath+"/"+fifName;
        
        try{        	
        // An existing file is deleted and created again so that the new text replaces it entirely
        // instead of overwriting only its start.
        FileConnection filecon =(FileConnection) Connector.open(filePath, Connector.READ_WRITE);
        if(!filecon.exists())
        	{
        	  filecon.create();
        	 
        	}
        	else{                          
        		  filecon.delete();
        		  filecon.create();
        	}
            OutputStream os = filecon.openOutputStream();
            os.write(byteFIF);
            os.flush();
            os.close();
            filecon.close();
            
          } catch(Exception ex) { mMIDlet.alertD("Failed to Save Form, Please try again or contact a technical advisor"+ex.toString(),
        		  		mMIDlet.getDisplay().getCurrent());}
          
          
	  }
	  
			// Read FIF
    public boolean readFIF() {
        boolean fifExists = false;
        byte[] data;
        int bytes;

        try {
            FileConnection fileConn = (FileConnection)Connector.open(folderPath+"/"+fifName, Connector.READ);
            InputStream fis =  fileConn.openInputStream();
		    data = null;
			int count = 0;
	        // A size of zero leaves fifExists false. A missing file makes openInputStream throw,
	        // which is caught, so the method returns false.
	        long overallSize = fileConn.fileSize();
	        
	        if(overallSize > 0)
	        {
                fifExists = true;
			
	    	data = new byte[(int) overallSize];
	    
	    	bytes = 0;
	    	// The last chunk shrinks to the bytes left. For example, 1300 bytes are read as 512,
	    	// 512 and 276.
	    	int chunk = 2 * 256; // Max size to be read at every attempt
	    	while (bytes < overallSize)
	    	{
	    		if(((overallSize - bytes) < chunk))
	    			chunk = ((int) (overallSize - bytes));
			        	
	    		count = fis.read(data, bytes, chunk);
	    		
	    		if (count > 0) // If there are bytes read, add them up
	    			bytes = bytes + count;
	    	}
	        
			mMIDlet.xmlFIF = new String(data);
	        }
	        
	       fis.close();
	        
		  fileConn.close();
        }
        catch (Exception ex) {
        	

            
        }
        
        
        // Cleared on every outcome, including a failed read.
        mMIDlet.readXMLfile = false;
        
        return fifExists;
        
    }
    
}
