/*
 * Stores a complex matrix as one sparse row per matrix row and provides entry access, scaled
 * addition, matrix–vector and matrix–matrix products, conjugate transpose, norms, and conversion
 * to dense, sorted row arrays and compressed-column form. Each inner Row holds parallel
 * column-index and value arrays, kept unsorted once edited, and every Row updates the enclosing
 * matrix's numberOfNonZeros when entries are added or removed. Operations that build new matrices
 * fill per-row index/value arrays and pass them to the four-argument constructor, which sorts each
 * row and rejects duplicate columns. Conversions that need ordered columns work on a sorted copy
 * from toSparseArray rather than on the rows themselves.
 */
package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;

public class ComplexSparseMatrix implements Serializable {
	
	private static final int check = Messages.check(1);

	private static final long serialVersionUID = 4129725520868670733L;
	private final int nRows;
	private final int nColumns;
	private final Row[] row;
	/**
	 * Running count of stored entries, updated by the Row constructors, set and plusEquals; it
	 * starts at zero, so the empty-matrix constructor leaves it at zero.
	 */
	private long numberOfNonZeros;

public ComplexSparseMatrix (int numberOfRows, int numberOfColumns) {
	if (numberOfRows <= 0)
		Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NoOfRowsNotPositive", (Object[]) null);
	if (numberOfColumns <= 0)
		Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NoOfColsNotPositive", (Object[]) null);
	this.nRows = numberOfRows;
	this.nColumns = numberOfColumns;
	this.row = new Row[numberOfRows];
	for (int r = 0; r < numberOfRows; r++)
		row[r] = new Row();
}

/**
 * Deep-copies the row index and value arrays (the Complex elements are shared), and each copied
 * Row adds its size to this matrix's count.
 */
public ComplexSparseMatrix (ComplexSparseMatrix input) {
	this.nRows = input.nRows;
	this.nColumns = input.nColumns;
	this.row = new Row[nRows];
	for (int r = 0; r < nRows; r++)
		row[r] = new Row(input.row[r]);
}

/**
 * Row r takes sparseArray.index[r] and values[r], so both outer arrays need at least numberOfRows
 * entries; each column is range-checked before the row is built.
 */
public ComplexSparseMatrix (SparseArray sparseArray) {
	this.nRows = sparseArray.numberOfRows;
	this.nColumns = sparseArray.numberOfColumns;
	this.row = new Row[nRows];
	for (int r = 0; r < nRows; r++) {
		int[] ind = sparseArray.index[r];
		for (int i = 0; i < ind.length; i++)
			check(r, ind[i]);
		row[r] = new Row(r, ind, sparseArray.values[r]);
	}
}

public ComplexSparseMatrix (int numberOfRows, int numberOfColumns, int[][] index, Complex[][] values) {
	if (numberOfRows <= 0)
		Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NoOfRowsNotPositive", (Object[]) null);
	if (numberOfColumns <= 0)
		Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NoOfColsNotPositive", (Object[]) null);
	this.nRows = numberOfRows;
	this.nColumns = numberOfColumns;
	this.row = new Row[nRows];
	for (int r = 0; r < numberOfRows; r++) {
		for (int i = 0; i < index[r].length; i++)
			check(r, index[r][i]);
		row[r] = new Row(r, index[r], values[r]);
	}
}

public int getNumberOfRows () { return nRows; }
public int getNumberOfColumns () { return nColumns; }
public long getNumberOfNonZeros () { return numberOfNonZeros; }

/**
 * Throws through Messages when i is outside [0, nRows) or j is outside [0, nColumns).
 */
private void check (int i, int j) {
	if (i < 0 || i >= nRows)
		Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.RowIndex", new Object[] {new Integer(i), new Integer(nRows)});
	if (j < 0 || j >= nColumns)
		Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.RowIndex", new Object[] {new Integer(j), new Integer(nColumns)});
}

public Complex get (int i, int j) {
	check(i,  j);
	return row[i].get(j);
}

/**
 * Setting an entry to the default Complex value removes it from the row rather than storing it.
 */
public void set (int i, int j, Complex val) {
	check(i,  j);
	row[i].set(j, val);
}

/**
 * Returns the new value of entry (i, j) after the addition; a sum equal to the default Complex
 * value removes the entry.
 */
public Complex plusEquals (int i, int j, Complex val) {
	check(i,  j);
	return row[i].plusEquals(j, val);
}

public void checkSquareMatrix () {
	if (nRows != nColumns)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare", (Object[]) null);
}

/**
 * Returns scalarA*A + scalarB*B as a new matrix; both must have the same shape. When one scalar
 * equals the default Complex value, only the other matrix is scaled, entry for entry, without
 * dropping results; otherwise each row is merged through a dense work row.
 */
public static ComplexSparseMatrix add (Complex scalarA, Complex scalarB, ComplexSparseMatrix A, ComplexSparseMatrix B) {
	if (A.getNumberOfRows() != B.getNumberOfRows() || A.getNumberOfColumns() != B.getNumberOfColumns()) 
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Size", (Object[]) null);		
	
	Complex zero = new Complex();
	int nRow = A.nRows;
	int nCol = A.nColumns;
	int indColNum;
	int nz = 0;
	int ncd, ncs, ind;
	Complex D;
	Complex[] Ax = null;
	int[] Ai = null;
	Complex[] Bx = null;
	Complex[] Cx = null;
	Complex[][] x = new Complex[nRow][];
	int[][] ix = new int[nRow][];
	int nRowB = B.nRows;
	int nColB = B.nColumns;
	// check scalars
	if (scalarA.equals(zero) && scalarB.equals(zero))
		return new ComplexSparseMatrix(A.nRows, A.nColumns);
	if (scalarA.equals(zero)) 
	{
		// C = scalarB * B
		for (int i = 0; i < nRowB; i++) 
		{
			Row rowB1 = B.row[i];
			Bx = rowB1.values;
			Ai = rowB1.index;
			ncs = rowB1.size;
			Complex[] xtmp1 = new Complex[ncs];
			int[] ixtmp1 = new int[ncs];
			for (int j = 0; j < ncs; j++) 
			{
				xtmp1[j] = Complex.multiply(scalarB, Bx[j]);
				ixtmp1[j] = Ai[j];
			}
			x[i] = xtmp1;
			ix[i] = ixtmp1;
			Bx = null;
			Ai = null;				
		}
		return new ComplexSparseMatrix(nRowB, nColB, ix, x);		
	}
	else if (scalarB.equals(zero))
	{
		// C = scalarA * A
		for (int i = 0; i < nRow; i++) 
		{
			Row rowA1 = A.row[i];
			Ax = rowA1.values;
			Ai = rowA1.index;
			ncs = rowA1.size;
			Complex[] xtmp1 = new Complex[ncs];
			int[] ixtmp1 = new int[ncs];
			for (int j = 0; j < ncs; j++) 
			{
				xtmp1[j] = Complex.multiply(scalarA, Ax[j]);
				ixtmp1[j] = Ai[j];
			}
			x[i] = xtmp1;
			ix[i] = ixtmp1;
			Ax = null;
			Ai = null;
		}
		return new ComplexSparseMatrix(nRow, nCol, ix, x);
	}
	else 
	{
		// xtmp is a nColumns dimensional work row
		Complex[] xtmp = new Complex[nCol];
		// Index maps a column number to its position in xtmp
		int Index[] = new int[nCol];
		int ixtmp[] = new int[nCol];
		ind = -1;
		//set the Index array to -1, because -1 is not a legal index!
		BLAS.set(nCol, ind, Index, 0);
		for (int i = 0; i < nRow; i++) 
		{
			Row rowA2 = A.row[i];
			Ax = rowA2.values;
			Ai = rowA2.index;
			ncs = rowA2.size;
			ncd = 0;
			for (int j = 0; j < ncs; j++) 
			{
				indColNum = Ai[j];
				D = Ax[j];
				xtmp[ncd] = Complex.multiply(scalarA, D);
				ixtmp[ncd] = Ai[j];
				Index[indColNum] = ncd;
				ncd = ncd + 1;
			}
			Row rowB2 = B.row[i];
			Bx = rowB2.values;
			Ai = rowB2.index;
			ncs = rowB2.size;
			for (int j = 0; j < ncs; j++) 
			{
				indColNum = Ai[j];
				D = Bx[j];
				// A negative Index means the column has not yet appeared in this row, so B's term
				// starts a new slot instead of adding into an existing one.
				if (Index[indColNum] < 0) 
				{
					//doesn't currently exist in the row, so assign it in
					xtmp[ncd] = Complex.multiply(scalarB, D);
					ixtmp[ncd] = indColNum;  //place in column number
					Index[indColNum] = ncd;
					ncd = ncd + 1;
				} 
				else 
				{
					D = Complex.multiply(scalarB, D);
					xtmp[Index[indColNum]] = Complex.add(xtmp[Index[indColNum]], D);
				}
			}           
			// Sums that cancel to zero are not counted. Only the Index slots used by this row are
			// reset, so each row costs time proportional to its entries rather than to nCol.
			nz = 0;
			for (int j = 0; j < ncd; j++) 
			{
				if (!xtmp[j].equals(zero))
					nz++;                            // regular nonzero j  
				Index[ixtmp[j]] = ind;               // reset Index for next row
			}
			Cx = new Complex[nz];
			Ai = new int[nz];
			int k = 0;
			for (int j = 0; j < ncd; j++) 
			{
				if (!xtmp[j].equals(zero))           // skip zero entries
				{
					Ai[k] = ixtmp[j];                // regular nonzero
					Cx[k] = xtmp[j];                 // copy to Value
					k++;
				}
				if (k == nz) break;
			}
			x[i] = Cx;
			ix[i] = Ai;
		}
		return new ComplexSparseMatrix(nRow, nCol, ix, x);
	}
}

/**
 * Computes b = A·x as a dot product of each sparse row with x; x must have exactly nColumns
 * entries.
 */
public Complex[] multiply (Complex[] x) {
	if (x == null || x.length != nColumns)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMV", (Object[]) null);
	Complex[] b = new Complex[nRows];
	for (int i = 0; i < nRows; i++) {
		b[i] = new Complex();
		Row ri = row[i];
		for (int k = 0; k < ri.size; k++)
			b[i] = Complex.add(b[i], Complex.multiply(ri.values[k], x[ri.index[k]]));
	}
	return b;
}

public static Complex[] multiply (ComplexSparseMatrix A, Complex[] x) {
	return A.multiply(x);
}

/**
 * Computes b = xᵀ·A without conjugation: each stored entry (i, j) adds x[i] times the entry to
 * b[j]; x must have exactly nRows entries.
 */
public static Complex[] multiply (Complex[] x, ComplexSparseMatrix A) {
	int m = A.getNumberOfRows();
	int n = A.getNumberOfColumns();
	if (x == null || x.length != m)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentVM", (Object[]) null);
	Complex[] b = new Complex[n];
	for (int i = 0; i < n; i++) {
		b[i] = new Complex();
	}
	for (int i = 0; i < m; i++) {
		Row ri = A.row[i];
		for (int k = 0; k < ri.size; k++)
			b[ri.index[k]] = Complex.add(b[ri.index[k]], Complex.multiply(x[i], ri.values[k]));
	}
	return b;
}

/**
 * Treats the stored entries as one triangle of a Hermitian matrix. Each entry (i, j) adds a·x[j]
 * to b[i], and when j ≠ i it also adds conj(a)·x[i] to b[j]. Because b has nRows slots but is
 * indexed by column, the matrix must be square; if both triangles are stored, off-diagonal terms
 * are counted twice.
 */
public static Complex[] multiplyHermitian (ComplexSparseMatrix A, Complex[] x)
  { int m = A.nRows;
  	int n = A.nColumns;
  	if (x == null || x.length != A.nColumns)
  		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMV", (Object[]) null);
  	Complex[] b = new Complex[m];
  	Complex zeroes[] = null;
  	Complex zero = new Complex();
  	SparseArray SA = A.toSparseArray();
  	zeroes = null;
  	for (int i = 0; i < m; i++) 
  	{
  			b[i] = zero;
  	}
  	for (int i = 0; i < m; i++) 
  	{
  		Complex[] Ax = SA.values[i];
  		int [] Ai = SA.index[i];
  		if (Ax != null) 
  		{
  			for (int j = 0, length = Ax.length; j < length; j++) {
  				b[i] = Complex.add(b[i],   Complex.multiply(Ax[j], x[Ai[j]]));
  				// off-diagonal entries also act through their conjugate mirror
  				if (i != Ai[j])
  					b[Ai[j]] = Complex.add(b[Ai[j]], Complex.multiply(Complex.conjugate(Ax[j]), x[i]));
  			}
  		}
  	}
  	return b;

 }//end multiplyHermitian

/**
 * Computes C = A·B row by row. For each stored A(i, col), row col of B is scaled and scattered
 * into the work row xtmp, with Index mapping a column to its slot. Example: A row i holds columns
 * 0 and 1, and both B rows 0 and 1 hold column 3. The first term opens slot 0 for column 3, and
 * the second term is added into that slot.
 */
public static ComplexSparseMatrix multiply (ComplexSparseMatrix A, ComplexSparseMatrix B) {
	Complex D;
	Complex zero = new Complex(0.0);
	int nz = 0;
	Complex[] xtmp;
	int[] Index;
	int ixtmp[];
	int ind = -1;
	int indColNum;
	int m = A.nRows;
	int n = A.nColumns;
	int p = B.nRows;
	int q = B.nColumns;
	int r = m;
	int t = q;                                  // r x t is dim of result
	// The inner dimensions must match; the result is A.nRows × B.nColumns.
	if (n != p) 
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMM", (Object[]) null);
	// xtmp is a q-dimensional work row
	xtmp = new Complex[q];
	Complex[][] x = new Complex[m][];
	int[][] ix = new int[m][];
	// Index is a q dimensional array
	Index = new int[q];
	ixtmp = new int[q];
	//set the Index array to -1, because -1 is not a legal index!
	for(int i=0; i<q; i++)
	{
		xtmp[i] = zero;
		Index[i] = ind;
	}

	// perform multiplication on every "row" of C
	for (int i = 0; i < m; i++) 
	{
		// nz stores number of nonzeros in this row of C
		// perform multiply-add on all nonzeroes in row i of A (columns)
		Row rowA3 = A.row[i];
		Complex[] vectorData = rowA3.values;
		int[] vectorIndex = rowA3.index;
		nz = 0;
		for (int j = 0, length = rowA3.size; j < length; j++) 
		{
			int col = vectorIndex[j];
			Complex value = vectorData[j];
			Row rowB3 = B.row[col];
			// multiply and add this nonzero of A with the matching row of B
			Complex[] vectorDataB = rowB3.values;
			int[] vectorIndexB = rowB3.index;
			for (int k = 0, lengthB = rowB3.size; k < lengthB; k++) 
			{
				indColNum = vectorIndexB[k];
				D = vectorDataB[k];
				// The -1 sentinel marks a column of C not yet touched in row i; it is restored by
				// the reset loop below before the next row starts.
				if (Index[indColNum] == -1) 
				{
					// doesn't currently exist in the row, so assign it in
					xtmp[nz] = Complex.multiply(value, D);
					ixtmp[nz] = indColNum;  //place in column number
					Index[indColNum] = nz;              //update Index to hold sum
					nz++;                                   //increment count of nonzeroes in row i
				} 
				else 
				{
					// C(i, indColNum) += A.get(i, col) * B.get(col, indColNum);
					Complex productOfAB = Complex.multiply(value, D);
					xtmp[Index[indColNum]] = Complex.add(productOfAB, xtmp[Index[indColNum]]);
				}
			}
		}
		// count number of nonzeros to include guard against machine zeroes
		int nzRow = 0;
		// Resets every Index slot opened in this row and counts only the sums that did not cancel
		// to zero.
		for (int j = 0; j < nz; j++) 
		{
			indColNum = ixtmp[j];                //column of x
			Index[indColNum] = ind;              // reset Index for next row
			if (xtmp[j].equals(zero)) continue;  // skip zero entries
			nzRow++;                             // regular nonzero j
		}
		// now store this row in sparse format into C
		Complex[] Cx = new Complex[nzRow];
		int[] Ai = new int[nzRow];
		int k = 0;
		for (int j = 0; j < nz; j++) 
		{
			if (!xtmp[j].equals(zero))           // skip zero entries
			{
				Ai[k] = ixtmp[j];                // regular nonzero
				Cx[k] = xtmp[j];                 // copy to Value
				k++;
			}
			// Stops once all nonzero sums have been copied, since any slots left hold only zeros.
			if (k == nzRow) break;
		}
		x[i] = Cx;
		ix[i] = Ai;
	}   // next row of A
	return new ComplexSparseMatrix(r, t, ix, x);
}

/**
 * Builds the n × m conjugate transpose in two passes over a sorted copy: the first counts entries
 * per column to size each output row, and the second fills them using col_num as a per-column
 * cursor. Rows are visited in ascending order, so each output row receives ascending column
 * indices.
 */
public ComplexSparseMatrix conjugateTranspose () {
	int m = nRows;
	int n = nColumns;
	SparseArray SA = toSparseArray();        // ensure ordering of cols for each row
	long nnz = SA.numberOfNonZeros;
	int[] col_num = new int[n];          // workspace 
	int[][] a = new int[n][];            // --> Cols
	int[] Ai = null;
	Complex[][] x = new Complex[n][];    // transposed values
	Complex[] Ax = null;

	BLAS.set(n, 0, col_num, 0);              // set no of entries per column
	// count number of nonzeros in each column
	for (int i = 0; i < m; i++) 
	{
		Ax = SA.values[i];
		Ai = SA.index[i];
		if (Ax != null) 
		{
			for (int j = 0, length = Ax.length; j < length; j++) 
				col_num[Ai[j]] = col_num[Ai[j]] + 1;
		}
	}
	// allocate space
	for(int j = 0; j < n; j++)
	{
		if(col_num[j] > 0) 
		{
			x[j] = new  Complex[col_num[j]];
			a[j] = new int[col_num[j]];
		}
		else
		{
			x[j] = new Complex[0];
			a[j] = new int[0];
		}
	}
	// The counts are reset here so that col_num can serve as the per-column cursor in the fill
	// pass.
	BLAS.set(n, 0, col_num, 0);              // reset count for reuse
	// copy data into Col and set values
	for (int i = 0; i < m; i++) 
	{
		Ax = SA.values[i];
		Ai = SA.index[i];
		if (Ax != null) 
		{
			for (int j = 0, length = Ax.length; j < length; j++) 
			{
				x[Ai[j]][col_num[Ai[j]]] = Complex.conjugate(Ax[j]);     // copy A(i, j) to Col
				a[Ai[j]][col_num[Ai[j]]] = i;
				col_num[Ai[j]] = col_num[Ai[j]] + 1;

			}
		}
	}
	Ax = null;
	SA = null;
	col_num = null;
	return new ComplexSparseMatrix(n, m, a, x);
}

/**
 * Returns the largest column sum of entry magnitudes, accumulated in one pass over all rows.
 */
public double oneNorm () {
	if (numberOfNonZeros == 0) return 0.0;
	double[] tempColumnSums = new double[nColumns];
	for (int i = 0; i < nRows; i++) {
		Row ri = row[i];
		int dim = ri.size;
		for (int k = 0; k < dim; k++)
			tempColumnSums[ri.index[k]] += Complex.abs(ri.values[k]);
	}
	double norm = 0.0;
	for (int j = 0; j < nColumns; j++) {
		norm = Math.max(norm, tempColumnSums[j]);
	}
	return norm;
}

/**
 * Returns the largest row sum of entry magnitudes; it returns 0.0 for an empty matrix.
 */
public double infinityNorm () {
	double norm = 0.0;
	for (int i = 0; i < nRows; i++) {
		Row ri = row[i];
		int dim = ri.size;
		double rowSum = 0.0;
		for (int k = 0; k < dim; k++)
			rowSum += Complex.abs(ri.values[k]);
		norm = Math.max(norm, rowSum);
	}
	return norm;
}

/**
 * Returns the square root of the sum of squared real and imaginary parts over all stored entries.
 */
public double frobeniusNorm () {
	double norm2 = 0.0;
	for (int i = 0; i < nRows; i++) {
		Row ri = row[i];
		int dim = ri.size;
		for (int k = 0; k < dim; k++) {
			Complex x = ri.values[k];
			double realValue = x.real();
			double imagValue = x.imag();
			norm2 += realValue*realValue + imagValue*imagValue;
		}
	}
	return Math.sqrt(norm2);
}

/**
 * Stored Complex references are placed directly into the result, and every empty cell shares one
 * default Complex instance.
 */
public Complex[][] toDenseMatrix () {
	Complex[][] denseMatrix = new Complex[nRows][nColumns];
	for (int i = 0; i < nRows; i++) {
		Row ri = row[i];
		for (int k = 0; k < ri.size; k++)
			denseMatrix[i][ri.index[k]] = ri.values[k];
	}
	Complex zero = new Complex();
	for (int i = 0; i < nRows; i++) {
		for (int j = 0; j < nColumns; j++) {
			if (denseMatrix[i][j] == null) denseMatrix[i][j] = zero;
		}
	}
	return denseMatrix;
}

/**
 * Copies each row's index and value references into exact-length arrays and sorts them by column,
 * leaving the matrix's own rows unchanged.
 */
public SparseArray toSparseArray () {
	int[][] index = new int[nRows][];
	Complex[][] values = new Complex[nRows][];
	for (int i = 0; i < nRows; i++) {
		Row ri = row[i];
		int dim = ri.size;
		index[i] = new int[dim];
		values[i] = new Complex[dim];
		System.arraycopy(ri.index, 0, index[i], 0, dim);
		System.arraycopy(ri.values, 0, values[i], 0, dim);
		ascendingInsertionSort(index[i], values[i], 0, dim-1);
	}
	SparseArray sparseArray = new SparseArray();
	sparseArray.numberOfRows = nRows;
	sparseArray.numberOfColumns = nColumns;
	sparseArray.numberOfNonZeros = numberOfNonZeros;
	sparseArray.index = index;
	sparseArray.values = values;
	return sparseArray;
}
	/**
	 * Keeps the entries with column ≤ row, diagonal included, in new arrays sorted by column, and
	 * counts them separately from the matrix total.
	 */
	public SparseArray getLowerTriangularMatrix () {  
	// extracts the lower triangular matrix
	long nnzLower = 0;
	int nnzLoc; 
	int[][] indexLowTriMat = new int[nRows][];
	Complex[][] valuesLowTriMat = new Complex[nRows][];
		for (int i = 0; i < nRows; i++) {
			Row ri = row[i];
			int dim = ri.size;
			nnzLoc = 0;
			for (int j = 0; j < dim; j++) {
				if (i >= ri.index[j]) {
					nnzLoc = nnzLoc + 1;
				}
			}
			// allocate memory
			indexLowTriMat[i] = new int[nnzLoc];
			valuesLowTriMat[i] = new Complex[nnzLoc];
			// populate
			nnzLoc = 0;
			for (int j = 0; j < dim; j++) {
					if (i >= ri.index[j]) {
						indexLowTriMat[i][nnzLoc] = ri.index[j];
						valuesLowTriMat[i][nnzLoc] = ri.values[j];
						nnzLoc  = nnzLoc + 1;
                   } // end if  
            } // end for
			ascendingInsertionSort(indexLowTriMat[i], valuesLowTriMat[i], 0, nnzLoc-1);
			nnzLower = nnzLower + nnzLoc;
        }  // end for
		SparseArray sparseArray = new SparseArray();
		sparseArray.numberOfRows = nRows;
		sparseArray.numberOfColumns = nColumns;
		sparseArray.numberOfNonZeros = nnzLower;
		sparseArray.index = indexLowTriMat;
		sparseArray.values = valuesLowTriMat;
		return sparseArray;
} // end getLowerTriMat

/**
 * Builds compressed-column arrays: c[j] is where column j starts in r and v, and c[nColumns]
 * equals the entry count. The count is cast to int only after it is checked against
 * Integer.MAX_VALUE.
 */
public ComplexSuperMatrixData toComplexSuperMatrix () {
	if (numberOfNonZeros > Integer.MAX_VALUE)
		Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.TooManyNonZeros", new Object[] {new Long(numberOfNonZeros)});
	
	int nz = (int) numberOfNonZeros; 
	Complex[] v = new Complex[nz];
	int[] r = new int[nz];
	int[] c = new int[nColumns+1];
	
	// count entries per column
	int[] num = new int[nColumns];
	// Counts are stored one slot ahead so that the prefix sum below turns them into start offsets.
	// Example: column counts 2, 0, 1 give c = {0, 2, 2, 3}.
	for (int i = 0; i < nRows; i++) {
		Row ri = this.row[i];
		for (int k = 0; k < ri.size; k++)
			c[ri.index[k]+1] += 1;
	}
	c[0] = 0;
	for (int j = 1; j <= nColumns; j++) {
		c[j] += c[j-1];
	}
	// num[j] tracks how many entries of column j have been placed; rows are visited in order, so
	// row indices within each column ascend.
	for (int i = 0; i < nRows; i++) {
		Row ri = this.row[i];
		for (int k = 0; k < ri.size; k++) {
			int j = ri.index[k];
			int pos = c[j] + num[j]++;
			r[pos] = i;
			v[pos] = ri.values[k];
		}
	}

	ComplexSuperMatrixData b = new ComplexSuperMatrixData();
	b.values = v;
	b.rowIndex = r;
	b.columnIndex = c;
	b.nz = nz;
	return b;
}

/**
 * Stable insertion sort on v over the inclusive range [first, last], moving x in step; a range
 * with last < first leaves both arrays unchanged.
 */
private static void ascendingInsertionSort (int v[], Complex x[], int first, int last) {
	for (int i = first+1; i <= last; i++) {
		Complex xi = x[i];
		int j = v[i];
		int k = i-1;
		while (k >= first && v[k] > j) {
			x[k+1] = x[k];
			v[k+1] = v[k];
			k--;
		}
		x[k+1] = xi;
		v[k+1] = j;
	}
}

/**
 * Holds one matrix row in parallel arrays where only the first size slots are in use. Because Row
 * is an inner class, its changes to numberOfNonZeros update the enclosing matrix.
 */
private class Row implements Serializable {
	private int size;
	private int index[];
	private Complex values[];
	/**
	 * Returned by get for absent columns, so every caller receives this same instance.
	 */
	public Complex zero = new Complex();

	public Row () {
		index = new int[9];
		values = new Complex[9];
	}

	/**
	 * Keeps the source's capacity but copies only its first size slots.
	 */
	public Row (Row r) {
		this.size = r.size;
		int t = r.index.length;
		index = new int[t];
		values = new Complex[t];
		System.arraycopy(r.index, 0, index, 0, this.size);
		System.arraycopy(r.values, 0, values, 0, this.size);
		numberOfNonZeros += this.size;
	}

	/**
	 * Leaves five spare slots, sorts by column, and then rejects any column that appears twice,
	 * reporting the row and the repeated column.
	 */
	public Row (int row, int columnIndex[], Complex rowValues[]) {
		this.size = columnIndex.length;  
		int dim = size + 5;
		index = new int[dim];
		values = new Complex[dim];
		System.arraycopy(columnIndex, 0, index, 0, size);
		System.arraycopy(rowValues, 0, values, 0, size);
		numberOfNonZeros += size;
		ascendingInsertionSort(index, values, 0, size-1);
		for (int i = 1; i < size; i++)
			if (index[i-1] == index[i])
				Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.BadNonzero", new Object[] {new Integer(row), new Integer(index[i])});
	}
				
	public Complex get (int column) {
		for (int k = 0; k < size; k++)
			if (index[k] == column)
				return values[k];
		return zero;
	}

	/**
	 * Finds the column by linear search. A zero value removes the entry by moving the last slot
	 * into its place, which is why rows lose their order after edits; a new nonzero is appended,
	 * growing the arrays when full.
	 */
	public void set (int column, Complex value) {
		Complex cmplTmp = new Complex();
		for (int k = 0; k < size; k++)
			if (index[k] == column) {
				if (!value.equals(cmplTmp))
					values[k] = value;
				else if (k == size - 1) {
					numberOfNonZeros--; 
					size--;
				} 
				else {
					values[k] = values[size-1];
					index[k] = index[size-1];
					numberOfNonZeros--; 
					size--;
				}
				return;
			}
		if (value.equals(cmplTmp))
			return;
		if (size == index.length)
			// resize
			resize();
		index[size] = column;
		values[size] = value;
		numberOfNonZeros++;
		size++;
	}

	/**
	 * Follows the same removal and append rules as set, but adds to the existing value; it returns
	 * the new value, or the given value when the column was absent.
	 */
	public Complex plusEquals (int column, Complex value) {
		Complex zeroValue = new Complex();
		for (int k = 0; k < size; k++)
			if (index[k] == column) {
				Complex newValue = Complex.add(values[k], value);
				if (!newValue.equals(zeroValue))
					values[k] = newValue;
				else if (k == size - 1) {
					numberOfNonZeros--; 
					size--;
				} 
				else {
					values[k] = values[size-1];
					index[k] = index[size-1];
					numberOfNonZeros--; 
					size--;
				}
				return newValue;
			}
		if (value.equals(zeroValue))
			return value;
		if (size == index.length)
			resize();
		index[size] = column;
		numberOfNonZeros++;
		values[size] = value;
		size++;
		return value;
	}

	/**
	 * Doubles the capacity while keeping the first size slots.
	 */
	public void resize () {
		int[] tempVectorIndex = new int[2 * size];
		Complex[] tempVector = new Complex[2 * size];
		System.arraycopy(index, 0, tempVectorIndex, 0, size);
		System.arraycopy(values, 0, tempVector, 0, size);
		index = tempVectorIndex;
		values = tempVector;
	}
}

/**
 * Row-wise arrays: index[r] and values[r] run in parallel for row r, and the matrix methods return
 * them sorted by column.
 */
public static class SparseArray implements Serializable {
	private static final long serialVersionUID = 359354659983249941L;
	public int numberOfRows;
	public int numberOfColumns;
	public long numberOfNonZeros;
	public int[][] index;
	public Complex[][] values;
}

/**
 * Compressed-column data: values and rowIndex have nz entries, and columnIndex holds column start
 * offsets with one extra final slot.
 */
static class ComplexSuperMatrixData {
	public int[] rowIndex;
	public int[] columnIndex;
	public Complex[] values;
	public int nz;
	
public ComplexSuperMatrixData () {}

}
}
