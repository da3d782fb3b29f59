/*
 * Drives the whole GUI end to end in one JVM, with the program started once for all tests and the
 * replacement OCR server beside it. Each test works the window only through its private fields,
 * reached by reflection, and through clicks and events sent on the event thread. The tests share
 * that one window, so each opens its own image first and restores any setting that later tests
 * rely on. act queues an action and returns any modal dialog it leaves showing, and closeDialog
 * reads and disposes that dialog. open, scale and digitizeParameters build on these two.
 */
package ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ocrserver.OcrServer;

// The program as main starts it, in this JVM, with the OCR server replacement beside it.
@Timeout(120)
class OcrGuiTest
{
  /**
   * Shared by all tests; the window stays open between them, so the opened image, spinner values
   * and fields carry over.
   */
  static ocrgui Gui;
  static OcrServer Server;
  /**
   * The bundled settings file, read so the tests know what the window should show at start.
   */
  static Properties Settings = new Properties();
  @TempDir
  static Path Dir;

  @BeforeAll
  static void startProgram() throws Exception
  {
    try (InputStream in = ocrgui.class.getResourceAsStream("kanscanconfig.lic"))
    {
      Settings.load(in);
    }
    Server = OcrServer.start();
    ocrgui.main(new String[0]);
    // findWindow polls up to 200 times at 50 ms for the shown main window.
    Gui = ProgramRunner.findWindow();
  }

  @AfterAll
  static void stopServer()
  {
    Server.stop();
  }

  @Test
  void startShowsImagePanelParametersAndSettings() throws Exception
  {
    BorderLayout layout = (BorderLayout)Gui.getContentPane().getLayout();
    assertTrue(layout.getLayoutComponent(BorderLayout.WEST) instanceof DocImagePanel);
    assertEquals(field("ParamPanel"), layout.getLayoutComponent(BorderLayout.CENTER));
    assertEquals(Settings.getProperty("image_folder"), ((JTextField)field("image_folder_jTextField")).getText());
    assertEquals(Settings.getProperty("IE_path"), ((JTextField)field("ie_path_jTextField")).getText());
    assertTrue(new File("target/classes\\kanscan.log").length() > 0, "log file not written");
  }

  @Test
  void openShowsImageAndRefusesTooBigOrUnreadableFiles() throws Exception
  {
    File page = image("page.png", 300, 200, 90);
    // act returns the file chooser's modal dialog still open, so its folder and filter can be
    // checked before a file is approved.
    JDialog chooserDialog = act(() -> button("OpenImageDoc_jMenuItem").doClick());
    JFileChooser chooser = chooser(chooserDialog);
    assertEquals(new File((String)field("image_folder")).getAbsoluteFile(), chooser.getCurrentDirectory().getAbsoluteFile());
    assertTrue(chooser.getFileFilter().accept(Dir.toFile()) && chooser.getFileFilter().accept(page));
    assertFalse(chooser.getFileFilter().accept(Files.writeString(Dir.resolve("notes.txt"), "x").toFile()));
    // Approving a readable file shows no dialog, so act returns null.
    assertNull(act(() -> { chooser.setSelectedFile(page); chooser.approveSelection(); }));
    assertEquals("page.png", ((JTextField)field("DisplayImgFileName_jTextField")).getText());
    // The factor is 1 after open, so the view's preferred size equals the image size.
    assertEquals(new Dimension(300, 200), shownSize());

    File big = Dir.resolve("big.png").toFile();
    try (RandomAccessFile raf = new RandomAccessFile(big, "rw"))
    {
      // Only its length matters: the open is expected to stop on size and leave the previous file
      // name shown.
      raf.setLength(3100000);
    }
    assertTrue(open(big).contains("File size is too big"));
    assertEquals("page.png", ((JTextField)field("DisplayImgFileName_jTextField")).getText());

    String error = open(Files.writeString(Dir.resolve("bad.png"), "not an image").toFile());
    assertTrue(error.startsWith("Image File Open Error: Error - Cannot read image file"), error);
    // A failed read keeps the 300x200 image shown before it.
    assertEquals(new Dimension(300, 200), shownSize());
  }

  @Test
  void scaleShowsImageByFactor() throws Exception
  {
    assertNull(open(image("scale.png", 100, 50, 90)));
    JSpinner spinner = (JSpinner)field("UserScaleFactor_jSpinner");
    // The spinner's step up as assistive technology takes it: action 0 is its increment.
    SwingUtilities.invokeAndWait(() -> {
      spinner.getAccessibleContext().getAccessibleAction().doAccessibleAction(0);
      button("ScaleImage_Button").doClick();
    });
    // 100x50 shown as 120x60 means the one spinner step left the factor at 1.2.
    assertEquals(new Dimension(120, 60), shownSize());
    scale(2.0f);
    // scale sets the spinner value directly, so the factor is exact: 100x50 at 2 gives 200x100.
    assertEquals(new Dimension(200, 100), shownSize());
  }

  @Test
  void measuresComeFromMarkedRectangleInOpenedImagePixels() throws Exception
  {
    assertNull(open(image("marks.png", 200, 200, 90)));
    scale(2.0f);
    Component view = view();
    SwingUtilities.invokeAndWait(() -> {
      // Pressing at (10,20) and dragging to (70,60) in view pixels at scale 2 marks a 60x40
      // rectangle, which is 30x20 in opened-image pixels.
      view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 10, 20));
      view.dispatchEvent(mouse(view, MouseEvent.MOUSE_DRAGGED, 70, 60));
      view.dispatchEvent(mouse(view, MouseEvent.MOUSE_RELEASED, 70, 60));
      button("UserLetterHeight_Button").doClick();
      button("UserHSpaceBetwTextBlk_Button").doClick();
      button("UserVSpaceBetwTextBlk_Button").doClick();
    });
    // Expected values are the mark divided by the scale: height 40/2 = 20 and width 60/2 = 30. The
    // vertical space also uses the height.
    assertEquals(20, ((JFormattedTextField)field("UserLetterHt_FormattedTextField")).getValue());
    assertEquals(30, ((JFormattedTextField)field("UserHSpaceBetwTxtBlk_FormattedTextField")).getValue());
    assertEquals(20, ((JFormattedTextField)field("UserVSpaceBetwTxtBlk_FormattedTextField")).getValue());
  }

  @Test
  void binarizeSplitsAtThresholdAndScaleBringsGreyBack() throws Exception
  {
    BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 20; x++)
      for (int y = 0; y < 10; y++)
        img.setRGB(x, y, x < 10 ? 0x646464 : 0xC8C8C8);
    File f = Dir.resolve("halves.png").toFile();
    ImageIO.write(img, "png", f);
    assertNull(open(f));
    SwingUtilities.invokeAndWait(() -> {
      ((JSpinner)field("UserWhiteStart_jSpinner")).setValue(150);
      button("Binarize_Button").doClick();
    });
    // shownPixel paints the view offscreen, so these read what the panel draws at scale 1, not the
    // image data.
    assertEquals(0x000000, shownPixel(2, 5));
    assertEquals(0xFFFFFF, shownPixel(15, 5));
    scale(1.0f);
    // Scaling redraws from the opened image, so the binarized one is dropped and grey 100 shows
    // again.
    assertEquals(0x646464, shownPixel(2, 5));
  }

  @Test
  void clickShowsGreyValueOfOpenedImagePixel() throws Exception
  {
    BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    // Only this pixel differs; the rest stay black with grey 0, so a wrong mapping would read 0.
    img.setRGB(7, 4, 0x336699);
    File f = Dir.resolve("grey.png").toFile();
    ImageIO.write(img, "png", f);
    assertNull(open(f));
    scale(2.0f);
    Component view = view();
    // At scale 2, view (15,9) maps to image (7,4) through truncating division.
    SwingUtilities.invokeAndWait(() -> view.dispatchEvent(mouse(view, MouseEvent.MOUSE_CLICKED, 15, 9)));
    JLabel label = (JLabel)field("GValue_jLabel");
    assertTrue(label.isVisible());
    // Expected grey uses the same integer weighting, which gives 92.
    assertEquals("Grey Value at 7,4 is " + ((0x33 * 299 + 0x66 * 587 + 0x99 * 114) / 1000), label.getText());
  }

  @Test
  void parameterEditsTakeEffectWhenDialogLosesFocus() throws Exception
  {
    String iePath = Settings.getProperty("IE_path");
    assertNull(open(image("params.png", 100, 100, 90)));
    File folder = Files.createDirectories(Dir.resolve("params")).toFile();
    // An IE path of "short" is expected to make digitizing stop with an IE-not-found dialog.
    setParameters(folder.toString(), "short");
    JDialog chooserDialog = act(() -> button("OpenImageDoc_jMenuItem").doClick());
    // The new image folder is in effect because the chooser opens in it.
    assertEquals(folder, chooser(chooserDialog).getCurrentDirectory());
    // The chooser dialog is cancelled so that no dialog stays open for the digitize step.
    act(() -> chooser(chooserDialog).cancelSelection());
    try
    {
      assertTrue(closeDialog(act(() -> button("CallDigitize_jButton").doClick())).startsWith("IE not found"));
    }
    finally
    {
      // Restored in finally so that later tests, which share the window, see the original folder
      // and browser path.
      setParameters(Settings.getProperty("image_folder"), iePath);
    }
  }

  @Test
  void digitizeUploadsOcrsAndOpensTextAddressInBrowser() throws Exception
  {
    File page = Dir.resolve("words.png").toFile();
    // Large black serif text on white, so the OCR server can read the words back.
    BufferedImage img = new BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 900, 160);
    g.setColor(Color.black);
    g.setFont(new Font(Font.SERIF, Font.PLAIN, 48));
    g.drawString("QUICK BROWN FOX", 40, 100);
    g.dispose();
    ImageIO.write(img, "png", page);
    assertNull(open(page));
    // Letter height 20 with threshold 0 passes the checks exercised in
    // digitizeChecksKeepTheirDialogs.
    digitizeParameters(20, 0);

    File browserLog = new File("target/browser.log");
    // Only bytes appended to the browser log after this offset belong to this run.
    long logStart = browserLog.length();
    // Registered before the click. Each insert into the status area records the area's full text
    // at that moment.
    List<String> status = statusTexts();
    assertNull(act(() -> button("CallDigitize_jButton").doClick()));
    assertTrue(status.contains("Uploading File completed."), status.toString());
    assertTrue(status.contains("Digitizing the image file..."), status.toString());
    // The last recorded text must be the download completion, so nothing is appended after it.
    assertEquals("Downloading OCR File completed.", status.get(status.size() - 1));

    // The result file is named from the client address field and the image base name.
    String name = ((String)field("LocalIP")) + "_words";
    File text = new File(OcrServer.WWW_DIR, name + "_ocr.txt");
    assertTrue(Files.readString(text.toPath()).contains("QUICK BROWN FOX"));
    String address = "www.ocrfiles.example/" + name + "_ocr.txt";
    String received = "";
    // Polls up to 100 times, 100 ms apart, which is about ten seconds, until the log shows the
    // text.
    for (int i = 0; i < 100 && !received.contains("FOX"); i++)
    {
      Thread.sleep(100);
      received = browserLogSince(browserLog, logStart);
    }
    // The browser must have been given the text's address first, then shown its contents.
    assertTrue(received.startsWith(address + "\n") && received.contains("QUICK BROWN FOX"), received);
  }

  @Test
  void digitizeChecksKeepTheirDialogs() throws Exception
  {
    assertNull(open(image("checks.png", 100, 100, 90)));
    digitizeParameters(10, 0);
    // Letter height 10 is expected to be too small and 50 too large. 20 with threshold 100 then
    // fails on the threshold.
    assertTrue(closeDialog(act(() -> button("CallDigitize_jButton").doClick())).startsWith("Low Resolution"));
    digitizeParameters(50, 0);
    assertTrue(closeDialog(act(() -> button("CallDigitize_jButton").doClick())).startsWith("High Resolution"));
    digitizeParameters(20, 100);
    assertTrue(closeDialog(act(() -> button("CallDigitize_jButton").doClick())).startsWith("White Threshold Value Error"));
  }

  @Test
  void digitizeShowsServerErrorLine() throws Exception
  {
    File bad = Files.writeString(Dir.resolve("unreadable.png"), "not an image").toFile();
    // Opening fails, yet digitizing is then expected to go to the server and show its error line
    // in a dialog.
    String openError = open(bad);
    assertTrue(openError.startsWith("Image File Open Error"), openError);
    digitizeParameters(20, 0);
    String error = closeDialog(act(() -> button("CallDigitize_jButton").doClick()));
    assertTrue(error.startsWith("Remote OCR Error: Remote OCRServer - Error"), error);
  }

  @Test
  void secondStartIsRefusedAndFirstIsTold() throws Exception
  {
    CountDownLatch told = new CountDownLatch(1);
    // Overwrites the program's own listener, so the latch counts the message that the second start
    // sends.
    ApplicationInstanceManager.setApplicationInstanceListener(() -> told.countDown());
    // The second program runs in its own JVM with "wait" as its job. The port check is expected to
    // refuse it with a dialog and let it exit with code 0.
    ProgramRunner.Result second = ProgramRunner.run(Dir, "wait");
    assertTrue(told.await(10, TimeUnit.SECONDS));
    assertEquals(0, second.exitCode);
    assertTrue(second.output.contains("DIALOG Multiple Instance Error"), second.output);
  }

  /**
   * Writes a w by h PNG of one grey level into the temp folder.
   */
  static File image(String name, int w, int h, int grey) throws Exception
  {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(grey, grey, grey));
    g.fillRect(0, 0, w, h);
    g.dispose();
    File f = Dir.resolve(name).toFile();
    ImageIO.write(img, "png", f);
    return f;
  }

  // Runs the action on the event thread and waits until it ends or shows a modal dialog, which it returns.
  static JDialog act(Runnable action) throws Exception
  {
    SwingUtilities.invokeLater(action);
    // If the queued action opens a modal dialog, that dialog's nested event loop runs this empty
    // task, so the wait returns while the dialog is up. Otherwise it returns after the action.
    SwingUtilities.invokeAndWait(() -> {});
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing())
        return (JDialog)w;
    return null;
  }

  // The dialog's title and message; closing it lets the action go on up to its next dialog, if any.
  static String closeDialog(JDialog d) throws Exception
  {
    assertNotNull(d, "no dialog shown");
    // Reads the dialog's first content component as the JOptionPane that built the dialog.
    String text = d.getTitle() + ": " + ((JOptionPane)d.getContentPane().getComponent(0)).getMessage();
    // Disposing ends the modal loop, so the interrupted action resumes; any dialog it shows next
    // fails the test.
    assertNull(act(d::dispose), "another dialog followed " + text);
    return text;
  }

  // Opens the file through File > Open Image Document; returns the dialog that followed, or null.
  static String open(File f) throws Exception
  {
    JFileChooser chooser = chooser(act(() -> button("OpenImageDoc_jMenuItem").doClick()));
    JDialog after = act(() -> { chooser.setSelectedFile(f); chooser.approveSelection(); });
    return after == null ? null : closeDialog(after);
  }

  static JFileChooser chooser(JDialog d)
  {
    assertNotNull(d, "no file dialog shown");
    // A JFileChooser's dialog holds the chooser as its first content component.
    return (JFileChooser)d.getContentPane().getComponent(0);
  }

  static void scale(float f) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      ((JSpinner)field("UserScaleFactor_jSpinner")).setValue(f);
      button("ScaleImage_Button").doClick();
    });
  }

  static void setParameters(String folder, String iePath) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> ProgramRunner.setParameters(Gui, folder, iePath));
  }

  static void digitizeParameters(int letterHeight, int whiteThreshold) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      ((JFormattedTextField)field("UserLetterHt_FormattedTextField")).setValue(letterHeight);
      ((JSpinner)field("UserWhiteStart_jSpinner")).setValue(whiteThreshold);
    });
  }

  static List<String> statusTexts()
  {
    List<String> texts = new ArrayList<String>();
    JTextArea area = (JTextArea)field("FtpStatus_jTextArea");
    area.getDocument().addDocumentListener(new DocumentListener()
    {
      // Records the whole text on each insert, so the list keeps every state the area passed
      // through.
      public void insertUpdate(DocumentEvent e) { texts.add(area.getText()); }
      public void removeUpdate(DocumentEvent e) {}
      public void changedUpdate(DocumentEvent e) {}
    });
    return texts;
  }

  static String browserLogSince(File log, long start) throws Exception
  {
    try (FileInputStream in = new FileInputStream(log))
    {
      // Skips the bytes present before the test; the rest is decoded in the platform charset.
      in.skip(start);
      return new String(in.readAllBytes());
    }
  }

  static Component view()
  {
    DocImagePanel panel = (DocImagePanel)field("di_pane");
    // The view is the viewport's child inside the panel's only scroll pane.
    return ((JScrollPane)panel.getComponent(0)).getViewport().getView();
  }

  static Dimension shownSize()
  {
    return view().getPreferredSize();
  }

  static int shownPixel(int x, int y) throws Exception
  {
    Component view = view();
    int[] rgb = new int[1];
    SwingUtilities.invokeAndWait(() -> {
      // Painted at the view's current size, so the view must already be laid out; alpha is masked
      // off when reading.
      BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = shot.createGraphics();
      view.paint(g);
      g.dispose();
      rgb[0] = shot.getRGB(x, y) & 0xFFFFFF;
    });
    return rgb[0];
  }

  static MouseEvent mouse(Component c, int id, int x, int y)
  {
    // Left button, one click, no popup trigger.
    return new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
  }

  static AbstractButton button(String name)
  {
    return (AbstractButton)field(name);
  }

  static Object field(String name)
  {
    // Reads a private field of the main window by reflection; a wrong name fails as an
    // AssertionError.
    return ProgramRunner.field(Gui, name);
  }
}
