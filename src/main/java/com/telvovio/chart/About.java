/*
 * Builds a Swing dialog with three tabs: a picture panel, an HTML table of operating system, Java
 * and package details, and an HTML table of every system property. The constructor calls
 * initComponents first so the tabbed pane exists, then adds the tabs. version() and properties()
 * each return an HTML table string that a read-only editor pane renders. Both pass every row
 * through appendRow, which escapes the value. Closing the window hides and disposes the dialog.
 */
package com.telvovio.chart;

/**
 * The <code>About</code> class gives information about the IMSL Java library.
 * 
 */
public class About extends javax.swing.JDialog {

	private static final long serialVersionUID = -1195589500079466012L;
	
    private static final int check = com.telvovio.Messages.check(1);
    
    private javax.swing.JTabbedPane jTabbedPane;
    
    /** Creates new form About */
    public About(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Must run before the addTab calls below because it creates jTabbedPane; its pack() sizes
        // the dialog from the pane's preferred size before any tab is added.
        initComponents();
        
                
        jTabbedPane.addTab("About", new ImagePanel("com/telvovio/chart/About.gif"));
        
        // Each text tab wraps a non-editable HTML editor pane in its own scroll pane, so long
        // tables can scroll.
        javax.swing.JScrollPane jScrollPane = new javax.swing.JScrollPane();
        javax.swing.JEditorPane textPane = new javax.swing.JEditorPane("text/html", version());
        textPane.setEditable(false);
        jScrollPane.setViewportView(textPane);

        jTabbedPane.addTab("Version", jScrollPane);
        
        // The local variables are reassigned for the second text tab; the Version tab keeps the
        // pane and scroll pane it was given.
        jScrollPane = new javax.swing.JScrollPane();
        textPane = new javax.swing.JEditorPane("text/html", properties());
        textPane.setEditable(false);
        jScrollPane.setViewportView(textPane);

        jTabbedPane.addTab("Properties", jScrollPane);
        
        // Places the dialog at screen point (300, 300), whatever the parent frame's position.
        setLocation(new java.awt.Point(300, 300));
        
    }

    private String version() {
    	// Six rows come from system properties, then the package rows if they can be read.
    	StringBuffer sb = new StringBuffer(4000);
    	
    	sb.append("<html><body><table>");
    	java.util.Properties p = System.getProperties();
    	appendRow(sb, "OS Name", "os.name", p);
    	appendRow(sb, "OS Arch", "os.arch", p);
    	appendRow(sb, "OS Version ", "os.version", p);
    	appendRow(sb, "Java Vendor", "java.vendor", p);
    	appendRow(sb, "Java Version", "java.version", p);
    	appendRow(sb, "Java Compiler", "java.compiler", p);
    	
    	// If com.telvovio.Version cannot be loaded, the package is unknown, or the build string does
    	// not parse, the rows added so far stay and the table is still closed below.
    	try {
    		// Loading the class makes its class loader define the package, which
    		// Package.getPackage needs in order to return non-null; if the class is missing, the
    		// throw skips every package row.
    		Class.forName("com.telvovio.Version");
    		Package pack = Package.getPackage("com.telvovio");
    	
    		appendRow(sb, "Specification Title", pack.getSpecificationTitle());
    		appendRow(sb, "Specification Vendor", pack.getSpecificationVendor());
    		appendRow(sb, "Specification Version", pack.getSpecificationVersion());
    		
    		appendRow(sb, "Implementation Title", pack.getImplementationTitle());
    		appendRow(sb, "Implementation Vendor", pack.getImplementationVendor());
    		
    		String buildDate = pack.getImplementationVersion();
    		
    		// The pattern expects text like "build20040315:0930"; HH is the 0-23 hour field.
    		appendRow(sb, "Implementation Date", (new java.text.SimpleDateFormat("'build'yyyyMMdd':'HHmm").parse(buildDate)).toString());
    	} catch (Exception e) {
    		
    	}
    	
    	sb.append("</table></body></html>");
    	
    	return sb.toString();
    }

    private String properties() {
    	StringBuffer sb = new StringBuffer(4000);
    	sb.append("<html><body><table>");
    	
    	java.util.Properties p = System.getProperties();
    	// Keys come from the Properties hashtable, so the rows appear in no defined order.
    	for (java.util.Enumeration o = p.keys(); o.hasMoreElements(); ) {
    		Object key = o.nextElement();
    		appendRow(sb, (String) key, p.getProperty((String) key));
    	}
    	
    	
    	sb.append("</table></body></html>");
    	
    	return sb.toString();
    }
    
    private void appendRow(StringBuffer sb, String title, String k, java.util.Properties p) {
    	appendRow(sb, title, p.getProperty(k));
    }
    
    /**
     * Writes one row: the title in a right-aligned blue italic cell and the escaped value in the
     * next cell. Newlines, tabs, carriage returns, backspaces, form feeds and single quotes become
     * backslash sequences, so each value stays on one line. Angle brackets and double quotes
     * become HTML entities, so a value a<b followed by a newline is written as a&lt;b\n. A null
     * value shows as an italic null.
     */
    private void appendRow(StringBuffer sb, String title, String value) {
    	StringBuffer cleanValue = new StringBuffer(128);
    	
    	if (value == null) {
    		cleanValue.append("<i>null</i>");
    	} else {
    	
    	char chars[] = value.toCharArray(); 
    	for (int i=0; i<chars.length; ++i) {
    		switch (chars[i]) {
    		case '\n':
    			cleanValue.append("\\n");
    			break;
    		case '\t':
    			cleanValue.append("\\t");
    			break;
    		case '<':
    			cleanValue.append("&lt;");
    			break;
    		case '>':
    			cleanValue.append("&gt;");
    			break;
    		case '\r':
    			cleanValue.append("\\r");
    			break;
    		case '"':
    			cleanValue.append("&quot;");
    			break;
    		case '\\':
    			cleanValue.append("\\");
    			break;
    		case '\b':
    			cleanValue.append("\\b");
    			break;
    		case '\'':
    			cleanValue.append("\\'");
    			break;
    		case '\f':
    			cleanValue.append("\\f");
    			break;
    		default: cleanValue.append(chars[i]);
    			break;
    		}
    	}
    	}
    	
    	sb.append("<tr><td align=\"right\"><font color=\"blue\"><i>");
    	sb.append(title);
    	sb.append("</td><td>");
    	sb.append(cleanValue);
    	sb.append("</td></tr>");
    	    	
    	
    }
    
    /**
     * pack() sizes the dialog from the tabbed pane's 430 by 453 preferred size; the window-closing
     * event is routed to closeDialog.
     */
    private void initComponents() {
        jTabbedPane = new javax.swing.JTabbedPane();
        
        setTitle("About");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jTabbedPane.setPreferredSize(new java.awt.Dimension(430, 453));
        getContentPane().add(jTabbedPane, java.awt.BorderLayout.CENTER);

        pack();
    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        // Hiding and then disposing releases the dialog's window resources; for a modal dialog,
        // this also lets the blocking show call in main return.
        setVisible(false);
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        javax.swing.JFrame owner = new javax.swing.JFrame();
        // With modal set to true, show blocks until the dialog closes, so the invisible owner
        // frame is disposed only afterwards.
        new About(owner, true).show();    
        owner.dispose();
        
    }
    
    private static class ImagePanel extends javax.swing.JPanel {
		private static final long serialVersionUID = 3209309608553274269L;

		/**
		 * Loaded once per panel, at construction, from About.gif resolved relative to this class.
		 */
		private java.awt.Image image = new javax.swing.ImageIcon(getClass().getResource("About.gif")).getImage();

        public ImagePanel(String src) {
            super();
            
            setBackground(new java.awt.Color(184,168,168));          
        }
        
        public void paintComponent(java.awt.Graphics g) {
            super.paintComponent(g);
            
            // center the 430 pixel wide image in the panel
            int width = getWidth();
            int height = getHeight();
                      
            // Both offsets use 430 as the image side. A 500 by 453 panel gives dx1 = 35 and dy1 =
            // (453 - 430) / 2 = 11. A smaller panel gives negative offsets, which crop the image
            // evenly on both sides.
            int dx1 = (width - 430) / 2;
            int dy1 = (height - 430) / 2;
            
            g.drawImage(image, dx1, dy1, this);
        }
    }
}
