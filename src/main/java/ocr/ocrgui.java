package ocr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class ocrgui extends javax.swing.JFrame
{
  /**
   * Set to true by ReadConfigFile when the "messages" property equals "debugyes" in any case; it
   * gates stack traces, the echo of the local command line and the DocImagePanel debug flag.
   */
  private boolean Debug = false;
  /**
   * Chooses between running the local OCR jar and the remote upload-and-post path in
   * invokeOCRServer; while false, OpenImageDoc also applies the MaxFileSize limit.
   */
  private boolean OCRServerPresentLocally = false;
  /**
   * Default endpoint, replaced by the "ocr_server_url" property in ReadConfigFile; the same URL
   * takes both the credential request and the OCR command, told apart by their Content-Type
   * header.
   */
  String ocr_server_url = "http://www.ocrserver.example:8080/servlet/ocrserver_caller2";
  /**
   * Jar started with "java -jar" when the OCR server runs locally; it must pass File.canExecute
   * before it is run.
   */
  String local_ocr_executable = "D:\\user\\ocr\\dist\\ocr.jar";
  /**
   * Start folder for the file chooser; set from the settings resource, then from the parent folder
   * of each opened image and from the settings window, and written back on close.
   */
  String image_folder ="";
  /**
   * Bare file name of the opened image; prefixed with LocalIP and "_" it forms the remote name
   * used both for the upload and in the OCR parameters.
   */
  private String ImageFile = null;
  /**
   * Absolute path of the opened image; it stays null until a file is chosen, and invokeOCRServer
   * refuses to run while it is null.
   */
  private String ImageFilePath = null;
  /**
   * Location of the OCR result; reset to null at the start of each digitize run, and the viewer is
   * launched only when one of the branches has set it again.
   */
  private String OcrOutFile;
  private String Msg = null;
  /**
   * Host address with every dot turned into an underscore, so it can be used as a file-name
   * prefix; it stays null if initOtherComponents fails before reaching the lookup.
   */
  private String LocalIP = null;
  /**
   * These three credentials start empty and are fetched from the server on the first upload; after
   * that they are kept and reused, as long as they reach the minimum lengths (7, 5 and 5
   * characters) checked in uploadImagebyFTP.
   */
  private String FtpServer = null;
  private String FtpLogin = null;
  private String FtpPassword = null;
  /**
   * Loaded from the settings resource along with the other values.
   */
  private String server_wait_secs = "120";
  /**
   * Viewer command line, split on whitespace when launched, with the OCR result location appended
   * as the last argument; a value shorter than 10 characters is refused before any work starts.
   */
  private String IE_path = null;
  
  /**
   * Limit in megabytes, multiplied by 1,000,000, so 3 allows files up to 3,000,000 bytes.
   */
  private byte MaxFileSize = 3;
  
  /**
   * These four sizes are filled in from the screen size by initOtherComponents.
   */
  static int PanelHt;
  static int PanelWidth;
  static int ParamPanelWidth;
  static int ImagePanelWidth;
  /**
   * Bounds for the letter height after it is scaled by 0.9: values from 13 to 39 pass. Traced: 14
   * gives 12 and is refused, 15 gives 13 and passes, 44 gives 39 and passes, 45 gives 40 and is
   * refused.
   */
  static int PREF_BODY_HEIGHT = 13;
  /**
   * Read timeout for both server requests: 5 × 60 × 1000 = 300,000 ms, i.e. five minutes.
   */
  static int OCRClientReqTimeOut = 5 * 60 * 1000;
  
  /**
   * Current display scale of the image; values measured on the displayed image are divided by it
   * to get image pixels, e.g. 60 measured at scale 2.0 gives 30.
   */
  float SFactor = 1.0f;
  /**
   * Last scale actually applied, so that pressing Scale Image again with the same value does no
   * work.
   */
  float prev_factor=1.0f;
  /**
   * Multiplier for the two spacing values, truncated to int: an entered 50 becomes (int)42.5 = 42.
   */
  float CORRECTION_FACTOR =0.85f;
  
  /**
   * Set by Binarize so that the next Scale Image press re-applies the scale even if the factor has
   * not changed.
   */
  boolean force_scale;
  
  Dimension ScreenSize;
  Dimension frameSize;
  
  DocImagePanel di_pane;
  
  /**
   * Timestamp prefix for log lines; "hh" gives a 12-hour clock, and the pattern ends in " :" so
   * the message follows directly.
   */
  SimpleDateFormat formatter;
  /**
   * Stream to the log file that replaces System.out; it is closed when the window closes.
   */
  PrintStream LogPS=null;
  
  /**
   * Upload progress as a percentage, reset to 0 before each upload and shown every poll of the
   * upload loop.
   */
  static byte SunFTPProgress = 0;
  /**
   * Result text of an upload; only the exact string "Success" counts as success, and it is cleared
   * to null before each upload.
   */
  static String FTPMessage=null;
  
    /** Creates new form ocrgui */
    public ocrgui()
    {
        // The settings must be loaded before the widgets are built, because initOtherComponents
        // puts image_folder and IE_path into the chooser and text fields; System.out is not yet
        // redirected here, so this message goes to the console.
        if (!ReadConfigFile())
        {
          Msg = "Error: Cannot read config file. Terminating...";
          System.out.println(Msg);
          JOptionPane.showMessageDialog(this, Msg, "Config File Open Error", JOptionPane.ERROR_MESSAGE);
          System.exit(0);
        }
        
        // initComponents creates every widget that initOtherComponents then configures, so this
        // order must stay.
        initComponents();
        initOtherComponents();
    }

  /**
   * Create the GUI and show it.  For thread safety,
   * this method should be invoked from the
   * event-dispatching thread.
   */
  private static void createAndShowGUI()
  {
    //Create and set up the window.
    ocrgui frame = new ocrgui();
 
    //Display the window.
    frame.pack();
    // Passing null centres the window on the screen; this comes after pack so that the final size
    // is known.
    frame.setLocationRelativeTo(null);    
    frame.setVisible(true);
  }


  /**
   * Runs once after initComponents. It derives the panel sizes, adds the image panel, prepares the
   * chooser, redirects output to the log and looks up the local IP. Any exception skips every step
   * after the throwing line.
   */
  private void initOtherComponents()
  {
    String jarpath = null ;
    
    try
    {
      Toolkit tk = Toolkit.getDefaultToolkit();
      ScreenSize = tk.getScreenSize();
      // Traced for a 1920×1080 screen: height 1080 − 108 − 80 = 892, width 1920 − 360 = 1560, and
      // with 200 for parameters the image area is 1360.
      PanelHt = ScreenSize.height -(int)(ScreenSize.height * 0.1)-80;
      PanelWidth = ScreenSize.width-360;
      ParamPanelWidth=200;
      ImagePanelWidth=PanelWidth-ParamPanelWidth;
      
      frameSize=ScreenSize;
      ParamPanel.setSize(ParamPanelWidth, PanelHt);

      GValue_jLabel.setVisible(false);
      DisplayImgFileName_jTextField.setText("");

      FtpStatus_jTextArea.setAlignmentY(0.0f);
      
      /* Add panel for displaying the image */
      di_pane = new DocImagePanel();
      di_pane.setDebug(Debug);
      
      // The image panel takes the WEST side of the frame, while ParamPanel was placed in CENTER by
      // initComponents.
      add(di_pane, BorderLayout.WEST);
      
      Image_jFileChooser.setCurrentDirectory(new File(image_folder));
      // Turning off the accept-all filter leaves ImageFilter as the only choice in the dialog.
      Image_jFileChooser.addChoosableFileFilter(new ImageFilter());
      Image_jFileChooser.setAcceptAllFileFilterUsed(false);

      force_scale =false;
      
      // English locale, so month and zone names do not depend on the machine's locale.
      formatter = new SimpleDateFormat("yyyy.MM.dd hh:mm:ss z :" , Locale.ENGLISH);
      
      // Goes two levels up from the class file, past the package folder. For a class inside a jar
      // the path has the form file:/…/x.jar!/ocr/ocrgui.class, so after going up the 6-character
      // scheme prefix and the trailing "!" are cut, leaving the jar path, whose parent folder is
      // then used.
      jarpath = (new File(ocrgui.class.getResource("ocrgui.class").getPath())).getParentFile().getParent();
      if (jarpath.startsWith("file:"))
        jarpath = jarpath.substring(6, jarpath.length()-1);
      if (jarpath.endsWith(".jar"))
        jarpath = (new File(jarpath)).getParent();
      
      // Opening in append mode keeps earlier runs' log lines; from setOut onward, all System.out
      // output in this class goes to this file.
      File logFile = new File(jarpath + "\\kanscan.log");
      LogPS = new PrintStream(new FileOutputStream(logFile,true));
      System.setOut(LogPS);

      // Settings fields are pre-filled here; only image_folder and IE_path are read back when the
      // settings window loses focus.
      ocr_server_url_jTextField.setText("");
      image_folder_jTextField.setText(image_folder);
      ie_path_jTextField.setText(IE_path);
      
      // getLocalHost may throw UnknownHostException, which is caught below; LocalIP then stays
      // null.
      InetAddress thisIp =InetAddress.getLocalHost();
      LocalIP = thisIp.getHostAddress().replace('.', '_');

    }
    catch(FileNotFoundException fe)
    {
      // Reached when the log file cannot be opened; the text fields and LocalIP are then left
      // unset because the try block stops at this point.
      Msg = "Error - Cannot open log file - " + jarpath + "\\kanscan.log";
      System.out.println(Msg);
      JOptionPane.showMessageDialog(this, Msg, "File Open Error", JOptionPane.ERROR_MESSAGE);
    }
    catch(UnknownHostException he)
    {
      Msg = "Error - Cannot find localhost IP address";
      System.out.println(Msg);
      JOptionPane.showMessageDialog(this, Msg, "Host IP Address Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Static, so the result text can be set without a reference to the frame; uploadImagebyFTP reads
   * it after the worker thread ends.
   */
  public static void setFTPMessage(String msg)
  {
    FTPMessage = msg;
  }
  
  /**
   * Called on the event-dispatching thread by the Digitize button and runs to completion there. It
   * checks the inputs and returns before touching the button if any check fails. It then runs OCR
   * locally or remotely, and finally opens the result in the viewer if OcrOutFile was set.
   */
  private void invokeOCRServer()
  {
    try
    {
      if (ImageFilePath == null)
      {
        Msg = "Please select an image file to digitize.";
        JOptionPane.showMessageDialog(this, Msg, "Image File Open Error", JOptionPane.ERROR_MESSAGE);
        return;
      }

      Process p = null;
      int letterht = 0, hspace = 0, vspace=0, whitethshld = 0;
      
      // A missing or short viewer path stops the run early, because without it the result could
      // not be shown.
      if ( IE_path ==null || IE_path.length() <10) 
      {
        JOptionPane.showMessageDialog(this, "Internet Explorer path not found. Please, enter the path in Options menu.", "IE not found", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // A field with no committed value returns null, which is treated as 0; 0 skips the lower
      // bound check below.
      Object obj = UserLetterHt_FormattedTextField.getValue();
      if (obj == null)
        letterht = 0;
      else
        letterht = (int)(Integer.parseInt(obj.toString()) * 0.9);
      // See PREF_BODY_HEIGHT for the worked bounds; the lower check applies only when a height was
      // given.
      if ( letterht !=0 && letterht < PREF_BODY_HEIGHT)
      {
        JOptionPane.showMessageDialog(this, "Letter Height is less than 15 pixels.\nImage resolution is low. Cannot digitize image.", "Low Resolution", JOptionPane.ERROR_MESSAGE);
        return;
      }
      // Runs even when the height is 0, which passes because 0 is not above 39.
      if (letterht > PREF_BODY_HEIGHT*3)
      {
        JOptionPane.showMessageDialog(this, "Image resolution is very high. Cannot digitize image.", "High Resolution", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Both spacing values are scaled by CORRECTION_FACTOR; they are computed here but take no
      // part in the parameter strings built below.
      obj = UserHSpaceBetwTxtBlk_FormattedTextField.getValue();
      if (obj == null)
        hspace = 0;
      else
        hspace = (int)(Integer.parseInt(obj.toString()) *CORRECTION_FACTOR);
      
      obj = UserVSpaceBetwTxtBlk_FormattedTextField.getValue();
      if (obj == null)
        vspace = 0;
      else
        vspace = (int)(Integer.parseInt(obj.toString()) * CORRECTION_FACTOR);
      
      
      // The spinner uses an Integer model, so toString gives plain digits for parseInt.
      obj = UserWhiteStart_jSpinner.getValue();
      if (obj == null)
          whitethshld = 0;
      else
        whitethshld = Integer.parseInt(obj.toString());
      // 0 means "not set" and passes; otherwise 120 to 230 inclusive is allowed, so with the
      // spinner's step of 5, 115 is refused and 120 is accepted.
      if (whitethshld !=0 && (whitethshld < 120 || whitethshld > 230))
      {
        JOptionPane.showMessageDialog(this, "White Threshold value is too low or too high.\nPreferred values between 120 and 230. Please, verify.", "White Threshold Value Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      // The button is only disabled after all checks pass, so the early returns above need no
      // restore; it is enabled again at the end of this method.
      CallDigitize_jButton.setText("Please Wait...");
      CallDigitize_jButton.setEnabled(false);
      
      
      System.out.println(formatter.format(new Date()) + "Invoking OCR Server...");
      // Cleared so that a result left over from an earlier run is never reopened if this run
      // fails.
      OcrOutFile=null;
      
      if (OCRServerPresentLocally)
      {
        File of = new File(local_ocr_executable);
        // canExecute checks that the file exists and has execute permission for this process.
        if (! of.canExecute())
        {
          System.out.println("Error - cannot find OCR server...");
          JOptionPane.showMessageDialog(this, "Error - Cannot find OCR Server.", "Invoke OCR Server Error", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
          // Runtime.exec(String) splits this line on whitespace, so the jar and image paths must
          // contain no spaces.
          String cmd ="java -Xmx1024m -jar " + local_ocr_executable + " File=" + ImageFilePath + " BValue=" + whitethshld +" BHeight=" + letterht + " Debug=1";
          if (Debug)
            System.out.println(cmd);
         
          p = Runtime.getRuntime().exec(cmd);

          // Reading standard output until it ends keeps the child from blocking on a full pipe and
          // waits for it to close its output; each line is copied to the log.
          BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
          String inputLine;
          while ((inputLine = in.readLine()) != null) 
            System.out.println(inputLine);
          in.close();
          
          File pf = new File(ImageFilePath);
          // The result is expected in an "ocrout" subfolder, named after the image name up to its
          // first dot plus "_ocr.txt": scans/page.1.png maps to scans/ocrout/page_ocr.txt. The
          // name must contain a dot for this substring.
          OcrOutFile = pf.getParent() + File.separator +  "ocrout" + File.separator + pf.getName().substring(0, pf.getName().indexOf('.')) + "_ocr.txt";
        }
      }
      else // OCR server present remotely
      {
        // The remote name LocalIP_ImageFile matches the name given to the upload in
        // uploadImagebyFTP, which is how the server finds the uploaded image.
        String params =LocalIP + "_" +ImageFile + " BValue=" + whitethshld +" BHeight=" + letterht + " Debug=1";
        call_remote_ocr_server(params);
      }
    }
    catch (IOException e)
    {
      System.out.println("Error invoking OCR server...");
      JOptionPane.showMessageDialog(this, "There was an error while invoking OCR Server. Please, check log file for details.", "Invoke OCR Server Error", JOptionPane.ERROR_MESSAGE);
      if (Debug)
        e.printStackTrace();
    }

    // A separate try, so that a failing viewer launch is reported on its own and never hides a
    // successful OCR run.
    try
    {
      if (OcrOutFile != null)
      {
        System.out.println(formatter.format(new Date()) + "Digitization completed - OCRFile is " + OcrOutFile);
        // IE_path is split on whitespace into program and arguments, and the result location
        // becomes the last argument; exec(String[]) then runs it without a shell.
        StringTokenizer ieTokens = new StringTokenizer(IE_path);
        List<String> viewCmd = new ArrayList<String>();
        while (ieTokens.hasMoreTokens())
          viewCmd.add(ieTokens.nextToken());
        viewCmd.add(OcrOutFile);
        Runtime.getRuntime().exec(viewCmd.toArray(new String[0]));
      }
    }
    catch(Exception e)
    {
      System.out.println("Error launching Internet Explorer...");
      JOptionPane.showMessageDialog(this, "There was an error while opening OCR file using MS-IE.\nPlease, check log file for details.", "View OCR File Error", JOptionPane.ERROR_MESSAGE);
      if (Debug)
        e.printStackTrace();
    }

    // Reached on every path after the button was disabled, since both try blocks catch their
    // exceptions.
    CallDigitize_jButton.setText("Digitize Image");
    CallDigitize_jButton.setEnabled(true);
    
  }
  
  /**
   * Remote protocol: upload the image first, then POST the parameters with Content-Type
   * "OCRCommand" and read the reply line by line until the server closes the stream.
   */
  private void call_remote_ocr_server(String params)
  {
    try
    {
        System.out.println("OCR server is on a remote server.");
        
        // The server needs the image already present under its remote name, so a failed upload
        // ends the request here, leaving OcrOutFile null.
        if (uploadImagebyFTP() == false)
          return;
        
        // displayFTPProgress paints at once, which matters because this method blocks the
        // event-dispatching thread until the server replies.
        displayFTPProgress("Digitizing the image file...", true);
        
        URL url = new URL(ocr_server_url);
        URLConnection connection = url.openConnection();
        // Enabling output makes URLConnection send the request as a POST.
        connection.setDoOutput(true);
        connection.setReadTimeout(OCRClientReqTimeOut);
        // The server tells the request kinds apart by this header value: "OCRCommand" here,
        // "FTPInfo" in uploadImagebyFTP.
        connection.setRequestProperty("Content-Type", "OCRCommand"); 

        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
        // The body is a single form field, "params", URL-encoded in UTF-8, so spaces inside params
        // survive the transfer.
        out.write("params=" + URLEncoder.encode(params, "UTF-8") );
        out.close();
        
        // Get the response
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String msg_from_server;
        
        
        // Reply lines fall into three kinds: a "##FileName…" line carries the result location, a
        // line starting with the error prefix is shown in a dialog, and any other line is only
        // logged.
        while ((msg_from_server = in.readLine()) != null) 
        {
            // Every result line is handled, so with several of them OcrOutFile ends up holding the
            // last one.
            if (msg_from_server.startsWith("##FileName"))
            {
                if (downloadFilebyFTP(msg_from_server) == false)
                {
                    Msg = "Error while reading OCR file from remote server...";
                    System.out.println(Msg);
                    JOptionPane.showMessageDialog(this, Msg, "OCR File Receive Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            else if (msg_from_server.startsWith("Remote OCRServer - Error"))
            {
                System.out.println(msg_from_server);
                JOptionPane.showMessageDialog(this, msg_from_server, "Remote OCR Error", JOptionPane.ERROR_MESSAGE);
            }
            else // any other message from remote ocr server - only for display to user
            {
                System.out.println(msg_from_server);
            }
        }

        in.close();
    }
    catch(MalformedURLException murl)
    {
      // A malformed URL is reported with a hint to check the configured address.
      Msg = "Error while invoking remote OCR server...\nPlease, check if the url address for remote ocr server is correct.";
      System.out.println(Msg);
      JOptionPane.showMessageDialog(this, Msg, "Invoke OCR Server Error", JOptionPane.ERROR_MESSAGE);
    }
    catch(IOException io)
    {
      // Network failures and read timeouts (see OCRClientReqTimeOut) both end here.
      Msg = "Error while invoking remote OCR server...\nPlease, check if the url address for remote ocr server is correct.\nAnd, if network is available.";
      System.out.println(Msg);
      JOptionPane.showMessageDialog(this, Msg, "Invoke OCR Server Error", JOptionPane.ERROR_MESSAGE);
      if (Debug)
        io.printStackTrace();
    }
  }
  
  /**
   * Returns true only when the worker thread finished and reported "Success". Credentials are
   * fetched from the server only when a stored value is missing or shorter than its minimum; once
   * fetched they are kept in the fields for later uploads.
   */
  private boolean uploadImagebyFTP()
  {
    // Minimum lengths: server name 7, login 5 and password 5 characters.
    if (FtpServer == null || FtpLogin == null || FtpPassword == null ||
        FtpServer.length() < 7 || FtpLogin.length() < 5 || FtpPassword.length() <5)
    {
      try
      {
        URL url = new URL(ocr_server_url);
        URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setReadTimeout(OCRClientReqTimeOut);
        connection.setRequestProperty("Content-Type", "FTPInfo"); 

        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
        // The wait time sent here is a literal 120 seconds.
        out.write("WaitTimeSecs=120");
        out.close();

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String msg_from_server;
        String subs;
        int index1;
        // Reply lines have the form key=value; the first line without '=' stops the loop, and keys
        // are matched by prefix.
        while ((msg_from_server = in.readLine()) != null)
        {
          index1 = msg_from_server.indexOf('=');
          if (index1 == -1)
            break;
          // Everything after the first '=' is the value, so values may themselves contain '='.
          subs = msg_from_server.substring(index1+1);
            
          if (msg_from_server.startsWith("FtpServer"))
            FtpServer = subs;
          else if (msg_from_server.startsWith("FtpLogin"))
            FtpLogin = subs;
          else if (msg_from_server.startsWith("FtpPassword"))
            FtpPassword = subs;
          else  // any other message from remote ocr server - only for display to user
            System.out.println(msg_from_server);
        }
        
        in.close();

        // Checked again after the reply, because the server may leave out a key or send a value
        // that is too short.
        if (FtpServer == null || FtpLogin == null || FtpPassword == null ||
            FtpServer.length() < 7 || FtpLogin.length() < 5 || FtpPassword.length() <5)
        {
            Msg = "Error: Did not receive FTP credentials from remote OCR server.\n";
            System.out.println(Msg);
            JOptionPane.showMessageDialog(this, Msg, "Invalid FTP login/password. Cannot upload file to server. Please, contact support.", JOptionPane.ERROR_MESSAGE);
            return false;
        }
      }
      catch(MalformedURLException murl)
      {
        Msg = "Error while getting FTP credentials from remote OCR server...\nPlease, check if the url for remote ocr server is correct.";
        System.out.println(Msg);
        JOptionPane.showMessageDialog(this, Msg, "Upload Image Error", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      catch(IOException io)
      {
        Msg = "Error while getting FTP credentials from remote OCR server...\nPlease, check if the url for remote ocr server is correct.\nAnd, if network is available.";
        System.out.println(Msg);
        JOptionPane.showMessageDialog(this, Msg, "Upload Image Error", JOptionPane.ERROR_MESSAGE);
        if (Debug)
          System.out.println(io.getMessage());
        return false;
      }
    }

    // The transfer runs on its own thread, and this thread polls it so progress can be shown and a
    // time limit applied.
    try
    {
        FTPMessage = null;
        long startTime = System.currentTimeMillis();
        SunFTPProgress=0;
        TSftp tsftp = new TSftp();
        // The remote name is LocalIP + "_" + ImageFile, the same name later sent in the OCR
        // parameters.
        tsftp.setfunction((byte) 1, FtpServer, FtpLogin, FtpPassword, LocalIP + "_" + ImageFile, ImageFilePath);
        Thread sftpThrd = new Thread(tsftp);
        System.out.println("Main - Strarting thread!");
        sftpThrd.start();

        TSftp.threadMessage("Starting tcnt thread");
        
        // join(2000) wakes at least every two seconds to repaint the percentage in SunFTPProgress;
        // after 3 × 60 × 1000 = 180,000 ms the worker is interrupted and joined, and false is
        // returned.
        while (sftpThrd.isAlive())
        {
          sftpThrd.join(2000L);
          displayFTPProgress(String.format("Uploading image file ... %d%%", SunFTPProgress), true);
          if (System.currentTimeMillis() - startTime > 3* 60 * 1000L && sftpThrd.isAlive()) 
          {
            System.out.println("Waited too long for FTP upload. Aborting.");
            sftpThrd.interrupt();
            sftpThrd.join();
            displayFTPProgress("Uploading file is too slow. Aborting...", false);
            return false;
          }
        }
    }
    catch (InterruptedException e)
    {
      // Thrown if this waiting thread itself is interrupted during join; any message the worker
      // left in FTPMessage is shown in preference to the generic text.
      if (FTPMessage != null)
        displayFTPProgress(FTPMessage, false);
      else
        displayFTPProgress("Uploading File : Failed!", false);
      return false;
    }
        
    // Putting the literal first keeps the comparison null-safe when the worker never set a
    // message.
    if ("Success".equals(FTPMessage))
    {
      displayFTPProgress("Uploading File completed.", true);
      return true;
    }
    else
    {
      if (FTPMessage != null)
        displayFTPProgress(FTPMessage , false);
      else
        displayFTPProgress("Uploading File failed!" , false);
      return false;
    }
  }
  
  /**
   * Performs no transfer: it takes the text after the first '=' in the "##FileName" line, drops a
   * fixed-length server directory prefix and prepends a fixed web host, and stores the result in
   * OcrOutFile. It returns true in every case.
   */
  private boolean downloadFilebyFTP(String msg_from_server)
  {
    String r_ocrfilepath;
    int index1=msg_from_server.indexOf('=');
    
    r_ocrfilepath = msg_from_server.substring(index1+1);
    // Only the length of the prefix is used; the reply's text is not compared with it, so the
    // reply must start with exactly that directory.
    index1="/home/ocrusers/www/".length();
    r_ocrfilepath = "www.ocrfiles.example/" + r_ocrfilepath.substring(index1);
      OcrOutFile = r_ocrfilepath;
      displayFTPProgress("Downloading OCR File completed.", true);
      return true;
  }

  /**
   * Static so it can be called without a reference to the frame; this works because GValue_jLabel
   * is also static.
   */
  protected static void displayGreyValue(String s)
  {
    GValue_jLabel.setVisible(true);
    GValue_jLabel.setText(s);
  }
  
  /**
   * Blue text marks progress or success and red marks failure.
   */
  protected  void displayFTPProgress(String s, boolean success)
  {
    FtpStatus_jTextArea.setVisible(true);

    if (success)
      FtpStatus_jTextArea.setForeground(Color.blue); 
    else
      FtpStatus_jTextArea.setForeground(Color.red); 

    FtpStatus_jTextArea.setText(s);
    // paintImmediately is needed because callers hold the event-dispatching thread during uploads
    // and server calls, so a normal repaint would not run until they return.
    FtpStatus_jTextArea.paintImmediately(FtpStatus_jTextArea.getVisibleRect());
  }

  
  /**
   * Rewrites a text file with "\r\n" line endings into a path one character shorter (for example
   * "a_ocr.txt_" becomes "a_ocr.txt"), deletes the original and points OcrOutFile at the new copy.
   * Failures are only logged.
   */
  void InsertNewLineChar(String ocrfile)
  {
    try
    {
      File file =new File(ocrfile);
      BufferedReader reader = new BufferedReader(new FileReader(file));
      // The parameter can be reused here because the File object above still refers to the
      // original path.
      ocrfile = ocrfile.substring(0, ocrfile.length()-1);
      FileWriter writer = new FileWriter (ocrfile);
      String line ="";
    
      while((line = reader.readLine())!= null)
      {
        writer.write(line + "\r\n");
      }
    
      writer.close();
      reader.close();
      System.out.println("OCR out file is " + ocrfile);
      file.delete();
      OcrOutFile = ocrfile;
    }
    catch (IOException io)
    {
      System.out.println(io.getMessage());
    }
  }
  /**
   * Loads properties from the resource "kanscanconfig.lic" next to this class; a missing resource
   * or a read error returns false, which makes the constructor exit. Keys that are absent leave
   * the matching field null.
   */
  boolean ReadConfigFile()
  {
    try
    {
      Properties p = new Properties();
      URL url = getClass().getResource("kanscanconfig.lic");
      if (url == null)
        return false;
      p.load(url.openStream());
      ocr_server_url = p.getProperty("ocr_server_url");
      image_folder = p.getProperty("image_folder");
      IE_path = p.getProperty("IE_path");
      server_wait_secs = p.getProperty("server_wait_secs");
      if ("debugyes".equalsIgnoreCase(p.getProperty("messages")))
        Debug=true;
      return true;
    }
    catch(FileNotFoundException e)
    {
      if (Debug)
        System.out.println(e);
      return false;
    }  
    catch(IOException e)
    {
      if (Debug)
          System.out.println(e);
      return false;

    }

  }
  
  /**
   * Loads the existing properties first so that keys not managed here are kept, overwrites the
   * three settings and writes the file back to url.getFile(). This treats the resource location as
   * a filesystem path; if it cannot be opened for writing, the error dialog below is shown.
   */
  void SaveConfigFile()
  {
    try
    {
      Properties p = new Properties();
      URL url = getClass().getResource("kanscanconfig.lic");
      if (url == null)
      {
        Msg = "Error saving license file...";
        System.out.println(Msg);
        JOptionPane.showMessageDialog(this, Msg, "Config Save Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      InputStream in = url.openStream();
      p.load(in);
      in.close();
      p.put("ocr_server_url", ocr_server_url);
      p.put("image_folder", image_folder);
      p.put("IE_path", IE_path);
      FileOutputStream out = new FileOutputStream(url.getFile());
      p.store(out, "/* properties updated */");
      out.close();
    }
    catch(IOException e)
    {
      Msg = "Error saving license file...";
      System.out.println(Msg);
      JOptionPane.showMessageDialog(this, Msg, "Config Save Error", JOptionPane.ERROR_MESSAGE);
      if (Debug)
          System.out.println(e);
    }
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents()
  {
    // Creates the main window's widgets, the separate settings window and the menus, and wires
    // each action to its handler method below. It must run before initOtherComponents.
    Image_jFileChooser = new JFileChooser();
    Config_jFrame = new JFrame();
    ocr_server_url_jLabel = new JLabel();
    ocr_server_url_jTextField = new JTextField();
    image_folder_jLabel = new JLabel();
    image_folder_jTextField = new JTextField();
    ie_path_jLabel = new JLabel();
    ie_path_jTextField = new JTextField();
    ParamPanel = new JPanel();
    jScrollPane1 = new JScrollPane();
    FtpStatus_jTextArea = new JTextArea();
    UserLetterHt_FormattedTextField = new JFormattedTextField();
    UserLetterHeight_Button = new JButton();
    UserHSpaceBetwTextBlk_Button = new JButton();
    UserHSpaceBetwTxtBlk_FormattedTextField = new JFormattedTextField();
    UserVSpaceBetwTextBlk_Button = new JButton();
    UserVSpaceBetwTxtBlk_FormattedTextField = new JFormattedTextField();
    ScaleImage_Button = new JButton();
    UserScaleFactor_jSpinner = new JSpinner();
    CallDigitize_jButton = new JButton();
    UserWhiteStart_jSpinner = new JSpinner();
    Binarize_Button = new JButton();
    GValue_jLabel = new JLabel();
    DisplayImgFileName_jLabel = new JLabel();
    DisplayImgFileName_jTextField = new JTextField();
    ocrguiMenuBar = new JMenuBar();
    File_jMenu = new JMenu();
    OpenImageDoc_jMenuItem = new JMenuItem();
    Exit_jMenuItem = new JMenuItem();
    Options_jMenu = new JMenu();
    jParams = new JMenuItem();

    Image_jFileChooser.setCurrentDirectory(new File("D:\\"));

    Config_jFrame.setTitle("Configurations");
    Config_jFrame.setAlwaysOnTop(true);
    Config_jFrame.setMinimumSize(new Dimension(533, 198));
    Config_jFrame.setName("Configurations"); // NOI18N
    Config_jFrame.setResizable(false);
    // When the settings window loses focus, Config_jFrameWindowDeactivated copies the folder and
    // viewer path back into the fields.
    Config_jFrame.addWindowListener(new WindowAdapter() {
      public void windowDeactivated(WindowEvent evt) {
        Config_jFrameWindowDeactivated(evt);
      }
    });

    ocr_server_url_jLabel.setFont(new Font("Tahoma", 0, 12));
    ocr_server_url_jLabel.setText("KanScan OCR Server URL");

    ocr_server_url_jTextField.setFont(new Font("Tahoma", 0, 12));

    image_folder_jLabel.setFont(new Font("Tahoma", 0, 12));
    image_folder_jLabel.setText("Default folder for images");

    image_folder_jTextField.setFont(new Font("Tahoma", 0, 12));

    ie_path_jLabel.setFont(new Font("Tahoma", 0, 12));
    ie_path_jLabel.setText("Internext Explorer Path");

    ie_path_jTextField.setFont(new Font("Tahoma", 0, 12));

    GroupLayout Config_jFrameLayout = new GroupLayout(Config_jFrame.getContentPane());
    Config_jFrame.getContentPane().setLayout(Config_jFrameLayout);
    Config_jFrameLayout.setHorizontalGroup(
        Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(GroupLayout.Alignment.TRAILING, Config_jFrameLayout.createSequentialGroup()
            .addGap(30, 30, 30)
            .addGroup(Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(Config_jFrameLayout.createSequentialGroup()
                    .addComponent(ie_path_jLabel)
                    .addGap(18, 18, 18)
                    .addComponent(ie_path_jTextField, GroupLayout.PREFERRED_SIZE, 323, GroupLayout.PREFERRED_SIZE))
                .addGroup(GroupLayout.Alignment.LEADING, Config_jFrameLayout.createSequentialGroup()
                    .addComponent(image_folder_jLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 21, Short.MAX_VALUE)
                    .addComponent(image_folder_jTextField, GroupLayout.PREFERRED_SIZE, 323, GroupLayout.PREFERRED_SIZE))
                .addGroup(GroupLayout.Alignment.LEADING, Config_jFrameLayout.createSequentialGroup()
                    .addComponent(ocr_server_url_jLabel)
                    .addGap(18, 18, 18)
                    .addComponent(ocr_server_url_jTextField, GroupLayout.PREFERRED_SIZE, 323, GroupLayout.PREFERRED_SIZE)))
            .addGap(25, 25, 25))
    );
    Config_jFrameLayout.setVerticalGroup(
        Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(Config_jFrameLayout.createSequentialGroup()
            .addGap(30, 30, 30)
            .addGroup(Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(ocr_server_url_jLabel)
                .addComponent(ocr_server_url_jTextField, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
            .addGap(18, 18, 18)
            .addGroup(Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(image_folder_jLabel)
                .addComponent(image_folder_jTextField, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
            .addGap(18, 18, 18)
            .addGroup(Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(ie_path_jTextField, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addComponent(ie_path_jLabel))
            .addContainerGap(29, Short.MAX_VALUE))
    );

    // The windowClosing listener runs before the exit, so the log is closed and the settings saved
    // on close.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setTitle("KanScan v2.1b");
    setResizable(false);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        ocrgui.this.formWindowClosing(evt);
      }
    });

    ParamPanel.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 255), 4));
    ParamPanel.setMaximumSize(new Dimension(200, 32767));
    ParamPanel.setMinimumSize(new Dimension(200, 460));
    ParamPanel.setPreferredSize(new Dimension(200, 460));

    jScrollPane1.setBorder(null);
    jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    jScrollPane1.setHorizontalScrollBar(null);
    jScrollPane1.setPreferredSize(new Dimension(180, 28));

    FtpStatus_jTextArea.setBackground(new Color(240, 240, 240));
    FtpStatus_jTextArea.setColumns(20);
    FtpStatus_jTextArea.setEditable(false);
    FtpStatus_jTextArea.setFont(new Font("Arial", 0, 11));
    FtpStatus_jTextArea.setForeground(new Color(51, 51, 255));
    FtpStatus_jTextArea.setLineWrap(true);
    FtpStatus_jTextArea.setRows(3);
    FtpStatus_jTextArea.setTabSize(0);
    FtpStatus_jTextArea.setWrapStyleWord(true);
    FtpStatus_jTextArea.setAlignmentX(1.0F);
    FtpStatus_jTextArea.setBorder(null);
    FtpStatus_jTextArea.setMinimumSize(new Dimension(2, 11));
    jScrollPane1.setViewportView(FtpStatus_jTextArea);

    UserLetterHt_FormattedTextField.setColumns(3);
    // The "#0" pattern allows only whole numbers, so getValue yields numbers whose toString parses
    // with Integer.parseInt.
    UserLetterHt_FormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
    UserLetterHt_FormattedTextField.setHorizontalAlignment(SwingConstants.TRAILING);
    UserLetterHt_FormattedTextField.setFont(new Font("Tahoma", 0, 12));
    UserLetterHt_FormattedTextField.setPreferredSize(new Dimension(40, 22));

    UserLetterHeight_Button.setFont(new Font("Tahoma", 0, 12));
    UserLetterHeight_Button.setText("<html>Letter <br />Body Height</html>");
    UserLetterHeight_Button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        UserLetterHeight_ButtonActionPerformed(evt);
      }
    });

    UserHSpaceBetwTextBlk_Button.setFont(new Font("Tahoma", 0, 12));
    UserHSpaceBetwTextBlk_Button.setText("<html>Horizontal Space <br />betw Text Blocks</html>");
    UserHSpaceBetwTextBlk_Button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        UserHSpaceBetwTextBlk_ButtonActionPerformed(evt);
      }
    });

    UserHSpaceBetwTxtBlk_FormattedTextField.setColumns(3);
    UserHSpaceBetwTxtBlk_FormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
    UserHSpaceBetwTxtBlk_FormattedTextField.setHorizontalAlignment(SwingConstants.TRAILING);
    UserHSpaceBetwTxtBlk_FormattedTextField.setFont(new Font("Tahoma 12", 0, 12));
    UserHSpaceBetwTxtBlk_FormattedTextField.setPreferredSize(new Dimension(40, 22));

    UserVSpaceBetwTextBlk_Button.setFont(new Font("Tahoma", 0, 12));
    UserVSpaceBetwTextBlk_Button.setText("<html>Vertical Space  <br />betw Text Blocks</html>");
    UserVSpaceBetwTextBlk_Button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        UserVSpaceBetwTextBlk_ButtonActionPerformed(evt);
      }
    });

    UserVSpaceBetwTxtBlk_FormattedTextField.setColumns(3);
    UserVSpaceBetwTxtBlk_FormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
    UserVSpaceBetwTxtBlk_FormattedTextField.setHorizontalAlignment(SwingConstants.TRAILING);
    UserVSpaceBetwTxtBlk_FormattedTextField.setFont(new Font("Tahoma 12", 0, 12));

    ScaleImage_Button.setFont(new Font("Tahoma", 0, 12));
    ScaleImage_Button.setText("Scale Image");
    ScaleImage_Button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        ScaleImage_ButtonActionPerformed(evt);
      }
    });

    UserScaleFactor_jSpinner.setFont(new Font("Tahoma", 0, 12));
    // A Float model from 0.2 to 8.0 in steps of 0.2, so getValue returns a Float that
    // ScaleImage_ButtonActionPerformed parses through toString.
    UserScaleFactor_jSpinner.setModel(new SpinnerNumberModel(Float.valueOf(1.0f), Float.valueOf(0.2f), Float.valueOf(8.0f), Float.valueOf(0.2f)));

    CallDigitize_jButton.setFont(new Font("Tahoma", 0, 18));
    CallDigitize_jButton.setText("Digitize Image");
    CallDigitize_jButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        CallDigitize_jButtonActionPerformed(evt);
      }
    });

    UserWhiteStart_jSpinner.setFont(new Font("Tahoma", 0, 12));
    // An Integer model from 0 to 250 in steps of 5; the default of 0 means "not set" to
    // invokeOCRServer.
    UserWhiteStart_jSpinner.setModel(new SpinnerNumberModel(0, 0, 250, 5));
    UserWhiteStart_jSpinner.setToolTipText("This pixel value and below will be WHITE");
    UserWhiteStart_jSpinner.setVerifyInputWhenFocusTarget(false);

    Binarize_Button.setFont(new Font("Tahoma", 0, 12));
    Binarize_Button.setText("Binarize");
    Binarize_Button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Binarize_ButtonActionPerformed(evt);
      }
    });

    GValue_jLabel.setFont(new Font("Arial", 0, 11));
    GValue_jLabel.setForeground(new Color(51, 51, 255));
    // Sample text only: the label is hidden in initOtherComponents and receives real text through
    // displayGreyValue.
    GValue_jLabel.setText("Grey Value at 1234,2334 is 251");
    GValue_jLabel.setPreferredSize(new Dimension(160, 14));

    DisplayImgFileName_jLabel.setText("Image File: ");

    DisplayImgFileName_jTextField.setEditable(false);
    DisplayImgFileName_jTextField.setForeground(new Color(0, 51, 255));
    DisplayImgFileName_jTextField.setHorizontalAlignment(SwingConstants.LEFT);
    DisplayImgFileName_jTextField.setBorder(null);
    DisplayImgFileName_jTextField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        DisplayImgFileName_jTextFieldActionPerformed(evt);
      }
    });

    GroupLayout ParamPanelLayout = new GroupLayout(ParamPanel);
    ParamPanel.setLayout(ParamPanelLayout);
    ParamPanelLayout.setHorizontalGroup(
        ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(ParamPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(ParamPanelLayout.createSequentialGroup()
                    .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(ParamPanelLayout.createSequentialGroup()
                            .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, ParamPanelLayout.createSequentialGroup()
                                    .addComponent(UserLetterHeight_Button, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(UserLetterHt_FormattedTextField, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                                .addGroup(ParamPanelLayout.createSequentialGroup()
                                    .addComponent(UserHSpaceBetwTextBlk_Button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(UserHSpaceBetwTxtBlk_FormattedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGroup(ParamPanelLayout.createSequentialGroup()
                                    .addComponent(UserVSpaceBetwTextBlk_Button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(UserVSpaceBetwTxtBlk_FormattedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 2, GroupLayout.PREFERRED_SIZE))
                        .addGroup(GroupLayout.Alignment.TRAILING, ParamPanelLayout.createSequentialGroup()
                            .addComponent(Binarize_Button, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(UserWhiteStart_jSpinner, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE))
                        .addGroup(GroupLayout.Alignment.TRAILING, ParamPanelLayout.createSequentialGroup()
                            .addComponent(ScaleImage_Button, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(UserScaleFactor_jSpinner, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE))
                        .addGroup(ParamPanelLayout.createSequentialGroup()
                            .addComponent(GValue_jLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 16, GroupLayout.PREFERRED_SIZE)))
                    .addGap(20, 20, 20))
                .addGroup(ParamPanelLayout.createSequentialGroup()
                    .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, 0, 0, Short.MAX_VALUE)
                        .addComponent(CallDigitize_jButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE))
                    .addContainerGap(28, Short.MAX_VALUE))))
        .addGroup(ParamPanelLayout.createSequentialGroup()
            .addGap(18, 18, 18)
            .addComponent(DisplayImgFileName_jLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(DisplayImgFileName_jTextField, GroupLayout.DEFAULT_SIZE, 106, Short.MAX_VALUE)
            .addGap(22, 22, 22))
    );
    ParamPanelLayout.setVerticalGroup(
        ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(GroupLayout.Alignment.TRAILING, ParamPanelLayout.createSequentialGroup()
            .addGap(6, 6, 6)
            .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(DisplayImgFileName_jLabel)
                .addComponent(DisplayImgFileName_jTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(UserLetterHeight_Button, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addComponent(UserLetterHt_FormattedTextField, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
            .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(ParamPanelLayout.createSequentialGroup()
                    .addGap(18, 18, 18)
                    .addComponent(UserHSpaceBetwTextBlk_Button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(UserVSpaceBetwTextBlk_Button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(ParamPanelLayout.createSequentialGroup()
                    .addGap(27, 27, 27)
                    .addComponent(UserHSpaceBetwTxtBlk_FormattedTextField, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                    .addGap(35, 35, 35)
                    .addComponent(UserVSpaceBetwTxtBlk_FormattedTextField, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)))
            .addGap(37, 37, 37)
            .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(UserScaleFactor_jSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(ScaleImage_Button, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
            .addGap(18, 18, 18)
            .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(UserWhiteStart_jSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(Binarize_Button, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
            .addGap(18, 18, 18)
            .addComponent(GValue_jLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 98, Short.MAX_VALUE)
            .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            .addComponent(CallDigitize_jButton, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
            .addGap(29, 29, 29))
    );

    // ParamPanel takes the CENTER of the frame; the image panel is added to the WEST later, in
    // initOtherComponents.
    getContentPane().add(ParamPanel, BorderLayout.CENTER);

    File_jMenu.setText("File");

    // Ctrl+O opens the file chooser; Ctrl+P below opens the settings window.
    OpenImageDoc_jMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
    OpenImageDoc_jMenuItem.setText("Open Image Document");
    OpenImageDoc_jMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        OpenImageDoc_jMenuItemActionPerformed(evt);
      }
    });
    File_jMenu.add(OpenImageDoc_jMenuItem);

    Exit_jMenuItem.setText("Exit");
    Exit_jMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Exit_jMenuItemActionPerformed(evt);
      }
    });
    File_jMenu.add(Exit_jMenuItem);

    ocrguiMenuBar.add(File_jMenu);

    Options_jMenu.setText("Options");

    jParams.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
    jParams.setText("Parameters");
    jParams.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jParamsActionPerformed(evt);
      }
    });
    Options_jMenu.add(jParams);

    ocrguiMenuBar.add(Options_jMenu);

    setJMenuBar(ocrguiMenuBar);

    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Applies the spinner's scale to the image panel. The work is skipped when the factor equals the
   * last one applied, unless a binarize has happened since: at 1.0 a second press does nothing,
   * but after Binarize the same 1.0 is applied again.
   */
  private void ScaleImage_ButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_ScaleImage_ButtonActionPerformed
  {//GEN-HEADEREND:event_ScaleImage_ButtonActionPerformed
    float sfactor=Float.valueOf(UserScaleFactor_jSpinner.getValue().toString());
    // SFactor is updated even when the rescale is skipped, so measurements are always divided by
    // the spinner's current value.
    SFactor = sfactor;
    if (prev_factor ==  sfactor && force_scale ==false)
      return;
    di_pane.scaleDocImage(sfactor);
    di_pane.setScaleFactor(sfactor);
    prev_factor = sfactor;
    force_scale = false;
    // The grey-value text refers to the old display, so it is hidden after each rescale.
    GValue_jLabel.setVisible(false);
  }//GEN-LAST:event_ScaleImage_ButtonActionPerformed

  private void UserLetterHeight_ButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_UserLetterHeight_ButtonActionPerformed
  {
    // Converts the height measured on the display into image pixels; the cast truncates, e.g. 45
    // measured at scale 2.0 gives 22.
    UserLetterHt_FormattedTextField.setValue((int)(di_pane.getUserLetterheight()/SFactor));
  }//GEN-LAST:event_UserLetterHeight_ButtonActionPerformed

  private void UserHSpaceBetwTextBlk_ButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_UserHSpaceBetwTextBlk_ButtonActionPerformed
  {//GEN-HEADEREND:event_UserHSpaceBetwTextBlk_ButtonActionPerformed
    UserHSpaceBetwTxtBlk_FormattedTextField.setValue((int)(di_pane.getUserHSpaceBetwTextBlk()/SFactor));
  }//GEN-LAST:event_UserHSpaceBetwTextBlk_ButtonActionPerformed

  private void UserVSpaceBetwTextBlk_ButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_UserVSpaceBetwTextBlk_ButtonActionPerformed
  {//GEN-HEADEREND:event_UserVSpaceBetwTextBlk_ButtonActionPerformed
    UserVSpaceBetwTxtBlk_FormattedTextField.setValue((int)(di_pane.getUserVSpaceBetwTextBlk()/SFactor));
  }//GEN-LAST:event_UserVSpaceBetwTextBlk_ButtonActionPerformed

  private void Exit_jMenuItemActionPerformed(ActionEvent evt)//GEN-FIRST:event_Exit_jMenuItemActionPerformed
  {//GEN-HEADEREND:event_Exit_jMenuItemActionPerformed
    System.exit(0);
  }//GEN-LAST:event_Exit_jMenuItemActionPerformed

  /**
   * Opens the chosen image, checks the size limit when OCR is remote, records its name, path and
   * folder, shows it in the image panel and resets the scale to 1.0.
   */
  private void OpenImageDoc_jMenuItemActionPerformed(ActionEvent evt)//GEN-FIRST:event_OpenImageDoc_jMenuItemActionPerformed
  {                                                //GEN-HEADEREND:event_OpenImageDoc_jMenuItemActionPerformed
    Image_jFileChooser.setCurrentDirectory(new File(image_folder));
    int returnVal = Image_jFileChooser.showOpenDialog(this);

    if(returnVal == JFileChooser.APPROVE_OPTION)
    {
      GValue_jLabel.setVisible(false);
      File file = Image_jFileChooser.getSelectedFile();
      // With MaxFileSize at 3 the limit is 3,000,000 bytes; a larger file is refused before any
      // field changes.
      if (OCRServerPresentLocally == false && (file.length() > (MaxFileSize*1000000)))
      {
        Msg="File size is too big. File size greater than " + MaxFileSize + " MB is not allowed in the free version. Please, reduce the file size, if possible, and retry.";
        JOptionPane.showMessageDialog(this, Msg, "Image File Open Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      ImageFile= file.getName();
      DisplayImgFileName_jTextField.setText(ImageFile);
      ImageFilePath = file.getAbsolutePath();
      // The next open dialog starts in this folder, and it is written back to the settings file on
      // close.
      image_folder = file.getParent();
      System.out.println("*************************************");
      System.out.println("Opening: " + ImageFilePath + " ...");
      
      /* Display image */
      di_pane.openImageFile(ImageFilePath);
      // A new image is shown unscaled, so the scale, the last applied factor and the spinner are
      // all reset to 1.0 to match.
      SFactor = 1.0f;
      prev_factor = 1.0f;
      UserScaleFactor_jSpinner.setValue(1.0f);
      di_pane.setScaleFactor(SFactor);
    }
    else
    {
      System.out.println("Open command cancelled by user.");
    }
  }//GEN-LAST:event_OpenImageDoc_jMenuItemActionPerformed


  private void CallDigitize_jButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_CallDigitize_jButtonActionPerformed
  {//GEN-HEADEREND:event_CallDigitize_jButtonActionPerformed
    invokeOCRServer();

  }//GEN-LAST:event_CallDigitize_jButtonActionPerformed

  private void Binarize_ButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_Binarize_ButtonActionPerformed
  {//GEN-HEADEREND:event_Binarize_ButtonActionPerformed
    GValue_jLabel.setVisible(false);
    // The threshold is passed with the current scale, and force_scale makes the next Scale Image
    // press redraw even at the same factor.
    di_pane.binarizeImage(Integer.parseInt(UserWhiteStart_jSpinner.getValue().toString()),SFactor);
    force_scale = true;
  }//GEN-LAST:event_Binarize_ButtonActionPerformed

  /**
   * Only shows the window; its text fields keep whatever they held, since they are filled once in
   * initOtherComponents.
   */
  private void jParamsActionPerformed(ActionEvent evt)//GEN-FIRST:event_jParamsActionPerformed
  {
    Config_jFrame.setLocationRelativeTo(null);
    Config_jFrame.setVisible(true);
    Config_jFrame.requestFocus();
  }//GEN-LAST:event_jParamsActionPerformed

  /**
   * Copies back the image folder and viewer path each time the window loses focus; the server URL
   * field is not read back.
   */
  private void Config_jFrameWindowDeactivated(WindowEvent evt)//GEN-FIRST:event_Config_jFrameWindowDeactivated
  {
    if (!image_folder.equals(image_folder_jTextField.getText()))
        image_folder = image_folder_jTextField.getText();
    IE_path = ie_path_jTextField.getText();
  }//GEN-LAST:event_Config_jFrameWindowDeactivated

  /**
   * The log stream is closed first, so any later System.out output from SaveConfigFile goes to the
   * closed stream.
   */
  private void formWindowClosing(WindowEvent evt)//GEN-FIRST:event_formWindowClosing
  {
    if (LogPS!=null)
      LogPS.close();
    SaveConfigFile();
  }//GEN-LAST:event_formWindowClosing

  private void DisplayImgFileName_jTextFieldActionPerformed(ActionEvent evt)//GEN-FIRST:event_DisplayImgFileName_jTextFieldActionPerformed
  {
  }//GEN-LAST:event_DisplayImgFileName_jTextFieldActionPerformed

    /**
   * @param args the command line arguments
   */
  public static void main(String[] args)
  {
    // Only one running copy is allowed; a second copy shows this dialog and exits before any
    // window is built.
    if(!ApplicationInstanceManager.registerInstance())
    {
      // instance already running.
      JOptionPane.showMessageDialog(null, "Another instance of this application is already running.  Exiting.",
                                    "Multiple Instance Error", JOptionPane.ERROR_MESSAGE);

      System.exit(0);
    }
    // The listener does nothing when another instance starts.
    ApplicationInstanceManager.setApplicationInstanceListener(new ApplicationInstanceListener()
    {
      public void newInstanceCreated()
      {
      }});
    //Schedule a job for the event-dispatching thread:
    //creating and showing this application's GUI.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        // Runs on the event-dispatching thread, as createAndShowGUI requires.
        createAndShowGUI();
      }
    });

  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton Binarize_Button;
  private JButton CallDigitize_jButton;
  private JFrame Config_jFrame;
  private JLabel DisplayImgFileName_jLabel;
  private JTextField DisplayImgFileName_jTextField;
  private JMenuItem Exit_jMenuItem;
  private JMenu File_jMenu;
  private JTextArea FtpStatus_jTextArea;
  /**
   * Static so that the static displayGreyValue can reach it.
   */
  private static JLabel GValue_jLabel;
  private JFileChooser Image_jFileChooser;
  private JMenuItem OpenImageDoc_jMenuItem;
  private JMenu Options_jMenu;
  private JPanel ParamPanel;
  private JButton ScaleImage_Button;
  private JButton UserHSpaceBetwTextBlk_Button;
  private JFormattedTextField UserHSpaceBetwTxtBlk_FormattedTextField;
  private JButton UserLetterHeight_Button;
  private JFormattedTextField UserLetterHt_FormattedTextField;
  private JSpinner UserScaleFactor_jSpinner;
  private JButton UserVSpaceBetwTextBlk_Button;
  private JFormattedTextField UserVSpaceBetwTxtBlk_FormattedTextField;
  private JSpinner UserWhiteStart_jSpinner;
  private JLabel ie_path_jLabel;
  private JTextField ie_path_jTextField;
  private JLabel image_folder_jLabel;
  private JTextField image_folder_jTextField;
  private JMenuItem jParams;
  private JScrollPane jScrollPane1;
  private JLabel ocr_server_url_jLabel;
  private JTextField ocr_server_url_jTextField;
  private JMenuBar ocrguiMenuBar;
  // End of variables declaration//GEN-END:variables
}
