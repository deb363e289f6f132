/*
 * Loads license entries from one or more license sources into a doubly linked list headed by
 * LoadContext.features. readLicenseFile splits the license path into sources and opens each one.
 * readServers then builds a ServerEntry chain, from SERVER lines (at most five in file mode) or
 * from a comma-separated port@host text for stream sources. readEntries then rereads the source
 * from its start and turns FEATURE or INCREMENT lines into config nodes through tokenize,
 * parseAttributes and parseFeatureLine, or appends a single PORT_HOST_PLUS default entry. Problems
 * are passed to LoadContext.setError, and readLicenseFile returns lc.status.
 */
package velmelio;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** Container for a VelmeLio license feature line.
 *  A <code>config</code> is created from a FEATURE or INCREMENT
 *  line of a license file, or as a default entry for a
 *  port@host source, and is kept in a doubly linked list.
 */
public class config {

    /**
     * Besides the two feature-line types, addDefaultEntry sets TYPE_PORT_HOST_PLUS; toString
     * prints UNKNOWN for any other value.
     */
    short type ;		/* FEATURE vs. INCREMENT */
    static final short TYPE_FEATURE = 0;
    static final short TYPE_INCREMENT = 1;
    static final short TYPE_PORT_HOST_PLUS = 100;

    static final short PORT_MAX = 9999;

/** Feature name.*/

    String featureName;
	String version ;	/* Feature version */
    String vendor ;              /* Vendor name for the feature */
    String expiryDate ;           /* Expiration date */
    String startDate;
    int count ;			/* number of licenses, 0 if uncounted */

    String licenseCode  ;	/* Vendor license code */
    /**
     * Used as the licenseCode of default port@host entries in place of a real code; the trailing
     * blanks are part of the value.
     */
    static final String PORT_AT_HOST_PLUS_LABEL = "PORT_AT_HOST_PLUS   ";

    /**
     * Set by readEntries to the head of the chain returned by readServers, which is null when that
     * source gave no server.
     */
    ServerEntry server ;	/* first server of the list */
    /**
     * Position of the source in lc.sources, taken from lc.currentSource.
     */
    int sourceIndex ;			/* index of the license source */

    String vendorString ;/* license file VENDOR_STRING field */

    HostId hostId ;	/* host id */
    /**
     * Bits set by parseFeatureLine: 2 for DUP_GROUP, 0x20 OVERDRAFT, 0x80 SUPERSEDE, 0x100 for
     * USER_BASED, HOST_BASED, MINIMUM or PLATFORMS, 0x200 SUITE_DUP_GROUP.
     */
    int options ;	/* option bits */
    /**
     * 16384 when DUP_GROUP is absent or NONE, 0 for SITE, otherwise an OR of U=1, H=2, D=4, V=8,
     * so "UH" gives 3.
     */
    int dupGroupBits;			/* DUP_GROUP selection bits */
    int overdraft;			/* OVERDRAFT value if any */
    int checksumValue ;		/* ck value for feat line */
    int extraFlags ;

    /**
     * Bits set by parseFeatureLine: 1 CAPACITY, 4 HOST_BASED, 8 USER_BASED, 0x10 MINIMUM, 0x20
     * PLATFORMS.
     */
    int capabilityFlags ;
    String[] supersedes ;		/* list of SUPERSEDEd features */

    int suiteDupGroupBits;	/* SUITE_DUP_GROUP bits */
    String vendorInfo ;         /* vendor_info field */
    String distInfo;
    String userInfo;
    String assetInfo;

    String issuer;
    String notice;
    String serialNumber;
    String issuedDate;
    int userBasedCount;
    int minimum;
    int hostBasedCount;
	/**
	 * Platforms listed in the PLATFORMS attribute.
	 */
	String[] platforms;

    byte reserved;
    /**
     * KIND_NONE for entries from feature lines, KIND_SERVER for default port@host entries.
     */
    byte kind;
    /* Entry kinds: feature line or default port@host entry. */
    static final byte KIND_NONE = 0;
    static final byte KIND_SERVER = 1;
    static final byte KIND_TWO = 2;
    static final byte KIND_THREE = 3;
    static final byte KIND_FOUR = 4;
    byte status;

    /**
     * SIGN attribute of the feature line.
     */
    String signature;


    /** Pointer to next in linked list. */
    config next;
    /** Pointer to previous in linked list. */
    config previous;


	static final String revisionId = "$Id";
    /**
     * Compared case-sensitively with the text before '=' in each token; tokens not listed here are
     * counted in "nflds" by parseAttributes.
     */
    static String[] KEYWORDS = {"VENDOR_STRING", "HOSTID", "CAPACITY", "DUP_GROUP", "HOST_BASED",
			 "ISSUED","ISSUER", "MINIMUM", "NOTICE", "OVERDRAFT", "PLATFORMS", "SN", "SUITE_DUP_GROUP",
		     "SUPERSEDE", "USER_BASED", "asset_info", "ck", "dist_info",
		     "user_info", "vendor_info","START","SIGN"};


    /**
     * Returns the keyword equal to the part of the token before its first '=', or to the whole
     * token when there is no '='; "ck=12" yields "ck", while "CK=12" and "ckx=1" yield null.
     */
    static String matchKeyword(String attributes) {

		for (int i = 0; i < KEYWORDS.length; i++) {
	    
			int leraidx = attributes.indexOf('=');
			if (leraidx == -1) leraidx = attributes.length();
	    
			String key = attributes.substring(0, leraidx);
			if (key.equals(KEYWORDS[i]))
				return KEYWORDS[i];
		}
		return null;
	}

    /**
     * Only the ten ASCII digits pass; other Unicode digits are rejected.
     */
    static boolean isDigit(char c) {
		if ("0123456789".indexOf(c) == -1)
			return false;
		return true;
    }


    /**
     * Appends this source's entries after the current tail of lc.features. Returns the number of
     * feature lines added, or 1 whenever it ends by adding a default entry, even if feature lines
     * were added before it. SERVER and other lines are skipped because parseFeatureLine rejects
     * anything that is not FEATURE or INCREMENT.
     */
    static int readEntries(LoadContext lc, LicenseSource source, ServerEntry server, int sourceIndex) {
		int validEntries = 0;

		config prev = null;
		// Walks to the last node so that new entries follow those of earlier sources in order.
		if (lc.features != null)
	    for (prev = lc.features; prev.next != null; prev = prev.next);

		if (source.mode == LicenseSource.MODE_STREAM) {
	    /* port@host source: only a default entry */
	    return addDefaultEntry(lc, prev, server, sourceIndex);
		}

		// Rewinds because readServers has already read through this source.
		source.seek(0);
			
		while (true) {
	    
			String line = source.readLine();
			if (line == null) break;
	    
			/* skip blank lines */
			if (line.length() == 0) continue;
			char c = 0;
			try {
				c = line.charAt(0);
			} catch (StringIndexOutOfBoundsException e) { }
			if (c == '\r') continue;

			/* With flag 2 set, a '+' or USE_SERVER line ends the feature lines. */

			if (((lc.defaults.capabilityFlags & 2) == 0) || 
				(!(c == '+') && !line.equals("USE_SERVER"))) {

				// Each candidate line gets a fresh config that is linked in only if
				// parseFeatureLine accepts it, so a rejected line leaves the list unchanged.
				config feature = new config();
				if (parseFeatureLine(lc, line, feature, source) == false)
					continue;

				feature.kind = KIND_NONE;
				feature.server = server;
				feature.sourceIndex = sourceIndex;
				validEntries++;

				// Links the node at the tail; when the list was empty, the node becomes
				// lc.features.
				feature.previous = prev;
				if (prev != null)
					{
						prev.next = feature;
					} else {
						lc.features = feature;
					}
				prev = feature;
			}
			else {
		
				/* Add a default entry for the servers instead. */
				return addDefaultEntry(lc, prev, server, sourceIndex);
			}
		}
		return validEntries;
    }

    /*
     * Split the license path into sources and read each one.
     */
    static int readLicenseFile(LoadContext lc) {
	
		String licenseValue = null;
		String pathSep = null;
		char pathSeparator = ':';
		int licenseCount = 0;
		int i = 0;

		lc.setError(0, 59, 0);

		try {
			// path.separator is ':' on Unix-like systems and ';' on Windows; if the property
			// cannot be read, the ':' default stays.
			pathSep = System.getProperty("path.separator");
		} catch (SecurityException e) { }

		if (pathSep != null)
		pathSeparator = pathSep.charAt(0);

		// The path from lc.defaults is used only when lc.defaults.count is nonzero.
		if (licenseValue == null && lc.defaults.count != 0) {
			licenseValue = lc.defaults.licensePath;
		}
	    

		if (licenseValue == null) {
	
			final String defaultPath = File.separator;

			// With ':' the default is /usr/local/velmelio/licenses/license.dat; otherwise it is
			// C:, VELMELIO, LICENSE.DAT joined with File.separator.
			if (pathSeparator == ':') {
				licenseValue = new StringBuffer (defaultPath).append("usr").append(defaultPath).append("local")
					.append(defaultPath).append("velmelio").append(defaultPath).append("licenses")
					.append(defaultPath).append("license.dat").toString();
			} else {
				licenseValue = new StringBuffer("C:").append(defaultPath).append("VELMELIO")
					.append(defaultPath).append("LICENSE.DAT").toString();
			}
		}
	    
		lc.reset();

		// fileCount is one more than the number of separators, so "a.dat:b.dat:c.dat" gives 3;
		// consecutive separators produce empty path entries.
		for (lc.fileCount=1, i=0; i<licenseValue.length(); i++)
		if (licenseValue.charAt(i) == pathSeparator) {
			lc.fileCount++;
		}

		lc.filePaths = new String[lc.fileCount];
		lc.sources = new LicenseSource[lc.fileCount];
		
		if (lc.fileCount != 1) {
	
			// Cuts the path at each separator, searching from offset k, and chains each
			// LicenseSource to the one before it through next. For "a:b", j=0 takes "a" and sets
			// k=2, then j=1 finds no separator and takes "b".
			for (int j=0, k=0; j < lc.fileCount; j++) {
				int nextPathSepIdx = 0;
				try {
					lc.sources[j] = new LicenseSource();
					if (j != 0)
						lc.sources[j-1].next = lc.sources[j];
					nextPathSepIdx = licenseValue.indexOf(pathSeparator, k);
					if (nextPathSepIdx == -1)
						lc.filePaths[j] = licenseValue.substring(k);
					else
						lc.filePaths[j] = licenseValue.substring(k, nextPathSepIdx);
		    
					k = nextPathSepIdx+1;
				} catch (StringIndexOutOfBoundsException e) {}
			}
		} else {
	
			lc.filePaths[0] = licenseValue;
			lc.sources[0] = new LicenseSource();
		}

		lc.currentSource = 0;
		
		for (int f = 0; f < lc.fileCount; f++) {
		

			// Five fresh ServerEntry objects per source, so the server chains of different sources
			// never share nodes.
			ServerEntry[] serverHandles = new ServerEntry[5];
			for (i=0; i<serverHandles.length; i++) {
				serverHandles[i] = new ServerEntry();
			}
	
			LicenseSource source = lc.sources[f];
			
			// A return value of 0 from open means success; only then is the source counted and its
			// servers and entries read.
			if (source.open(lc.filePaths[f]) == 0) {
		

				licenseCount++;
		
				// Must run before readEntries, which attaches the resulting chain (or null) to
				// every entry it creates.
				ServerEntry tempServer = readServers(lc, source, serverHandles); 
				// -13 is the status readServers passes to setError when a source yields no server.
				if (lc.status == -13) {
					/* Bad servers
					*/
					lc.setError(0, 61, 0);
				}
		
				readEntries(lc, source, tempServer, lc.currentSource);
		
				// Only file sources are closed here.
				if (source.mode == LicenseSource.MODE_FILE)
					source.close();
				
			} else if (lc.status == 0) {

				// An unopenable source is reported only while lc.status is still 0.
				lc.setError(-1, 62, 0);
			}
			// Advanced for failed opens too, so each sourceIndex stays equal to its position in
			// lc.sources.
			lc.currentSource++;
		}

		lc.currentSource = 0;
		// When at least one source opened, a remaining status of -1 or -61 is followed by
		// setError(0, 63, 0).
		if (licenseCount != 0 &&
			(lc.status == -1 || 
			 lc.status == -61)) {
		
			lc.setError(0, 63, 0);
		}
		return lc.status;
	}

    /**
     * Returns the head of a ServerEntry chain built inside serverHandles, or null when none was
     * found or lc.status is -2. File sources are scanned for SERVER lines until five are accepted
     * or the file ends. Stream sources are parsed from their text as comma-separated port@host
     * items.
     */
    private static ServerEntry readServers(LoadContext lc, LicenseSource source, ServerEntry[] serverHandles) { 

	// Index of the last filled handle: -1 means none yet, and the next candidate goes into
	// validEntries+1.
	int validEntries = -1;

	if (source.mode != LicenseSource.MODE_STREAM) {

		String line;

		while ((line = source.readLine()) != null) {
	    
			if (line.length() == 0) continue;
			// A rejected line leaves its handle to be overwritten by the next candidate.
			if (parseServerLine(lc, line, serverHandles[validEntries+1]) == 0)
				continue;

			validEntries++;
			if (validEntries > 0) serverHandles[validEntries-1].next = serverHandles[validEntries];
			// Index 4 is the last of the five handles.
			if (validEntries == 4) break;

		}
	}
	else { /*  Port@Host string from configuration  */

		
		String input = source.text;
		int idx0 = 0;
		boolean bDone = false;

		do {
			char c = 0;
			try {
				c = input.charAt(idx0);
			} catch (StringIndexOutOfBoundsException e) {}

			// A leading '+' on each item is dropped, so "+1700@a,1701@b" yields 1700@a and then
			// 1701@b.
			if (c == '+') {
				idx0++;
			}

			String hostport = null;
			int idx1 = 0;
			idx1 = input.indexOf(',', idx0);
			// With no further comma this is the last item, and its next is cleared below.
			if (idx1 == -1) { 
				hostport = new String(input.substring(idx0));
				bDone = true;
			}
			else {
				try {
					hostport = new String(input.substring(idx0, idx1));
				} catch (StringIndexOutOfBoundsException e) {}
			}

			validEntries++;
			parseHostPort(lc, hostport, serverHandles[validEntries]);

			if (bDone == false) {
				idx0 = idx1+1;
				serverHandles[validEntries].next = serverHandles[validEntries+1];
			} else {
				serverHandles[validEntries].next = null;
			}
		} while (!bDone);
	}

	// A -2 status overrides any servers found and yields null.
	if (validEntries >= 0 && lc.status != -2)
	return serverHandles[0];

	// Only an empty result, and not a -2 status, is reported as -13.
	if (validEntries == -1 && lc.status != -2)
	lc.setError(-13, 66, 0);
	return null;
    }

	/**
	* Parses a string in the form port@host.
	*/
    private static void parseHostPort(LoadContext lc, String line, ServerEntry server) {

		int port = -1;
		String portStr = null;
		String hostStr = null;
		// Marks a port@host entry; parseServerLine sets 0 instead.
		server.kind = 1;

		int idx = line.indexOf('@');
		if (idx == -1) 			// Malformed string
		return; 		// status unchanged
	
		try {
			portStr = new String(line.substring(0,idx));
		} catch (StringIndexOutOfBoundsException e) {}

		try { 
			// A non-numeric or empty port leaves -1: "27000@lichost" gives port 27000 and host
			// "lichost", while "abc@h" gives -1 and "h".
			port = Integer.parseInt(portStr);
		} catch (NumberFormatException e2) {}

		hostStr = new String(line.substring(idx+1));
		server.port = port;
		server.host = hostStr;

		return;
    }

    /**
     * Fills feature from one line and returns true only when all checks pass. Two layouts are
     * accepted: a positional form with a quoted vendor string at index 7, and a keyword=value form
     * handled by parseAttributes. Lines with too few positional fields return false without
     * calling setError.
     */
    static boolean parseFeatureLine(LoadContext lc, String line, config feature, LicenseSource source) {

	boolean validFeature = false;

	/** Tokens **/
	final int N_FIELDS = 100;
	final int NAME = 1;
	final int VENDOR = 2;
	final int VERSION = 3;
	final int EXPIRY_DATE = 4;
	final int N_USERS = 5;
	final int CIPHERED_CODE = 6; 	// could equally be called LICENSE_CODE
	final int VENDOR_STRING = 7;

	// Index 0 holds FEATURE or INCREMENT, then name, vendor, version, expiry date, count, then the
	// license code or attributes; unused slots stay null.
	String[] velmelioKWD = new String[N_FIELDS];
	int tokenCount;

	/** Composite attributes **/
	Hashtable<String, Object> attributes;
	String value;

	/** Split the line at blanks **/
	tokenCount = tokenize(line, velmelioKWD, N_FIELDS, ' ');
	if (velmelioKWD[0].equals("FEATURE")) {
	    feature.type = config.TYPE_FEATURE;
	    validFeature = true;
	} else if (velmelioKWD[0].equals("INCREMENT")) {
	    feature.type = config.TYPE_INCREMENT; 
	    validFeature = true;
	}

	if (validFeature == false)
	    return false;

	/* Handle composite attributes as keyword = values pairs. **/
	int ciFieldCount;
	// Positional form: the code is at 6 and an optional host id at 8; ciFieldCount is fixed at 6,
	// so the short-code step below does not apply.
	if (tokenCount > VENDOR_STRING && velmelioKWD[VENDOR_STRING].startsWith("\"")) {
	    
			attributes = new Hashtable<String, Object>();
			attributes.put("code", velmelioKWD[CIPHERED_CODE]);
			// Removes the surrounding quotes; tokenize has already rejoined a quoted value that
			// was split at blanks.
			String vs = velmelioKWD[VENDOR_STRING].substring(1);
			if (vs.endsWith("\"")) {
				vs = vs.substring(0, vs.length()-1);
			}
			attributes.put("VENDOR_STRING", vs);
		
			if (tokenCount > VENDOR_STRING+1) {
			attributes.put("HOSTID", velmelioKWD[VENDOR_STRING+1]);
			}
			ciFieldCount = N_USERS+1;
			attributes.put("nflds", new Integer(ciFieldCount));

	} else {

	    /* keyword=value attributes */

	    attributes = parseAttributes(velmelioKWD);
	    // The count includes the FEATURE or INCREMENT word itself.
	    Integer nf = (Integer)attributes.get("nflds");
	    ciFieldCount = nf.intValue();
	}

	// A short token after the count is taken as the license code.
	if (ciFieldCount > CIPHERED_CODE && velmelioKWD[CIPHERED_CODE].length() <= 21) {
		// For "FEATURE f v 1.0 permanent 4 ABCDEF123456 ck=12", nflds is 7, so the code is taken
		// and the count drops to 6; without the code token, nflds is 6, no code is set and the
		// line is still accepted.
		attributes.put("code", velmelioKWD[CIPHERED_CODE]);
		ciFieldCount--;
	}

		/** Process feature/increment **/

		if (ciFieldCount > N_USERS) error: {

			// A failing check leaves the labelled block through break error and returns false;
			// fields set before that check stay on feature.
			feature.next = null;

			// "12.5" passes; "1.2.3" or a version longer than 10 characters fails.
			if (!isVersionString(velmelioKWD[VERSION])) {
				lc.setError(-77, 4, 0);
				validFeature = false;
				break error;
			}

			feature.version = velmelioKWD[VERSION];

			if (velmelioKWD[NAME].length() > 30) {
				lc.setError(-2, 5, 0);
				validFeature = false;
				break error;
			}
			else {
				feature.featureName = velmelioKWD[NAME];
			}

			feature.vendor = velmelioKWD[VENDOR];

			// "permanent", in any letter case, is stored as the fixed date 01-jan-0000.
			if (velmelioKWD[EXPIRY_DATE].equalsIgnoreCase("permanent")) {
				feature.expiryDate = "01-jan-0000";
			}	
			else {
				
				if (velmelioKWD[EXPIRY_DATE].length() > 11) { // max 11 characters
					lc.setError(-2, 6, 0);
					validFeature = false;
					break error;
				}
				else {
					feature.expiryDate = velmelioKWD[EXPIRY_DATE];
				}
			}	

			// An uncounted feature has <number of licenses> 0
			if (velmelioKWD[N_USERS].equalsIgnoreCase("uncounted"))
				feature.count = 0;
			else {
				try {
					feature.count = Integer.parseInt(velmelioKWD[N_USERS]);
				} catch (NumberFormatException e) {
					lc.setError(-2, 411, 0);
					validFeature = false;
					break error;
				}
			}

			/* license code may be missing */

			feature.licenseCode = (String)attributes.get("code");
			// A missing code is allowed, but a code shorter than 12 characters rejects the line.
			if (feature.licenseCode != null && feature.licenseCode.length() < 12) {
				lc.setError(-2, 410, 0);
				validFeature = false;
				break error;
			}

			value = (String) attributes.get("VENDOR_STRING");
			if (value != null) {
				feature.vendorString = value;
			}


			feature.dupGroupBits = 16384;

			value = (String) attributes.get("DUP_GROUP");
			if (value != null) {

				// Letters are found anywhere in the value, so "UHDV" gives 15 and other letters
				// add nothing.
				feature.dupGroupBits = 0;
				feature.options |= 2;

				if (value.equals("SITE")) {
					feature.dupGroupBits = 0;
				} 
				else if (value.equals("NONE")) {
					feature.dupGroupBits = 16384;
				}
				else {
					/* can be one or more flags combined */
					if (value.indexOf('U')>-1) feature.dupGroupBits |= 1;
					if (value.indexOf('D')>-1) feature.dupGroupBits |= 4;
					if (value.indexOf('H')>-1) feature.dupGroupBits |= 2;
					if (value.indexOf('V')>-1) feature.dupGroupBits |= 8;
				}
			}	
			// Same encoding as DUP_GROUP, recorded with option bit 0x200.
			feature.suiteDupGroupBits = 16384;
			value = (String) attributes.get("SUITE_DUP_GROUP");
			if (value != null)
			{
				feature.suiteDupGroupBits = 0;
				feature.options |= 0x200;

				if (value.equals("SITE")) {
					feature.suiteDupGroupBits = 0;
				} else if (value.equals("NONE")) {
					feature.suiteDupGroupBits = 16384;
				}
				else {
					if (value.indexOf('U')>-1) feature.suiteDupGroupBits |= 1;
					if (value.indexOf('D')>-1) feature.suiteDupGroupBits |= 4;
					if (value.indexOf('H')>-1) feature.suiteDupGroupBits |= 2;
					if (value.indexOf('V')>-1) feature.suiteDupGroupBits |= 8;
				}
			}

			value = (String) attributes.get("HOSTID");
			if (value != null) { 
				feature.hostId = HostId.parse(lc, value, 0);
			}

			value = (String) attributes.get("SIGN");
			if (value != null) {
				feature.signature = value;
			}

			value = (String) attributes.get("NOTICE");
			if (value != null) {
				feature.notice = value;
			}

			value = (String) attributes.get("CAPACITY");
			// Only the presence of CAPACITY matters; its value is ignored.
			if (value != null) {
				feature.capabilityFlags |= 1;
			}

			value = (String) attributes.get("USER_BASED"); 
			if (value != null) {
				feature.options |= 0x100;
				feature.capabilityFlags |= 8;
				// A bare USER_BASED (empty value) takes the count, so count 10 gives 10; this
				// parseInt and those below are outside any try, so a non-numeric value throws
				// NumberFormatException to the caller.
				if (value.length() == 0) {
					feature.userBasedCount = feature.count;
				} else
					feature.userBasedCount = Integer.parseInt(value);
			}

			value = (String) attributes.get("HOST_BASED");
			if (value != null) {
				feature.options |= 0x100;
				feature.capabilityFlags |= 4;
				if (value.length() == 0) {
					feature.hostBasedCount = feature.count;
				} else
					feature.hostBasedCount = Integer.parseInt(value);
			}

			value = (String) attributes.get("MINIMUM");
			if (value != null) {
				feature.options |= 0x100;
				feature.capabilityFlags |= 0x10;
				feature.minimum = Integer.parseInt(value);
			}

			value = (String) attributes.get("OVERDRAFT");
			if (value != null) {
				feature.options |= 0x20;
				feature.overdraft = Integer.parseInt(value);
			}

			value = (String) attributes.get("PLATFORMS");
			if (value != null) {

				feature.options |= 0x100;
				feature.capabilityFlags |= 0x20;

				// toStringArray splits at whitespace, so "a b" gives {"a","b"}.
				feature.platforms = toStringArray(value);

			}

			value = (String) attributes.get("SUPERSEDE");
			if (value != null) {

				feature.options |= 0x80;
				feature.supersedes = toStringArray(value);
				feature.extraFlags |= 0x2;

			}

			value = (String) attributes.get("ISSUER");
			if (value != null) {
				feature.issuer = value;
			}

			value = (String) attributes.get("ISSUED");
			if (value != null) {
				feature.issuedDate = value;
			}

			value = (String) attributes.get("SN");
			if (value != null) {
				feature.serialNumber = value;
			}
 
			value = (String) attributes.get("START");
			if (value != null) {
				feature.startDate = value;
			}

			value = (String) attributes.get("ck");
			// ck is read as a decimal integer.
			if (value != null) 
				feature.checksumValue = Integer.parseInt(value);

			value = (String) attributes.get("vendor_info");
			if (value != null) {
				feature.vendorInfo = value;
			}

			value = (String) attributes.get("asset_info"); 
			if (value != null)
				feature.assetInfo = value;

			value = (String) attributes.get("user_info");
			if (value != null)
				feature.userInfo = value;

			value = (String) attributes.get("dist_info");
			if (value != null) 
			feature.distInfo = value;


			// Reached only when every check in the block has passed.
			validFeature = true;
			} // block statement
		else {
			validFeature = false;
		}

		return validFeature;	
    }

    private static int parseServerLine(LoadContext lc, String line, ServerEntry serverEntry) {

		/* Server fields */
		final int HOST = 1;
		final int HOSTID = 2;
		final int PORT = 3;
		String[] velmelioKWD;
		int tokenCount;

		velmelioKWD = new String[5];
		// At most five tokens are kept: SERVER, host, host id, optional port and one more.
		tokenCount = tokenize(line, velmelioKWD, 5, ' ');

		// Returns 0 for anything but a SERVER line with a host and a host id, so readServers skips
		// it.
		if (tokenCount < 3 || !velmelioKWD[0].equals("SERVER")) {
			return 0;
		}
	
		if (velmelioKWD[HOST].length() > 64) {
			lc.setError(-2, 68, 0);
			return 0;
		}

		serverEntry.host = velmelioKWD[HOST];
		// "this_host", in any letter case, becomes the local host name; if that cannot be
		// resolved, a RuntimeException is thrown.
		if (serverEntry.host.equalsIgnoreCase("this_host")) {
			try {
				serverEntry.host = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		// The host id is wrapped in quotes before parsing; a null result rejects the line.
		serverEntry.hostId = HostId.parse(lc, "\"" + velmelioKWD[HOSTID] + "\"", 0);
		if (serverEntry.hostId == null)	return 0;

		serverEntry.port = -1;
		serverEntry.kind = 0;

		// A missing or non-numeric port leaves -1; the parse error is only printed.
		if (tokenCount > 3) {
			try {
				serverEntry.port = Integer.parseInt(velmelioKWD[PORT]);
			} catch (NumberFormatException e) {
		
				System.out.println(e);
			}
		}
	
		// readServers links accepted entries into the chain afterwards.
		serverEntry.next = null;
		return 1;
    }



    /* Checks for a version number: digits with at most one dot,
     * no longer than 10 characters.
     */
    static boolean isVersionString(String verStr) {

		boolean dotFound = false;

		if (verStr == null)
			return false;

		if (verStr.length() > 10)
			return false;

		// One '.' is allowed anywhere, so "10" and ".5" pass while "1.2.3" and "v1" fail.
		for (int i=0; i<verStr.length(); i++) {
			char c = verStr.charAt(i);
			if (!isDigit(c)) {
		
				if (c == '.' && dotFound == false) {
					dotFound = true;
				} else	return false;
			}
		}
		return true;
    }

    /**
     Breaks a <code>String</code> into tokens whose maximum count is given by the length of the provided array;
     extra tokens are not considered. 
     The character used for delimitation is given in formal parameter, usually a space character as in
     {@link #parseFeatureLine parseFeatureLine}.
     If a quotation mark is present in a token the delimiter is ignored until after the closing quote.
     @param line string to be tokenized
     @param feature array of Strings to hold the result; its length can be different from the actual number returned from this method
     @param maxToken not used; the length of feature limits the count
     @param delim delimiter used for breaking
	 @return number of tokens actually found
    */

    static int tokenize(String line, String[] feature, int maxToken, char delim)
    {
		int tokenCount = 0;
		char[] dl = {delim};
		// StringTokenizer treats a run of delimiters as one, so no empty tokens occur.
		StringTokenizer tkn = new StringTokenizer(line, new String(dl));
	
		// Stops when feature is full, dropping any remaining tokens.
		for (int i=0; i < feature.length; i++) {

			String token = null;

			try {
				token = tkn.nextToken();
			} catch (NoSuchElementException e2) {

				break;
			}
			feature[i] = token;
			tokenCount++;
			// quoted string?
			if (token.indexOf("\"") >= 0) {
				// A token containing a quote absorbs the following tokens, joined with one blank,
				// until one ends with a quote or the input runs out. So VENDOR_STRING="a b"
				// arrives as VENDOR_STRING="a and b" and is rebuilt whole. Multiple blanks inside
				// quotes become one.
				while (!token.endsWith("\"")) {
					try {
						token = tkn.nextToken();
					} catch (NoSuchElementException e) { break; }

					feature[i] += " " + token;
				}
			}
		}
		return tokenCount;
    }


    /* 
     * Make a default entry for a PORT_AT_HOST_PLUS case.
     * Note that we do not process the file for default licenses for that port@host. 
     */
    private static int addDefaultEntry(LoadContext lc, config prev, ServerEntry server, int sourceIndex) {

		// The entry has no name, version or dates; it carries only the server chain, the source
		// index, the label code and lc.defaultVendor.
		config feature = new config();;

		feature.type = TYPE_PORT_HOST_PLUS;
		feature.kind = KIND_SERVER;

		feature.server = server;
		feature.sourceIndex = sourceIndex;
		feature.licenseCode = PORT_AT_HOST_PLUS_LABEL;
		feature.vendor = lc.defaultVendor;

		feature.previous = prev;
		if (prev != null)
			prev.next = feature;
		else
			lc.features = feature;

		prev = feature;
		// Always reports one entry, whatever was added before.
		return 1;
    }

    /*
	* Collects the keyword=value attributes of a feature line;
	* "nflds" holds the count of the other tokens.
	* Called from parseFeatureLine.
	*/
    static Hashtable parseAttributes(String[] kwdTable) {

	
		/* Collection of known keywords */
		Hashtable<String, Object> attributes = new Hashtable<String, Object>();
		int i;
		int undefTokens = 0;

		// Stops at the first null slot, which tokenize leaves after the last token.
		for (i = 0; i<kwdTable.length && kwdTable[i] != null; i++) {
	
			String kw;
			kw = matchKeyword(kwdTable[i]);
			if (kw == null) {
		
				// Positional tokens, including FEATURE or INCREMENT, are counted here.
				undefTokens++;
			}
			else {
		
				String value = "";
				final int index = kwdTable[i].indexOf("=");
				// The value is the trimmed text after '=' with surrounding quotes removed:
				// NOTICE="x y" stores x y, while a bare keyword, KEY= or KEY="" stores "".
				if (index > -1 && index < kwdTable[i].length()-1) {
			
					value = kwdTable[i].substring(index+1);
					value = value.trim();
					if (value.startsWith("\"") && value.endsWith("\"")) {
						if (value.length() > 2)
							value = value.substring(1, value.length()-1);
						else
							value = "";
					}
				}
				// A repeated keyword keeps its last value.
				attributes.put(kw, value);
			}
		}

		attributes.put("nflds", new Integer(undefTokens));
		return attributes;
	}


	/**
	 * Builds a one-line summary in feature-line order; String fields that are not set print as
	 * null, and the host id, vendor string and signature are appended only when set.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		switch (type) {
		case 0: 
			b.append("FEATURE"); 
			break;
		case 1: 
			b.append("INCREMENT"); 
			break;
		case 100: 
			b.append("PORT_HOST_PLUS"); 
			break;
		default: b.append("UNKNOWN"); break;
		}
		b.append(" ");
		b.append(featureName);
		b.append(" ");
		b.append(vendor);
		b.append(" ");
		b.append(version);
		b.append(" ");
		b.append(expiryDate);
		b.append(" ");
		b.append(count);
		b.append(" ");
		b.append(licenseCode);
		if (hostId != null) {
			b.append(" ");
			b.append(hostId.toString());
		}
		if (vendorString != null) {
			b.append(" VENDOR_STRING=");
			b.append(vendorString);
		}
		if (signature != null) {
			b.append(" SIGN=");
			b.append(signature);
		}
		return b.toString();
	}

	/**
	 * Splits at whitespace using StringTokenizer's default delimiters; a blank string gives null
	 * rather than an empty array.
	 */
	public static String[] toStringArray(String line) {
		String[] tok;
		StringTokenizer st = new StringTokenizer(line);
		int k = st.countTokens();
		if (k > 0) {
			tok = new String[k];
			for (int i = 0; i < tok.length; i++) {
				try {
					tok[i] = st.nextToken();
				} catch (NoSuchElementException e) {
					break;
				}
			}
		}
		else tok = null;
		return tok;
	}
}
