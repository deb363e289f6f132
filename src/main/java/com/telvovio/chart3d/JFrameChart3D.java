/*
 * Builds a desktop window that shows a Chart3D on a Canvas3DChart and gives it File, Edit and Help
 * menus. The constructor places the canvas first, then calls initComponents to build the menus,
 * and only after that configures the menu items. Print, Save As and Copy each take a fresh image
 * of the canvas through readRaster, so what they output matches the canvas at the moment the
 * action runs. Closing the window and choosing Exit both end the whole JVM.
 */
package com.telvovio.chart3d;

import com.telvovio.Messages;
import com.telvovio.chart.About;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

public class JFrameChart3D extends JFrame implements Serializable
{
    private static final int check = Messages.check (1);
    private static final long serialVersionUID = 6897549848468215090L;

    /**
     * Set once when the class loads, by checking whether ImageIO can be found; it decides whether
     * the Save As item is enabled and whether the PNG filter is offered.
     */
    private static final boolean isPNGEnabled;

    static {
        boolean hasImageIO = true;
        try {
            // Only loads the class: if ImageIO is missing, ClassNotFoundException is caught and
            // PNG saving is turned off instead of failing later.
            Class.forName ("javax.imageio.ImageIO");
        }
        catch (ClassNotFoundException e) {
            hasImageIO = false;
        }
        isPNGEnabled = hasImageIO;
    }

    // Private instance data
    private Canvas3DChart canvas;
    private JMenu jMenuEdit;
    private JMenuItem jMenuItemSaveAs;
    private JSeparator jSeparator1;
    private JMenuItem jMenuItemExit;
    private JMenu jMenuFile;
    private JMenuItem jMenuItemPrint;
    private JMenuBar jMenuBar;
    private JMenu jMenuHelp;
    private JMenuItem jMenuItemAbout;
    private JMenuItem jMenuItemCopy;

    // File choser member data
    private JFileChooser chooser;

    /**
     * Wraps a new, empty Chart3D; the constructor below does all the setup.
     */
    public JFrameChart3D ()
    {
        this (new Chart3D ());
    }

    public JFrameChart3D (Chart3D chart)
    {
        // This switches JPopupMenu to heavyweight popup windows for the whole process, not just
        // this frame, so the menus can draw over a heavyweight component in the center.
        JPopupMenu.setDefaultLightWeightPopupEnabled (false);
        canvas = new Canvas3DChart (chart);
        // Gives the canvas its starting size before initComponents calls pack and lays out the
        // frame.
        canvas.setSize (new Dimension (500,500));
        getContentPane ().add (canvas, BorderLayout.CENTER);
        // This must run before the next lines, because the menu items they set up are only created
        // here.
        initComponents ();
        jMenuItemPrint.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_P, Event.CTRL_MASK));
        setIconImage (new ImageIcon (getClass ().getResource ("/com/telvovio/Jmsl16.gif")).getImage ());
        // Without ImageIO there is no way to write the image, so Save As stays greyed out.
        jMenuItemSaveAs.setEnabled(isPNGEnabled);
        setLocation (new Point (100,100));
    }

    public void render ()
    {
        canvas.render ();
    }

    public Chart3D getChart3D ()
    {
        return canvas.getChart3D ();
    }

    public Canvas3DChart getCanvas ()
    {
        return canvas;
    }

    /**
     * Creates the menu bar with File (Print, Save As, a separator, Exit), Edit (Copy) and Help
     * (About); each listener just passes the event to a private handler. pack runs last so the
     * frame's size includes the menu bar.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jMenuBar = new JMenuBar();
        jMenuFile = new JMenu();
        jMenuItemPrint = new JMenuItem();
        jMenuItemSaveAs = new JMenuItem();
        jSeparator1 = new JSeparator();
        jMenuItemExit = new JMenuItem();
        jMenuEdit = new JMenu();
        jMenuItemCopy = new JMenuItem();
        jMenuHelp = new JMenu();
        jMenuItemAbout = new JMenuItem();

        setTitle("JMSL");
        // Closing the window goes through exitForm, which exits the JVM rather than only disposing
        // of the frame.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        jMenuFile.setMnemonic('F');
        jMenuFile.setText("File");
        jMenuItemPrint.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Print16.gif")));
        jMenuItemPrint.setMnemonic('P');
        jMenuItemPrint.setText("Print...");
        jMenuItemPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemPrintActionPerformed(evt);
            }
        });

        jMenuFile.add(jMenuItemPrint);

        jMenuItemSaveAs.setText("Save As...");
        jMenuItemSaveAs.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/SaveAs16.gif")));
        jMenuItemSaveAs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveAsActionPerformed(evt);
            }
        });

        jMenuFile.add(jMenuItemSaveAs);

        jMenuFile.add(jSeparator1);
        
        jMenuItemExit.setMnemonic('x');
        jMenuItemExit.setText("Exit");
        jMenuItemExit.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Blank16.gif")));
        jMenuItemExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemExitActionPerformed(evt);
            }
        });

        jMenuFile.add(jMenuItemExit);

        jMenuBar.add(jMenuFile);

        jMenuEdit.setMnemonic('E');
        jMenuEdit.setText("Edit");
        jMenuItemCopy.setMnemonic('C');
        jMenuItemCopy.setText("Copy");
        jMenuItemCopy.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Copy16.gif")));
        jMenuItemCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemCopyActionPerformed(evt);
            }
        });

        jMenuEdit.add(jMenuItemCopy);

        jMenuBar.add(jMenuEdit);

        jMenuHelp.setMnemonic('H');
        jMenuHelp.setText("Help");
        jMenuItemAbout.setMnemonic('A');
        jMenuItemAbout.setText("About");
        jMenuItemAbout.setIcon(new ImageIcon(getClass().getResource("/com/telvovio/chart/Help16.gif")));
        jMenuItemAbout.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                jMenuItemAboutActionPerformed(evt);
            }
        });

        jMenuHelp.add(jMenuItemAbout);

        jMenuBar.add(jMenuHelp);

        setJMenuBar(jMenuBar);

        pack();
    }//GEN-END:initComponents

    /**
     * Creates the file chooser on first use and keeps it, so later saves open in the last folder
     * used. The accept-all filter is removed, so the filter the user picks is a
     * ChoosableFileFilter whose save method writes the file.
     */
    private void jMenuItemSaveAsActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemSaveAsActionPerformed
    {//GEN-HEADEREND:event_jMenuItemSaveAsActionPerformed
        if (chooser == null) {
            chooser = new JFileChooser ();
            chooser.setAcceptAllFileFilterUsed(false);

            if (isPNGEnabled) {
                chooser.addChoosableFileFilter (new PNGFileFilter ());
            }
        }

        if (chooser.showSaveDialog (this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile ();
            // The chosen filter decides the format; the selected file is used exactly as returned,
            // and no extension is added.
            FileFilter filter = chooser.getFileFilter ();
            try {
                ((ChoosableFileFilter)filter).save (file);
            }
            catch (IOException e) {
                // The title is filled in with the localized exception text, and the dialog body
                // shows the plain exception message.
                String title = Messages.formatMessage ("com.telvovio.chart.ErrorMessages", "JFrameChart.SaveError", new Object[] {e.getLocalizedMessage ()});
                JOptionPane.showMessageDialog (this, e.getMessage (), title, JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_jMenuItemSaveAsActionPerformed

    private void jMenuItemCopyActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemCopyActionPerformed
    {//GEN-HEADEREND:event_jMenuItemCopyActionPerformed
        // Copies a snapshot of the canvas to the system clipboard; the owner is null, so nothing
        // is notified when other content later replaces it.
        BufferedImage image = canvas.readRaster ();

        Clipboard clipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();
        clipboard.setContents (new ClipboardImage (image), null);
    }//GEN-LAST:event_jMenuItemCopyActionPerformed

    private void jMenuItemAboutActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemAboutActionPerformed
    {//GEN-HEADEREND:event_jMenuItemAboutActionPerformed
        // Opens a modal About dialog whose parent is a new, unshown JFrame instead of this window.
        new About (new JFrame (), true).show ();
    }//GEN-LAST:event_jMenuItemAboutActionPerformed

    private void jMenuItemPrintActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemPrintActionPerformed
    {//GEN-HEADEREND:event_jMenuItemPrintActionPerformed
        // The job prints one page through PageableFrame; if the user cancels the print dialog, it
        // returns false and nothing is printed.
        final PrinterJob printJob = PrinterJob.getPrinterJob ();
        
	    printJob.setPageable(new PageableFrame ());
	    if (!printJob.printDialog ())
		    return;

        // Printing runs on its own thread so the event thread stays responsive; on failure, that
        // thread shows the error dialog.
        Thread t = new Thread (new Runnable ()
        {
            public void run ()
            {
                try {
                    printJob.print ();
                }
                catch (PrinterException e) {
                    String title = Messages.formatMessage ("com.telvovio.chart.ErrorMessages", "JFrameChart.PrintError");
                    JOptionPane.showMessageDialog (JFrameChart3D.this, e.getMessage (), title, JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        t.start ();
    }//GEN-LAST:event_jMenuItemPrintActionPerformed

    private void jMenuItemExitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemExitActionPerformed
	    System.exit(0);
    }//GEN-LAST:event_jMenuItemExitActionPerformed

    /** Exit the Application */
    private void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
        System.exit (0);
    }//GEN-LAST:event_exitForm

    /**
     * A one-page document: asking for a page index above 0 throws IndexOutOfBoundsException, and
     * getPageFormat returns a default PageFormat instead of one from the print dialog.
     */
    private class PageableFrame implements Pageable, Printable
    {
	    public PageableFrame ()
	    {
        }

	    public PageFormat getPageFormat (int pageIndex)
	    {
		    if (pageIndex > 0)
			    throw new IndexOutOfBoundsException ();
		    return new PageFormat ();
	    }

	    public int getNumberOfPages ()
	    {
		    return 1;
	    }

	    public Printable getPrintable (int pageIndex)
	    {
		    if (pageIndex > 0)
			    throw new IndexOutOfBoundsException ();
		    return this;
	    }

	    /**
	     * Scales the canvas image by one factor so it fits the imageable area without distortion,
	     * then centers it along the axis with spare room. Example: imageable area 468x648, image
	     * 500x500 gives wratio 0.936, hratio 1.296, ratio 0.936, so tx stays 0 and ty =
	     * 0.5*(1.296-0.936)*500 = 90. The 468x468 result then sits 90 units down, leaving 90 above
	     * and below it.
	     */
	    public int print (Graphics graphics, PageFormat pageFormat, int pageIndex)
            throws PrinterException
	    {
		    // Only page 0 exists; for any later index, returning NO_SUCH_PAGE tells the printer
		    // job to stop.
		    if (pageIndex >= 1)
			    return Printable.NO_SUCH_PAGE;

            // The image is read again on each call, because the printing system may call print
            // more than once for the same page.
            BufferedImage image = canvas.readRaster ();

		    //Center
            graphics.translate ((int) pageFormat.getImageableX (), (int)pageFormat.getImageableY ());

		    //Size
            double pwidth = pageFormat.getImageableWidth ();
            double pheight = pageFormat.getImageableHeight ();
            Dimension pageSize = new Dimension ((int)pwidth, (int)pheight);

            // Calculate the size
            double margin = 0;
            double wratio = pwidth/image.getWidth ()*(1.0-margin);
            double hratio = pheight/image.getHeight ()*(1.0-margin);
            double ratio = Math.min (wratio,hratio);

            double tx = 0;
            double ty = 0;
            if (wratio > ratio) {
                tx = 0.5*(wratio-ratio)*image.getWidth ();
            }
            else {
                ty = 0.5*(hratio-ratio)*image.getHeight ();
            }
            ((Graphics2D)graphics).translate (tx,ty);

            double zoom = 10;
            ((Graphics2D)graphics).scale (ratio,ratio);
            Dimension size = new Dimension ((int)(zoom*pwidth), (int)(zoom*pheight));

            graphics.drawImage (image, 0, 0, null);
		    return PAGE_EXISTS;
	    }
    }

    // PNG File Filter
    private class PNGFileFilter extends ChoosableFileFilter
    {
        /**
         * The ".png" extension must be lowercase, since accept compares it with a lowercased file
         * name; the second argument is a message key, not text to display.
         */
        public PNGFileFilter ()
        {
            super (".png", "JFrameChart.SaveAsPNG");
        }

        /**
         * Writes the current canvas image as PNG; the finally block closes the stream even if
         * ImageIO.write throws.
         */
        public void save (File file) throws IOException
        {
            OutputStream os = new FileOutputStream (file);
            try {
                ImageIO.write (canvas.readRaster (), "PNG", os);
            }
            finally {
                os.close ();
            }
        }

    }

    // Abstract File Filter
    private static abstract class ChoosableFileFilter extends FileFilter
    {
        private String extension;
        private String description;
        /**
         * The description is looked up once from the message bundle and kept, so getDescription
         * does no further lookups.
         */
        public ChoosableFileFilter (String extension, String descriptionKey)
        {
            this.extension = extension;
            this.description = Messages.formatMessage ("com.telvovio.chart.ErrorMessages", descriptionKey);
        }

        /**
         * Directories are accepted so the user can move between folders; files match when the
         * lowercased name ends with the extension.
         */
        public boolean accept (File f)
        {
            if (f.isDirectory ())
                return true;
            return f.getName ().toLowerCase ().endsWith (extension);
        }

        public String getDescription ()
        {
            return description;
        }

        /**
         * Each subclass writes the canvas in its own format; the Save As handler calls this with
         * the file chosen in the dialog.
         */
        public abstract void save (File file) throws IOException;
    }
}
