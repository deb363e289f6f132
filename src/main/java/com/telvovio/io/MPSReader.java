/*
 * Parses a fixed-column MPS model into in-memory constraint rows, an objective row, column names,
 * bounds and integer markers. read wraps the input in a LineNumberReader and passes each section
 * header to processCommand. That method calls the matching doCommand method, which consumes its
 * data lines and returns the first line it does not own, and the loop treats that line as the next
 * header. Row names are matched case-insensitively through CIString, and column names get dense
 * indices from NameList in first-seen order. COLUMNS allocates the bound arrays, so BOUNDS depends
 * on it coming first, and the accessors read whatever state read leaves behind.
 */
package com.telvovio.io;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds the parsed model. Optional set names for the objective, RHS, bounds and ranges can be
 * chosen through the setters before read; read fills in everything else.
 */
public class MPSReader implements java.io.Serializable {

  private static final long serialVersionUID = 3687395835320383406L;


  /////////////////////////////////////////////////////////////////
  // Private members
  /////////////////////////////////////////////////////////////////
  private static final int check = Messages.check(1);

  private String name;
  /**
   * Holds constraint rows (L, G, E) only. The objective and extra N rows are never stored here, so
   * a lookup miss must also be checked against nameObjective and setNameFreeRows.
   */
  private Map<CIString, Row>  mapConstraintRow = new HashMap<>();                  // rows by name;
  /**
   * Holds the same Row objects as mapConstraintRow in ROWS order; the iRow argument of every row
   * accessor is a position in this list.
   */
  private List<Row> listRows                   = new ArrayList<>();                // rows by number;
  private NameList  nameListVariables          = new NameList();                   // column names
  /**
   * Names of N rows other than the objective; their entries in COLUMNS, RHS and RANGES are
   * accepted and then dropped.
   */
  private Set<CIString> setNameFreeRows        = new HashSet<>();
  private Row objective;
  private CIString  nameObjective;
  private CIString  nameRHS;
  private CIString  nameBounds;
  private CIString  nameRanges;
  /**
   * Counts COLUMNS entries that land on constraint rows; entries on the objective are not counted,
   * and a final count of zero makes read fail with NoConstraints.
   */
  private int  nNonZeros;
  /**
   * Also read by Row.getCoefficients to size its dense arrays.
   */
  private int  nVariables; // count from nameListVariables, once reading is complete.
  /**
   * Allocated at the end of COLUMNS with one slot per column, lower 0 and upper +infinity.
   */
  private double[] boundsLower;
  private double[] boundsUpper;
  /**
   * Indices of integer columns, added by INTORG/INTEND markers and by BV, UI and LI bounds.
   */
  private Set<Integer> integerVariables = new HashSet<>();

  //  Transient state
  private transient LineNumberReader lnr;
  /**
   * Each missing flag starts set when its part is still owed and is cleared when that part is
   * found; read checks them all after the last line.
   */
  private transient boolean missingNameObjective;
  private transient boolean missingNameRHS;
  private transient boolean missingNameBounds;
  private transient boolean missingNameRanges;
  private transient boolean missingName;
  private transient boolean missingEndata;

  /////////////////////////////////////////////////////////////////////////
  // read MPS File
  /////////////////////////////////////////////////////////////////////////

  public void read(Reader reader) throws IOException, InvalidMPSFileException {
    // Initialize members
    missingNameObjective = true;
    // The RHS, bounds and ranges sets are required only when a name was chosen beforehand with a
    // setter; with no name, the first set seen is taken and an absent section is not an error.
    missingNameRHS       = nameRHS != null;
    missingNameBounds    = nameBounds != null;
    missingNameRanges    = nameRanges != null;
    missingName          = true;
    missingEndata        = true;

    lnr = new LineNumberReader(reader);
    String line = readLine();
    while (line != null) {
      // readLine never returns an empty line, so charAt(0) is safe; at this level only a section
      // header starting in column one is accepted.
      if (line.charAt(0) == ' ') {
        int lineNumber = lnr.getLineNumber();
        Object[] args = {new String(line), new Integer(lineNumber)};
        throw new InvalidMPSFileException("MPSReader.UnknownLine", args);
      }
      // The keyword is upper-cased, so "rows" and "ROWS" dispatch the same way.
      String cmd = new StringTokenizer(line).nextToken().toUpperCase();

      // Each procedure below must read the next line.
      line = processCommand(cmd, line);
      // processCommand returns null at ENDATA or at end of input, which ends the loop.
      if (line == null) {
        break;
      }
    }

    // Do rest of check
    if (missingNameObjective) {
      // When a preset objective name matched no N row, the message names it; otherwise no N row
      // appeared at all.
      if (nameObjective == null) {
        throw new InvalidMPSFileException("MPSReader.MissingObjective", null);
      } else {
        Object[] args = {nameObjective.toString()};
        throw new InvalidMPSFileException("MPSReader.MissingNamedObjective", args);
      }
    } else if (missingNameRHS) {
      Object[] args = {nameRHS.toString()};
      throw new InvalidMPSFileException("MPSReader.MissingRHS", args);
    } else if (missingNameBounds) {
      Object[] args = {nameBounds.toString()};
      throw new InvalidMPSFileException("MPSReader.MissingBounds", args);
    } else if (missingNameRanges) {
      Object[] args = {nameRanges.toString()};
      throw new InvalidMPSFileException("MPSReader.MissingRanges", args);
    } else if (missingName) {
      throw new InvalidMPSFileException("MPSReader.MissingName", null);
    } else if (missingEndata) {
      throw new InvalidMPSFileException("MPSReader.MissingEndata", null);
    } else if (nNonZeros == 0) {
      // A file whose columns touch only the objective or free rows still fails here.
      throw new InvalidMPSFileException("MPSReader.NoConstraints", null);
    }
  }

  /**
   * Skips lines that are empty, all whitespace, or start with '*', so callers only see lines with
   * a non-blank character; returns null at end of input.
   */
  private String readLine() throws IOException {
    String line = null;
    do {
      // Read in a line.
      line = lnr.readLine();
      // If end of file, return, otherwise parse line.
    } while (line != null &&
        (line.length() == 0 || line.charAt(0) == '*' || line.trim().length() == 0));
    // Skip blank or comment lines.
    return line;
  }

  /**
   * Each branch returns the next unconsumed line: NAME reads one itself, the section methods
   * return the line that stopped them, and ENDATA returns null without reading further.
   */
  public String processCommand(String  cmd, String line) throws IOException, InvalidMPSFileException {
    String returnvalue = null;

    if (cmd.equals("NAME")) {
      missingName = false;
      // The name is the text after the four-letter keyword, trimmed; "NAME  AFIRO" gives "AFIRO".
      name        = line.substring(4).trim();
      returnvalue = readLine();
    } else if (cmd.equals("ROWS")) {
      returnvalue = doCommandRows();
    } else if (cmd.equals("COLUMNS")) {
      returnvalue = doCommandColumns();
    } else if (cmd.equals("RHS")) {
      returnvalue = doCommandRHS();
    } else if (cmd.equals("BOUNDS")) {
      returnvalue = doCommandBounds();
    } else if (cmd.equals("RANGES")) {
      returnvalue = doCommandRanges();
    } else if (cmd.equals("ENDATA")) {
      missingEndata = false;
      return null;
    } else {
      Object[] args = {new Integer(lnr.getLineNumber()), new String(line)};
      throw new InvalidMPSFileException("MPSReader.UnknownCommand", args);
    }
    return returnvalue;

  }

  /**
   * Reads indented lines until one starts in column one; field 0 is the type letter and field 1 is
   * the row name.
   */
  private String doCommandRows() throws IOException, InvalidMPSFileException {
    while (true) {
      // Read in a line.
      String line = readLine();
      // If end of file or new command, return, otherwise parse line.
      if (line == null || line.charAt(0) != ' ') {
        return line;
      }

      int     rowtype;
      MPSTokenizer tokenizer = new MPSTokenizer(line);
      String tok1 = tokenizer.getToken(0);
      if (tok1.equalsIgnoreCase("N")) {
        rowtype = Row.ROW_N;
      } else if (tok1.equalsIgnoreCase("L")) {
        rowtype = Row.ROW_L;
      } else if (tok1.equalsIgnoreCase("G")) {
        rowtype = Row.ROW_G;
      } else if (tok1.equalsIgnoreCase("E")) {
        rowtype = Row.ROW_E;
      } else {
        Object[] args = {new Integer(lnr.getLineNumber()), new String(line)};
        throw new InvalidMPSFileException("MPSReader.ErrorAtLine", args);
      }

      // Get row name
      CIString nameRow = new CIString(tokenizer.getToken(1));

      // Only the first (or the named) N row is the objective; others are free rows
      if (rowtype == Row.ROW_N) {
        // With no preset objective name, the first N row becomes the objective; after
        // setNameObjective, only that name is the objective and any other N row goes to
        // setNameFreeRows.
        if (nameObjective == null) {
          nameObjective = nameRow;
        } else if (!nameRow.equals(nameObjective)) {
          /* remember this name as a free row */
          setNameFreeRows.add(nameRow);
          continue;
        }
      }

      // Create row;
      Row row = new Row(nameRow, rowtype);
      if (rowtype == Row.ROW_N) {
        // The objective starts with both ranges at 0; an RHS entry for it later sets both to that
        // value.
        row.setRHS(0.0);
        objective         = row;
        missingNameObjective = false;
      } else {
        mapConstraintRow.put(nameRow, row);
        listRows.add(row);
      }
    }
  }



  /**
   * Each line holds a column name in field 1 and up to two row/value pairs in fields 2-3 and 4-5;
   * a column may span several lines and keeps one index.
   */
  private String doCommandColumns() throws IOException, InvalidMPSFileException {
    ArrayList<Object> markerstack = new ArrayList<>();
    String line;
    while (true) {
      // Read in line
      line = readLine();
      // Return if end of file or new command.
      if (line == null || line.charAt(0) != ' ') {
        break;
      }

      MPSTokenizer tokenizer = new MPSTokenizer(line);

      // Handle marker:
      if (tokenizer.getToken(2).equalsIgnoreCase("'MARKER'")) {
        String markerName = tokenizer.getToken(3);
        if (markerName.length() == 0) {
          markerName = tokenizer.getToken(4);
        }
        doMarker(markerName);
        continue;
      }

      // Read the column name
      tokenizer.nextToken();
      CIString nameColumn = new CIString(tokenizer.nextToken());

      // Lookup or register the variable name
      int iColumn = nameListVariables.put(nameColumn);

      // Do we need to mark an integer?
      if (currentMarker == MARKER_INT) {
        integerVariables.add(new Integer(iColumn));
      }

      // Add non-zeros for each row
      while (tokenizer.hasMoreTokens()) {
        // Read row name and coeffecient value
        CIString nameConstraint = new CIString(tokenizer.nextToken());
        String stringvalue = tokenizer.nextToken();
        double value = 0.0;
        try {
          // A blank value field parses as 0.0.
          value = parseDouble(stringvalue);
        } catch (NumberFormatException e) {
          Object[] args = {new String(stringvalue), new Integer(lnr.getLineNumber())};
          throw new InvalidMPSFileException("MPSReader.BadNumber", args);
        }

        // Handle row correctly
        Row row = mapConstraintRow.get(nameConstraint);
        if (row != null) {
          /* This is a constraint row */
          nNonZeros++;
        } else {
          if (nameConstraint.equals(nameObjective)) {
            /* This is the objective */
            row = objective;
          }
        }

        // Was a row found?
        if (row == null) {
          // Undefined row
          if (!nameConstraint.equals(nameObjective) &&
             !setNameFreeRows.contains(nameConstraint)) {
            // Rejects a name that is neither a constraint, the objective nor a free row; a
            // free-row name leaves row null and its value is discarded.
            Object[] args = {nameConstraint};
            throw new InvalidMPSFileException("MPSReader.UndefinedRow", args);
          }
        } else {
          // Add non-zero element
          row.addColumn(iColumn, value);
        }
      }
    }

    // After Reading columns:
    nVariables = nameListVariables.size();

    // Allocating here means only columns seen in COLUMNS can get bounds; getColumnIndex rejects
    // any other name.
    boundsLower = new double[nVariables];
    boundsUpper = new double[nVariables];

    for (int i = 0; i < nVariables; ++i) {
      boundsUpper[i] = Double.POSITIVE_INFINITY;
    }
    return line;

  }

  private static final int MARKER_NONE = 1;
  private static final int MARKER_INT  = 2;
  /**
   * Transient marker state; INTORG and INTEND must alternate, starting with INTORG.
   */
  private transient int currentMarker = MARKER_NONE;

  /**
   * INTORG moves MARKER_NONE to MARKER_INT and INTEND moves it back; a second INTORG, an INTEND
   * with no open INTORG, or any other marker name throws.
   */
  private void doMarker(String markerName) throws InvalidMPSFileException {
    if (markerName.equalsIgnoreCase("'INTORG'")) {
      if (currentMarker != MARKER_NONE) {
        throw new InvalidMPSFileException("MPSReader.MarkersOutOfOrder", null);
      }
      currentMarker = MARKER_INT;
    } else if (markerName.equalsIgnoreCase("'INTEND'")) {
      if (currentMarker != MARKER_INT) {
        throw new InvalidMPSFileException("MPSReader.MarkersOutOfOrder", null);
      }

      currentMarker = MARKER_NONE;
    } else {
      Object[] args = {new String(markerName), new Integer(lnr.getLineNumber())};
      throw new InvalidMPSFileException("MPSReader.UnknownMarker", args);
    }
  }

  /**
   * Applies lines of one RHS set only: the preset name, or else the name on the first RHS line.
   * Lines naming another set are skipped whole.
   */
  private  String doCommandRHS()
  throws IOException, InvalidMPSFileException {
    while (true) {
      // Fill the buffer
      String line = readLine();
      // Return if end of file or new command.
      if (line == null || line.charAt(0) != ' ') {
        return line;
      }

      MPSTokenizer tokenizer = new MPSTokenizer(line);
      tokenizer.nextToken();
      CIString nameRHSnext = new CIString(tokenizer.nextToken());
      if (nameRHS == null) {
        nameRHS = nameRHSnext;
      } else if (nameRHSnext.equals(nameRHS)) {
        // Seeing the preset name clears the flag; with no preset name the flag was false from the
        // start.
        missingNameRHS = false;
      } else {
        continue;
      }

      // Process the tokens
      while (tokenizer.hasMoreTokens()) {
        CIString nameConstraint = new CIString(tokenizer.nextToken());
        /* Normal case, row is a constraint row */
        String stringvalue = tokenizer.nextToken();

        // findRow returns null for free rows, so their values are dropped, and throws for unknown
        // names.
        Row row = findRow(nameConstraint);
        if (row == null) {
          continue;
        }

        // A malformed number here escapes as NumberFormatException, since no catch wraps it as in
        // COLUMNS.
        double value = parseDouble(stringvalue);
        row.setRHS(value);
      }
    }
  }

  /**
   * Returns the constraint row or the objective of this name, or null for a free row. Any other
   * name throws UndefinedRow.
   */
  private Row findRow(CIString nameConstraint) throws InvalidMPSFileException {
    Row row = mapConstraintRow.get(nameConstraint);
    if (row == null) {
      /* Look for objective name */
      if (nameConstraint.equals(nameObjective)) {
        /* The name matches the objective name */
        row = objective;
      } else if (!setNameFreeRows.contains(nameConstraint)) {
        Object[] args = {nameConstraint};
        throw new InvalidMPSFileException("MPSReader.UndefinedRow", args);
      }
    }
    return row;
  }

  /**
   * Uses the same set selection as RHS, with the set name taken from fixed field 1.
   */
  private  String doCommandRanges() throws IOException, InvalidMPSFileException {
    while (true) {
      String line = readLine();
      // Return if end of file or new command.
      if (line == null || line.charAt(0) != ' ') {
        return line;
      }

      // Get the tokens
      MPSTokenizer tokenizer = new MPSTokenizer(line);

      CIString nameRangesNext = new CIString(tokenizer.getToken(1));
      if (nameRanges == null) {
        nameRanges = nameRangesNext;
      } else if (!nameRangesNext.equals(nameRanges)) {
        continue;
      }

      // Any line of the chosen set clears the flag, including the first line when no name was
      // preset.
      missingNameRanges = false;
      // Fields 2-3 and 4-5 each hold a row name and its range; a blank name ends the line.
      for (int k = 2; k < 6 && tokenizer.getToken(k).length() > 0; k += 2) {
        CIString nameConstraint = new CIString(tokenizer.getToken(k));
        Row row = findRow(nameConstraint);
        if (row == null) {
          continue;
        }
        double range = parseDouble(tokenizer.getToken(k + 1));
        // For example, an L row with RHS 10 and range -3 becomes [7, 10], a G row with RHS 5 and
        // range 4 becomes [5, 9], and an E row with RHS 5 and range -2 becomes [3, 5].
        row.setRange(range);

        /* A ranged equality row becomes a G row */
        if (row.type == Row.ROW_E) {
          // The type changes after setRange, so the E case of setRange sets the interval; later
          // setRHS or setRange calls on this row take the G branch.
          row.type = Row.ROW_G;
        }
      }
    }
  }

  /**
   * Reads the bound type from field 0, the set name from field 1, the column from field 2 and the
   * value from field 3; sets are selected as in RANGES.
   */
  private String doCommandBounds() throws IOException, InvalidMPSFileException {
    while (true) {
      String line = readLine();

      // Test if the line was read
      if (line == null) {
        return line;
      }
      if (line.charAt(0) != ' ') {
        return line;
      }

      // Get the tokens
      MPSTokenizer tokenizer = new MPSTokenizer(line);
      String typestr = tokenizer.getToken(0).toUpperCase();
      CIString nameBoundsNext = new CIString(tokenizer.getToken(1));
      if (nameBounds == null) {
        nameBounds = nameBoundsNext;
      } else if (!nameBoundsNext.equals(nameBounds)) {
        continue;
      }

      missingNameBounds = false;
      // Throws UndefinedColumn for a name not seen in COLUMNS.
      int  xj = getColumnIndex(tokenizer.getToken(2));


      // Convert bound to number
      String boundstr = tokenizer.getToken(3);
      // A blank value field leaves NaN rather than 0, so LO, UP, FX, UI or LI with no value store
      // NaN; FR, MI, PL and BV ignore the value.
      double bound = Double.NaN;
      if (boundstr != null && boundstr.length() > 0) {
        bound = parseDouble(boundstr);
      }

      // Process the bound
      if (typestr.equals("LO")) {
        // Lower bound
        boundsLower[xj] = bound;
      } else if (typestr.equals("UP")) {
        // Upper bound
        boundsUpper[xj] = bound;
      } else if (typestr.equals("FX")) {
        boundsUpper[xj] = bound;
        boundsLower[xj] = bound;
      } else if (typestr.equals("FR")) {
        boundsLower[xj] = Double.NEGATIVE_INFINITY;
        boundsUpper[xj] = Double.POSITIVE_INFINITY;
      } else if (typestr.equals("MI")) {
        boundsLower[xj] = Double.NEGATIVE_INFINITY;
        // MI sets the upper bound to 0 as well as the lower bound to -infinity.
        boundsUpper[xj] = 0.0;
      } else if (typestr.equals("PL")) {
        // PL resets only the upper bound and keeps any lower bound already set.
        boundsUpper[xj] = Double.POSITIVE_INFINITY;
      } else if (typestr.equals("BV")) {
        boundsLower[xj] = 0.0;
        boundsUpper[xj] = 1.0;
        // The [0, 1] bounds plus the integer mark make getTypeVariable report this column as
        // binary.
        integerVariables.add(new Integer(xj));
      } else if (typestr.equals("UI")) {
        boundsUpper[xj] = bound;
        /* If the lower bound is 0, change it to be -infinity */
        if (bound < 0.0 && boundsLower[xj] == 0.0) {
          // For example, UI -5 on a column still at lower 0 gives [-infinity, -5], while UI 5
          // leaves [0, 5].
          boundsLower[xj] = Double.NEGATIVE_INFINITY;
        }
        integerVariables.add(new Integer(xj));
      } else if (typestr.equals("LI")) {
        boundsLower[xj] = bound;
        integerVariables.add(new Integer(xj));
      } else {
        Object[] args = {typestr};
        throw new InvalidMPSFileException("MPSReader.BadBounds", args);
      }
    }
  }

  /**
   * Returns 0.0 for null or blank input; anything else goes to Double.parseDouble, whose
   * NumberFormatException reaches the caller.
   */
  private static double parseDouble(String s) throws NumberFormatException {
    if (s == null || s.length() == 0) {
      return 0.0;
    } else {
      return Double.parseDouble(s);
    }
  }
  private int getColumnIndex(String s) throws InvalidMPSFileException {
    return nameListVariables.get(new CIString(s));
  }
  /////////////////////////////////////////////////////////////////
  // Accessor Methods
  /////////////////////////////////////////////////////////////////

  public String getName() {
    return name;
  }

  public Row getObjective() {
    return objective;
  }
  /**
   * Returns a dense array of length nVariables, with zeros where the objective has no entry.
   */
  public  double[] getObjectiveCoefficients() {
	return objective.getCoefficients();
  }
  /**
   * Counts constraint rows only; the objective and free rows are excluded.
   */
  public int getNumberOfRows() {
    return listRows.size();
  }

  public int getNumberOfColumns() {
    return nameListVariables.size();
  }

  public int getNumberOfNonZeros() {
    return nNonZeros;
  }

  public int getNumberOfIntegerConstraints() {
    return integerVariables.size();
  }

  /**
   * Counts integer columns whose current bounds are exactly [0, 1], whether those came from BV or
   * from markers plus LO/UP lines.
   */
  public int getNumberOfBinaryConstraints() {
    int count = 0;
    for (Integer temp : integerVariables) {

		int iVar = temp.intValue();
		if (boundsLower[iVar] == 0.0 && boundsUpper[iVar] == 1.0) {
	        ++count;
	    }
	}
    return count;
  }

  public  double getLowerRange(int iRow) {
    // An index outside 0 to rows-1 goes to Messages.throwIllegalArgumentException with the
    // argument name and value.
    if (iRow < 0 || iRow > getNumberOfRows() - 1) {
      Messages.throwIllegalArgumentException("com.telvovio.io", "MPSreader.InvalidIndex",
                                             new Object [] {new String("iRow"), new Integer(iRow)});
    }
    Row row = listRows.get(iRow);
    // The infinite side of an L or G row stays infinite unless RANGES narrowed it.
    return row.lowerRange;
  }

  public  double getUpperRange(int iRow) {
    if (iRow < 0 || iRow > getNumberOfRows() - 1) {
      Messages.throwIllegalArgumentException("com.telvovio.io", "MPSreader.InvalidIndex",
                                             new Object [] {new String("iRow"), new Integer(iRow)});
    }
    Row row = listRows.get(iRow);
    return row.upperRange;
  }

  public  double getLowerBound(int iVariable) {
    if (iVariable < 0 || iVariable > boundsLower.length - 1) {
      Messages.throwIllegalArgumentException("com.telvovio.io", "MPSreader.InvalidIndex",
                                             new Object [] {new String("iVariable"), new Integer(iVariable)});
    }
    return boundsLower[iVariable];
  }
  public  double getUpperBound(int iVariable) {
    if (iVariable < 0 || iVariable > boundsUpper.length - 1) {
      Messages.throwIllegalArgumentException("com.telvovio.io", "MPSreader.InvalidIndex",
                                             new Object [] {new String("iVariable"), new Integer(iVariable)});
    }
    return boundsUpper[iVariable];
  }

  /**
   * Has no index check; an integer column with bounds [0, 1] is binary, any other integer column
   * is integer, and all remaining columns are continuous.
   */
  public  int getTypeVariable(int iVariable) {
    if (integerVariables.contains(new Integer(iVariable))) {
      if (boundsLower[iVariable] == 0.0
         && boundsUpper[iVariable] == 1.0) {
        return BINARY_VARIABLE;
      } else {
        return INTEGER_VARIABLE;
      }
    } else {
      // All other types are continuous.
      return CONTINUOUS_VARIABLE;
    }
  }


  /**
   * When called before read, this picks which N row is the objective; other N rows then become
   * free rows.
   */
  public void setNameObjective(String s) {
    nameObjective = new CIString(s);
  }

  public String getNameObjective() {
    return (nameObjective == null) ? null : nameObjective.toString();
  }

  /**
   * When called before read, this makes the named RHS set required, and read fails with MissingRHS
   * if no line names it.
   */
  public void setNameRHS(String s) {
    nameRHS = new CIString(s);
  }

  public  String getNameRHS() {
    return (nameRHS == null) ? null : nameRHS.toString();
  }

  public void setNameRanges(String s) {
    nameRanges = new CIString(s);
  }

  public  String getNameRanges() {
    return (nameRanges == null) ? null : nameRanges.toString();
  }

  public void setNameBounds(String s) {
    nameBounds = new CIString(s);
  }

  public String getNameBounds() {
    return (nameBounds == null) ? null : nameBounds.toString();
  }

  public String getNameRow(int iRow) {
    if (iRow < 0 || iRow > getNumberOfRows() - 1) {
      Messages.throwIllegalArgumentException("com.telvovio.io", "MPSreader.InvalidIndex",
                                             new Object [] {new String("iRow"), new Integer(iRow)});
    }
    return getRow(iRow).getName();
  }

  public  String getNameColumn(int iColumn) throws InvalidMPSFileException {
    if (iColumn < 0 || iColumn > getNumberOfColumns() - 1) {
      Messages.throwIllegalArgumentException("com.telvovio.io", "MPSreader.InvalidIndex",
                                             new Object [] {new String("iColumn"), new Integer(iColumn)});
    }
    // NameList.get declares InvalidMPSFileException, hence the throws clause.
    return nameListVariables.get(iColumn).toString();
  }


  public Row getRow(int iRow) {
    if (iRow < 0 || iRow > getNumberOfRows() - 1) {
      Messages.throwIllegalArgumentException("com.telvovio.io", "MPSreader.InvalidIndex",
                                             new Object [] {new String("iRow"), new Integer(iRow)});
    }
    return listRows.get(iRow);
  }

  public  double[] getRowCoefficients(int iRow) {
    if (iRow < 0 || iRow > getNumberOfRows() - 1) {
      Messages.throwIllegalArgumentException("com.telvovio.io", "MPSreader.InvalidIndex",
                                             new Object [] {new String("iRow"), new Integer(iRow)});
    }
    return getRow(iRow).getCoefficients();
  }


  /////////////////////////////////////////////////////////////////
  // Private Classes
  /////////////////////////////////////////////////////////////////
  private static class CIString implements Serializable {

	  private static final long serialVersionUID = -5362008048334491785L;
	  private String text;
    /**
     * Hash of the upper-cased text, computed once in the constructor, so names that differ only in
     * case share a hash; text must be non-null.
     */
    private int hashCode;

    public CIString(String text) {
      this.text = text;
      this.hashCode = this.text.toUpperCase().hashCode();
    }

    public int hashCode() {
      return hashCode;
    }

    public String toString() {
      return text;
    }

    /**
     * Compares cached hashes first, then the text ignoring case, so "cost" equals "COST".
     * Comparing with any object other than a CIString throws RuntimeException, so maps keyed by
     * CIString must not hold other key types.
     */
    public boolean equals(Object o) {
      if (o == null) {
        return false;
      } else if (o instanceof CIString) {
        CIString other = (CIString) o;
        if (o.hashCode() != hashCode) {
          return false;
        }
        return text.equalsIgnoreCase(other.text);
      } else {
        throw new RuntimeException("Internal Error: Incorrect use of CIString.equals");
      }
    }
  }

  /**
   * Splits a line by fixed columns, 0-based and end exclusive: field 0 is 1-3, field 1 is 4-12,
   * field 2 is 14-22, field 3 is 24-36, field 4 is 39-47 and field 5 is 49-61.
   */
  static class MPSTokenizer {
	private static final String BLANK = "                                                              ";
	  private String token [] = new String[6];
	  private int index;

	  public MPSTokenizer(String line) {
	    // Padding with blanks keeps every substring in range for short lines, and trimming turns a
	    // blank field into "".
	    line += BLANK;
	    token[0] = line.substring(1, 3).trim();
	    token[1] = line.substring(4, 12).trim();
	    token[2] = line.substring(14, 22).trim();
	    token[3] = line.substring(24, 36).trim();
	    token[4] = line.substring(39, 47).trim();
	    token[5] = line.substring(49, 61).trim();
	  }

	  /**
	   * Returns fields in order from field 0, advancing the shared index that hasMoreTokens also
	   * checks.
	   */
	  public String nextToken() throws InvalidMPSFileException {
	    if (token[index] == null) {
	      throw new InvalidMPSFileException("MPSReader.NullToken", null);
	    }
	    return token[index++];
	  }

	  public boolean hasMoreTokens() {
	    // Stops at index 6 or at the first blank field.
	    return index < 6 && token[index] != null && token[index].length() > 0;
	  }

	  public String getToken(int ifield) {
	    return token[ifield];
	  }
  }

  /**
   * One non-zero of a row: a column index and its coefficient.
   */
  public static class Element implements Serializable {

	  private static final long serialVersionUID = -5615049643952600388L;
	  private int columnIndex;
	  private double value;

    private Element(int iVariable, double value) {
      this.columnIndex = iVariable;
      this.value = value;
    }

    public int getColumn() {
      return columnIndex;
    }

    public double getValue() {
      return value;
    }
  }

  /**
   * Non-static inner class, so getCoefficients can read the enclosing nVariables; lowerRange and
   * upperRange hold the row's allowed interval.
   */
  public class Row implements Serializable {

	private static final long serialVersionUID = 1551916309678021439L;
	public static final int ROW_N = 0;
    public static final int ROW_L = 1;
    public static final int ROW_G = 2;
    public static final int ROW_E = 3;

    public CIString name;
    public int type;
    public List<Element> column;
    public double lowerRange;
    public double upperRange;

    /**
     * Initial ranges by type: G is [0, +infinity), L is (-infinity, 0], and N and E are [0, 0];
     * setRHS then moves the finite side.
     */
    private Row(CIString name, int type) {
      this.name = name;
      this.type = type;
      column      = new ArrayList<>();
      switch (type) {
        case ROW_N:
          lowerRange = 0.0;
          upperRange = 0.0;
          break;
        case ROW_G:
          lowerRange = 0.0;
          upperRange = Double.POSITIVE_INFINITY;
          break;
        case ROW_L:
          lowerRange = Double.NEGATIVE_INFINITY;
          upperRange = 0.0;
          break;
        case ROW_E:
          lowerRange = 0.0;
          upperRange = 0.0;
          break;
      }
    }

    public void addColumn(int iColumn, double value) {
      column.add(new Element(iColumn, value));
    }


    /**
     * Sets only the finite side: upper for L, lower for G, and both for N and E; a G row with RHS
     * 3 becomes [3, +infinity).
     */
    public void setRHS(double value) {
      switch (type) {
        case Row.ROW_N:
          upperRange = value;
          lowerRange = value;
          break;
        case Row.ROW_L:
          upperRange = value;
          break;
        case Row.ROW_G:
          lowerRange = value;
          break;
        case Row.ROW_E:
          upperRange = value;
          lowerRange = value;
          break;
      }
    }

    /**
     * L and G rows use the absolute range as the width from the RHS side, E rows use its sign to
     * pick the side to widen, and N rows ignore it.
     */
    public void setRange(double value) {
      switch (type) {
        case Row.ROW_N:
          break;
        case Row.ROW_L:
          lowerRange = upperRange - Math.abs(value);
          break;
        case Row.ROW_G:
          upperRange = lowerRange + Math.abs(value);
          break;
        case Row.ROW_E:
          if (value > 0.0) {
            upperRange = lowerRange + value;
          } else {
            lowerRange = upperRange + value;
          }
          break;
      }
    }

    public String getName() {
      return name.toString();
    }


    public Iterator iterator() {
      return column.iterator();
    }

    /**
     * Builds a dense array of length nVariables; a repeated column entry overwrites the earlier
     * one, so entries (2, 1.5) then (2, 4.0) leave A[2] = 4.0.
     */
    public  double[]  getCoefficients() {
	double [] A = new double[nVariables];
	for (Iterator e = iterator(); e.hasNext(); ) {
	      Element elt = (Element)e.next();
	      A[elt.columnIndex] = elt.value;
	    }
	return A;
    }

    public int getNumberOfNonZeros () {
	// Counts stored entries, including repeats for one column.
	return column.size();
    }
  }

  /**
   * Two-way map between column names and dense indices assigned 0, 1, 2 in first-seen order.
   */
  private static class NameList implements Serializable {

	  private static final long serialVersionUID = -5428411523882343714L;
	  private Map<CIString, Integer> nameToIndex = new HashMap<>(100);
    /**
     * Grows by doubling when an index reaches capacity: index 100 in a length-100 array gives
     * length 200.
     */
    private CIString [] indexToName =  new CIString[100];

    /**
     * Throws UnexpectedIndex for a negative index, one beyond capacity, or an unassigned slot.
     */
    public CIString get(int iVariable) throws InvalidMPSFileException {
      if (iVariable < 0 || iVariable >= indexToName.length || indexToName[iVariable] == null) {
        Object[] args = {new Integer(iVariable)};
        throw new InvalidMPSFileException("MPSReader.UnexpectedIndex", args);
      }
      return indexToName[iVariable];
    }

    public int get(CIString varName) throws InvalidMPSFileException {
      Integer ixVar = nameToIndex.get(varName);
      if (ixVar == null) {
        Object[] args = {varName};
        throw new InvalidMPSFileException("MPSReader.UndefinedColumn", args);
      } else {
        return ixVar.intValue();
      }
    }

    /**
     * A new name gets the current size as its index; a known name keeps its index.
     */
    public int put(CIString varName) {
      Integer oi = nameToIndex.get(varName);
      if (oi == null) {
        int ixVar = nameToIndex.size();
        nameToIndex.put(varName, new Integer(ixVar));
        ensureIndexToNameSize(ixVar);
        indexToName[ixVar] = varName;
        return ixVar;
      } else {
        return oi.intValue();
      }
    }

    public int size() {
      return nameToIndex.size();
    }

    private void ensureIndexToNameSize(int ixVar) {
      if (indexToName.length > ixVar) {
        return;
      }
      CIString [] newIndexToName = new CIString[ixVar * 2];
      System.arraycopy(indexToName, 0, newIndexToName, 0, indexToName.length);
      indexToName = newIndexToName;
    }
  }


  /**
   * Codes returned by getTypeVariable.
   */
  public static final int CONTINUOUS_VARIABLE = 0;
  public static final int INTEGER_VARIABLE    = 1;
  public static final int BINARY_VARIABLE     = 2;

  public static class InvalidMPSFileException extends com.telvovio.IMSLException {
    private static final long serialVersionUID = 8130351817245044904L;

    public InvalidMPSFileException(String msg) {
      super(msg);
    }

    public InvalidMPSFileException(String iden, Object [] args) {
      // Passes the package name, the message key and its arguments to the IMSLException
      // constructor.
      super("com.telvovio.io", iden, args);
    }

  }

}
