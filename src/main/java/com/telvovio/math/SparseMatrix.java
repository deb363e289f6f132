package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Sparse matrix stored row by row, with the nonzero entries of each row
 * kept as column index/value pairs.
 */
public class SparseMatrix implements Serializable {
    private static final int check = Messages.check(1);
    private static final long serialVersionUID = 4129725520868670733L;

    /**
     * One row of the sparse matrix: the column indices and values of its
     * nonzero entries, stored in the first <code>size</code> positions.
     */
    private class Row implements Serializable {
        private int size;
        private int index[];
        private double values[];

        /**
         * Creates an empty row.
         */
        public Row()
        {
            index = new int[9];
            values = new double[9];
        }

        /**
         * Creates a copy of the given row.
         */
        public Row(Row r)
        {
            size = r.size;

            int capacity = r.index.length;
            index = new int[capacity];
            values = new double[capacity];
            System.arraycopy(r.index, 0, index, 0, size);
            System.arraycopy(r.values, 0, values, 0, size);
            // Row constructors add their entries to the enclosing matrix's count, so copying or
            // building a matrix keeps getNumberOfNonZeros in step without separate bookkeeping.
            numberOfNonZeros += size;
        }

        /**
         * Creates a row from column indices and values; duplicate column
         * indices are rejected.
         */
        public Row(int rowIndex, int iIndex[], double iValues[])
        {
            // The spare five slots let a few later insertions go in before the first resize.
            size = iIndex.length;
            int capacity = size + 5;
            index = new int[capacity];
            values = new double[capacity];
            System.arraycopy(iIndex, 0, index, 0, size);
            System.arraycopy(iValues, 0, values, 0, size);
            numberOfNonZeros += size;

            // Sorting puts equal column indices next to each other, so one pass over neighbours
            // finds any duplicate; for example, {4, 1, 4} sorts to {1, 4, 4} and is rejected at
            // column 4.
            ascendingInsertionSort(index, values, 0, size-1);
            for (int i = 1; i < size; i++)
            {
                if (index[i-1] == index[i] )
                    Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.BadNonzero",
                            new Object[] {new Integer(rowIndex),new Integer(index[i])});
            }
        }
        
        public double get(int columnIndex)
        {
            for (int i = 0; i < size; i++)
                if( index[i] == columnIndex)
                    return values[i];
           return 0.0;
        }
        
        public void set( int columnIndex, double value )
        {
             for (int i = 0; i < size; i++)
                 if( index[i] == columnIndex)
                 {
                     if( value != 0.0 )
                         values[i] = value;
                     else if( i == size-1 )
                     {
                         numberOfNonZeros--;
                         size--;
                     }
                     else
                     {
                        values[i] = values[size-1];
                        index[i] = index[size-1];
                        numberOfNonZeros--;
                        size--;
                     }
                     return;
                 }
             if( value == 0.0 )
                 return;
             if ( size == index.length )
                   resize();
             index[size] = columnIndex;
             values[size] = value;
             numberOfNonZeros++;
             size++;
             return;
        }
        
        public double plusEquals( int columnIndex, double value )
        {
             for (int i = 0; i < size; i++)
                 if( index[i] == columnIndex)
                 {
                     double sum = values[i] + value;
                     if( sum != 0.0 )
                         values[i] = sum;
                     else if( i == size-1 )
                     {
                         numberOfNonZeros--;
                         size--;
                     }
                     else
                     {
                        values[i] = values[size-1];
                        index[i] = index[size-1];
                        numberOfNonZeros--;
                        size--;
                     }
                     // The sum is returned even when it is zero and the entry has been removed.
                     return sum;
                 }
             // Adding zero to an absent entry leaves the row unchanged, so no explicit zero is
             // stored.
             if( value == 0.0 )
                 return value;
             if ( size == index.length )
                   resize();
             index[size] = columnIndex;
             numberOfNonZeros++;
             values[size++] = value;
             return value;
        }
        
        /**
         * Called only when the row is full, and the constructors give every row a capacity of at
         * least five, so doubling always yields room for one more entry.
         */
        public void resize()
        {   int newLength = 2*size;
            int newIndex[] = new int[newLength];
            double newValues[] = new double[newLength];
             System.arraycopy(index, 0, newIndex, 0, size);
            System.arraycopy(values, 0, newValues, 0, size);
            index = newIndex;
            values = newValues;
        }    

    }

    private final int nRows, nColumns;
    private final Row row[];
    private long numberOfNonZeros;

    /**
     * Constructs a sparse matrix zero matrix.
     *
     * @param numberOfRows Number of rows in the sparse matrix.
     *
     * @param numberOfColumns Number of columns in the sparse matrix.
     */
    public SparseMatrix(int numberOfRows, int numberOfColumns) {
        if (numberOfRows <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.NoOfRowsNotPositive",null) ;
        if (numberOfColumns <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.NoOfColsNotPositive",null) ;
        nRows = numberOfRows;
        nColumns = numberOfColumns;
        row = new Row[nRows];
        for (int i = 0; i < nRows; i++)
            row[i] = new Row();
    }

    /**
     * Constructs a sparse matrix as a copy of the given sparse matrix.
     *
     * @param that The sparse matrix to copy.
     */
    public SparseMatrix(com.telvovio.math.SparseMatrix that) {
        this.nRows = that.nRows;
        this.nColumns = that.nColumns;
        row = new Row[nRows];
        for (int i = 0; i < nRows; i++)
            row[i] = new Row(that.row[i]);
    }
    
    /**
     * Constructs a sparse matrix from a SparseMatrix.SparseArray.
     *
     */
    public SparseMatrix( com.telvovio.math.SparseMatrix.SparseArray spa ) {
        // Every column index is range-checked before the row is built, and the Row constructor
        // then rejects duplicates, so a malformed SparseArray fails with IllegalArgumentException.
        nRows = spa.numberOfRows;
        nColumns = spa.numberOfColumns;
        row = new Row[nRows];
        for (int i = 0; i < nRows; i++)
        {  int iIndex[] = spa.index[i];
           for( int j = 0; j < iIndex.length; j++ )
               check(i,iIndex[j]);
           row[i] = new Row(i,iIndex,spa.values[i]);
        }
    }
    

    /**
     * Constructs a sparse matrix from the column indices and values of
     * the nonzero entries of each row.
     *
     * @param numberOfRows Number of rows in the sparse matrix.
     *
     * @param numberOfColumns Number of columns in the sparse matrix.
     *
     * @param index Column indices of the nonzero entries, by row.
     *
     * @param values Values of the nonzero entries, by row.
     */
    public SparseMatrix(int numberOfRows, int numberOfColumns,
            int index[][],
            double values[][])  {
        if (numberOfRows <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.NoOfRowsNotPositive",null) ;
        if (numberOfColumns <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.NoOfColsNotPositive",null) ;
        nRows = numberOfRows;
        nColumns = numberOfColumns;
        row = new Row[nRows];
        for (int i = 0; i < nRows; i++)
        {
            for (int k = 0; k < index[i].length; k++)
                check(i,index[i][k] );
            row[i] = new Row(i,index[i], values[i]);
        }
    }

    /**
     * Returns the number of rows the sparse matrix.
     *
     */
    public int getNumberOfRows() {
        return nRows;
    }

    /**
     * Returns the number of columns the sparse matrix.
     *
     */
    public int getNumberOfColumns() {
        return nColumns;
    }

    /**
     * Returns the number of non-zero elements in the sparse matrix.
     *
     */
    public long getNumberOfNonZeros() {
        return numberOfNonZeros;
    }

    /**
     * Checks if a row,column pair is valid.
     *
     */
    private void check(int i, int j) {
        if (i < 0 || i >= nRows)
            Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.RowIndex",
                    new Object[] {new Integer(i), new Integer(nRows)});
        if (j < 0 || j >= nColumns)
            Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.RowIndex",
                    new Object[]{new Integer(j), new Integer(nColumns)});
    }

    /**
     * Returns the element at the specified row,column.
     *
     */
    public double get(int i, int j) {
        check(i,j);
        return row[i].get(j);
    }

    /**
     * Sets the element at the specified row,column.
     *
     */
    public void set(int i, int j, double d) {
        check(i,j);
         row[i].set(j,d);
     }

    /**
     * Adds a value to the element at the specified row,column and returns
     * the new element value.
     */
    public double plusEquals(int i, int j, double d)   {
        check(i,j);
        return row[i].plusEquals(j,d);
    }
    
    public void checkSquareMatrix() {
        if (nRows != nColumns) {
            Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.NotSquare",null);
        }
    }
    
  /**
     * Computes C = alpha*A + beta*B where A and B are sparse matrices and
     * alpha and beta are scalars.
     *
     * @param alpha The scalar value for matrix A.
     *
     * @param beta The scalar value for matrix B.
     *
     * @param A The first input sparse matrix.
     *
     * @param B The second input sparse matrix.
     *
     */

    public static com.telvovio.math.SparseMatrix add(double alpha, double beta, com.telvovio.math.SparseMatrix A, com.telvovio.math.SparseMatrix B) {

        if (A.getNumberOfRows() != B.getNumberOfRows()
                || A.getNumberOfColumns() != B.getNumberOfColumns())
            Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.Size",null);

        int m = A.nRows;
        int n = A.nColumns;
        int k = B.nRows;
        int l = B.nColumns;
        int rowNonZeros = 0;

        int nColumns = 0;
        int nonZeros = 0;
        double x[] = null;
        int index[] = null;
        double y[] = null;
        int iwork[] = null;
        double dwork[]=null;
        int jndex[] = null;
        double z[] = null;
        double z1[][] = null;
        int index1[][] = null;
        double y1[] = null;
        int index2[] = null;

        z1 = new double[m][];
        index1 = new int[m][];
        
        // With both scalars zero the result is the empty matrix of the same shape, and neither
        // input is read.
        if ( alpha == 0.0 && beta == 0.0)
           return new com.telvovio.math.SparseMatrix(A.nRows, A.nColumns) ;

      else if( alpha == 0.0)
        {
            for (int i = 0; i < k; i++)
            {
                Row aRow = B.row[i] ;
                y = aRow.values;
                jndex = aRow.index;
                rowNonZeros = aRow.size; 
                z = new double[rowNonZeros] ;
                index2 = new int[rowNonZeros] ;
                for( int j = 0; j < rowNonZeros; j++)
                {
                   z[j] = beta*y[j];
                   index2[j] = jndex[j];
                }
                z1[i] = z;
                index1[i] = index2;
                y = null;
                jndex = null;
            }
            return new com.telvovio.math.SparseMatrix(k, l, index1, z1) ;
        }

    else if( beta == 0.0)
        {
            for (int i = 0; i < m; i++)
            {
                Row aRow = A.row[i] ;
                y = aRow.values;
                jndex = aRow.index;
                rowNonZeros = aRow.size; 
                z = new double[rowNonZeros] ;
                index2 = new int[rowNonZeros] ;
                for( int j = 0; j < rowNonZeros; j++)
                {
                   z[j] = alpha*y[j];
                   index2[j] = jndex[j];
                }
                z1[i] = z;
                index1[i] = index2;
                y = null;
                jndex = null;
            }
            return new com.telvovio.math.SparseMatrix(m, n, index1, z1) ;
        }
        
        else{
            // iwork maps a column to its slot in dwork/index, with -1 meaning the column has no
            // entry yet in the current row; dwork and index hold at most n entries per row.
            dwork = new double[n];
            iwork = new int[n];
            index = new int[n];
            // -1 flag used to indicate nonexistent row/column entries
            BLAS.set(n, -1, iwork, 0);


            for (int i = 0; i < m; i++) {
                // add row A[i,:] to work
                Row row = A.row[i];
                y = row.values;
                jndex = row.index;
                nColumns = 0;
                // A row holds no duplicate columns, so each of A's entries takes a fresh slot and
                // plain assignment is enough.
                for (int j = 0; j < row.size; j++) {
                    int j1 = jndex[j];
                    dwork[nColumns] = alpha * y[j];
                    index[nColumns] = jndex[j];
                    iwork[j1] = nColumns++;
                }
                y = null; jndex = null;

                row = B.row[i];
                y = row.values;
                jndex = row.index;
                // Columns already present from A are accumulated in place, while new ones are
                // appended; each slot is written by assignment before any +=, so values left from
                // earlier rows never leak in.
                for (int j = 0; j < row.size; j++) {
                    int position = iwork[jndex[j]];
                    if (position < 0) {
                        dwork[nColumns] = beta * y[j];
                        index[nColumns] = jndex[j];
                        iwork[jndex[j]] = nColumns++;
                    } else {
                        dwork[iwork[jndex[j]]] += beta * y[j];
                    }
                }
                y = null; jndex = null;
                // At this point, one row of the solution  has been computed. It
                // must be copied to the solution data structure.
                rowNonZeros = 0;
                // Only the columns touched in this row are reset to -1, so clearing costs the
                // row's length rather than n. Entries that cancel are dropped; for example, with
                // alpha = beta = 1, A row {2: 1.0} plus B row {2: -1.0, 5: 3.0} gives dwork [0.0,
                // 3.0] and the stored row {5: 3.0}.
                for (int ell = 0; ell < nColumns; ell++) {
                    if (dwork[ell] != 0.0)
                    {  nonZeros++; rowNonZeros++; }
                    iwork[index[ell]] = -1;
                }
                z = new double[rowNonZeros] ;
                index2 = new int[rowNonZeros] ;
                int count = 0;
                // The count bound stops the scan once all nonzeros have been copied.
                for (int ell = 0; ell < nColumns && count < rowNonZeros; ell++)
                {    if(dwork[ell] != 0.0)
                    {
                       index2[count] = index[ell];
                       z[count++] = dwork[ell];
                    }
                }
                z1[i] = z;
                index1[i] = index2;
                z = null; index2 = null;
            }

            return new com.telvovio.math.SparseMatrix(m, n, index1, z1) ;
        }
    }
    /**
     * Computes y = A*x where A is a sparse matrix and x is a vector.
     *
     * @param x vector
     *
     */
    public double[] multiply(double x[]) {
        if (x == null || x.length != nColumns) {
            Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.InconsistentMV",null);
        }
        double y[] = new double[nRows];
        for (int i = 0; i < nRows; i++)
        {
            Row theRow = row[i];
            for (int j = 0; j < theRow.size; j++)
                y[i] += theRow.values[j]*x[theRow.index[j]];
        }
        return y;
    }

    /**
     * Computes y = A*x where A is a sparse matrix and x is a vector.
     *
     * @param A sparse matrix
     *
     * @param x vector
     *
     */
    public static double[] multiply(com.telvovio.math.SparseMatrix A, double x[]) {
       return A.multiply(x);
    }

    /**
     * Computes y = x*A where A is a sparse matrix and x is a vector.
     *
     * @param x vector
     *
     * @param A sparse matrix
     *
     */
    public static double[] multiply(double x[], com.telvovio.math.SparseMatrix A) {
        int nRows = A.getNumberOfRows();
        int nColumns = A.getNumberOfColumns();
        if (x == null || x.length != nRows) {
            Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.InconsistentVM",null);
        }
        double y[] = new double[nColumns];
        // This computes the row vector x times A, so each entry scatters into the output at its
        // column index rather than gathering per row.
        for (int i = 0; i < nRows; i++)
        {
            Row theRow = A.row[i];
            for (int j = 0; j < theRow.size; j++)
                y[theRow.index[j]] += x[i]*theRow.values[j];
        }
        return y;
    }

    /**
     * Computes y = A*x where A is a symmetric sparse matrix with only the
     * lower triangular part of A used and x is a vector.
     *
     * @param A sparse matrix
     *
     * @param x vector
     *
     */
    public static double[] multiplySymmetric(com.telvovio.math.SparseMatrix A, double x[]) {
        if (x == null || x.length != A.nColumns) {
            Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.InconsistentMV",null);
        }
        double y[] = new double[A.nRows];
        for (int i = 0; i < A.nRows; i++)
        {
            Row theRow = A.row[i];
            for (int j = 0; j < theRow.size; j++)
            {
                int index = theRow.index[j];
                // Only the lower triangle, diagonal included, is read; entries above the diagonal
                // are ignored. Each strictly lower entry a[i][c] stands for both a[i][c] and
                // a[c][i], so it contributes to y[i] and y[c].
                if( i > index )
                {
                    y[i] += theRow.values[j]*x[index];
                    y[index] += theRow.values[j]*x[i];
                }
                else if( i == index)
                    y[i] += theRow.values[j]*x[index];
             }
        }
        return y;
    }


    /**
     * Computes C = A*B where A, B, and C are sparse matrices.
     *
     * @param A The first matrix in the product.
     *
     * @param B The second matrix in the product.
     *
     */
    public static com.telvovio.math.SparseMatrix multiply(com.telvovio.math.SparseMatrix A, com.telvovio.math.SparseMatrix B) {

        int m = A.nRows;
        int n = A.nColumns;
        int k = B.nRows;
        int l = B.nColumns;
        int nRows1 = m;
        int nColumns1 = l;
        int nColumns = 0;
        int nonZeros = 0;
        double x[] = null;
        int index[] = null;
        double y[] = null;
        int iwork[] = null;
        int jndex[] = null;
        double z[] = null;
        double z1[][] = null;
        int index1[][] = null;
        double y1[] = null;
        int index2[] = null;
        if (n != k) {
            Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.InconsistentMM",null);
        }

        // This is a row-by-row product: row i of the result is the sum, over A's entries a[i][j1],
        // of a[i][j1] times row j1 of B, accumulated in x.
        x = new double[nColumns1];
        z1 = new double[nRows1][];
        index1 = new int[nRows1][];
        iwork = new int[nColumns1];
        index = new int[nColumns1];
        // iwork contains information for each computed row of the result matrix
        // iwork[j] == -1    column j of the current result row has no entry yet.
        // iwork[j] != -1    iwork[j] is the position in x/index of that entry.
        BLAS.set(nColumns1, 0.0, x, 0);
        BLAS.set(nColumns1, -1, iwork, 0);

        for (int i = 0; i < nRows1; i++) {
            // add row A[i,:] to work vector
            Row row1 = A.row[i];
            y = row1.values;
            jndex = row1.index;
            nColumns = 0;

            for (int j = 0; j < row1.size; j++) {
                int j1 = jndex[j];
                // variable multiple = the multiplicative coefficent a[i][j1]
                double multiple = y[j];
                // this section updates the work vector with multiple times
                // each non-zero element of row j1 of B.
                y1 = B.row[j1].values;
                index2 =  B.row[j1].index;
                for (int j2 = 0; j2 < B.row[j1].size; j2++)
                {
                    int j3 = iwork[index2[j2]];
                    double a = multiple *y1[j2];
                    // The first contribution to a column is assigned rather than added, so x needs
                    // no clearing between rows even though it still holds the previous row's
                    // values.
                    if (j3 == -1) {
                        x[nColumns] = a ;
                        index[nColumns] = index2[j2];
                        iwork[index2[j2]] = nColumns++;
                    } else {
                        x[iwork[index2[j2]]] += a;
                    }
                }
            }
            y = null; jndex = null;
            // At this point, one row of the solution  has been computed. It
            // must be copied to the solution data structure.
            nonZeros = 0;
            // Resetting only the touched columns keeps iwork all -1 for the next row without an
            // O(l) fill.
            for (int ell = 0; ell < nColumns; ell++)
            {
                if (x[ell] != 0.0) nonZeros++;
                iwork[index[ell]] = -1;
            }
            z = new double[nonZeros] ;
            index2 = new int[nonZeros] ;
            int count = 0;
            for (int ell = 0; ell < nColumns && count < nonZeros; ell++)
            {
                if(x[ell] != 0.0)
                {
                    index2[count] = index[ell];
                    z[count++] = x[ell];
                }
            }
            z1[i] = z;
            index1[i] = index2;
            z = null; index2 = null;
        }

        return new com.telvovio.math.SparseMatrix(nRows1, nColumns1, index1, z1) ;
    }

     /**
     * Transpose of the sparse matrix.
     *
     */
    public com.telvovio.math.SparseMatrix transpose()
    {   com.telvovio.math.SparseMatrix tmp = new com.telvovio.math.SparseMatrix(nColumns,nRows);
        // Each entry (i, c) is written to (c, i) through set, which also adds it to the new
        // matrix's nonzero count.
        for( int i = 0; i < nRows; i++ )
           for( int j = 0; j < row[i].size; j++ )
             tmp.set( row[i].index[j], i, row[i].values[j] );
        return tmp;
    }

    /**
     * One norm value.
     *
     */
    public double oneNorm()
    {   if ( numberOfNonZeros == 0 )
           return 0.0;
        double columnSums[] = new double[nColumns];
        for( int i = 0; i < nRows; i++ )
        {   Row aRow = row[i];
            int rowLen = aRow.size;
            for( int j = 0; j < rowLen; j++ )
               columnSums[aRow.index[j]] += Math.abs(aRow.values[j]);
        }
        // Starting at 0.0 is correct because the sums of absolute values are never negative.
        double max = 0.0;
        for( int i = 0; i < nColumns; i++ )
            max = Math.max(max,columnSums[i]);
        return max;
    }

  /**
   * Infinity norm value.
   *
   */
    public double infinityNorm()
    { double max = 0.0;
      for( int i = 0; i < nRows; i++ )
      {   Row aRow = row[i];
          int rowLen = aRow.size;
          double rowSum = 0.0;
          for( int j = 0; j < rowLen; j++ )
              rowSum += Math.abs(aRow.values[j]);
          max = Math.max(max,rowSum);
      }
      return max;
    }

   /**
     * Frobenius Norm value.
     *
     */
    public double frobeniusNorm()
    {  double sum = 0.0;
       for( int i = 0; i < nRows; i++ )
       {  Row aRow = row[i];
          int rowLen = aRow.size;
          for( int j = 0; j < rowLen; j++ )
          {   double aValue = aRow.values[j];
              sum += aValue*aValue;
          }
       }
       return Math.sqrt(sum);
    }

  /**
     * Returns the equivalent dense matrix.
     *
     */
   public double[][] toDenseMatrix()
   {  double dense[][] = new double[nRows][nColumns];
      for( int i = 0; i < nRows; i++ )
      {  Row aRow = row[i];
         for( int j = 0; j < aRow.size; j++ )
         {  dense[i][aRow.index[j]] = aRow.values[j]; }
      }
      return dense;
   }


    /**
     * Returns a SparseMatrix.SparseArray representation of this sparse matrix.
     *
     */
    public SparseArray toSparseArray()
    {
        int indexB[][] = new int[nRows][];
        double valuesB[][] = new double[nRows][];
        for( int i = 0; i < nRows; i++ )
        {
            Row aRow = row[i];
            int rowLen = aRow.size;
            indexB[i] = new int[rowLen];
            valuesB[i] = new double[rowLen];
            System.arraycopy(aRow.index,0,indexB[i],0,rowLen);
            System.arraycopy(aRow.values,0,valuesB[i],0,rowLen);
            // Rows may be out of column order after set or plusEquals removals, so each copy is
            // sorted. The arrays are fresh, so sorting leaves this matrix unchanged.
            ascendingInsertionSort(indexB[i], valuesB[i], 0, rowLen-1);
         }
        SparseArray sprsArray = new SparseArray();
        sprsArray.numberOfRows = nRows;
        sprsArray.numberOfColumns = nColumns;
        sprsArray.numberOfNonZeros = numberOfNonZeros;
        sprsArray.index = indexB;
        sprsArray.values = valuesB;
        return sprsArray;
    }
    
    /**
     * Returns a SparseMatrix.SparseArray containing the lower triangular part
     * of this sparse matrix.
     *
    */
   public SparseArray getLowerTriangularMatrix()
   {
       int indexB[][] = new int[nRows][];
       double valuesB[][] = new double[nRows][];
       long numberOfNonZeros = 0;
       for( int i = 0; i < nRows; i++ )
       {
           Row aRow = row[i];
           int rowLen = aRow.size;
           int nz = 0;
           // A first pass counts the qualifying entries so the output arrays can be allocated at
           // their exact size. The diagonal is included, since i >= column.
           for( int j = 0; j < rowLen; j++ )
              if ( i >= aRow.index[j] ) nz++;
           indexB[i] = new int[nz];
           valuesB[i] = new double[nz];
           int count = 0;
           for( int j = 0; j < rowLen; j++ )
              if ( i >= aRow.index[j] )
              {
                   indexB[i][count] = aRow.index[j];
                   valuesB[i][count++] = aRow.values[j];
              }
           // For an empty row, count - 1 is -1, and the sort does nothing.
           ascendingInsertionSort(indexB[i], valuesB[i], 0, count-1);
           numberOfNonZeros += count;
       }
       SparseArray sprsArray = new SparseArray();
       sprsArray.numberOfRows = nRows;
       sprsArray.numberOfColumns = nColumns;
       sprsArray.numberOfNonZeros = numberOfNonZeros;
       sprsArray.index = indexB;
       sprsArray.values = valuesB;
       return sprsArray;
   }

   /**
    * Returns the matrix in compressed column form.
    */
   public SuperMatrixData toSuperMatrix()
   {  if ( numberOfNonZeros > Integer.MAX_VALUE )
         Messages.throwIllegalArgumentException("com.telvovio.math","SparseMatrix.TooManyNonZeros",
               new Object[]{new Long(numberOfNonZeros)});
      int nz = (int)numberOfNonZeros;
      double work[] = new double[nz];
      int jndex[] = new int[nz];
      int a_ptr[] = new int[nColumns+1];
      int next_jndex[] = new int[nColumns];
      // Column counts are stored one slot ahead and then turned into running sums, so a_ptr[c]
      // becomes the start of column c and a_ptr[nColumns] equals nz. For example, with 3 columns
      // and entries in columns 0, 2 and 2, the counts [0, 1, 0, 2] become [0, 1, 1, 3].
      for( int i=0; i<nRows; i++)
         for( int j = 0; j<row[i].size; j++ )
            a_ptr[row[i].index[j]+1]++;
      for( int i = 1; i<=nColumns; i++ )
         a_ptr[i] += a_ptr[i-1];
      // next_jndex counts how many entries of each column have been placed. Because rows are
      // visited in ascending order, the row indices within each column come out ascending.
      for( int i = 0; i<nRows; i++)
         for( int j = 0; j<row[i].size; j++ )
         {  final int theIndex = row[i].index[j];
            final int indexj = a_ptr[theIndex] + next_jndex[theIndex]++;
            jndex[indexj] = i;
            work[indexj] = row[i].values[j];
         }
      SuperMatrixData smData = new SuperMatrixData();
      smData.values = work;   // column oriented: the output value array.
      smData.rowIndex = jndex;    // column oriented: the corresponding row index.
      smData.columnIndex = a_ptr;   // column oriented: indices in work of the 1st column elements.
      smData.nz = nz;       // number of non-zero elements in the sparse matrix.
      return smData;
   }


   /**
    * Sorts index[p..r] ascending, moving value[p..r] along with it.
    *
    * @param index int[]
    * @param value double[]
    * @param p int
    * @param r int
    */
   private static void ascendingInsertionSort(int index[], double value[], int p, int r)
   {  for (int j = p+1; j<=r; j++)
      {  double value_j = value[j];
         int index_j = index[j];
         int i = j-1;
         while( i >= p && index[i] > index_j)
         {
            value[i+1] = value[i];
            index[i+1] = index[i--];
         }
         value[i+1] = value_j;
         index[i+1] = index_j;
      }
   }


/**
 * This is a plain holder whose fields are read and written directly. Row i's entries are index[i]
 * and values[i], which must have equal lengths.
 */
public static class SparseArray
{
    public int     numberOfRows;
    public int     numberOfColumns;
    public long   numberOfNonZeros;
    public int[][] index;
    public double[][] values;
}

/**
 * This holds compressed column form. Column c's entries occupy positions columnIndex[c] up to, but
 * not including, columnIndex[c+1] of values and rowIndex.
 */
static class SuperMatrixData
{
    public  double[] values;
    public int[] rowIndex;
    public int[] columnIndex;
    public int nz;

    public SuperMatrixData() {}
}
}
