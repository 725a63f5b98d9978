/*
 * Runs a worker thread that sleeps until woken and then does one survey job, chosen by flags on
 * the MIDlet: POST the form just entered, resend a saved file, or save the form to the phone. Each
 * job builds a multipart/form-data body from the MIDlet's question-to-answer table, adding any
 * selected images, and shows a status screen. HttpMultipartRequest handles forms with images;
 * HttpPostRequest handles text-only forms and saved files. Both inner classes use the outer
 * mHttpConnection and set the outer sendingSuccess on HTTP 200, which submitDisplay then reads and
 * resets. The expected order is start(), one go() per job, and halt() to stop.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class UploadManager extends Thread
{
	private SurveyApp2 mMIDlet;
        /**
         * Shared by the send methods of both inner classes and by cancel(), which closes it to
         * stop a transfer that is in progress.
         */
        private HttpConnection mHttpConnection;
	
	/**
	 * mTrucking keeps run() looping until halt() clears it. mCancel is set by cancel() so that a
	 * send's catch block skips its own closing, which cancel() has already done, and then resets
	 * it.
	 */
	private boolean mTrucking, mCancel;
        private String unSentFolderName = "unSent";
        private String folderPath = "";
		
	/**
	 * Set to true only by a send method that receives HTTP_OK. submitDisplay resets it after
	 * reporting a success, so each job starts with it false.
	 */
	private boolean sendingSuccess = false;
        private static String internalUploadUrl = "http://203.0.113.10/~fieldworker/phoneReciever.php";
		private static String externalUploadUrl = "http://survey.example/mobile/mobile/process.php";
        
	public UploadManager(SurveyApp2 midlet)
	{
		mMIDlet = midlet;
		mTrucking = true;
	}
	
	/**
	 * Holds the monitor for the whole pass; wait() releases it until go() or halt() calls notify.
	 * After waking, mTrucking is checked again so that halt() ends the loop without running a job.
	 * An exception from a job is printed and the loop goes back to waiting.
	 */
	public synchronized void run()
	{
		while(mTrucking)
		{
			try 
			{
				wait();
			} catch (InterruptedException ie) {}
			if(mTrucking)
			{
				try
				{
					submitDisplay();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Because go() is synchronized and run() keeps the monitor during a job, a go() issued mid-job
	 * blocks until run() is back in wait(), so it still triggers the next pass. A go() made before
	 * the thread first reaches wait() wakes nothing.
	 */
	public synchronized void go()
	{
		notify();
	}
	
	/**
	 * Not synchronized, so it can run while the worker is blocked inside a send. Closing the
	 * connection makes that send's stream call throw. The send's catch block then sees mCancel,
	 * skips a second close and clears the flag. The MIDlet's pending-job flags are cleared and the
	 * list screen is shown.
	 */
	public void cancel()
	{
		try
		{
			mCancel = true;
                        mMIDlet.sendData = false;
                        mMIDlet.getform = false;
			if(mHttpConnection != null)
				mHttpConnection.close();
			mMIDlet.switchDisplayable(null, mMIDlet.list);
		}
		catch(IOException e)
		{
		}
	}
	
	/**
	 * The order matters: the flag is cleared before the notify, so the woken run() sees false and
	 * leaves its loop.
	 */
	public synchronized void halt()
	{
		mTrucking = false;
		notify();
	}
	
        /**
         * Checks sendData, then sendStoredData, then storeData, and runs only the first job whose
         * flag is set; if none is set it does nothing. Each branch clears its own flag before
         * doing any work, so a job that throws is not repeated on the next wake-up.
         */
        public void submitDisplay() throws Exception
	{
		HttpPostRequest request = null;
                HttpMultipartRequest httpMultipartRequest = null;
		String url = externalUploadUrl;
                if(mMIDlet.sendData) // Sending Info directly from Phone as Entered
                {
                mMIDlet.sendData = false;
                mMIDlet.displayDecisionLogic = true;

                // Fills variableValueTable, which the request constructors below read to build the
                // text-field parts.
                mMIDlet.fieldsToHashtable(); /* Store Form Qestions and Answers into Hashtable*/
                if(!mMIDlet.selectedImages.isEmpty()) // Form has images hence use Multipart Request Post Method
                    {
                        boolean lastImage = false;
                        // The constructor writes the text fields first; the image parts are
                        // appended after them in mbos.
                        httpMultipartRequest = new HttpMultipartRequest(url, mMIDlet.variableValueTable);
                        Enumeration namesEnum = mMIDlet.selectedImages.keys();
                        int counter = 0;

                        while (namesEnum.hasMoreElements())
                        {
                            String imgCaption = (String) namesEnum.nextElement();
                            String fileName = (String) mMIDlet.selectedImages.get(imgCaption);
                            // Compares the running counter with size-1 to find the last entry the
                            // enumeration returns. For 3 images, counters 0 and 1 get a separator
                            // after their bytes and counter 2 does not, because finalize writes
                            // the closing boundary instead.
                            if(counter == mMIDlet.selectedImages.size()-1)
                            {
                                lastImage = true;
                            // Last Item in the Hashtable hence set last item to true.
                            }
                            byte[] temp = mMIDlet.readImageToVariable(fileName); //put a captured image into an array of bytes

                            httpMultipartRequest.addimages(lastImage, "sentFromPhone[]",
                            imgCaption, "image/jpg", temp);
                            counter++;
                        }
            /* Attach Images Ends here */
                httpMultipartRequest.finalize();
                httpMultipartRequest.send(); // Sending Info from phone.

                // The images are cleared whatever the outcome. After a network failure, the image
                // bytes survive only in the file that writeToPhone may have just written.
                mMIDlet.selectedImages.clear(); // Every captured images with their corresponding Name will be Lost
                mMIDlet.ImageRawData = null;

                // A failed POST falls back to saving the same body on the phone, and the message
                // tells the user whether that save worked.
                if(sendingSuccess)
                {
                    sendingSuccess = false;
                    mMIDlet.incrementSurveysTally();
                    mMIDlet.switchDisplayable(null,
                    mMIDlet.displaySubmitStatus("Success",
                    "The information you entered has been successfully sent."));
                }
                else if(httpMultipartRequest.writeToPhone())
                {
                    mMIDlet.switchDisplayable(null,
                    mMIDlet.displaySubmitStatus("Network Error",
                    "Sending Survey has failed due to Network problems. \nSurvey has been saved to phone, try sending it later"));
                 }
                else
                {
                    mMIDlet.switchDisplayable(null,
                    mMIDlet.displaySubmitStatus("Network Error",
                    "Sending Survey has failed due to Network problems. \nSurvey could not be saved to the phone."));
                }
/* End of Multipart Request Post Method */
            }
                   else // Form has no Picture Attached hence Use Post Method(Without Multipart)
                   {
                    // With no images, the constructor produces the complete body, closing boundary
                    // included, so no finalize step is needed.
                    request = new HttpPostRequest(url, mMIDlet.variableValueTable);
                    request.send(); // Actually Sending Info from phone.

                    if(sendingSuccess)
                    {
                        sendingSuccess = false;
                        mMIDlet.incrementSurveysTally();
                        mMIDlet.switchDisplayable(null,
                        mMIDlet.displaySubmitStatus("Success",
                        "The information you entered has been successfully sent."));
                    }
                    else if(request.writeToPhone())
                    {
                        mMIDlet.switchDisplayable(null,
                        mMIDlet.displaySubmitStatus("Network Error",
                        "Sending Survey has failed due to Network problems. \nSurvey has been saved to phone, try sending it later."));
                    }
                    else
                    {
                        mMIDlet.switchDisplayable(null,
                        mMIDlet.displaySubmitStatus("Network Error",
                        "Sending Survey has failed due to Network problems. \nSurvey could not be saved to the phone."));
                    }
         
                   } // End of if Hashtable is not Empty
           }
       else if(mMIDlet.sendStoredData) // Sending data stored in a file on the Phone
        { 
            mMIDlet.displayDecisionLogic = false;
            mMIDlet.sendStoredData = false;

            // unSentFileName is a name relative to the fixed storage folder, which readFile
            // prepends. The saved bytes are already a complete multipart body, so they are posted
            // unchanged.
            request = new HttpPostRequest(url, mMIDlet.unSentFileName);
            // On HTTP_OK the file is deleted inside sendStoredData. On failure the file stays for
            // a later attempt, and this branch makes no second save.
            request.sendStoredData(); // Actually Sending Stored Data out of phone 

                    if(sendingSuccess)
                    {
                        sendingSuccess = false;
                        mMIDlet.incrementSurveysTally();
                        mMIDlet.switchDisplayable(null,
                        mMIDlet.displaySubmitStatus("Success",
                        "The Saved Survey has been successfully submitted."));
                    }
                    else
                    {
                        mMIDlet.switchDisplayable(null,
                        mMIDlet.displaySubmitStatus("Network Error",
                        "Sending Saved Survey has failed due to Network problems. Try again later."));
                    }
        }
       else if(mMIDlet.storeData) // Storing data to a file in the phone
            {
                // Builds the same body as the send branch but only writes it to a file; no
                // connection is opened.
                mMIDlet.displayDecisionLogic = true;
                mMIDlet.storeData = false;

                // Combine All Info Entered into the Hashtable
                mMIDlet.fieldsToHashtable();

                   if(!mMIDlet.selectedImages.isEmpty()) // storing data with images
                   {
                    boolean lastImage = false;
                    httpMultipartRequest = new HttpMultipartRequest(url, mMIDlet.variableValueTable);
                    Enumeration namesEnum = mMIDlet.selectedImages.keys();
                    int counter = 0;

                    while (namesEnum.hasMoreElements())
                    {
                        String imgCaption = (String) namesEnum.nextElement();
                        String fileName = (String) mMIDlet.selectedImages.get(imgCaption);
                        if(counter == mMIDlet.selectedImages.size()-1)
                        {
                            lastImage = true;
                        // Last Item in the Hashtable hence set last item to true.
                        }
                        byte[] temp = mMIDlet.readImageToVariable(fileName); //put a captured image into an array of bytes
                        httpMultipartRequest.addimages(lastImage, "sentFromPhone[]",
                        imgCaption, "image/jpg", temp);
                        counter++;
                       }

                    httpMultipartRequest.finalize();
                    // The multipart writeToPhone does not touch storeData; the flag was already
                    // cleared above.
                    boolean saved = httpMultipartRequest.writeToPhone();

                        mMIDlet.selectedImages.clear(); // Every captured images with their corresponding Name will be Lost
                        mMIDlet.ImageRawData = null;

                        if(saved)
                        {
                            mMIDlet.switchDisplayable(null,
                            mMIDlet.displaySubmitStatus("Success",
                            "The Survey has been successfully saved."));
                        }
                        else
                        {
                            mMIDlet.switchDisplayable(null,
                            mMIDlet.displaySubmitStatus("Error",
                            "The Survey could not be saved to the phone."));
                        }
                   }
                   else // no images
                   {
                       request = new HttpPostRequest(url, mMIDlet.variableValueTable);
                       // This writeToPhone also clears storeData, which is already false at this
                       // point.
                       if(request.writeToPhone())
                       {
                           mMIDlet.switchDisplayable(null,
                           mMIDlet.displaySubmitStatus("Success",
                           "The Survey has been successfully saved."));
                       }
                       else
                       {
                           mMIDlet.switchDisplayable(null,
                           mMIDlet.displaySubmitStatus("Error",
                           "The Survey could not be saved to the phone."));
                       }
                   }
            }

	}
	
	/**
	 * Accumulates one request body in mbos across calls: the constructor writes the text parts,
	 * addimages appends each image, and finalize appends the closing boundary and fixes postBytes.
	 * send() or writeToPhone() may only follow finalize.
	 */
	public class HttpMultipartRequest		
	{
		/**
		 * Identical to HttpPostRequest.BOUNDARY. Saved files from either class therefore match the
		 * Content-Type header that sendStoredData sends with them.
		 */
		final static String BOUNDARY="----------V2ymHFg03ehbqgZCaKO6jy";
		byte[] postBytes = null;
		String url = null;
		
		ByteArrayOutputStream mbos = new ByteArrayOutputStream();
		
		/**
		 * Leaves mbos ending in a separator line ("--" + boundary + CRLF), so the first image part
		 * can follow directly.
		 */
		public HttpMultipartRequest(String url, Hashtable params)throws Exception
		{
			this.url = url;
			String boundary = getBoundaryString();
			String boundaryMessage = getBoundaryMessage(boundary, params);
			mbos.write(boundaryMessage.getBytes());	
		}	
	
	/**
	 * Writes one part: headers naming the form field fileField with filename set to fileName, then
	 * a blank line, then the raw bytes. The caller passes the caption as fileName and the field
	 * "sentFromPhone[]", so repeated parts form an array field.
	 */
	public void addimages(
			boolean lastImage,
	        String fileField,
	        String fileName,
	        String fileType,
	        byte[] fileBytes) throws Exception
	        
	    {
		String boundary = getBoundaryString();
		StringBuffer res = new StringBuffer();
		
		res.append("Content-Disposition: file; name=\"").append(fileField).append("\"; filename=\"")
	     	.append(fileName).append("\"\r\n")
	     	.append("Content-Type: ").append(fileType).append("\r\n")
	     	.append("Content-Transfer-Encoding: binary").append("\r\n\r\n");
		
		String s = res.toString();
		mbos.write(s.getBytes());
		mbos.write(fileBytes);
		
		// Non-last parts end with CRLF, "--", the boundary and CRLF, which opens the next part.
		// The last part stays open for finalize to close.
		if(lastImage == false)
		{
			StringBuffer b = new StringBuffer("\r\n").append("--").append(boundary).append("\r\n");
			s = b.toString();
			mbos.write(s.getBytes());
		}
	    }
		
		/**
		 * Appends CRLF, "--", the boundary, "--" and CRLF, which closes the body. It then
		 * snapshots mbos into postBytes and closes the stream, so no more parts can be added after
		 * this.
		 */
		public void finalize() throws Exception
		{
			String boundary = getBoundaryString();
			String endBoundary = new StringBuffer()
			.append("\r\n--")
			.append(boundary)
			.append("--\r\n").toString();
			
			mbos.write(endBoundary.getBytes());
			postBytes = mbos.toByteArray();
			mbos.close();
		}
	    
	//Defines the boundary for the entire request
		String getBoundaryString()
		{
			return BOUNDARY;
		}
			
		/**
		 * For params {q1=yes} it returns "--B\r\nContent-Disposition: form-data;
		 * name=\"q1\"\r\n\r\nyes\r\n--B\r\n", where B is the boundary. For empty params it returns
		 * just "--B\r\n". Hashtable enumeration order is not fixed, so field order can vary
		 * between runs. A non-String value fails the cast with ClassCastException.
		 */
		String getBoundaryMessage(String boundary, Hashtable params)
		{
			StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");
			Enumeration keys = params.keys();
			
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				String value = (String)params.get(key);		
				
				//Appends the key value pairing of the text fields
				res.append("Content-Disposition: form-data; name=\"")
						.append(key)
						.append("\"\r\n")
						.append("\r\n")
						.append(value)
						.append("\r\n")
						.append("--")
						.append(boundary)
						.append("\r\n");
			}
			return res.toString();
		}
		
		/**
		 * POSTs postBytes with a multipart Content-Type that carries the same boundary, then reads
		 * the whole response into bos. Errors are not rethrown: the catch returns the UI to the
		 * list, and the caller sees sendingSuccess still false and goes to its save fallback.
		 */
		public void send() throws Exception
		{
			InputStream is = null;		
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] res = null;
			
			try
			{
				mHttpConnection = (HttpConnection)Connector.open(url);
				mHttpConnection.setRequestProperty("Content-Type", 
						new StringBuffer().append("multipart/form-data; boundary=").append(getBoundaryString()).toString());				
				mHttpConnection.setRequestMethod("POST");			
					
				//Send the byte array to the server
				OutputStream dout = mHttpConnection.openOutputStream();
				dout.write(postBytes);
				dout.close();
				
				
				//If the request was received, mark the sending as successful
				int resInt = mHttpConnection.getResponseCode();
				// Only 200 counts as success; any other status leaves sendingSuccess false even if
				// the response body is read normally.
				if(resInt == HttpConnection.HTTP_OK)
				{
					sendingSuccess = true;
				}
				is = mHttpConnection.openInputStream();	
				int ch;

				while((ch=is.read())!= -1)
				{
					bos.write(ch);
				}
				res = bos.toByteArray();
			}
			catch(Exception e)
			{			
				// When mCancel is set, cancel() has already closed the connection, so only the
				// flag is reset here.
				if(!mCancel)
				{
					try 
					{	
						if(bos != null)
							bos.close();
						if(is != null)
							is.close();
						if(mHttpConnection != null)
							mHttpConnection.close();					
					} catch (IOException e2){}
				}
				mCancel = false;
				mMIDlet.switchDisplayable(null, mMIDlet.list);
			}
			finally
			{
				// Runs on both paths, so on an error the streams may be closed a second time. Any
				// exception from that is printed and not thrown.
				try 
				{	
					if(bos != null)
						bos.close();
					if(is != null)
						is.close();
					if(mHttpConnection != null)
						mHttpConnection.close();		
				} catch (Exception e2){e2.printStackTrace();}
			}
		}
		
		/**
		 * Needs finalize() first; otherwise createFile receives a null postBytes and its write
		 * fails, which makes it return false.
		 */
		public boolean writeToPhone()
		{
			return createFile(postBytes);// postBytes = the post string we have just finished
		}
		
		/**
		 * Creates the fixed storage folder if it does not exist yet, and ignores any error.
		 */
		void createFolder()
		{
			String folderPath="file:///c:/predefgallery/predefrecordings";
			try
			{
				FileConnection fconn = (FileConnection)Connector.open(folderPath,Connector.READ_WRITE);
				if (!fconn.exists()) 
				{
					fconn.mkdir();
				}
				fconn.close();
			}
			catch(IOException ioe)
			{
			}
			catch(Exception ex)
			{
			}
		}
		
		/**
		 * Names the file after the current local time to the second, as YYYYMMDD_hhmmss.data. For
		 * example, day 5 of month index 2 at 9:07:03 gives MM "03", DD "05" and "_090703". A
		 * second save within the same second reopens the same file and writes from its start.
		 */
		boolean createFile(byte[] b)
		{
			// Initialize the folder to store the file
			String folderPath="file:///c:/predefgallery/predefrecordings";

			Calendar dt = Calendar.getInstance();  // Current Date Fixed YYYY MM DD
                                                                        // HH MM SS

                        //=================== Create the name of a new file i.e. *.data==========================//

                        //=================== Populate the variables with YYYY-MM-DD from a Calendar============//
                            String YYYY = Integer.toString(dt.get(Calendar.YEAR));
                            String MM;
                            // Calendar.MONTH is zero-based, hence the +1. Each field below is
                            // zero-padded to two digits so that every name has the same width.
                            if(dt.get(Calendar.MONTH)+1 < 10)
                            {
                                MM = "0"+Integer.toString(dt.get(Calendar.MONTH)+1);
                            }
                            else
                            {
                                MM = Integer.toString(dt.get(Calendar.MONTH)+1);
                            }
                            String DD;
                            if(dt.get(Calendar.DATE) < 10)
                            {
                                DD = "0"+Integer.toString(dt.get(Calendar.DATE));
                            }
                            else
                            {
                                DD = Integer.toString(dt.get(Calendar.DATE));
                            }
                            //=================== Populate the variables with HH-MM-SS from a Calendar============//
                            String hh;
                            if(dt.get(Calendar.HOUR_OF_DAY) < 10)
                            {
                                hh = "0"+Integer.toString(dt.get(Calendar.HOUR_OF_DAY));
                            }
                            else
                            {
                                hh = Integer.toString(dt.get(Calendar.HOUR_OF_DAY));
                            }
                            String mm;
                            if(dt.get(Calendar.MINUTE) < 10)
                            {
                                mm = "0"+Integer.toString(dt.get(Calendar.MINUTE));
                            }
                            else
                            {
                                mm = Integer.toString(dt.get(Calendar.MINUTE));
                            }
                            String ss;
                            if(dt.get(Calendar.SECOND) < 10)
                            {
                                ss = "0"+Integer.toString(dt.get(Calendar.SECOND));
                            }
                            else
                            {
                                ss = Integer.toString(dt.get(Calendar.SECOND));
                            }

                                String fName = YYYY+MM+DD+"_"+hh+mm+ss+".data"; // Info as in current date

                                StringBuffer sb = new StringBuffer();
                                String fileuri = sb.append(folderPath).append("/").append(fName).toString();

                                    try
                                    {                                                                          
                                        FileConnection filecon = (FileConnection)Connector.open(fileuri,Connector.READ_WRITE);

                                        // Creates the file only when it is missing; the storage
                                        // folder itself must already exist.
                                        if (!filecon.exists())
                                        {
                                            filecon.create();
                                        }
                                        OutputStream os = filecon.openOutputStream();
                                        os.write(b);
                                        os.flush();
                                        os.close();
                                        filecon.close();
                                        return true;
                                       }//try
                                    catch(Exception ex)
                                    {
                                        // Any failure, such as a missing folder or a write error,
                                        // is reported as false, and the caller shows the "could
                                        // not be saved" message.
                                        return false;
                                    }
                                }// createFile
        }//class HttpMultipartRequest

/********************************* End of HttpMultipartRequest Class************************************/

/********************************* BEGINING of HttpPostRequest Class************************************/
	
        public class HttpPostRequest
	{
		/**
		 * Must stay equal to HttpMultipartRequest.BOUNDARY, because all send paths declare this
		 * boundary in their Content-Type header.
		 */
		final static String BOUNDARY="----------V2ymHFg03ehbqgZCaKO6jy";
		byte[] postBytes = null;
                String postString = "";
                String url = null;
                String fileURI = null;
                int length;
		
		
                /**
                 * Produces a finished body in one step: the fields followed by the closing
                 * boundary. With no params the body is "--B\r\n\r\n--B--\r\n".
                 */
                public HttpPostRequest(String url, Hashtable params)throws Exception
		{
			this.url = url;
			String boundary = getBoundaryString();
			String boundaryMessage = getBoundaryMessage(boundary, params);
            
			String endBoundary = new StringBuffer()
			.append("\r\n--")
			.append(boundary)
			.append("--\r\n")
			.toString();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        bos.write(boundaryMessage.getBytes());
                        bos.write(endBoundary.getBytes());
			postBytes = bos.toByteArray();
			
			bos.close();
		}

        /**
         * Loads a previously saved body. readFile returns null for an empty or unreadable file,
         * and writing that null into bos throws a NullPointerException, which reaches run()
         * through submitDisplay.
         */
        public HttpPostRequest(String url, String  fileURI)throws Exception
		{
			this.url = url;
            this.fileURI= fileURI;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			bos.write(readFile(fileURI));
			postBytes = bos.toByteArray();
            
			bos.close();
		}
	
	public void displayContent() throws IOException
	{
		// Hands postString to the MIDlet's alertD together with its WaitWhileUploading field.
		mMIDlet.alertD(postString, mMIDlet.WaitWhileUploading);
	}
	 
	//Defines the boundary for the entire request
	String getBoundaryString()
	{
		return BOUNDARY;
	}
		
	String getBoundaryMessage(String boundary, Hashtable params)
	{
		StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");
		Enumeration keys = params.keys();
		
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			String value = (String)params.get(key);
			
			//Appends the key value pairing of the text fields
			res.append("Content-Disposition: form-data; name=\"")
					.append(key)
					.append("\"\r\n")
					.append("\r\n")
					.append(value)
					.append("\r\n")
					.append("--")
					.append(boundary)
					.append("\r\n");
		}
		return res.toString();
	}
	
	/**
	 * Same request and error handling as HttpMultipartRequest.send, applied to this class's
	 * postBytes.
	 */
	public void send() throws Exception
	{
		InputStream is = null;		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] res = null;
		
		try
		{
			mHttpConnection = (HttpConnection)Connector.open(url);
			mHttpConnection.setRequestProperty("Content-Type", 
					new StringBuffer().append("multipart/form-data; boundary=").append(getBoundaryString()).toString());				
			mHttpConnection.setRequestMethod("POST");			
				
			//Send the byte array to the server
			OutputStream dout = mHttpConnection.openOutputStream();
			dout.write(postBytes);
			dout.close();			
			
			//If the request was received, mark the sending as successful
			int resInt = mHttpConnection.getResponseCode();
			if(resInt == HttpConnection.HTTP_OK)
			{
				sendingSuccess = true;
			}
			is = mHttpConnection.openInputStream();	
			int ch;
			
			while((ch=is.read())!= -1)
			{
				bos.write(ch);
			}
			res = bos.toByteArray();
					
		}
		catch(Exception e)
		{			
			if(!mCancel)
			{
				try 
				{	
					if(bos != null)
						bos.close();
					if(is != null)
						is.close();
					if(mHttpConnection != null)
						mHttpConnection.close();					
				} catch (IOException e2){}
			}
			mCancel = false;
			mMIDlet.switchDisplayable(null, mMIDlet.list);
		}
		finally
		{
			try 
			{	
				if(bos != null)
					bos.close();
				if(is != null)
					is.close();
				if(mHttpConnection != null)
					mHttpConnection.close();		
			} catch (Exception e2){e2.printStackTrace();}
		}
	}

        /**
         * Same as send, except that a 200 response also deletes the stored file, so a successful
         * resend is not repeated.
         */
        public void sendStoredData() throws Exception
	{
		InputStream is = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] res = null;

		try
		{
			mHttpConnection = (HttpConnection)Connector.open(url);
			mHttpConnection.setRequestProperty("Content-Type",
					new StringBuffer().append("multipart/form-data; boundary=").append(getBoundaryString()).toString());
			mHttpConnection.setRequestMethod("POST");

			//Send the byte array to the server
			OutputStream dout = mHttpConnection.openOutputStream();
			dout.write(postBytes);
			dout.close();

			//If Info from file was recieved success message should display
			int resInt = mHttpConnection.getResponseCode();
			if(resInt == HttpConnection.HTTP_OK)
			{
				sendingSuccess = true;
                                // The data stored in the phone has been sent,
                                // so the file is removed.
                                deleteFile(fileURI);
			}
			is = mHttpConnection.openInputStream();
			int ch;

			while((ch=is.read())!= -1)
			{
				bos.write(ch);
			}
			res = bos.toByteArray();

		}
		catch(Exception e)
		{
			if(!mCancel)
			{
				try
				{
					if(bos != null)
						bos.close();
					if(is != null)
						is.close();
					if(mHttpConnection != null)
						mHttpConnection.close();
				} catch (IOException e2){}
			}
			mCancel = false;
			mMIDlet.switchDisplayable(null, mMIDlet.list);
		}
		finally
		{
			try
			{
				if(bos != null)
					bos.close();
				if(is != null)
					is.close();
				if(mHttpConnection != null)
					mHttpConnection.close();
			} catch (Exception e2){e2.printStackTrace();}
		}
	}
	
	public boolean writeToPhone()
	{
		// Also clears the MIDlet's storeData flag, whichever branch called it.
		boolean saved = createFile(postBytes);// postBytes = the post string we have just finished
                mMIDlet.storeData = false;
                return saved;
	}
	
	/**
	 * Reads the named file from the fixed folder in chunks of at most 512 bytes. A 1200-byte file
	 * is read as 512, 512 and 176. It returns null if the file is empty or any step throws.
	 */
	byte[]readFile(String fileName)
	{
		String file = "file:///c:/predefgallery/predefrecordings/"+fileName;
		
		byte[] fileData = null;
		
		try
		{
			//Initializes a fileConnection to a file
			FileConnection fileConn = (FileConnection)Connector.open(file,Connector.READ_WRITE);
			InputStream fis = fileConn.openInputStream();
			
			// Reads a chunc for larger sized data
			byte[] readData=null;
			long overallSize = fileConn.fileSize();		
			
			//Get file data as an Array of Bytes
			if ( overallSize > 0 )
			{
			    // The long file size is cast to int; the whole file must fit in one array.
			    readData = new byte[(int)overallSize];
			    int bytesRead = 0;
			    int chunckSize = 512; // mind memory limitations
			    while(bytesRead < overallSize) 
			    {                        
			        int chunck;                  
			        if((overallSize-bytesRead)< chunckSize) 
			        		chunck =  (int)(overallSize-bytesRead);
			            else 
			                chunck = chunckSize;
			            int count = fis.read(readData, bytesRead, chunck);                      
			            if (count > 0) bytesRead += count;
			        }    
			        fileData = readData;
			    }
			fis.close();
			fileConn.close();
	
		}
			
		catch(Exception ex)
		{
		}

		return fileData;
		
	} // read file

	/**
	 * Same as HttpMultipartRequest.createFolder: makes the storage folder if it is absent and
	 * ignores errors.
	 */
	void createFolder()
	{
		String folderPath="file:///c:/predefgallery/predefrecordings";
		try
		{
			FileConnection fconn = (FileConnection)Connector.open(folderPath,Connector.READ_WRITE);
			if (!fconn.exists())
			{
				fconn.mkdir();
			}
			fconn.close();
		}
		catch(IOException ioe)
		{
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Same naming and writing as HttpMultipartRequest.createFile, producing YYYYMMDD_hhmmss.data
	 * in the fixed folder.
	 */
	boolean createFile(byte[] b)
	{
		// Initialize the folder to store the file
		String folderPath="file:///c:/predefgallery/predefrecordings";

		Calendar dt = Calendar.getInstance();  // Current Date Fixed YYYY MM DD
                                                                // HH MM SS

                //=================== Create the name of a new file i.e. *.data==========================//

                //=================== Populate the variables with YYYY-MM-DD from a Calendar============//
                    String YYYY = Integer.toString(dt.get(Calendar.YEAR));
                    String MM;
                    // Zero-based month plus one, padded to two digits; for example, index 0
                    // becomes "01".
                    if(dt.get(Calendar.MONTH)+1 < 10)
                    {
                        MM = "0"+Integer.toString(dt.get(Calendar.MONTH)+1);
                    }
                    else
                    {
                        MM = Integer.toString(dt.get(Calendar.MONTH)+1);
                    }
                    String DD;
                    if(dt.get(Calendar.DATE) < 10)
                    {
                        DD = "0"+Integer.toString(dt.get(Calendar.DATE));
                    }
                    else
                    {
                        DD = Integer.toString(dt.get(Calendar.DATE));
                    }
                    //=================== Populate the variables with HH-MM-SS from a Calendar============//
                    String hh;
                    if(dt.get(Calendar.HOUR_OF_DAY) < 10)
                    {
                        hh = "0"+Integer.toString(dt.get(Calendar.HOUR_OF_DAY));
                    }
                    else
                    {
                        hh = Integer.toString(dt.get(Calendar.HOUR_OF_DAY));
                    }
                    String mm;
                    if(dt.get(Calendar.MINUTE) < 10)
                    {
                        mm = "0"+Integer.toString(dt.get(Calendar.MINUTE));
                    }
                    else
                    {
                        mm = Integer.toString(dt.get(Calendar.MINUTE));
                    }
                    String ss;
                    if(dt.get(Calendar.SECOND) < 10)
                    {
                        ss = "0"+Integer.toString(dt.get(Calendar.SECOND));
                    }
                    else
                    {
                        ss = Integer.toString(dt.get(Calendar.SECOND));
                    }

                        String fName = YYYY+MM+DD+"_"+hh+mm+ss+".data"; // Info as in current date

                        StringBuffer sb = new StringBuffer();
                        String fileuri = sb.append(folderPath).append("/").append(fName).toString();

                            try
                            {
                                FileConnection filecon = (FileConnection)Connector.open(fileuri,Connector.READ_WRITE);

                                if (!filecon.exists())
                                {
                                    filecon.create();
                                }
                                OutputStream os = filecon.openOutputStream();
                                os.write(b);
                                os.flush();
                                os.close();
                                filecon.close();
                                return true;
                               }//try
                            catch(Exception ex)
                            {
                                return false;
                            }
                        }// createFile
	
	/**
	 * fileName is relative to the fixed folder. A missing file is ignored, and any error is
	 * swallowed, so a failed delete leaves the file to be sent again.
	 */
	void deleteFile(String fileName)
        {
            try
            {
                String fullFilePath = "file:///c:/predefgallery/predefrecordings/"+fileName;
                FileConnection filecon = (FileConnection)Connector.open(fullFilePath,Connector.READ_WRITE);
                
                if (!filecon.exists())
                {
                    // If File does not exit simply ignore any attemps to delete
                    filecon.close();
                    return;
                }
                filecon.delete();
                filecon.close();
               }//try
            catch(Exception ex)
            {
            }

        }
	
        }// HttpPostRequest class

}// UploadManager
