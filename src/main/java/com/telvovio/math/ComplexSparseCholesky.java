package com.telvovio.math;

/**
 * Computes a Cholesky factorization of a complex sparse, symmetric
 * positive-definite matrix.
 *
 */
public class ComplexSparseCholesky implements java.io.Serializable {
    private static final long serialVersionUID = -8231160543440412420L;
    private final static int check = com.telvovio.Messages.check(1);
    /**
     * The "standard" method for decomposition.
     */
    public static final int STANDARD_METHOD = 0;

    /**
     * The multifrontal method for decomposition
     */
    public static final int MULTIFRONTAL_METHOD = 1;

    /**
     * ZERO Complex a = 0 + 0i
     */
    final static private Complex ZERO = new Complex(0.0);

    /**
     * Machine precision.
     */
    final private static double eps = 2.220446049250313e-16;

    private ComplexSparseCholeskyMatrix sparseMatrixA = null;
    private Complex[] rhs;

    private int nRows, nNonzeros;
    // Flag used to indicate if numeric factorization hasn't taken place yet.
    private boolean runNumericFactor = true;
    // Flag used to indicate if symbolic factorization hasn't taken place yet.
    private boolean runSymbolicFactor = true;

    // opaque storage used by the sparse Cholesky code.
    private int[] l_xnzsub = null, l_xlnz = null, l_perm = null,
        l_invp = null, l_multifrontal_space = null, l_nzsub = null,
        l_maxlnz=null, l_maxsub = null, l_flag = new int[1];
    /**
     * All index arrays of the factor hold 1-based positions, which the loops convert by
     * subtracting 1. l_diag holds A's diagonal before numeric factorization and L's diagonal after
     * it.
     */
    private Complex[] l_alnz = null, l_diag = null, l_solution = null;
    private boolean solve_only = false, supply_symbolic_factor = false,
        supply_numeric_factor = false;
    private int l_num_factor_nonzeros = 0;
    private double l_smallest_diag = 0.0, l_largest_diag = 0.0;
    // Factorization method
    private int multifrontal = STANDARD_METHOD;

    private int CSC_format = 0;
    private int[] CSC_col_ptr = null, CSC_row_ind = null;

    /**
     * Creates a Cholesky decomposition object for a complex sparse, symmetric,
     * positive-definite matrix.
     *
     * @param A {@link ComplexSparseMatrix} whose Cholesky decomposition is
     * required.
     *
     */
    public ComplexSparseCholesky(ComplexSparseMatrix A) {
        // Only the lower triangle is used; the factor treats the upper triangle as its conjugate
        // transpose.
        ComplexSparseMatrix.SparseArray S = A.getLowerTriangularMatrix();

        long nNonzeros = S.numberOfNonZeros;
        if(nNonzeros==0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[] { "number of nonzeros", new Long(nNonzeros)});
        }
        else if(nNonzeros>Integer.MAX_VALUE) {
            // The count is cast to int below, so larger counts are rejected.
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "SparseCholesky.TooManyNonZeros", new Object[] { new Long(nNonzeros)});
        }

        sparseMatrixA = new ComplexSparseCholeskyMatrix(S.values, S.index, S.numberOfRows, S.numberOfColumns, (int) S.numberOfNonZeros);
        nRows = A.getNumberOfRows();
        this.nNonzeros = (int) A.getNumberOfNonZeros();
    }

    /**
     * Creates a ComplexSparseCholesky decomposition for a sparse storage
     * symmetric, positive definite matrix.
     *
     * @param N A <code>ComplexSparseCholeskyMatrix</code> object representing the symmetric positive definite matrix.
     */
    private ComplexSparseCholesky(ComplexSparseCholeskyMatrix N) {
        N.checkMatrix();
        if(N.getNumberOfNonzeros()==0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[] { "number of nonzeros", new Integer(N.getNumberOfNonzeros())});
        }

        this.sparseMatrixA = N;

        this.nRows = N.getNumberOfRows();
        this.nNonzeros = N.getNumberOfNonzeros();
    }

    /**
     * Solves A*x = b
     *
     * @param b Complex[] containing the right-hand side vector.
     * @return The solution vector x.
     * @exception NotSPDException  Matrix is not SPD.
     */
    public Complex[] solve(Complex[] b) throws NotSPDException {
        if(b==null || b.length!=nRows) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[] { "b", (b==null ? null : new Integer(b.length)), new Integer(nRows)});
        }
        // save b
        this.rhs = new Complex[b.length];
        System.arraycopy(b, 0, rhs, 0, b.length);
        this.l_solution = new Complex[nRows];
        // l_solution starts as b and is overwritten with x by gsslv. A new array is made on each
        // call, so a returned solution is not changed by a later solve.
        for(int ii=0; ii<nRows; ii++) this.l_solution[ii]=b[ii];

        // if numeric factorization and symbolic factorization haven't been supplied...
        if((!supply_numeric_factor) && (!supply_symbolic_factor)) {
            // Without supplied factors the matrix is checked first. Fewer nonzeros than rows
            // cannot give every row a diagonal entry, and each row needs a diagonal entry with
            // positive real part and zero imaginary part.
            if(nNonzeros<nRows) {
              throw new NotSPDException();
            }
            // check diagonal elements..
            boolean is_diag;
            int[][] iArr = sparseMatrixA.getIndexArray();
            Complex[][] cArr = sparseMatrixA.getValueArray();
            for(int ii = 0; ii<nRows; ii++) {
              is_diag = false;
              if(iArr[ii]==null) throw new NotSPDException();
              else {
                final int len = iArr[ii].length;
                for(int jj = 0; jj<len; jj++) {
                  double v1 = cArr[ii][jj].real();
                  double v2 = cArr[ii][jj].imag();
                  if(ii==iArr[ii][jj] && v1>0 && v2==0) is_diag = true;
                  }
                if(!is_diag) throw new NotSPDException();
                }
              }
            iArr = null;
            cArr = null;
            }

        this.l_flag[0]=0;

        // Factors only once; later calls, or a supplied numeric factor, reuse the stored factor.
        if((runNumericFactor) && (!supply_numeric_factor)) factorNumerically();

        if(l_flag[0]==0) {
            gsslv(nRows, l_xlnz, l_alnz, l_xnzsub, l_nzsub, l_perm, l_diag, l_solution);
            // The minimum starts large so that the first diagonal magnitude replaces it.
            this.l_smallest_diag = 3.40282E38;
            for(int i=0; i<nRows; i++) {
                this.l_smallest_diag = Math.min(l_smallest_diag, Complex.abs(l_diag[i]));
            }
            this.l_largest_diag = 0.0;
            for(int i=0; i<nRows; i++) {
                this.l_largest_diag = Math.max(l_largest_diag, Complex.abs(l_diag[i]));
            }
        }
        else throw new NotSPDException();

        return l_solution;
    }

    /**
     * performs symbolic factorization for complex sparse matrices.
     * @exception NotSPDException A is not a spd sparse matrix.
     */
    public void factorSymbolically() throws NotSPDException {
        // prepare symbolic factorization...
        this.l_perm = new int[nRows];
        this.l_invp = new int[nRows];
        this.l_xlnz = new int[nRows+1];
        this.l_xnzsub = new int[nRows+1];
        // buffer becomes nzsub, sized from the nonzero count. sym_fact_with_ordering enlarges it
        // as needed and stores the final array in l_nzsub.
        int[] buffer = new int[nNonzeros];
        this.l_multifrontal_space = new int[1];
        this.l_nzsub = new int[1];
        this.l_maxsub = new int[1];
        this.l_maxsub[0] = this.nNonzeros;
        this.l_maxlnz = new int[1];
        if((!supply_numeric_factor) && (!supply_symbolic_factor)) {
            // check diagonal elements..
            boolean is_diag;
            int[][] iArr = sparseMatrixA.getIndexArray();
            Complex[][] cArr = sparseMatrixA.getValueArray();
            for(int ii = 0; ii<nRows; ii++) {
              is_diag = false;
              if(iArr[ii]==null) throw new NotSPDException();
              else {
                final int len = iArr[ii].length;
                for(int jj = 0; jj<len; jj++) {
                  double v1 = cArr[ii][jj].real();
                  double v2 = cArr[ii][jj].imag();
                  if(ii==iArr[ii][jj] && v1>0 && v2==0) is_diag = true;
                  }
                if(!is_diag) throw new NotSPDException();
                }
              }
            iArr = null;
            cArr = null;
            }

        this.l_flag[0] = 0;

        sym_fact_with_ordering(this.nRows, this.nNonzeros, this.sparseMatrixA,
                this.l_maxsub, buffer, this.l_xnzsub, this.l_maxlnz, this.l_xlnz,
                this.l_perm, this.l_invp, multifrontal, CSC_format,
                CSC_col_ptr, CSC_row_ind, l_multifrontal_space);
        buffer = null;
        // Factor nonzeros are the off-diagonal count plus the n diagonal entries.
        this.l_num_factor_nonzeros = this.l_maxlnz[0]+nRows;

        runSymbolicFactor = false;
    }

    /**
     * Factors a symmetric positive definite sparse matrix A as L*L^H.
     * @exception NotSPDException The input complex sparse matrix
     *     is not symmetric positive definite, or cholesky factorization failed due to some internal error.
     */
    public void factorNumerically() throws NotSPDException {
        // A supplied symbolic factor is used as is; otherwise it is computed once.
        if((runSymbolicFactor) && (!supply_symbolic_factor)) factorSymbolically();
        // check diagonal elements..
        boolean is_diag;
        int[][] iArr = sparseMatrixA.getIndexArray();
        Complex[][] cArr = sparseMatrixA.getValueArray();
        // This diagonal check runs even when a symbolic factor was supplied.
        for(int ii = 0; ii<nRows; ii++) {
          is_diag = false;
          if(iArr[ii]==null) throw new NotSPDException();
          else {
            final int len = iArr[ii].length;
            for(int jj = 0; jj<len; jj++) {
              double v1 = cArr[ii][jj].real();
              double v2 = cArr[ii][jj].imag();
              if(ii==iArr[ii][jj] && v1>0 && v2==0) is_diag = true;
              }
            if(!is_diag) throw new NotSPDException();
            }
          }
        iArr = null;
        cArr = null;
        this.l_diag = new Complex[nRows];
        // alnz always has at least one element, even when L has no off-diagonal entries.
        if(this.l_maxlnz[0]>0)  {
          this.l_alnz = new Complex[this.l_maxlnz[0]];
          for(int kk=0; kk<this.l_maxlnz[0]; kk++) {
            this.l_alnz[kk] = ZERO;
            }
        }
        else {
          this.l_alnz = new Complex[1];
          this.l_alnz[0] = ZERO;
          }
        JSA_to_compressed(sparseMatrixA, l_nzsub, l_xnzsub,
            l_xlnz, l_invp, l_alnz, l_diag, l_flag);

        // The placement status left by JSA_to_compressed is cleared, so only the factorization's
        // flag is tested below.
        this.l_flag[0] = 0;
        if(this.multifrontal!=0) {
            mffct(this.nRows, this.l_xlnz, this.l_alnz,
                  this.l_xnzsub, this.l_nzsub, this.l_diag, this.l_multifrontal_space[0],
                  this.l_flag);
        }
        else {
            gsfct(this.nRows, this.l_xlnz, this.l_alnz,
                  this.l_xnzsub, this.l_nzsub, this.l_diag, this.l_flag);
        }

        // Flag 1 (non-positive pivot) and flag 2 (frontal storage too small) both surface as
        // NotSPDException.
        if(l_flag[0]!=0) {
          throw new NotSPDException();
          }
        runNumericFactor = false;
    }

    /**
     * try symbolic factorization for complex sparse matrices without test for definiteness.
     */
    private void FirsttrySymbolicFactor() throws NotSPDException {
        System.arraycopy(rhs, 0, rhs, 0, rhs.length);
        // if numeric factorization and symbolic factorization haven't been supplied...
        if((!supply_numeric_factor) && (!supply_symbolic_factor)) {
          if(this.nNonzeros < this.nRows) {
              com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "XLessOrEqualY", new Object[] { "n", "nz" });
            }
            // check for entries in the upper triangle
          int[][] iArr = sparseMatrixA.getIndexArray();

          for(int ii = 0; ii<this.nRows; ii++) {
            if(iArr[ii]!=null) {
              final int len = iArr[ii].length;
              for(int jj = 0; jj<len; jj++) {
                if(ii < iArr[ii][jj]) {    // Get the value of the term.
                  Complex value = new Complex(sparseMatrixA.getValue(ii, jj));
                  com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NonzeroInUpperTriangle", new Object[] { new Integer(ii), new Integer(iArr[ii][jj]), value.toString() });
                  }
                }
              }
            }
          // check for duplicate entries
              int[] tempI = new int[this.nNonzeros];
          int ii, jj;
              for(ii = 0; ii < nRows; ii++) {
                if(iArr[ii]!=null) {
                  final int len = iArr[ii].length;
                // make a temporary vector.
                  BLAS.copy(len, iArr[ii], tempI);
                  // sort the vector.
                  ascending(len, tempI);
                  // look for duplicates
                  for(jj = 0; jj<len-1; jj++) {
                // Test for duplicate value.
                    if(Math.abs(tempI[jj]-tempI[jj+1])<eps) {
                      com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.BadNonzero", new Object[] { new Integer(ii), new Integer(iArr[ii][jj]) });
                      }
                    }
                  }
                }
              tempI = null;
            }
        this.l_flag[0] = 0;
        this.l_perm = new int[nRows];
        this.l_invp = new int[nRows];
        this.l_xlnz = new int[nRows+1];
        this.l_xnzsub = new int[nRows+1];
        int[] buffer = new int[nNonzeros];
        this.l_multifrontal_space = new int[1];
        this.l_nzsub = new int[1];
        this.l_maxsub = new int[1];
        this.l_maxsub[0] = this.nNonzeros;
        this.l_maxlnz = new int[1];
        sym_fact_with_ordering(this.nRows, this.nNonzeros, this.sparseMatrixA,
                this.l_maxsub, buffer, this.l_xnzsub, this.l_maxlnz, this.l_xlnz,
                this.l_perm, this.l_invp, multifrontal, CSC_format,
                CSC_col_ptr, CSC_row_ind, l_multifrontal_space);
        buffer = null;
        this.l_num_factor_nonzeros = this.l_maxlnz[0]+nRows;
    }

    /**
     * Builds the adjacency structure of the symmetric matrix from its lower triangle.
     *
     * @param N Complex sparse matrix
     * @param xadj Vector of adjacencies.
     * @param adjncy Vector of adjacency lists.
     * @param flag error flag, set to 0.
     */
    private void standard_to_adjacency(ComplexSparseCholeskyMatrix N, int[] xadj,
              int[] adjncy, int[] flag) {
        final int DUPLICATE=-2;

        int n = N.getNumberOfRows();
        int nnz = N.getNumberOfNonzeros();
        if(nnz<1) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[] { "nnz", new Integer(nnz)});
            }

        int[] nel = new int[n];
        int i, j;
        int[][] iArr = N.getIndexArray();
        flag[0]=0;

        // start the counts at -2 so that the diagonal entry, counted twice, drops out.
        BLAS.set(n+1, DUPLICATE, xadj, 0);
        BLAS.set(n, 0, nel, 0);

        // Every entry bumps the counts of both its row and its column, so each off-diagonal entry
        // lands in both lists. This relies on each row holding its diagonal entry exactly once,
        // and on adjncy having room for 2*(nnz-n) entries.
        for(i = 0; i<n; i++) {
          if(iArr[i]!=null) {
            final int len = iArr[i].length;
            for(j=0; j<len; j++) {
              ++xadj[i+1];
              ++xadj[iArr[i][j]+1];
              }
            }
          }
        // xadj becomes 1-based start pointers. For example, n = 2 with entries (0,0), (1,0), (1,1)
        // gives counts 1, 1 and xadj 1, 2, 3.
        xadj[0] = 1;

        // and convert to integer sums.
        for(i = 1; i<n+1; i++) {
          xadj[i] = xadj[i]+xadj[i-1];
          }

        // Build the adjacency array, adjncy.
        // nel is used to keep track of how many nodes have been added.

        for(i = 0; i<n; i++) {
          if(iArr[i]!=null) {
            final int len = iArr[i].length;
            for(j = 0; j<len; j++) {
              if(i==iArr[i][j]) continue;
              else {
                // Entry i, j
                adjncy[xadj[i]-1+nel[i]] = iArr[i][j]+1;
                nel[i]=nel[i]+1;
                // entry j, i
                adjncy[xadj[iArr[i][j]]-1+nel[iArr[i][j]]] = i+1;
                nel[iArr[i][j]]=nel[iArr[i][j]]+1;
                }
              }
            }
          }
        nel = null;
        iArr = null;
      }

    /**
     * Symbolic factorization of the permuted matrix.
     * @param nRows Number of rows and columns in the matrix.
     * @param xadj Vector of pointers into adjncy.
     * @param adjncy Vector of adjacency lists.
     * @param perm Permutation of the rows and columns.
     * @param invp Vector giving the inverse permutation.
     * @param xlnz Vector of pointers to specify the start of each column in alnz; length n+1.
     * @param maxlnz Returns the number of nonzero elements in L.
     * @param xnzsub Vector of pointers to specify the start of each column in nzsub; length n+1.
     * @param nzsub Vector of subscripts of the nonzeros in L.
     * @param maxsub Size of nzsub on input; on return the number of subscripts used.
     * @param flag Error flag - 0 for success, 1 if nzsub is too short.
     */
    private void symbolicFactorize(int nRows, int[] xadj, int[] adjncy,
                        int[] perm, int[] invp, int[] xlnz,
                        int[] maxlnz, int[] xnzsub, int[] nzsub,
                        int[] maxsub, int[] flag) {
        // linked list of the row subscripts of the current column
        int[] forward = new int[nRows];
        // links of the columns whose structure is merged into a later column
        int[] nextLink = new int[nRows];
        // marker[r-1] holds the column whose subscript block last recorded row r. A row whose mark
        // differs from the current column's mark means the column's structure cannot be taken
        // whole from a merged column.
        int[] marker = new int[nRows];
        boolean found = false;
        boolean mismatch = false;
        int nzbeg = 1;
        int nzend = 0;
        xlnz[0] = 1;

        for(int j = 1; j<=nRows; j++) {
          nextLink[j-1] = 0;
          marker[j-1] = 0;
          }
        // terminates the linked row lists
        final int sentinel = nRows+1;

        // generate the structure of each column in turn.
        columns:
        for(int j = 1; j<=nRows; j++) {
          final int k = j-1;
          int lcnt = 0;
          final int mrgk = nextLink[k];
          boolean volatile_ = false;
          marker[k] = j;
          // A column with merged columns takes the mark of the first one, so rows already in that
          // column's block do not count as new.
          if(mrgk!=0) marker[k] = marker[mrgk-1];
          xnzsub[k] = nzend;
          final int node = perm[k];
          final int jstrt = xadj[node-1];
          final int jstop = xadj[node]-1;
          // forward holds the column's row subscripts as an ascending linked list. It starts at
          // forward[k] and ends at the sentinel n+1, and only rows below the diagonal (sr > j) are
          // inserted.
          if(jstrt<=jstop) {
            forward[k] = sentinel;
            // insert the lower triangular subscripts of the original column
            for(int i = jstrt; i<=jstop; i++) {
              // adjncy holds original node numbers, so invp maps each one to its position in the
              // new ordering before it is compared with j.
              int sr = invp[adjncy[i-1]-1];
              if(sr>j) {
                int lp = j;
                int nextv;
                do {
                  nextv = lp;
                  lp = forward[nextv-1];
                  } while(lp<=sr);
                lcnt++;
                forward[nextv-1] = sr;
                forward[sr-1] = lp;
                if(marker[sr-1]!=marker[k]) volatile_ = true;
                }
              }
            int lmax = 0;
            // With no new rows and exactly one merged column (its nextLink is 0), the structure is
            // that column's rows minus its first row. The subscripts are shared, not copied: a
            // merged column with 4 off-diagonal rows gives sn = 3, starting one slot further on.
            if(!volatile_ && mrgk!=0 && nextLink[mrgk-1]==0) {
              // the structure is that of the single merged column without its first row
              xnzsub[k] = xnzsub[mrgk-1]+1;
              int sn = xlnz[mrgk]-(xlnz[mrgk-1]+1);
              // Only a column with at least two off-diagonal rows has rows left to pass on. So
              // only such a column is linked into the list of its first row, which is the column
              // it will be merged into.
              if(sn>1) {
                int row = nzsub[xnzsub[k]-1];
                nextLink[k] = nextLink[row-1];
                nextLink[row-1] = j;
                }
              xlnz[k+1] = xlnz[k]+sn;
              continue;
              }
            int lnz = j;
            while(true) {
              lnz = nextLink[lnz-1];
              if(lnz==0) {
                // lcnt == lmax means one merged column already supplied every row, and xnzsub[k]
                // already points at its block, so no new subscripts are stored.
                if(lcnt!=lmax) {
                  // try to reuse the subscripts of the previous column
                  if(nzbeg<=nzend) {
                    int rchm = forward[k];
                    int p;
                    for(p = nzbeg; p<=nzend; p++) {
                      if(nzsub[p-1]==rchm) {
                        found = true;
                        break;
                        }
                      if(nzsub[p-1]>rchm) break;
                      }
                    if(found) {
                      xnzsub[k] = p;
                      for(int i = p; i<=nzend; i++) {
                        if(nzsub[i-1]!=rchm) {
                          mismatch = true;
                          break;
                          }
                        rchm = forward[rchm-1];
                        if(rchm>nRows) {
                          if(lcnt>1) {
                            int row = nzsub[xnzsub[k]-1];
                            nextLink[k] = nextLink[row-1];
                            nextLink[row-1] = j;
                            }
                          xlnz[k+1] = xlnz[k]+lcnt;
                          found = false;
                          continue columns;
                          }
                        }
                      // If the block ran out before the column's rows did, nzend is pulled back to
                      // p-1. The new block then starts at p, rewrites the matching values
                      // unchanged, and continues past the old end.
                      if(!mismatch) nzend = p-1;
                      found = false;
                      mismatch = false;
                      }
                    }
                  nzbeg = nzend+1;
                  nzend += lcnt;
                  // Flag 1 tells the caller that nzsub is too small. The caller enlarges it and
                  // calls again from the start.
                  if(nzend>maxsub[0]) {
                    flag[0] = 1;
                    return;
                    }
                  int rchm = j;
                  for(int i = nzbeg; i<=nzend; i++) {
                    rchm = forward[rchm-1];
                    nzsub[i-1] = rchm;
                    marker[rchm-1] = j;
                    }
                  xnzsub[k] = nzbeg;
                  marker[k] = j;
                  }
                if(lcnt>1) {
                  int row = nzsub[xnzsub[k]-1];
                  nextLink[k] = nextLink[row-1];
                  nextLink[row-1] = j;
                  }
                break;
                }
              // merge the structure of column lnz into the current column
              int sn = xlnz[lnz]-(xlnz[lnz-1]+1);
              int mstrt = xnzsub[lnz-1]+1;
              int mstop = xnzsub[lnz-1]+sn;
              // The largest merged column is remembered, so that when it alone supplies every row
              // its subscripts are reused.
              if(sn>lmax) {
                lmax = sn;
                xnzsub[k] = mstrt;
                }
              int rchm = j;
              for(int i = mstrt; i<=mstop; i++) {
                int row = nzsub[i-1];
                int prev;
                do {
                  prev = rchm;
                  rchm = forward[prev-1];
                  } while(rchm<row);
                if(rchm!=row) {
                  lcnt++;
                  forward[prev-1] = row;
                  forward[row-1] = rchm;
                  rchm = row;
                  }
                }
              }
            }
          xlnz[k+1] = xlnz[k]+lcnt;
          }
        // The last column has no off-diagonal rows, so xlnz[n-1]-1 is the total. For example,
        // column counts 2, 1, 0 give xlnz 1, 3, 4, 4 and maxlnz 3.
        maxlnz[0] = xlnz[nRows-1]-1;
        // For the last column xnzsub was set to nzend, which is the number of subscripts used.
        maxsub[0] = xnzsub[nRows-1];
        xnzsub[nRows] = xnzsub[nRows-1];
        flag[0] = 0;
    }

  /**
   * Merges indistinguishable nodes of the quotient graph into supernodes.
   */
  private void qmdmrg(int[] xadj, int[] adjncy, int[] deg, int[] qsize, int[] qlink,
        int[] marker, int deg0, int nhdsze, int[] nbrhd, int nbrhd_index, int[] rchset,
        int rchset_index, int[] ovrlp, int ovrlp_index) {
    // Mark codes: 0 unvisited, 1 in the reach set, 2 in the overlap set or degree already set, -1
    // eliminated or merged.
    if(nhdsze<=0) return;
    for(int i = 1; i<=nhdsze; i++)
      marker[nbrhd[i-1+nbrhd_index]-1] = 0;

    for(int i = 1; i<=nhdsze; i++) {
      final int root = nbrhd[i-1+nbrhd_index];
      // Mark node to be merged
      marker[root-1] = -1;
      int rchsze = 0;
      int novrlp = 0;
      int deg1 = 0;
      // Collect the reachable set and the overlap set of root.
      int node = root;
      scan:
      while(true) {
        int jstrt = xadj[node-1];
        int jstop = xadj[node]-1;
        for(int j = jstrt; j<=jstop; j++) {
          int nabor = adjncy[j-1];
          if(nabor<0) {
            // continue with the linked part of the adjacency list
            node = -nabor;
            continue scan;
            }
          if(nabor==0) break scan;
          int mark = marker[nabor-1];
          if(mark>=0) {
            if(mark<=0) {
              rchsze++;
              rchset[rchsze-1+rchset_index] = nabor;
              deg1 += qsize[nabor-1];
              marker[nabor-1] = 1;
              }
            else if(mark<=1) {
              novrlp++;
              ovrlp[novrlp-1+ovrlp_index] = nabor;
              marker[nabor-1] = 2;
              }
            }
          }
        break;
        }
      // Merge the overlap nodes whose neighbors are all marked.
      int head = 0;
      int mrgsze = 0;
      for(int iov = 1; iov<=novrlp; iov++) {
        int onode = ovrlp[iov-1+ovrlp_index];
        int jstrt = xadj[onode-1];
        int jstop = xadj[onode]-1;
        boolean uncommon = false;
        for(int j = jstrt; j<=jstop; j++) {
          // An overlap node with any unmarked neighbor is not indistinguishable, so it is only
          // marked 1.
          if(marker[adjncy[j-1]-1]==0) {
            uncommon = true;
            break;
            }
          }
        if(uncommon) {
          marker[onode-1] = 1;
          }
        else {
          mrgsze += qsize[onode-1];
          marker[onode-1] = -1;
          int lnode = onode;
          // Merged nodes are chained through qlink onto head; the walk first finds the end of
          // onode's own chain.
          while(true) {
            int link = qlink[lnode-1];
            if(link<=0) break;
            lnode = link;
            }
          qlink[lnode-1] = head;
          head = onode;
          }
        }
      // Check if a supernode has been formed
      if(head>0) {
        qsize[head-1] = mrgsze;
        // The supernode's degree covers both neighborhoods less the node itself. Mark 2 tells
        // qmdupd that this degree is already set.
        deg[head-1] = deg0+deg1-1;
        marker[head-1] = 2;
        }
      // Reset marks
      marker[root-1] = 0;
      if(rchsze>0) {
        for(int j = 1; j<=rchsze; j++)
          marker[rchset[j-1+rchset_index]-1] = 0;
        }
      }
  }

  /**
   * Transforms the quotient graph after the elimination of root.
   */
  private void qmdqt(int root, int[] xadj, int[] adjncy, int[] marker,
        int rchsze, int[] rchset, int[] nbrhd) {
    int irch = 0;
    int inhd = 0;
    int node = root;
    while(true) {
      int jstrt = xadj[node-1];
      // The last slot of each list is kept for the link, so the reach set fills slots up to
      // xadj[node]-2 and then continues in the next eliminated neighbor's list.
      int jstop = xadj[node]-2;
      if(jstop>=jstrt) {
        // place the reachable set in the adjacency list of root
        for(int j = jstrt; j<=jstop; j++) {
          irch++;
          adjncy[j-1] = rchset[irch-1];
          if(irch>=rchsze) {
            // 0 ends root's new adjacency list.
            adjncy[j] = 0;
            // link the uneliminated reachable nodes back to root
            for(int i = 1; i<=rchsze; i++) {
              int inode = rchset[i-1];
              if(marker[inode-1]>=0) {
                int istrt = xadj[inode-1];
                int istop = xadj[inode]-1;
                for(int ii = istrt; ii<=istop; ii++) {
                  if(marker[adjncy[ii-1]-1]<0) {
                    adjncy[ii-1] = root;
                    break;
                    }
                  }
                }
              }
            return;
            }
          }
        }
      // A negative link means root's list already continues elsewhere. Otherwise the next
      // neighborhood node's list is chained in with a negative entry.
      int link = adjncy[jstop];
      node = -link;
      if(link>=0) {
        inhd++;
        node = nbrhd[inhd-1];
        adjncy[jstop] = -node;
        }
      }
  }

  /**
   * Determines the reachable set of root through eliminated nodes.
   */
  private void qmdrch(int root, int[] xadj, int[] adjncy, int[] deg, int[] marker,
        int[] rchsze, int[] rchset, int rchset_index, int[] nhdsze,
        int[] nbrhd, int nbrhd_index) {
    nhdsze[0] = 0;
    rchsze[0] = 0;
    int istrt = xadj[root-1];
    int istop = xadj[root]-1;
    if(istop>=istrt) {
      for(int i = istrt; i<=istop; i++) {
        int nabor = adjncy[i-1];
        // Adjacency lists end with 0, and a negative entry -m continues in the list of node m.
        if(nabor==0) return;
        if(marker[nabor-1]!=0) continue;
        // deg < 0 marks an eliminated node. Its uneliminated neighbors join the reach set through
        // it, and it is recorded in nbrhd with mark -1. The caller must clear the marks 1 and -1
        // set here.
        if(deg[nabor-1]<0) {
          // nabor is eliminated: collect its uneliminated neighbors
          marker[nabor-1] = -1;
          nhdsze[0]++;
          nbrhd[nhdsze[0]-1+nbrhd_index] = nabor;
          int node = nabor;
          scan:
          while(true) {
            int jstrt = xadj[node-1];
            int jstop = xadj[node]-1;
            for(int j = jstrt; j<=jstop; j++) {
              int inode = adjncy[j-1];
              if(inode<0) {
                node = -inode;
                continue scan;
                }
              if(inode==0) break scan;
              if(marker[inode-1]==0) {
                rchsze[0]++;
                rchset[rchsze[0]-1+rchset_index] = inode;
                marker[inode-1] = 1;
                }
              }
            break;
            }
          }
        else {
          rchsze[0]++;
          rchset[rchsze[0]-1+rchset_index] = nabor;
          marker[nabor-1] = 1;
          }
        }
      }
  }

  /**
   * Updates the degrees of the nodes after an elimination step.
   */
  private void qmdupd(int[] xadj, int[] adjncy, int[] nlist, int[] list, int[] deg,
        int[] qsize, int[] qlink, int[] marker, int[] rchset, int rchset_index,
        int[] nbrhd, int nbrhd_index) {
    int[] rchsze = new int[1];
    int[] nhdsze = new int[1];
    if(nlist[0]<=0) return;
    int deg0 = 0;
    nhdsze[0] = 0;
    // find the eliminated neighbors of the nodes in the list
    for(int il = 1; il<=nlist[0]; il++) {
      int node = list[il-1];
      deg0 += qsize[node-1];
      int jstrt = xadj[node-1];
      int jstop = xadj[node]-1;
      for(int j = jstrt; j<=jstop; j++) {
        int nabor = adjncy[j-1];
        if(marker[nabor-1]==0 && deg[nabor-1]<0) {
          marker[nabor-1] = -1;
          nhdsze[0]++;
          nbrhd[nhdsze[0]-1+nbrhd_index] = nabor;
          }
        }
      }
    if(nhdsze[0]>0)
      qmdmrg(xadj, adjncy, deg, qsize, qlink, marker, deg0, nhdsze[0], nbrhd, nbrhd_index,
          rchset, rchset_index, nbrhd, nhdsze[0]+nbrhd_index);
    // compute the new degrees of the unmerged nodes
    for(int il = 1; il<=nlist[0]; il++) {
      int node = list[il-1];
      int mark = marker[node-1];
      // Nodes marked 2 (already updated by qmdmrg) or -1 (merged) are skipped.
      if(mark>=0 && mark<=1) {
        marker[node-1] = 2;
        qmdrch(node, xadj, adjncy, deg, marker, rchsze, rchset, rchset_index, nhdsze, nbrhd, nbrhd_index);
        int deg1 = deg0;
        if(rchsze[0]>0) {
          for(int irch = 1; irch<=rchsze[0]; irch++) {
            int inode = rchset[irch-1+rchset_index];
            deg1 += qsize[inode-1];
            marker[inode-1] = 0;
            }
          }
        // deg0 counts every node in the list, including this one, hence the -1.
        deg[node-1] = deg1-1;
        if(nhdsze[0]>0) {
          for(int inhd = 1; inhd<=nhdsze[0]; inhd++)
            marker[nbrhd[inhd-1+nbrhd_index]-1] = 0;
          }
        }
      }
  }


  /**
   * Computes a minimum degree ordering using the quotient graph.
   *
   * @param neqns Number of variables used in defining the minimum degree ordering.
   * @param xadj The sequence of adjacencies of the node; length neqn+1.
   * @param adjncy The sequence of adjacent nodes.
   * @param perm Permutation of the rows and columns; length neqn.
   * @param invp Vector giving the inverse permutation; length neqn.
   * @param nelim Number of off-diagonal nonzeros in the factor.
   */
  private void genqmd(int neqns, int[]xadj, int[] adjncy, int[] perm, int[] invp, int[] nelim){
    int[] nhdsze = new int[1];
    int[] rchsze = new int[1];
    int[] deg = new int[neqns];
    int[] marker = new int[neqns];
    int[] rchset = new int[neqns];
    int[] nbrhd = new int[neqns];
    int[] qsize = new int[neqns];
    int[] qlink = new int[neqns+1];
    int mindeg = neqns;
    nelim[0] = 0;
    int node;
    for(node = 1; node<=neqns; node++) {
      int k = node-1;
      perm[k] = node;
      invp[k] = node;
      marker[k] = 0;
      qsize[k] = 1;
      qlink[k] = 0;
      // The initial degree is the length of the node's adjacency list, and mindeg starts at the
      // smallest of these.
      int ndeg = xadj[k+1]-xadj[k];
      deg[k] = ndeg;
      if(ndeg<mindeg) mindeg = ndeg;
    }
    int num = 0;
    while(true) {
      int search = 1;
      // Any uneliminated node with degree at most thresh is eligible. Nodes passed over lower
      // mindeg for the next round.
      int thresh = mindeg;
      mindeg = neqns;
      while(true) {
        int nump1 = num+1;
        if(nump1>search) search = nump1;
        // find a node of minimum degree
        boolean found = false;
        int j;
        for(j = search; j<=neqns; j++) {
          node = perm[j-1];
          if(marker[node-1]>=0) {
            int ndeg = deg[node-1];
            if(ndeg<=thresh) {
              found = true;
              break;
            }
            if(ndeg<mindeg) mindeg = ndeg;
          }
        }
        if(!found) break;
        search = j;
        // nelim sums the degree of each chosen node at the moment it is eliminated.
        nelim[0] += deg[node-1];
        marker[node-1] = 1;
        qmdrch(node, xadj, adjncy, deg, marker, rchsze, rchset, 0, nhdsze, nbrhd, 0);
        // eliminate all nodes indistinguishable from node
        int nxnode = node;
        // Swapping perm and invp keeps perm[0..num-1] as the elimination order. For example,
        // eliminating node 3 first when perm[0] = 1 sets perm[0] = 3, perm[2] = 1, invp[0] = 3 and
        // invp[2] = 1. deg -1 marks a node as eliminated, and qlink chains the nodes merged with
        // it.
        do {
          num++;
          int np = invp[nxnode-1];
          int ip = perm[num-1];
          perm[np-1] = ip;
          invp[ip-1] = np;
          perm[num-1] = nxnode;
          invp[nxnode-1] = num;
          deg[nxnode-1] = -1;
          nxnode = qlink[nxnode-1];
        } while(nxnode>0);
        if(rchsze[0]>0) {
          // rchset is passed as the list and again as scratch starting after the reach set. nbrhd
          // scratch likewise starts after nhdsze, so the reach set and neighborhood survive for
          // qmdqt below.
          qmdupd(xadj, adjncy, rchsze, rchset, deg, qsize, qlink, marker, rchset, rchsze[0], nbrhd, nhdsze[0]);
          marker[node-1] = 0;
          for(int irch = 1; irch<=rchsze[0]; irch++) {
            int inode = rchset[irch-1];
            if(marker[inode-1]>=0) {
              marker[inode-1] = 0;
              int ndeg = deg[inode-1];
              if(ndeg<mindeg) mindeg = ndeg;
              // A neighbor whose new degree is at most thresh becomes eligible at once. The search
              // restarts from its position, and thresh drops to its degree.
              if(ndeg<=thresh) {
                mindeg = thresh;
                thresh = ndeg;
                search = invp[inode-1];
              }
            }
          }
          if(nhdsze[0]>0)
            qmdqt(node, xadj, adjncy, marker, rchsze[0], rchset, nbrhd);
        }
        if(num>=neqns) return;
      }
    }
  }

/**
 * Reorders the columns in a post order of the elimination tree.
 */
private void post_order(int[] nzsub, int[] xnzsub, int[] invp, int[] perm, int nRows) {
  final int n = nRows;
  int root = n;
  boolean skip = false;
  // sons of each node, stored consecutively per parent
  int[] sons = new int[n+1];
  int[] nsons = new int[n+1];
  int[] stack = new int[n+1];
  int[] cursor = new int[n+1];
  int[] firsts = new int[n+1];
  BLAS.set(n+1, 0, firsts, 0);
  /* find the number of sons for each vertex of the elimination tree */
  for(int i = 1; i<=n; i++) {
    int prtnod;
    // A column's parent in the elimination tree is its first off-diagonal row; 0 or the column
    // itself marks a root.
    if(xnzsub[i-1]==0) prtnod = 0;
    else prtnod = nzsub[xnzsub[i-1]-1];
    if(prtnod!=0 && prtnod!=i) firsts[prtnod-1]++;
  }
  // Turns son counts into 1-based start positions in sons, reading each next count before it is
  // overwritten. For example, counts 0, 1, 2 for n = 3 give firsts 1, 1, 2, 4.
  int tnzl1 = firsts[0];
  int tnzl2 = firsts[1];
  firsts[0] = 1;
  for(int i = 1; i<=n-1; i++) {
    int son = i-1;
    firsts[son+1] = firsts[son]+tnzl1;
    tnzl1 = tnzl2;
    tnzl2 = firsts[son+2];
  }
  firsts[n] = firsts[n-1]+tnzl1;
  BLAS.copy(n, firsts, cursor);
  /* determine the set of sons for each node */
  for(int i = 1; i<=n; i++) {
    int prtnod;
    if(xnzsub[i-1]==0) prtnod = 0;
    else prtnod = nzsub[xnzsub[i-1]-1];
    if(prtnod!=0 && prtnod!=i) {
      sons[cursor[prtnod-1]-1] = i;
      cursor[prtnod-1]++;
    }
  }
  /* number of roots of the forest */
  int nlk = 1;
  for(int i = 1; i<=n-1; i++) {
    int prtnod;
    if(xnzsub[i-1]==0) prtnod = 0;
    else prtnod = nzsub[xnzsub[i-1]-1];
    if(prtnod==0 || prtnod==i) nlk++;
  }
  int k = 1;
  int start = 1;
  int iroot = 1;
  while(iroot<=nlk) {
    if(iroot!=1) {
      /* search for the next root not yet numbered */
      for(int i = start; i<=n; i++) {
        int prtnod;
        if(xnzsub[i-1]==0) prtnod = 0;
        else prtnod = nzsub[xnzsub[i-1]-1];
        if(prtnod==0 || prtnod==i) {
          root = i;
          break;
        }
      }
      start = root+1;
    } else {
      root = n;
    }
    /* depth first traversal of the tree using an explicit stack */
    int top = 1;
    stack[top-1] = root;
    nsons[top-1] = firsts[root]-firsts[root-1];
    cursor[top-1] = -1;
    while(true) {
      if(nsons[top-1]!=0) {
        nsons[top-1]--;
        cursor[top-1]++;
        top++;
        stack[top-1] = sons[firsts[stack[top-2]-1]+cursor[top-2]-1];
        nsons[top-1] = firsts[stack[top-1]]-firsts[stack[top-1]-1];
        cursor[top-1] = -1;
        if(firsts[stack[top-1]-1]==0) nsons[top-1] = 0;
        continue;
      }
      /* node has no more sons, number it */
      int node;
      if(top>1) {
        node = sons[firsts[stack[top-2]-1]+cursor[top-2]-1];
        // When node already sits at position k, its inverse-permutation entry is already k.
        if(node==k) skip = true;
        else sons[firsts[stack[top-2]-1]+cursor[top-2]-1] = k;
      } else {
        node = root;
      }
      // Nodes are numbered in post order, each son before its parent, so every subtree occupies
      // consecutive columns.
      if(!skip) invp[perm[node-1]-1] = k;
      skip = false;
      k++;
      if(top==1) {
        iroot++;
        break;
      }
      top--;
    }
  }
  /* generate the permutation from its inverse */
  for(int i = 1; i<=n; i++) {
    perm[invp[i-1]-1] = i;
  }
}

/**
 * Computes the size of the work storage needed by the multifrontal factorization.
 */
private void compute_frontal_storage(int neqns, int[] xlnz, int[] xnzsub, int[] nzsub, int[] multifrontal_space) {
  if(neqns<=0) {
    com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[] { "neqns", new Integer(neqns)});
  }

  // stack of columns whose update matrices are still pending
  int[] stksns = new int[neqns];
  // Repeats the stack handling of mffct without touching values, so the peak recorded here is the
  // limit mffct checks against.
  multifrontal_space[0] = 0;
  stksns[0] = 0;
  // stksns[0] = 0 is a bottom sentinel. The top entry is at stksiz-2, and stksiz-1 onward is free
  // scratch.
  int stksiz = 2;
  int fnod = 0;
  // parent column of the front on top of the stack
  int fss = 0;
  int storg = 1;
  int col = 1;
  do {
    int sr = col+1;
    /* nncol is the number of columns in the current front */
    int nncol = xlnz[sr-1]-xlnz[col-1]+1;
    // The front of order nncol is stored as a packed lower triangle; for example, nncol = 3 needs
    // 6 entries.
    int nrow = nncol*(nncol+1)/2;
    /* are we extending a front or creating one */
    if(fss==col) {
      int nabor = xnzsub[col-1]-1;
      boolean init_ind = true;
      do {
        int ndadlc = xlnz[fnod]-xlnz[fnod-1];
        int stksz2 = ndadlc*(ndadlc+1)/2;
        // The positions written here are only scratch; only the sizes affect the result.
        match_vect(ndadlc, nzsub, xnzsub[fnod-1]-1, nzsub, nabor-1, stksns, stksiz-1);
        storg -= stksz2;
        if(init_ind) {
          // The front is built where the first popped update matrix began, so the peak is taken
          // after popping it.
          multifrontal_space[0] = Math.max(multifrontal_space[0], storg+nrow-1);
          init_ind = false;
        }
        stksiz--;
        fnod = stksns[stksiz-2];
        fss = 0;
        if(fnod<=0) break;
        fss = nzsub[xnzsub[fnod-1]-1];
      } while(fss==col);
    } else {
      multifrontal_space[0] = Math.max(multifrontal_space[0], storg+nrow-1);
    }
    /* count the columns forming a supernode with col */
    int rowcnt = 1;
    int rpos = xlnz[sr-1]-xlnz[col-1];
    if(rpos>0) {
      int k = nzsub[xnzsub[col-1]-1];
      for(int j = sr; j<=neqns; j++) {
        // Column j joins the supernode only if it is the parent of the previous column, has
        // exactly one off-diagonal row fewer, and no pending update matrix targets it.
        if(k!=j || fss==j) break;
        int len = xlnz[j]-xlnz[j-1];
        if(len!=rpos-1) break;
        rowcnt++;
        if(len<=0) break;
        k = nzsub[xnzsub[j-1]-1];
        rpos = len;
      }
    }
    int last = col+rowcnt-1;
    int rest = nncol-rowcnt;
    // After eliminating rowcnt columns, a triangle of order rest remains. For example, nncol = 4
    // and rowcnt = 2 push 3 entries.
    if(rest>0) {
      /* push the update matrix on the stack */
      storg += rest*(rest+1)/2;
      stksns[stksiz-1] = last;
      stksiz++;
      fnod = last;
      fss = nzsub[xnzsub[last-1]-1];
    }
    col = last+1;
  } while(col<=neqns);
}

/**
 * Finds the positions of the entries of list1 within list2.
 */
private void match_vect(int nval,
            int[] list1,
                int list1_index,
            int[] list2,
                int list2_index,
            int[] idx,
                int idx_index) {
  // Position 1 is always the leading entry, so list2[list2_index] is never read. Both lists must
  // be ascending, and each later list1 value must occur in list2, or the scan runs past it.
  idx[idx_index] = 1;
  if(nval<=1) return;
  int j = 1;
  for(int i = 2; i<=nval; i++) {
    int val = list1[list1_index+i-1];
    do {
      j++;
    } while(list2[list2_index+j-1]<val);
    idx[idx_index+i-1] = j;
  }
}

  /**
   * Computes a fill-reducing ordering and the symbolic factorization.
   */
private void sym_fact_with_ordering(int neqns, int nnz, ComplexSparseCholeskyMatrix matrix, int[] l_maxsub,
           int[] l_nzsub, int[] l_xnzsub, int[] l_maxlnz, int[] l_xlnz, int[] l_perm, int[] l_invp,
           int multifrontal, int csc_format, int[] csc_col_ptr, int[] csc_row_ind, int[] l_multifrontal_space) {
  int[] flag = new int[1];
  int[] xadj = new int[neqns+1];
  int[] xadj_copy = new int[neqns+1];
  int[] nelim = new int[1];
  int[] maxsub_delta = new int[1];
  int[] adjncy;
  // Each off-diagonal lower entry goes into two adjacency lists, so 2*(nnz-neqns) slots are enough
  // when nnz counts each diagonal entry once. A diagonal-only matrix gets a one-element
  // placeholder.
  if(nnz==neqns) adjncy = new int[1];
  else adjncy = new int[2*(nnz-neqns)];

  standard_to_adjacency(matrix, xadj, adjncy, flag);
  // the ordering routine overwrites its adjacency structure, so it gets copies
  BLAS.copy(neqns+1, xadj, xadj_copy);
  int[] adjncy_copy;
  if(nnz==neqns) adjncy_copy = new int[1];
  else {
    adjncy_copy = new int[2*(nnz-neqns)];
    BLAS.copy(2*(nnz-neqns), adjncy, adjncy_copy);
  }

  /* generate a fill-reducing ordering... */
  genqmd(neqns, xadj_copy, adjncy_copy, l_perm, l_invp, nelim);

  flag[0] = 1;
  // Each retry enlarges nzsub by neqns. The new array lives only in this method until it is stored
  // into the field below.
  while(flag[0]!=0) {
    symbolicFactorize(neqns, xadj, adjncy, l_perm, l_invp, l_xlnz, l_maxlnz, l_xnzsub, l_nzsub, l_maxsub, flag);
    if(flag[0]!=0) {
      l_maxsub[0] += neqns;
      l_nzsub = new int[l_maxsub[0]];
    }
  }
  if(multifrontal!=0) {
    maxsub_delta[0] = l_maxsub[0];
    // Post ordering needs tree edges; with only diagonal entries the ordering is kept.
    if(nnz>neqns) {
      /* post order the elimination tree and regenerate the symbolic factorization */
      post_order(l_nzsub, l_xnzsub, l_invp, l_perm, neqns);
      flag[0] = 1;
      while(flag[0]!=0) {
        // The reordered columns need a new symbolic structure. maxsub_delta starts at the current
        // size, and l_maxsub follows it whenever it grows.
        symbolicFactorize(neqns, xadj, adjncy, l_perm, l_invp, l_xlnz, l_maxlnz, l_xnzsub, l_nzsub, maxsub_delta, flag);
        if(flag[0]!=0) {
          l_maxsub[0] = maxsub_delta[0] += neqns;
          l_nzsub = new int[maxsub_delta[0]];
        }
      }
    }
    /* compute multifrontal storage required */
    compute_frontal_storage(neqns, l_xlnz, l_xnzsub, l_nzsub, l_multifrontal_space);
  }
  this.l_maxsub = l_maxsub;
  this.l_maxlnz = l_maxlnz;
  this.l_xnzsub = l_xnzsub;
  this.l_xlnz = l_xlnz;
  this.l_perm = l_perm;
  this.l_invp = l_invp;
  this.l_nzsub = l_nzsub;
  this.l_maxlnz = l_maxlnz;
  if(multifrontal!=0) {
    this.l_multifrontal_space = l_multifrontal_space;
  } else {
    // The standard method needs no frontal work storage.
    l_multifrontal_space[0] = 0;
    this.l_multifrontal_space = l_multifrontal_space;
  }
}

/**
 * Copies the matrix entries into the compressed storage of the factor.
 */
private void JSA_to_compressed(ComplexSparseCholeskyMatrix s_M, int[] nzsub, int[] xnzsub, int[] xlnz, int[] invp, Complex[] alnz, Complex[] diagnz, int[] is_symmetric) {
  int r_indx, v_indx, ii, jj, i1, i2;
  boolean is_lefty;
  is_symmetric[0] = 0;
  int nRows = s_M.getNumberOfRows();
  s_M.getNumberOfNonzeros();
  Complex[][] cArr = s_M.getValueArray();
  int[][] iArr = s_M.getIndexArray();

  for (ii = 0; ii < nRows; ii++) {
    if(iArr[ii]!=null) {
      final int len = iArr[ii].length;
      for(jj = 0; jj<len; jj++) {
        is_lefty = false;
        i1 = ii;
        i2 = iArr[ii][jj];
        // Diagonal entries go to diagnz at their permuted position, not into alnz.
        if (i1==i2) {
          diagnz[invp[i2] - 1] = cArr[ii][jj];
          continue;
          }
        r_indx = invp[i1];
        v_indx = invp[i2];
        // An entry that lands above the diagonal after permuting is stored at its mirror position.
        // Since A = L*L^H, the mirrored value is the conjugate.
        if (r_indx <= v_indx) {
          int tmp = r_indx;
          r_indx = v_indx;
          v_indx = tmp;
          is_lefty = true;
        }
        final int ksub = xnzsub[v_indx - 1];
        final int tibs = xlnz[v_indx] - xlnz[v_indx - 1];
        // Searches column v_indx's subscripts for the permuted row. An entry with no matching slot
        // is left out of alnz.
        for(int k = ksub; k<=ksub+tibs-1; k++) {
          if(nzsub[k - 1] == r_indx) {
            if (is_lefty) alnz[xlnz[v_indx - 1] + k - ksub - 1] = Complex.conjugate(cArr[ii][jj]);
            else alnz[xlnz[v_indx - 1] + k - ksub - 1] = cArr[ii][jj];
            is_symmetric[0] = 1;
          }
        }
        // Status is 1 once any entry has been placed. It is 2 when an entry finds no slot, which
        // also ends the scan of this row.
        if (is_symmetric[0]!=1) {
          /* the entry has no place in the structure of the factor */
          is_symmetric[0] = 2;
          break;
        }
      }
    }
  }
}

  /**
   * Numeric factorization of a sparse matrix by the general sparse method.
   *
   * @param neqns Order of system.
   * @param xlnz Vector of pointers to specify the start of each column in alnz.
   * @param alnz Vector containing the nonzero elements of the factor L.
   * @param xnzsub Vector of pointers to specify the start of each column in nzsub.
   * @param nzsub Vector of subscripts of the nonzeros in the lower-triangular part of A.
   * @param diaglnz Vector containing the diagonal elements of the factor L.
   * @param flag Set to 1 if the input matrix is not positive definite.
   */
  private void gsfct(int neqns, int[] xlnz, Complex[] alnz, int[] xnzsub,
                    int[] nzsub, Complex[] diaglnz, int[] flag){
    // columns that will update a given column
    int[] link = new int[neqns];
    // position of the next entry used in each column
    int[] first = new int[neqns];
    // temp[r] accumulates the updates to row r of the current column. Each slot is zeroed as it is
    // used, so temp is all zero again at the start of every column.
    Complex[] temp = new Complex[neqns];
    BLAS.set(neqns, 0, link, 0);
    for(int i = 1; i<=neqns; i++) temp[i-1] = ZERO;
    int j = 1;
    columns:
    while(j<=neqns) {
      int jm = j-1;
      Complex sum = ZERO;
      // link[j-1] heads the list of columns k that still update column j. first[k-1] is the alnz
      // position of column k's entry in row j.
      int newk = link[jm];
      while(true) {
        int k = newk;
        if(k==0) {
          /* compute the j-th column of L */
          Complex pivot = Complex.subtract(diaglnz[jm], sum);
          // A pivot whose real part is not positive means the matrix is not positive definite;
          // flag 1 stops the factorization.
          if(Complex.real(pivot)<=0.0) {
            flag[0] = 1; /* Matrix is not positive definite */
            break;
          }
          pivot = Complex.sqrt(pivot);
          diaglnz[jm] = pivot;
          int istrt = xlnz[jm];
          int istop = xlnz[jm+1]-1;
          if(istop>=istrt) {
            first[jm] = istrt;
            int i = xnzsub[jm];
            int nxtcol = nzsub[i-1];
            // Once computed, column j is linked to the column of its first off-diagonal row, which
            // is the next column it updates.
            link[jm] = link[nxtcol-1];
            link[nxtcol-1] = j;
            for(int ii = istrt; ii<=istop; ii++) {
              int isub = nzsub[i-1];
              alnz[ii-1] = Complex.divide(Complex.subtract(alnz[ii-1], temp[isub-1]), pivot);
              temp[isub-1] = ZERO;
              i++;
            }
          }
          j++;
          continue columns;
        }
        /* apply the update from column k */
        newk = link[k-1];
        int kfirst = first[k-1];
        Complex ljk = alnz[kfirst-1];
        // sum collects |l_jk|^2 over the updating columns.
        sum = Complex.add(sum, Complex.multiply(ljk, Complex.conjugate(ljk)));
        int istrt = kfirst+1;
        int istop = xlnz[k]-1;
        if(istop>=istrt) {
          first[k-1] = istrt;
          // i is the nzsub position that matches alnz position kfirst+1.
          int i = xnzsub[k-1]+(kfirst-xlnz[k-1])+1;
          int nxtcol = nzsub[i-1];
          // Column k moves on to the list of the next row it updates.
          link[k-1] = link[nxtcol-1];
          link[nxtcol-1] = k;
          for(int ii = istrt; ii<=istop; ii++) {
            int isub = nzsub[i-1];
            // temp[i] gets l_ik * conj(l_jk), the L*L^H term for entry (i, j).
            temp[isub-1] = Complex.add(temp[isub-1], Complex.multiply(alnz[ii-1], Complex.conjugate(ljk)));
            i++;
          }
        }
      }
      break;
    }
  }

  /**
   * Numeric factorization of a sparse matrix by the multifrontal method.
   *
   * @param neqns Number of equations in the system.
   * @param xlnz Vector of pointers to specify the start of each column in alnz.
   * @param alnz Vector containing the nonzero elements of the factor L.
   * @param xnzsub Vector of pointers to specifies the start of each column in nzsub.
   * @param nzsub Vector of subscripts of the nonzeros in the lower-triangular part of A.
   * @param diaglnz Vector containing the diagonal elements of the factor L.
   * @param multifrontal_space Size of the work storage.
   * @param flag Set to 1 if the matrix is not positive definite, 2 if the work storage is too small.
   */
  private void mffct(int neqns, int[] xlnz, Complex[] alnz, int[] xnzsub, int[] nzsub, Complex[] diaglnz, int multifrontal_space, int[] flag) {
  int frontStart = 0;
  // stack of columns whose update matrices are still pending
  int[] stksns = new int[neqns];
  // work must hold the peak found by compute_frontal_storage. Going over it sets flag 2.
  Complex[] work = new Complex[multifrontal_space];
  stksns[0] = 0;
  int stksiz = 2;
  int fnod = 0;
  // parent column of the front on top of the stack
  int ndad = 0;
  int storg = 1;
  int col = 1;

  do {
    /* compute the width of the current front */
    int sr = col+1;
    int nncol = xlnz[sr-1]-xlnz[col-1]+1;
    int nrow = nncol*(nncol+1)/2;
    // When pending update matrices target col, the front is built over the first one, which l9fxd
    // expands in place. The others are added by l6fxd.
    if(ndad==col) {
      /* assemble the update matrices of the sons into the front */
      int nabor = xnzsub[col-1]-1;
      boolean init_ind = true;
      do {
        int ndadlc = xlnz[fnod]-xlnz[fnod-1];
        int stksz2 = ndadlc*(ndadlc+1)/2;
        match_vect(ndadlc, nzsub, xnzsub[fnod-1]-1, nzsub, nabor-1, stksns, stksiz-1);
        // match_vect leaves the front positions of the son's rows in stksns just above the stack
        // top.
        storg -= stksz2;
        if(init_ind) {
          frontStart = storg;
          if(storg+nrow-1>multifrontal_space) {
            flag[0] = 2;
            return;
          }
          l9fxd(nncol, work, storg-1, ndadlc, stksns, stksiz-1);
          init_ind = false;
        } else {
          l6fxd(nncol, work, frontStart-1, ndadlc, work, storg-1, stksns, stksiz-1);
        }
        stksiz--;
        fnod = stksns[stksiz-2];
        ndad = 0;
        if(fnod<=0) break;
        ndad = nzsub[xnzsub[fnod-1]-1];
      } while(ndad==col);
    } else {
      frontStart = storg;
      if(storg+nrow-1>multifrontal_space) {
        flag[0] = 2;
        break;
      }
      // A front with no pending updates starts from zero.
      for(int i = 0; i<nrow; i++)
        work[storg-1+i] = ZERO;
    }
    /* count the columns forming a supernode with col */
    int rowcnt = 1;
    int rpos = xlnz[sr-1]-xlnz[col-1];
    if(rpos>0) {
      int k = nzsub[xnzsub[col-1]-1];
      for(int j = sr; j<=neqns; j++) {
        if(k!=j || ndad==j) break;
        int len = xlnz[j]-xlnz[j-1];
        if(len!=rpos-1) break;
        rowcnt++;
        if(len<=0) break;
        k = nzsub[xnzsub[j-1]-1];
        rpos = len;
      }
    }
    int last = col+rowcnt-1;
    /* add the original matrix entries to the front */
    int pos = frontStart;
    for(int c = col; c<=last; c++) {
      int cm = c-1;
      work[pos-1] = Complex.add(work[pos-1], diaglnz[cm]);
      pos++;
      int istrt = xlnz[cm];
      int istop = xlnz[cm+1]-1;
      if(istop>=istrt) {
        for(int ii = istrt; ii<=istop; ii++) {
          work[pos-1] = Complex.add(work[pos-1], alnz[ii-1]);
          pos++;
        }
      }
    }
    // l8fxd factors the first rowcnt columns and leaves the update matrix of order rest packed
    // right after them.
    l8fxd(nncol, work, frontStart-1, rowcnt, flag);
    if(flag[0]==1) break;
    /* copy the factored columns back */
    pos = frontStart;
    for(int c = col; c<=last; c++) {
      int cm = c-1;
      diaglnz[cm] = work[pos-1];
      pos++;
      int istrt = xlnz[cm];
      int istop = xlnz[cm+1]-1;
      if(istop>=istrt) {
        for(int ii = istrt; ii<=istop; ii++) {
          alnz[ii-1] = work[pos-1];
          pos++;
        }
      }
    }
    int next = last+1;
    int rest = nncol-rowcnt;
    if(rest<=0) {
      col = next;
    } else {
      /* push the update matrix on the stack */
      int size = rest*(rest+1)/2;
      // Moves the update matrix down to the stack top. The destination never lies past the source,
      // so the ascending copy reads each entry before overwriting it.
      for(int i = 0; i<size; i++)
        work[storg-1+i] = work[pos-1+i];
      storg += size;
      stksns[stksiz-1] = last;
      stksiz++;
      fnod = last;
      ndad = nzsub[xnzsub[last-1]-1];
      col = next;
    }
  } while(col<=neqns);
  }

  /**
   * Adds an update matrix into the current front.
   * @param len Number of rows of the block of full storage.
   * @param work Complex matrix holding the current front.
   * @param wrk_indx Offset of the front in work.
   * @param nval Order of the update matrix.
   * @param alnz Complex array holding the update matrix.
   * @param alnz_indx Offset of the update matrix in alnz.
   * @param idx Positions of the update rows within the front.
   * @param idx_indx Offset into idx.
   */
private void l6fxd(int len, Complex[] work, int wrk_indx, int nval, Complex[] alnz, int alnz_indx, int[] idx, int idx_indx) {
  if(nval<=0) return;
  int k = 1;
  for(int i=1; i<=nval; i++){
    int tmpA = idx[i-1+idx_indx];
    // In a packed lower triangle of order len, entry (r, c) with r >= c sits at (c-1)*(2*len-c)/2
    // + r. For example, len = 3 puts (2,2) at 4 and (3,3) at 6.
    int offset = (tmpA-1)*(2*len-tmpA)/2;
    for(int j=i; j<=nval; j++){
      int pos = offset+idx[j-1+idx_indx];
      // The update matrix is read in its own packed order, one column at a time.
      work[pos-1+wrk_indx] = Complex.add(work[pos-1+wrk_indx], alnz[k-1+alnz_indx]);
      k++;
    }
  }
}

/**
 * Factors the leading skip columns of a packed front and updates the rest.
 */
private void l8fxd(int len,
           Complex[] work,
                int wrk_indx,
           int skip,
           int[] flag) {
  // flag stays 1 if a pivot with a non-positive real part stops the loop.
  flag[0]=1;
  int remaining = len;
  int diag = 1;
  for(int k=1; k<=skip; k++) {
    Complex v1 = work[diag-1+wrk_indx];
    if(Complex.real(v1)<=0.0) {
      return;
      }
    v1 = Complex.sqrt(v1);
    work[diag-1+wrk_indx] = v1;
    // remaining is the order of the trailing triangle. The pivot column is scaled, then the
    // triangle after it gets the update a(r, c) -= l_r * conj(l_c).
    if(--remaining>0) {
      int start = diag+1;
      int end = diag+remaining;
      for(int i=start; i<=end; i++) {
        work[i-1+wrk_indx] = Complex.divide(work[i-1+wrk_indx], v1);
      }
      // diag moves to the start of the next column in packed order.
      diag = end+1;
      int pos = diag;
      for(int i=start; i<=end; i++) {
        Complex conj = Complex.conjugate(work[i-1+wrk_indx]);
        for(int j=i; j<=end; j++) {
          work[pos-1+wrk_indx] = Complex.subtract(work[pos-1+wrk_indx], Complex.multiply(work[j-1+wrk_indx], conj));
          pos++;
        }
      }
    }
  }
  flag[0]=0;
}


  /**
   * Expands a packed update matrix in place to the positions it takes in the current front.
   *
   * @param len  number of rows of the block of full storage.
   * @param work complex matrix containing the update to be assembled into the
   *       current front.
   */
private void l9fxd(int len,
           Complex[] work,
                int wrk_indx,
           int skip,
           int[] idx,
                int idx_indx)
  {
  // Nothing is moved when the update is empty or already has the front's order.
  if (skip <=0 || skip == len)
      return;
  // The packed update of order skip fills the first skip*(skip+1)/2 slots. For example, skip = 2
  // fills 3 of the 6 slots of an order-3 front.
  int fill = skip*(skip+1)/2;
  int total_sub = len*(len+1)/2;
  int start = fill+1;
  for (int i=0; i<total_sub-fill; i++)
      work[start-1+i+wrk_indx] = ZERO;
  int colsiz = skip;
  // Entries are moved last first. Each target is at or after its source, so walking backwards
  // never overwrites an entry not yet moved. Each vacated source is zeroed, so slots the update
  // does not reach end up zero.
  for (int i=1; i<=skip; i++) {
      int col = idx[colsiz-1+idx_indx];
      int oij = (col-1)*(2*len-col)/2;
      int rowsiz = skip;
      for (int k=colsiz; k<=skip; k++) {
      int ii = oij+idx[rowsiz-1+idx_indx];
      if (fill != ii) {
          work[ii-1+wrk_indx] = work[fill-1+wrk_indx];
          work[fill-1+wrk_indx] = ZERO;
        }
      fill = fill-1;
      rowsiz = rowsiz-1;
    }
    colsiz = colsiz-1;
  }
}



  /**
   * Solves the factored system L*L^H*x = b.
   *
   * @param neqns Number of equations in the system.
   * @param xlnz Vector of pointers to specify the start of each
   * column in alnz.
   * @param alnz Vector containing the nonzero elements of
   * the factor L.
   * @param xnzsub Vector of pointers to specifies the start of
   * each column in nzsub.
   * @param nzsub Vector of subscripts of the nonzeros in the
   * lower-triangular part of A.
   * @param perm Permutation of the rows and columns.
   * @param diaglnz Vector containing the diagonal elements of the factor L.
   * @param x On entry the right-hand side, on return the solution.
   */
private void gsslv(int neqns, int[] xlnz, Complex[] alnz, int[] xnzsub, int[] nzsub,
           int[] perm, Complex[] diaglnz, Complex[] x) {
  // x is permuted in place to the factor's order and restored at the end.
  permu(neqns, x, perm, 1, x);
  // forward substitution
  for(int col=1; col<=neqns; col++) {
    int cm = col-1;
    // Forward solve L*y = P*b, column by column.
    Complex xj = Complex.divide(x[cm], diaglnz[cm]);
    x[cm] = xj;
    int istrt = xlnz[cm];
    int istop = xlnz[cm+1]-1;
    if (istop >= istrt) {
      int i = xnzsub[cm];
      for(int ii=istrt; ii<=istop; ii++) {
        int isub = nzsub[i-1];
        x[isub-1] = Complex.subtract(x[isub-1], Complex.multiply(alnz[ii-1], xj));
        i++;
      }
    }
  }
  // backward substitution
  int col = neqns;
  for(int jj=1; jj<=neqns; jj++) {
    // Backward solve L^H*x = y from the last column; the conjugate supplies L^H.
    Complex sum = x[col-1];
    int istrt = xlnz[col-1];
    int istop = xlnz[col]-1;
    if (istop >= istrt) {
      int i = xnzsub[col-1];
      for(int ii=istrt; ii<=istop; ii++) {
        int isub = nzsub[i-1];
        sum = Complex.subtract(sum, Complex.multiply(Complex.conjugate(alnz[ii-1]), x[isub-1]));
        i++;
      }
    }
    x[col-1] = Complex.divide(sum, diaglnz[col-1]);
    col--;
  }
  permu(neqns, x, perm, 2, x);
}

/**
 *
 * @param n Number of items to permute.
 * @param x Vector of items to permute.
 * @param perm Vector specifying the permutation.
 * @param job Job indicator.
 * <dl><dt>job</dt>
 * <dd><b>=1</b>: Permute vector </dd>
 * <dd><b>=2</b>: Inverse permutation</dd>
 * </dl>
 * @param y Vector of permuted items.
 */
private void permu(int n, Complex[] x, int[] perm, int job, Complex[] y) {
  Complex value;
  for(int i=0; i<n; i++)
    y[i] = x[i];
  // A single item needs no move, and perm is left untouched.
  if(n==1)
    return;
  // negated entries mark the positions not yet moved
  for(int i=0; i<n; i++)
    perm[i] = -perm[i];
  // Every entry is negated once above and once when visited, so perm is unchanged on return. Job 1
  // gathers y[i] = x[perm[i]] (1-based); for example, perm 2, 3, 1 turns x1, x2, x3 into x2, x3,
  // x1. Job 2 undoes it.
  if(job==1) {
    for(int i=1; i<=n; i++) {
      if(perm[i-1]<=0) {
        int j = i;
        perm[j-1] = -perm[j-1];
        for(int k = perm[j-1]; perm[k-1]<=0; k = perm[k-1]) {
          value = y[j-1];
          y[j-1] = y[k-1];
          y[k-1] = value;
          perm[k-1] = -perm[k-1];
          j = k;
        }
      }
    }
  }
  else {
    for(int i=1; i<=n; i++) {
      if(perm[i-1]<=0) {
        perm[i-1] = -perm[i-1];
        for(int k = perm[i-1]; k!=i; k = perm[k-1]) {
          value = y[i-1];
          y[i-1] = y[k-1];
          y[k-1] = value;
          perm[k-1] = -perm[k-1];
        }
      }
    }
  }
}

  /**
   * Sorts the first length entries of v into ascending order using a
   * quicksort with insertion sort for short segments.
   */
  private void ascending(int length, int[] v) {
  if (v.length == 0)
      return;
  // A length beyond the array is cut back to v.length.
  if (v.length < length) {
      length = v.length;
  }
  // stack of segments still to be sorted
  int[] strtpnt = new int[21];
  int[] endpos = new int[21];
  strtpnt[0] = 0;
  endpos[0] = length-1;
  double rndup = 0.375;
  int tos = 1;
  while(tos!=-1) {
      if(--tos==-1) continue;
      int start = strtpnt[tos];
      int end = endpos[tos];
      while(true) {
          if(start==0) {
              if(start==end) break;
              if (rndup<=0.5898437)
                  rndup = rndup+0.0390625;
              else
                  rndup = rndup-0.21875;
              do {
                  int i = start;
                  int midpoint = (int)(start+(end-start)*rndup);
                  int pivot = v[midpoint];
                  // order the first, middle and last entries
                  if (v[start]>pivot) {
                      v[midpoint] = v[start];
                      v[start] = pivot;
                      pivot = v[midpoint];
                  }
                  int k = end;
                  if (v[end]<pivot) {
                      v[midpoint] = v[end];
                      v[end] = pivot;
                      pivot = v[midpoint];
                      if (v[start]>pivot) {
                          v[midpoint] = v[start];
                          v[start] = pivot;
                          pivot = v[midpoint];
                      }
                  }
                  k--;
                  while (v[k]>pivot) k--;
                  i++;
                  while (v[i]<pivot) i++;
                  while (i<=k) {
                      if (v[k]!=v[i]) {
                          int tmp = v[k];
                          v[k] = v[i];
                          v[i] = tmp;
                      }
                      k--;
                      while (v[k]>pivot) k--;
                      i++;
                      while (v[i]<pivot) i++;
                  }
                  // push the larger segment, continue with the smaller one
                  if(k-start<=end-i) {
                      strtpnt[tos] = i;
                      endpos[tos] = end;
                      end = k;
                      tos++;
                  } else {
                      strtpnt[tos] = start;
                      endpos[tos] = k;
                      start = i;
                      tos++;
                  }
              } while (end-start>=11);
              if (start==0)
                  continue;
          }
          // straight insertion for the remaining segment
          start--;
          while(++start!=end) {
              int value = v[start+1];
              if (v[start]>value) {
                  int k = start;
                  v[k+1] = v[k];
                  k--;
                  while (value<v[k]) {
                      v[k+1] = v[k];
                      k--;
                  }
                  v[k+1] = value;
              }
          }
          break;
      }
  }
  }

  /**
   * Returns the symbolic factorization.
   *
   * @return the <code>SymbolicFactor</code>
   */
  public SymbolicFactor getSymbolicFactor(){
      // The returned object holds these arrays themselves, not copies.
      return new SymbolicFactor(l_xnzsub, l_xlnz, l_perm, l_invp, l_multifrontal_space, l_nzsub, l_maxlnz, l_maxsub);
  }


  /**
   * Sets a previously computed symbolic factorization.
   *
   * @param sym the <code>SymbolicFactor</code> to use
   */
  public void setSymbolicFactor(SymbolicFactor sym){
    this.l_xnzsub =sym.getxnzsub();
    this.l_xlnz =sym.getxlnz();
    this.l_perm =sym.getPermVec();
    this.l_invp =sym.getInvPermVec();
    this.l_multifrontal_space =sym.getMultiFrontalSpace();
    this.l_nzsub =sym.getnzsub();
    this.l_maxlnz =sym.getmaxlnz();
    this.l_maxsub =sym.getmaxsub();
    // With this flag set, factorNumerically skips symbolic factorization, and solve and
    // factorSymbolically skip their matrix checks.
    supply_symbolic_factor=true;
  }

  /**
   * Returns the numeric factorization.
   *
   * @return the <code>NumericFactor</code>
   */
  public NumericFactor getNumericFactor(){
      return new NumericFactor(l_xnzsub, l_nzsub, l_xlnz, l_perm, l_alnz, l_diag);
  }
  /**
   * Sets a previously computed numeric factorization.
   *
   * @param numeric_fact the <code>NumericFactor</code> to use
   */
  public void setNumericFactor(NumericFactor numeric_fact){
      this.l_xnzsub = numeric_fact.getxnzsub();
      this.l_nzsub = numeric_fact.getnzsub();
      this.l_xlnz = numeric_fact.getxlnz();
      this.l_perm = numeric_fact.getPermVec();
      this.l_alnz = numeric_fact.getalnz();
      this.l_diag = numeric_fact.getDiagVec();
      // Only the arrays gsslv uses are taken. solve then skips factoring and its matrix checks.
      supply_numeric_factor = true;
  }
  /**
   * Sets the numeric factorization method.
   *
   * @param type <code>STANDARD_METHOD</code> or <code>MULTIFRONTAL_METHOD</code>
   */
  public void setNumericFactorizationMethod(int type){
    // Only STANDARD_METHOD (0) and MULTIFRONTAL_METHOD (1) are accepted.
    if(type<0 || type>1)
      com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat",  "CannotBe", new Object[] {"Variable method", new Integer(type)});
      multifrontal = type;
  }

  /**
   * Returns the numeric factorization method.
   *
   * @return <code>STANDARD_METHOD</code> or <code>MULTIFRONTAL_METHOD</code>
   */
  public int getNumericFactorizationMethod(){
      return multifrontal;
  }

  /**
   * @return smallest absolute value on the diagonal of the numeric Cholesky factor.
   */
  public double getSmallestDiagonalElement(){
      // Set by solve; 0 before the first solve.
      return l_smallest_diag;
  }

  /**
   * @return largest absolute value on the diagonal of the numeric Cholesky factor.
   */
  public double getLargestDiagonalElement(){
    return this.l_largest_diag;
  }

/**
 * Nonzeros in the factor, diagonal included; 0 until symbolic factorization has run.
 */
public long getNumberOfNonzeros() {
      return this.l_num_factor_nonzeros;
  }

  /**
   * Holds a numeric factorization.
   */
public static class NumericFactor implements java.io.Serializable {
      private int[] xnzsub, nzsub, xlnz, perm;
      private Complex[] alnz, diag;
      private static final long serialVersionUID = -8982196143468680036L;

      private NumericFactor(int[] xnzsub, int[] nzsub, int[] xlnz, int[] perm, Complex[] alnz, Complex[] diag){
        this.xnzsub = xnzsub;
        this.nzsub = nzsub;
        this.xlnz = xlnz;
        this.perm = perm;
    this.alnz=alnz;
    this.diag=diag;
      }

      private int[] getxnzsub(){
        return this.xnzsub;
      }

      private int[] getnzsub(){
        return this.nzsub;
      }

      private int[] getxlnz(){
        return this.xlnz;
      }

      private int[] getPermVec(){
        return this.perm;
      }

      private Complex[] getalnz(){
        return this.alnz;
      }

      private Complex[] getDiagVec(){
        return this.diag;
      }
  }
public static class SymbolicFactor implements java.io.Serializable {
      private int[] xnzsub, xlnz, perm, invp, multifrontal_space, nzsub, maxlnz, maxsub;
      private int flag = 0;
      private static final long serialVersionUID = -2515460315704131562L;

      private SymbolicFactor(int[] xnzsub, int[] xlnz, int[] perm, int[] invp, int[] multifrontal_space, int[] nzsub, int[] maxlnz, int[] maxsub){
          this.xnzsub =xnzsub;
          this.xlnz =xlnz;
          this.perm =perm;
          this.invp =invp;
          this.multifrontal_space =multifrontal_space;
          this.nzsub =nzsub;
          this.maxlnz =maxlnz;
          this.maxsub =maxsub;
      }

      private int[] getxnzsub(){
        return this.xnzsub;
      }

      private int[] getxlnz(){
        return this.xlnz;
      }

      private int[] getPermVec(){
        return this.perm;
      }

      private int[] getInvPermVec(){
        return this.invp;
      }

      private int[] getMultiFrontalSpace(){
        return this.multifrontal_space;
      }

      private int[] getnzsub(){
        return this.nzsub;
      }

      private int[] getmaxlnz(){
        return this.maxlnz;
      }

      private int[] getmaxsub(){
        return this.maxsub;
      }
  }


  /**
   * Thrown if the matrix is not symmetric positive definite.
   *
   */

  public static class NotSPDException extends com.telvovio.IMSLException {
  private static final long serialVersionUID = -8958806756350122436L;
      /**
       * Constructs a <code>NotSPDException</code> object.
       */
    public NotSPDException() {
        super("com.telvovio.math", "NotSPDException.Message", null);
    }
  }
}
