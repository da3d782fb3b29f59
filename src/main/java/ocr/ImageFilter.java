/*
 * File chooser filter that shows folders, and files whose last extension, in any letter case, is
 * one of a fixed set of image types.
 */
package ocr;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ImageFilter extends FileFilter
{
  static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff"};

  @Override
  public boolean accept(File f)
  {
    if (f.isDirectory())
      return true;
    String name = f.getName().toLowerCase();
    int dot = name.lastIndexOf('.');
    // A name with no dot is refused, and "scan.tar.png" is judged by "png".
    if (dot == -1)
      return false;
    String ext = name.substring(dot + 1);
    for (String imgExt : IMAGE_EXTENSIONS)
    {
      if (imgExt.equals(ext))
        return true;
    }
    return false;
  }

  @Override
  public String getDescription()
  {
    return "Image files (" + String.join(", ", IMAGE_EXTENSIONS) + ")";
  }
}
