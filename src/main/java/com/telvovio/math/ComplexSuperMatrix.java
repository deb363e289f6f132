package com.telvovio.math;

import com.telvovio.Messages;

public class ComplexSuperMatrix {

    private static final int check=Messages.check(1);

    private String Stype;

    private String Mtype;

    private int nrow, ncol, nnz;

    private Complex[] nzval;
    private int[] colptr;
    private int[] rowptr;
    private int[] rowind;
    private int[] colind;

    private int nsuper;
    private int[] nzval_colptr;
    private int[] rowind_colptr;
    private int[] col_to_sup;
    private int[] sup_to_col;
    private int[] colbeg;
    private int[] colend;

    private int lda;

    //
    // Constructor for SuperMatrix using NC and NR formats
    //
    public ComplexSuperMatrix(int nrow, int ncol, int nnz, Complex[] nzval,
        int[] rowind, int[] colptr, String stype, String mtype){
        this.nrow=nrow;
        this.ncol=ncol;
        this.nnz=nnz;
        this.nzval=nzval;
        Stype=stype;
        Mtype=mtype;

        // A storage type other than "SLU_NC" or "SLU_NR" stores neither index array, so rowind,
        // colptr, colind and rowptr all stay null.
        if(stype.equals("SLU_NC")){
            this.rowind=rowind;
            this.colptr=colptr;
        }
        else if(stype.equals("SLU_NR")){
            // For row storage the same two parameters are reused: rowind holds column indices and
            // becomes colind, and colptr holds row starts and becomes rowptr.
            this.colind=rowind;
            this.rowptr=colptr;
        }
    }

    //
    // Constructor for SuperMatrix using column begin and end pointers
    //
    public ComplexSuperMatrix(int nrow, int ncol, int nnz, Complex[] nzval,
        int[] rowind, int[] colbeg, int[] colend, String stype, String mtype){
            this.nrow = nrow;
            this.ncol = ncol;
            this.nnz  = nnz;
            this.nzval = nzval;
            Stype = stype;
            Mtype = mtype;
            this.rowind = rowind;
            this.colbeg = colbeg;
            this.colend = colend;
    }

    //
    // Constructor for supernodal SuperMatrix
    //
    public ComplexSuperMatrix(int nrow, int ncol, int nnz, Complex[] nzval,
        int[] nzval_colptr,	int[] rowind, int[] rowind_colptr,
        int[] col_to_sup, int[] sup_to_col, String stype, String mtype){
            this.nrow = nrow;
            this.ncol = ncol;
            this.nnz  = nnz;
            // col_to_sup must have at least ncol+1 entries, because its entry at index ncol is
            // read as the supernode count.
            this.nsuper = col_to_sup[ncol];
            this.nzval = nzval;
            this.nzval_colptr = nzval_colptr;
            this.rowind = rowind;
            this.rowind_colptr = rowind_colptr;
            this.col_to_sup = col_to_sup;
            this.sup_to_col = sup_to_col;
            Stype = stype;
            Mtype = mtype;
    }

    //
    // Constructor for dense SuperMatrix with leading dimension lda
    //
    public ComplexSuperMatrix(int nrow, int ncol, Complex[] nzval, int lda, String stype, String mtype){
            // nnz stays 0 here; a dense matrix is described by nrow, ncol and lda alone.
            this.nrow = nrow;
            this.ncol = ncol;
            this.lda  = lda;
            this.nzval = nzval;
            Stype = stype;
            Mtype = mtype;
    }

    /**
     * Stores a sparse matrix in the compressed column format.
     *  </p>
     *  The arrays colptr, rowind, nzval, need not have a length equal to the
     *  number of nonzeros.  But, if nnz is an actual number of nonzeros (or
     *  more accurately, an index into those arrays, then
     *  <pre>
     *     nzval[k] == A[i,j]
     *     rowind[k] == i
     *     colptr[j] &lt;= k &lt; colptr[j+1]
     *  </pre>
     */
    public static void zCreateCompColMatrix(ComplexSuperMatrix mat, int nrow, int ncol, int nnz,
        Complex[] nzval, int[] rowind, int[] colptr, String stype, String mtype)
    {
        // Every field set here overwrites mat in place, and the arrays are shared by reference,
        // not copied. Fields not listed, such as rowptr or lda, keep their old values.
        mat.Stype = stype;
        mat.Mtype = mtype;
        mat.nrow  = nrow;
        mat.ncol  = ncol;
        mat.nnz   = nnz;
        mat.nzval = nzval;
        mat.rowind = rowind;
        mat.colptr = colptr;
    }

    /**
     *  Returns the storage type.
     *
     *  @return The storage type
     */
    public String getStype() {
        return Stype;
    }

    /**
     *  Returns the matrix type.
     *
     *  @return The matrix type
     */
    public String getMtype() {
        return Mtype;
    }

    /**
     *  Returns the number of rows.
     *
     *  @return The number of rows of the SuperMatrix
     */
    public int getNrows() {
        return nrow;
    }

    /**
     *  Returns the number of columns.
     *
     *  @return The number of columns of the SuperMatrix
     */
    public int getNcols() {
        return ncol;
    }

    /**
     *  Returns the number of nonzeros.
     *
     *  @return The number of nonzeros of the SuperMatrix
     */
    public int getNnz() {
        return nnz;
    }

    /**
     *  Returns nzval.
     *
     *  @return The nzval
     */
    public Complex[] getNzval() {
        return nzval;
    }

    /**
     *  Returns colptr element at the specified index.
     *
     *  @return The colptr element at the specified index.
     */
    public int getColptr(int i) {
        return colptr[i];
    }

    /**
     *  Returns colptr.
     *
     *  @return The colptr
     */
    public int[] getColptr() {
        return colptr;
    }

    /**
     *  Returns rowind element at the specified index.
     *
     *  @return The rowind element at the specified index.
     */
    public int getRowind(int n) {
        return rowind[n];
    }

    /**
     *  Returns rowind.
     *
     *  @return The rowind
     */
    public int[] getRowind() {
        return rowind;
    }

    /**
     *  Returns rowptr.
     *
     *  @return The rowptr
     */
    public int[] getRowptr() {
        return rowptr;
    }

    /**
     *  Returns colind.
     *
     *  @return The colind
     */
    public int[] getColind() {
        return colind;
    }

    /**
     *  Sets nzval[index] to value.
     *
     */
    public void setNzval(int index, Complex value) {
        // This writes into the shared array, so the change is also seen by whoever passed nzval
        // in.
        nzval[index] = value;
    }

    /**
     *  Returns colbeg.
     *
     *  @return The colbeg
     */
    public int[] getColBeg() {
        return colbeg;
    }

    /**
     *  Returns colend.
     *
     *  @return The colend
     */
    public int[] getColEnd() {
        return colend;
    }

    /**
     *  Returns SuperMatrix.sup_to_col
     *
     *  @return The SuperMatrix.sup_to_col
     */
    public int[] getSup_To_Col() {
        return sup_to_col;
    }

    /**
     *  Returns SuperMatrix.sup_to_col[index]
     *
     *  @return The SuperMatrix.sup_to_col[index]
     */
    public int getSup_To_Col(int index) {
        return sup_to_col[index];
    }

    /**
     *  Returns SuperMatrix.col_to_sup
     *
     *  @return The SuperMatrix.col_to_sup
     */
    public int[] getCol_To_Sup() {
        return col_to_sup;
    }

    /**
     *  Returns SuperMatrix.rowind_colptr
     *
     *  @return The SuperMatrix.rowind_colptr
     */
    public int[] getRowind_Colptr() {
        return rowind_colptr;
    }

    /**
     *  Returns SuperMatrix.rowind_colptr[index]
     *
     *  @return The SuperMatrix.rowind_colptr[index]
     */
    public int getRowind_Colptr(int index) {
        return rowind_colptr[index];
    }

    /**
     *  Returns SuperMatrix.nzval_colptr
     *
     *  @return The SuperMatrix.nzval_colptr
     */
    public int[] getNzval_Colptr() {
        return nzval_colptr;
    }

    /**
     *  Returns SuperMatrix.nzval_colptr[index]
     *
     *  @return The SuperMatrix.nzval_colptr[index]
     */
    public int getNzval_Colptr(int index) {
        return nzval_colptr[index];
    }

    /**
     *  Returns lda.
     *
     *  @return The lda
     */
    public int getLda() {
        return lda;
    }

    /**
     *  Returns the number of supernodes.
     *
     *  @return The nsuper
     */
    public int getNsuper() {
        return nsuper;
    }

    /**
     *  Set nzval.
     */
    public void setNzval(Complex[] nzvals) {
        this.nzval = nzvals;
    }

    /**
     *  Set nnz.
     */
    public void setNnz(int nnzval) {
        this.nnz = nnzval;
    }


    /**
     *  Set nsuper.
     */
    public void setNsuper(int nsuperin) {
        this.nsuper = nsuperin;
    }
    /**
     *  Set rowind.
     */
    public void setRowind(int[] rval) {
        this.rowind = rval;
    }

    /**
     *  Set colptr.
     */
    public void setColptr(int[] cval) {
        this.colptr = cval;
    }

    /**
     *  Set nzval_colptr.
     */
    public void setNzval_Colptr(int[] ncval) {
        this.nzval_colptr = ncval;
    }

    /**
     *  Set rowind_colptr.
     */
    public void setRowind_Colptr(int[] rcval) {
        this.rowind_colptr = rcval;
    }

    /**
     *  Copies the m by n dense matrix from Afrom (leading dimension lda)
     *  to Ato (leading dimension ldb).
     */
    public static void zCopyDenseMatrix(int m, int n, Complex[] Afrom, int lda, Complex[] Ato, int ldb)
    {
	    // Column-major layout: element (i,j) sits at i+j*ld. For example, with m=2 and lda=3,
	    // element (1,1) is read from index 4. lda and ldb must be at least m, or columns overlap.
	    for(int j=0; j<n; j++){
            for(int i=0; i<m;i++){
    		    Ato[i+j*ldb] = Afrom[i+j*lda];
            }
        }
    }


    /**
     *  Converts a row compressed matrix to the column compressed format.
     */
    public static ComplexSuperMatrix compRowToCompCol(int m, int n, int nnz, Complex[] a, int[] colind,
            int[] rowptr) {

        int[] col;
        int[] a_colptr;
        int location;
        Complex[] ata;
        int[] ia2;

        // Setup ata and ia2 for transpose of row major to col major conversion
        // algorithm.
        ata = new Complex[nnz];
        // nnz must equal rowptr[m]. If it is smaller, the scatter below runs past the arrays; if
        // it is larger, trailing entries of ata stay null.
        ia2 = new int[nnz];
        col     = new int[n];
        a_colptr = new int[n+1];

        for (int i = 0; i < n; i++) col[i] = 0;

        // Determine number of indices in each column
        for (int row = 0; row < m; row++) {
            for (int k = rowptr[row]; k < rowptr[row+1]; k++) {
                // Here colind holds the column index of each entry, so an index outside 0..n-1 fails
                // on the col array.
                col[colind[k]]++;
            }
        }

        // Set up column pointers
        a_colptr[0] = 0;
        for (int col_no = 0; col_no < n; col_no++) {
            // Prefix sum of the counts. For example, counts {2,0,1} give a_colptr {0,2,2,3}.
            // col[col_no] is then reset to its column's start, so it can serve as the next free
            // slot.
            a_colptr[col_no + 1] = a_colptr[col_no] + col[col_no];
            col[col_no] = a_colptr[col_no];
        }

        // Transfer colind and a to ia2 and ata, resp. in col major
        for (int row = 0; row < m; row++) {
            // Rows are visited in ascending order, so row indices within each output column come
            // out sorted. Duplicate (row, col) entries are kept as separate entries.
            for (int row_ptr = rowptr[row]; row_ptr < rowptr[row + 1]; row_ptr++) {
                int col_no = colind[row_ptr];
                location = col[col_no];
                ia2[location] = row;
                ata[location] = a[row_ptr]; // transfer a to ata
                // This advances the slot so the next entry of this column does not overwrite this
                // one.
                col[col_no]++;
            }
        }

        // The result is always general column-compressed storage, built over the new arrays ata,
        // ia2 and a_colptr.
        return new ComplexSuperMatrix(m, n, nnz, ata, ia2, a_colptr, "SLU_NC", "SLU_GE");
    }

    public static void checkComplexSuperMatrix(ComplexSuperMatrix A){
        //
        // Checks the components of a ComplexSuperMatrix:
        //     1. A is not null
        //     2. nrow > 0, ncol > 0, nnz >= 0, nzval is not null and nzval.length >= nnz
        //     3. for the NC and NR formats, the index and pointer arrays are not null
        //        and long enough, ptr[0] == 0, the last pointer equals nnz,
        //        the pointers are nondecreasing and the indices are in range
        //

        if(A==null)
            Messages.throwIllegalArgumentException("com.telvovio.math","SuperMatrix.IllegalReference",new Object[]{"A"});

        // Check the scalars of A
        int A_nrows=A.getNrows(), A_ncols=A.getNcols(), A_nnz=A.getNnz();
        // The checks below dereference A and nzval, so they depend on the message helper not
        // returning after a null is reported.
        Complex[] A_nzval=A.getNzval();

        if (A_nrows<=0)
            Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.NoOfRowsNotPositive",new Object[]{"A"});
        if (A_ncols<=0)
            Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.NoOfColsNotPositive",new Object[]{"A"});
        if (A_nnz<0)
            Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.NoOfNonzerosNegative",new Object[]{"A"});

        if (A_nzval==null)
            Messages.throwIllegalArgumentException("com.telvovio.math","SuperMatrix.IllegalReference_1",new Object[]{"nzval"});

        if (A_nzval.length<A_nnz)
            Messages.throwIllegalArgumentException("com.telvovio.math","TooFewPoints",new Object[]{"nzval",new Integer(A_nzval.length),new Integer(A_nnz)});

        int[] A_rowind; int[] A_colptr;
        String indexName; String ptrName; int ptrLength;
        String Style=A.getStype();
        // Only the two compressed formats get index and pointer checks. Other storage types are
        // checked on their scalars and nzval alone.
        if(Style.equals("SLU_NC") ||
            Style.equals("SLU_NR")){
            if(Style.equals("SLU_NC")){
                A_rowind=A.getRowind();
                A_colptr=A.getColptr();
                indexName="rowind";
                ptrName="colptr";
                // A column-compressed pointer array needs ncol+1 entries; a row-compressed one
                // needs nrow+1.
                ptrLength=A_ncols;
            }
            else{
                A_rowind=A.getColind();
                A_colptr=A.getRowptr();
                indexName="colind";
                ptrName="rowptr";
                ptrLength=A_nrows;
            }
            if (A_rowind==null)
                Messages.throwIllegalArgumentException("com.telvovio.math","SuperMatrix.IllegalReference_1",new Object[]{indexName});
            if (A_rowind.length<A_nnz)
                Messages.throwIllegalArgumentException("com.telvovio.math","TooFewPoints",new Object[]{indexName,new Integer(A_rowind.length),new Integer(A_nnz)});

            if (A_colptr==null)
                Messages.throwIllegalArgumentException("com.telvovio.math","SuperMatrix.IllegalReference_1",new Object[]{ptrName});
            if (A_colptr.length<ptrLength+1)
                Messages.throwIllegalArgumentException("com.telvovio.math","TooFewPoints",new Object[]{ptrName,new Integer(A_colptr.length),new Integer(ptrLength+1)});

            // The first pointer must be 0 and the last must equal nnz, so every entry from 0 to
            // nnz-1 belongs to exactly one column or row.
            if (A_colptr[0]!=0)
                Messages.throwIllegalArgumentException("com.telvovio.math","SuperMatrix.PtrRestriction",new Object[]{ptrName,new Integer(0),new Integer(A_colptr[0]),new Integer(0)});
            if (A_colptr[ptrLength]!=A_nnz)
                Messages.throwIllegalArgumentException("com.telvovio.math","SuperMatrix.PtrRestriction",new Object[]{ptrName,new Integer(ptrLength),new Integer(A_colptr[ptrLength]),new Integer(A_nnz)});

            for(int i=0;i<ptrLength;i++){
                if(A_colptr[i+1]<A_colptr[i])
                    Messages.throwIllegalArgumentException("com.telvovio.math","SuperMatrix.NonIncreasingOrder",new Object[]{ptrName,new Integer(i+1),new Integer(i)});
            }

            // Only the first nnz index entries are checked; any extra capacity beyond nnz is
            // ignored.
            int indexMax=Style.equals("SLU_NC")?A_nrows-1:A_ncols-1;
            for(int i=0;i<A_nnz;i++)
                if(A_rowind[i]<0 || A_rowind[i]>indexMax)
                    Messages.throwIllegalArgumentException("com.telvovio.math","SuperMatrix.IndexOutOfRange",new Object[]{indexName,new Integer(i),new Integer(A_rowind[i]),new Integer(0),new Integer(indexMax)});
        }
    }

}
