package ocr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// Drives the program as main starts it. Run as a main of its own, it starts the program in a new JVM for the
// jobs that end it; every dialog there is written out as "DIALOG <title>" and closed, so no run hangs on one.
class ProgramRunner
{
  static class Result
  {
    int exitCode;
    String output;
  }

  // settingsPath, a folder or a jar, comes first on the class path, so an ocr/kanscanconfig.lic in it is the
  // settings file read.
  static Result run(Path settingsPath, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
        settingsPath + File.pathSeparator + System.getProperty("java.class.path"), ProgramRunner.class.getName()));
    cmd.addAll(List.of(args));
    File out = Files.createTempFile("run", ".out").toFile();
    out.deleteOnExit();
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    boolean ended = p.waitFor(60, TimeUnit.SECONDS);
    if (!ended)
      p.destroyForcibly().waitFor();
    Result r = new Result();
    r.exitCode = p.exitValue();
    r.output = Files.readString(out.toPath());
    assertTrue(ended, "program did not end: " + r.output);
    return r;
  }

  public static void main(String[] args) throws Exception
  {
    Thread watcher = new Thread(() -> {
      while (true)
      {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing())
          {
            System.err.println("DIALOG " + ((JDialog)w).getTitle());
            w.setVisible(false);
          }
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
    });
    watcher.setDaemon(true);
    watcher.start();

    ocrgui.main(new String[0]);
    ocrgui gui = findWindow();
    System.err.println("SETTINGS " + ((JTextField)field(gui, "image_folder_jTextField")).getText() + " "
        + ((JTextField)field(gui, "ie_path_jTextField")).getText());
    if ("exit".equals(args[0]))
      SwingUtilities.invokeLater(() -> ((AbstractButton)field(gui, "Exit_jMenuItem")).doClick());
    else if ("close".equals(args[0]))
    {
      SwingUtilities.invokeAndWait(() -> setParameters(gui, args[1], args[2]));
      SwingUtilities.invokeLater(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)));
    }
  }

  static ocrgui findWindow() throws InterruptedException
  {
    for (int i = 0; i < 200; i++)
    {
      for (Frame f : Frame.getFrames())
        if (f instanceof ocrgui && f.isShowing())
          return (ocrgui)f;
      Thread.sleep(50);
    }
    throw new AssertionError("main window not shown");
  }

  // Options > Parameters, the two edits, then the dialog loses focus.
  static void setParameters(ocrgui gui, String folder, String iePath)
  {
    ((AbstractButton)field(gui, "jParams")).doClick();
    ((JTextField)field(gui, "image_folder_jTextField")).setText(folder);
    ((JTextField)field(gui, "ie_path_jTextField")).setText(iePath);
    JFrame config = (JFrame)field(gui, "Config_jFrame");
    for (WindowListener l : config.getWindowListeners())
      l.windowDeactivated(new WindowEvent(config, WindowEvent.WINDOW_DEACTIVATED));
    config.setVisible(false);
  }

  static Object field(ocrgui gui, String name)
  {
    try
    {
      Field f = ocrgui.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(gui);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }
}
