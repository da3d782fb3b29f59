/*
 * Shows a document image in a scrollable view and lets the user drag a rectangle whose size is
 * read back as measurements. The image read from disk is kept apart from the one on screen.
 * openImageFile loads and shows at scale 1, and scaleDocImage and binarizeImage both build what
 * they show from the opened image. Binarizing therefore never compounds, and a later scale brings
 * the grey image back. The inner view sizes and paints itself from the shown image and the shared
 * scale factor, and its mouse handlers write the mark and report grey values through ocrgui.
 */
package ocr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DocImagePanel extends JPanel
{
  private boolean Debug = false;
  private BufferedImage OpenedImage = null;
  private BufferedImage ShownImage = null;
  /**
   * Screen pixels per opened-image pixel. The view reads it both for painting and for mapping
   * clicks back to the image.
   */
  private float ScaleFactor = 1.0f;
  private Point MarkStart = null;
  /**
   * Kept in view coordinates, as dragged, with no division by the scale here. It is cleared on
   * open and on scale, but not on binarize.
   */
  private Rectangle UserMark = null;
  private ImageView View;

  public DocImagePanel()
  {
    super(new BorderLayout());
    setPreferredSize(new Dimension(ocrgui.ImagePanelWidth, ocrgui.PanelHt));
    View = new ImageView();
    add(new JScrollPane(View), BorderLayout.CENTER);
  }

  public void setDebug(boolean debug)
  {
    Debug = debug;
  }

  public void setScaleFactor(float f)
  {
    // Changes only the stored factor; nothing is revalidated or repainted here.
    ScaleFactor = f;
  }

  public void openImageFile(String path)
  {
    BufferedImage img = null;
    try
    {
      img = ImageIO.read(new File(path));
    }
    catch (IOException e)
    {
      if (Debug)
        System.out.println(e);
    }
    // ImageIO.read returns null rather than throwing when no reader recognises the file, so both
    // failures end here and the previous image stays shown.
    if (img == null)
    {
      String msg = "Error - Cannot read image file - " + path;
      System.out.println(msg);
      JOptionPane.showMessageDialog(this, msg, "Image File Open Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    OpenedImage = img;
    if (Debug)
      System.out.println("Opened image " + path + " (" + img.getWidth() + "x" + img.getHeight() + ")");
    UserMark = null;
    showImage(OpenedImage, 1.0f);
  }

  public void scaleDocImage(float f)
  {
    if (OpenedImage == null)
      return;
    if (Debug)
      System.out.println("Scaling image by " + f);
    UserMark = null;
    showImage(OpenedImage, f);
  }

  public void binarizeImage(int threshold, float f)
  {
    if (OpenedImage == null)
      return;
    int w = OpenedImage.getWidth(), h = OpenedImage.getHeight();
    // One bit per pixel, so only pure black and pure white are written.
    BufferedImage bin = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        bin.setRGB(x, y, greyValue(x, y) >= threshold ? 0xFFFFFF : 0);
    if (Debug)
      System.out.println("Binarized image with white threshold " + threshold);
    showImage(bin, f);
  }

  public int getUserLetterheight()
  {
    return UserMark == null ? 0 : UserMark.height;
  }

  public int getUserVSpaceBetwTextBlk()
  {
    // Same value as the letter height: both read the mark's height.
    return UserMark == null ? 0 : UserMark.height;
  }

  public int getUserHSpaceBetwTextBlk()
  {
    return UserMark == null ? 0 : UserMark.width;
  }

  private void showImage(BufferedImage img, float f)
  {
    ShownImage = img;
    ScaleFactor = f;
    View.revalidate();
    View.repaint();
  }

  private int greyValue(int x, int y)
  {
    int rgb = OpenedImage.getRGB(x, y);
    // Luma weights 0.299, 0.587 and 0.114 in integer thousandths, truncated, with alpha masked
    // off. Example: 0x336699 gives (51*299 + 102*587 + 153*114) / 1000 = 92565 / 1000 = 92.
    return (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
  }

  private class ImageView extends JComponent
  {
    ImageView()
    {
      MouseAdapter mouse = new MouseAdapter()
      {
        public void mousePressed(MouseEvent e)
        {
          MarkStart = e.getPoint();
        }

        public void mouseDragged(MouseEvent e)
        {
          if (MarkStart == null)
            return;
          // A Rectangle built from a point has zero size, and add grows it to cover the current
          // point, so dragging up or left still gives positive width and height.
          UserMark = new Rectangle(MarkStart);
          UserMark.add(e.getPoint());
          repaint();
        }

        public void mouseReleased(MouseEvent e)
        {
          if (Debug && UserMark != null)
            System.out.println("Marked " + UserMark.width + "x" + UserMark.height + " at " + UserMark.x + "," + UserMark.y);
        }

        public void mouseClicked(MouseEvent e)
        {
          if (OpenedImage == null)
            return;
          // Divides view coordinates by the scale to reach opened-image pixels; at scale 2, click
          // (15,9) gives (7,4). The grey value comes from the opened image even while a binarized
          // one is shown.
          int x = (int)(e.getX() / ScaleFactor), y = (int)(e.getY() / ScaleFactor);
          if (x >= OpenedImage.getWidth() || y >= OpenedImage.getHeight())
            return;
          ocrgui.displayGreyValue("Grey Value at " + x + "," + y + " is " + greyValue(x, y));
        }
      };
      addMouseListener(mouse);
      addMouseMotionListener(mouse);
    }

    @Override
    public Dimension getPreferredSize()
    {
      if (ShownImage == null)
        return new Dimension(0, 0);
      // Image size times the factor, rounded. Example: 100x50 at 1.2 gives 120x60.
      return new Dimension(Math.round(ShownImage.getWidth() * ScaleFactor), Math.round(ShownImage.getHeight() * ScaleFactor));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
      if (ShownImage == null)
        return;
      // Paints on a copy, so the interpolation hint does not carry into other painting; the copy
      // is disposed at the end.
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      Dimension shown = getPreferredSize();
      g2.drawImage(ShownImage, 0, 0, shown.width, shown.height, null);
      if (UserMark != null)
      {
        g2.setColor(Color.red);
        // The mark is drawn in view coordinates over the scaled image, so it stays where it was
        // dragged on screen.
        g2.draw(UserMark);
      }
      g2.dispose();
    }
  }
}
