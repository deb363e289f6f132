package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Defines a sparse, square, Hermitian, positive definite lower triangular matrix of <code>Complex</code> numbers using 
 * Cholesky storage.
 * <code>value[i][j]</code> is the <b>j</b> nonzero element in row 
 * <b>i</b> and <code>index[i][j]</code> is the column number of this element.
 * <p>
 * <b>									   Method Overview </b><br>
 * <table summary="Constructors" border="1">
 * <tr>
 * 		<td colspan="2"><b>Constructors</b></td>
 * </tr>
 * <tr>
 * 		<td><code>ComplexSparseCholeskyMatrix(Complex[][] val, int[][] ind, int n, int p, int nz)</code></td>
 * </tr>
 * <tr> 
 * 		<td><code>ComplexSparseCholeskyMatrix(Complex[] val, int[] rowind, int[] colind)</code></td>
 * </tr>
 * <tr>
 * 		<td colspan="2"><b>Static Methods</b></td>
 * </tr><tr>
 * 		<td><code>ComplexSparseCholeskyMatrix multiply(ComplexSparseCholeskyMatrix M1, ComplexSparseCholeskyMatrix M2)</code></td>
 * </tr> <tr>
 * 		<td><code>Complex[] multiply(ComplexSparseCholeskyMatrix M, Complex[] x)</code></td>
 * </tr>
 * <tr>	
 * 		<td><code>Complex[] multiply(Complex[] x, ComplexSparseCholeskyMatrix M)</code></td>
 * </tr>
 * <tr>
 * 		<td><code>Complex[] multiplyHermitian(ComplexSparseCholeskyMatrix M, Complex[] x)
</code></td>
 * </tr>
 * <tr>
 * 		<td><code>ComplexSparseCholeskyMatrix add(Complex alpha, Complex beta, ComplexSparseCholeskyMatrix M1, ComplexSparseCholeskyMatrix M2)</code></td>
 * </tr> <tr>
 * 		<td><code>ComplexSparseCholeskyMatrix conjugateTranspose</code></td>
 * </tr>
 * <tr>
 * 		<td><code>ComplexSparseCholeskyMatrix transpose</code></td>
 * </tr> <tr>
 * 		<td><code>double frobeniusNorm</code></td>
 * </tr>
 * <tr>
 * 		<td><code>double infinityNorm</code></td>
 * </tr> <tr>
 * 		<td><code>double oneNorm</code></td>
 * </tr>
 * <tr>
 * 		<td><code>int getNumberOfNonzeros()</code><br> Returns the number of nonzero values in this matrix</td>
 * </tr> <tr>
 * 		<td><code>int getNumberOfRows()</code>
 * <br> Returns the number of rows in the matrix</td>
 * </tr> <tr>
 * 		<td><code>int getNumberOfColumns()</code><br> Returns the number of columns in the matrix</td>
 * </tr> <tr>
 * 		<td><code>Complex getValue(int i, int j)</code></td>
 * </tr> <tr>
 * 		<td><code>int getIndex(int i, int j)</code></td>
 * </tr> <tr>
 * 		<td><code>Complex[] getRowOfValues(int i)</code></td>
 * </tr> <tr>
 * 		<td><code>int[] getIndexRow(int i)</code></td>
 * </tr> <tr>
 * 		<td><code>Complex[][] getValueArray()</code></td>
 * </tr> <tr>
 * 		<td><code>int[][] getIndexArray()</code></td>
 * </tr> <tr>
 * 		<td><code>checkMatrix()</code></td>
 * </tr> <tr>
 * 		<td><code>checkSquareMatrix()</code></td>
 * </tr> <tr>
 * 		<td><code>checkLowerTriangularMatrix()</code></td>
 * </tr>
 * </table>
 * <p>
 * <b>IMSL Usage Notes</b>
 * <ol type="disc">
 * <li>No length checks are made on any of the actual parameters. It is the user's
 * responsibility to insure that all array lengths conform. No range checks
 * are made on column index values when matrices are multiplied.
 * <li>Minimal checking is done after the matrix is constructed. To do more
 * error checking (eg. range checking of indices), use the methods 
 * <code>getIndexArray</code> and <code>getValueArray</code> to get handles
 * to the internal index and value arrays. This will make error checking 
 * easier, but if any of the values have been tampered with the mathematical
 * operations can still fail.
 * </ol>
 */

public class ComplexSparseCholeskyMatrix implements Serializable {
	private static final int check = Messages.check(01);

	private static final long serialVersionUID = -7765045811939360596L;

	private static final Complex ZERO = new Complex(0.0);

	// Store matrix values and column indices.
	private Complex[][] values; // matrix values
	/**
	 * index[i][j] is the zero-based column of values[i][j]. A null row means no entries, and both
	 * arrays must have the same shape.
	 */
	private int[][] index; // index
	private int nRows, nCols; // dimensions of the matrix
	/**
	 * Caller-supplied in the first constructor and not recounted from the arrays.
	 */
	private int nNonzeros; // number of nonzeros

	/**
	 * Constructor
	 * Creates a sparse complex matrix object.
	 *
	 * @param val <code>Complex[][]</code>, input, Array containing the nonzero matrix elements in each row. <code>val[i][j]</code> is the <b>j</b> element in row <b>i</b>. The j-th element in row i is A<sub>i,ind[i][j]</sub>
	 *@param ind <code>int[][]</code>, input, Array where <code>ind[i][j]</code>is the column number of the element in <code>val[i][j]</code>.
	 *@param n <code>int</code>, input, Number of rows in the matrix.
	 *@param p <code>int</code>, input, Number of columns in the matrix.
	 *@param nz<code>int</code>, input, Number of nonzero elements in the matrix.
	 *
	 */
	public ComplexSparseCholeskyMatrix(Complex[][] val, int[][] ind, int n, int p, int nz) {
		// The arrays are kept by reference, not copied.
		values = val;
		index = ind;
		nRows = n;
		nCols = p;
		nNonzeros = nz;

		if (nRows <= 0)
			Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NoOfRowsNotPositive", null);

		if (nCols <= 0)
			Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NoOfColsNotPositive", null);

		// nz is not compared with the number of entries actually stored. The norms trust it to
		// return 0 early.
		if (nNonzeros < 0)
			Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NoOfNonzerosNegative", null);

	}

	/**
	 * Constructor
	 * Creates a sparse complex matrix object.

	 * @param val <code>Complex[]</code>, input, The nonzero matrix elements of a 2-D matrix. 
	 * @param rowind <code>int[]</code>, input, The i-th element of <code>rowind</code> gives the row number of 
	 *	the element in <code>val[i]</code>. 
	 * @param colind <code>int[]</code>, input, The i-th element of <code>colind</code> gives the column number of 
	 *	the element in <code>val[i]</code>. 
	 */
	public ComplexSparseCholeskyMatrix(Complex[] val, int[] rowind, int[] colind) {
		// Make 2D storage.
		int rowMax = 0, colMax = 0;
		int num_non_zero = 0;

		int[] parsed_index = null;
		int[][] parsed_row = null;
		Complex[] parsed_val = null;
		Complex[][] parsed_value = null;

		// Indices are one-based. The size comes from the largest row and column index, so trailing
		// empty rows or columns cannot be expressed. rowind {1,3} with colind {2,1} gives a 3 x 2
		// matrix whose row 1 is null. rowind and colind must be at least as long as val, and every
		// index must be at least 1.
		for (int it = 0; it < rowind.length; it++) {
			rowMax = Math.max(rowind[it], rowMax);
			colMax = Math.max(colind[it], colMax);
		}
		// Duplicate (row, column) pairs are not merged. Each one is stored as its own entry and
		// counted in nNonzeros.
		num_non_zero = val.length;

		//set up the index and value arrays. row_nnz counts the nonzeros per row, row contains the
		//zero-based column indices, and value contains the values.
		int[] row_nnz = new int[rowMax];
		BLAS.set(rowMax, 0, row_nnz, 0);
		int[][] row = new int[rowMax][];
		Complex[][] value = new Complex[rowMax][];

		for (int i = 0; i < num_non_zero; i++)
			row_nnz[rowind[i] - 1]++;

		for (int i = 0; i < rowMax; i++) {
			if (row_nnz[i] > 0) {
				row[i] = new int[row_nnz[i]];
				value[i] = new Complex[row_nnz[i]];
			} else {
				row[i] = null;
				value[i] = null;
			}
		}
		// The counts are reused as per-row write cursors, so entries keep their input order within
		// each row.
		BLAS.set(rowMax, 0, row_nnz, 0);

		for (int i = 0; i < num_non_zero; i++) {
			int ii = rowind[i] - 1;
			row[ii][row_nnz[ii]] = colind[i] - 1;
			value[ii][row_nnz[ii]++] = val[i];
		}
		// Data is organized.
		nRows = rowMax;
		// No dimension check is made here. Empty input gives 0 rows, which checkMatrix rejects.
		nCols = colMax;
		nNonzeros = num_non_zero;
		values = value;
		index = row;

	}

	/**
	 * Multiplies two sparse complex matrices together. Returns a <code>ComplexSparseCholeskyMatrix</code>
	 * where M = M1 * M2. The number of columns in M1 must equal the number of
	 * rows in M2. Entries of the product that are zero are not stored.
	 *
	 * @param M1  <code>ComplexSparseCholeskyMatrix</code>, input, m x p ComplexSparseCholeskyMatrix.
	 * @param M2  <code>ComplexSparseCholeskyMatrix</code>, input, p x q ComplexSparseCholeskyMatrix
	 * 
	 * @return <code>ComplexSparseCholeskyMatrix</code> that has <code>m</code> rows and <code>q</code>
	 * 				columns.
	 * @throws IllegalArgumentException when <code>M1</code> and <code>M2</code> cannot be multiplied 
	 * 		together.
	 */
	public static ComplexSparseCholeskyMatrix multiply(ComplexSparseCholeskyMatrix M1, ComplexSparseCholeskyMatrix M2) {
		int nzcount = 0;
		int count = 0;
		int k = 0;
		int n = M1.nRows;
		int p = M1.nCols;
		int p2 = M2.nRows;
		int q = M2.nCols;

		M1.checkMatrix();
		M2.checkMatrix();

		//check for consistency
		if (p != p2)
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMM", null);

		// Sparse accumulator sized q. expanded[c] holds the slot in abs_tmp for result column c,
		// or -1 if the column has no slot yet. count never exceeds q because each column gets at
		// most one slot.
		Complex[] abs_tmp = new Complex[q];
		Complex[][] abs_vtmp = new Complex[n][];
		int[][] abs_itmp = new int[n][];
		int[] expanded = new int[q];
		int[] ind_d = new int[q];
		//initialize the work row to zero and mark every column as not yet expanded
		for (int i = 0; i < q; i++) {
			abs_tmp[i] = ZERO;
			expanded[i] = -1;
		}

		for (int i = 0; i < n; i++) {

			Complex[] temp_values = M1.values[i]; //values in the ith row
			int[] temp_index = M1.index[i]; //column index of the ith row 
			count = 0;
			if (temp_values != null) {
				int temp_num_non_zero = temp_values.length;
				for (int j = 0; j < temp_num_non_zero; j++) {

					// This local shadows the field index; M2.index below is still the field of M2.
					int index = temp_index[j]; //column index we're looking at
					Complex value = temp_values[j]; // stash the value 

					//get matching row from second ComplexSparseCholeskyMatrix
					Complex[] test_values = M2.values[index];
					// M2's row is picked by M1's column index, so that index must be below
					// M2.nRows.
					int[] test_index = M2.index[index];
					if (test_index != null) {
						int test_num_non_zero = test_index.length;
						for (int l = 0; l < test_num_non_zero; l++) {

							int c_ind = test_index[l]; //column index

							//if there is no value expanded for the M2 column
							if (expanded[c_ind] == -1) {
								//put the element in
								abs_tmp[count] = Complex.multiply(value, test_values[l]);
								// Columns in a result row appear in the order they were first
								// produced, not sorted.
								ind_d[count] = c_ind;
								expanded[c_ind] = count++;

							} else {
								//otherwise, multiply the value from M1 by the test_values value, and add it to the already added abs_tmp value.
								Complex product = Complex.multiply(value, test_values[l]);
								abs_tmp[expanded[c_ind]] = Complex.add(product, abs_tmp[expanded[c_ind]]);
							}
						}
					}
				}

				//fill up the return ComplexSparseCholeskyMatrix from the abs_tmp and ind_d
				int i2 = 0;

				// The loop below counts the entries that survive. It also resets expanded only for
				// the columns this row touched, so a row costs time in proportion to its entries
				// rather than q, and the next row starts with every column at -1.
				int k2 = 0;

				//count the number of nonzeros
				for (int ii = 0; ii < count; ii++) {
					// Sums that come out exactly zero, such as 1*1 + 1*(-1), are dropped and not
					// counted in nzcount.
					if (Complex.abs(abs_tmp[ii]) != 0.0) {
						nzcount++;
						k2++;
					}
					//reinitialize
					expanded[ind_d[ii]] = -1;
				}
				//create the arrays
				Complex[] values2 = new Complex[k2];
				int[] index2 = new int[k2];
				//fill them up
				for (int ii = 0; ii < count; ii++) {
					if (Complex.abs(abs_tmp[ii]) != 0.0) {
						index2[k] = ind_d[ii];
						values2[k++] = abs_tmp[ii];
					}
					// Stops once all k2 surviving entries are written; the rest of abs_tmp holds
					// only zeros.
					if (k == k2)
						break;

				}
				//put them in the vector array
				k = 0;
				// The write cursors start from 0 for the next row.
				k2 = 0;

				// A non-null M1 row always yields an array, empty if every product cancels or the
				// matching M2 rows are null. A null M1 row stays null in the result.
				abs_vtmp[i] = values2;
				abs_itmp[i] = index2;
			}
		}

		return new ComplexSparseCholeskyMatrix(abs_vtmp, abs_itmp, n, q, nzcount);

	}

	/**
	 * Multiplies a sparse complex matrix given in ComplexSparseCholeskyMatrix by a vector. Returns d
	 * where d = C*v. The length of v must equal the number of columns of C.
	 *
	 * @param C <code>ComplexSparseCholeskyMatrix</code>, input, m x p ComplexSparseCholeskyMatrix.
	 * @param v <code>Complex[]</code>, input, vector of length <code>p</code>.
	 * @return vector <code>d = C*v</code> of type <code>Complex[]</code>, and length 
	 * 		<code>m</code>.
	 * @throws IllegalArgumentException when <code>C</code> and <code>v</code> cannot be multiplied 
	 * 		together.
	 */
	public static Complex[] multiply(ComplexSparseCholeskyMatrix C, Complex[] v) {
		int p = C.nRows;
		int n = C.nCols;
		C.checkMatrix();

		//check for consistency
		if ((v == null) || (v.length != n)) {
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMV", null);
		}

		Complex[] d = new Complex[p];

		Complex[] temp_values = null;
		int[] temp_index = null;
		Complex value = null;
		// Rows with no entries return the shared ZERO instance itself.
		for (int i = 0; i < p; i++)
			d[i] = ZERO;
		for (int i = 0; i < p; i++) {
			temp_values = C.values[i];
			temp_index = C.index[i];
			if (temp_values != null) {
				int num_non_zero = temp_values.length;
				for (int j = 0; j < num_non_zero; j++) {
					// Column indices are not range-checked here. An index of n or more throws
					// ArrayIndexOutOfBoundsException.
					value = Complex.multiply(temp_values[j], v[temp_index[j]]); //column indices are zero based
					d[i] = Complex.add(d[i], value);
				}
			}
		}
		return d;
	}

	/**
	 * Multiplies a vector by a sparse complex matrix given in ComplexSparseCholeskyMatrix. Returns d
	 * where d = v*C. The length of v must equal the number of rows of C.
	 *
	 * @param v <code>Complex[]</code>, input, vector of length <code>n = C.nRows</code>.
	 * @param C <code>ComplexSparseCholeskyMatrix</code>, input, n x p ComplexSparseCholeskyMatrix.
	 * @return vector <code>d = v*C</code> of type <code>Complex[]</code>, and length 
	 * 		<code>p</code>.
	 * @throws IllegalArgumentException when <code>C</code> and <code>v</code> cannot be multiplied 
	 * 		together.
	 */
	public static Complex[] multiply(Complex[] v, ComplexSparseCholeskyMatrix C) {
		int p = C.nCols;
		int n = C.nRows;
		C.checkMatrix();

		//check for consistency
		if ((v == null) || (v.length != n))
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentVM", null);

		Complex[] d = new Complex[p];

		Complex[] temp_values = null;
		int[] temp_index = null;
		Complex product = null;
		Complex value = ZERO;

		for (int i = 0; i < p; i++)
			d[i] = ZERO;
		// Each row i is scaled by v[i] and scattered into d at its column positions.
		for (int i = 0; i < n; i++) {
			temp_values = C.values[i];
			temp_index = C.index[i];
			if (temp_values != null) {
				int num_non_zero = temp_values.length;
				value = v[i];
				for (int j = 0; j < num_non_zero; j++) {
					product = Complex.multiply(temp_values[j], value);
					//a row vector times a m-x-n matrix is a 1-x-n array.
					d[temp_index[j]] = Complex.add(d[temp_index[j]], product);
				}
			}
		}

		return d;
	}

	/**
	 *	Multiplies a <code>ComplexSparseCholeskyMatrix</code> that has
	 * 	only the lower triangle stored by a vector and return the 
	 * result. There is no need for the caller to set up and preserve 
	 * any working storage. Each off-diagonal nonzero is used twice: once in row i and,
	 * conjugated, once in column i.
	 *
	 * @param A <code>ComplexSparseCholeskyMatrix</code>, input, m x m ComplexSparseCholeskyMatrix. 
	 * @param x <code>Complex[]</code>, input, vector of length <code>m</code>.
	 * @return vector of lenth <code>m</code> and type <code>Complex</code> of the result.
	 * @throws IllegalArgumentException when <code>A</code> is not square, the lower triangle 
	 * 	is not stored, or <code>A</code> and <code>x</code> cannot be multiplied together.
	 */
	public static Complex[] multiplyHermitian(ComplexSparseCholeskyMatrix A, Complex[] x) {
		int p = A.nRows;
		int n = A.nCols;
		A.checkMatrix();
		A.checkSquareMatrix();
		// Checks run in this order, so an upper-triangle entry is reported before a length
		// mismatch in x.
		A.checkLowerTriangularMatrix();

		//check for consistency
		if ((x == null) || (x.length != n)) {
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMV", null);
		}

		Complex[] d = new Complex[p];

		Complex[] temp_values = null;
		int[] temp_index = null;
		Complex value = null;
		Complex product2 = null;
		for (int i = 0; i < p; i++)
			d[i] = ZERO;
		for (int i = 0; i < p; i++) {
			temp_values = A.values[i];
			temp_index = A.index[i];
			if (temp_values != null) {
				int num_non_zero = temp_values.length;
				for (int j = 0; j < num_non_zero; j++) {

					// A diagonal entry is used once and as stored, imaginary part included.
					value = Complex.multiply(temp_values[j], x[temp_index[j]]); //column indices are zero based
					d[i] = Complex.add(d[i], value);
					// The lower triangle stands for the whole Hermitian matrix, so entry (i,j)
					// with j < i also acts as conj(a) at (j,i). With a00=2, a11=3, a10=1+i this
					// gives d0 = 2x0 + (1-i)x1 and d1 = (1+i)x0 + 3x1.
					if (i != temp_index[j]) {
						product2 = Complex.multiply(Complex.conjugate(temp_values[j]), x[i]);
						d[temp_index[j]] = Complex.add(d[temp_index[j]], product2);
					}
				}
			}
		}

		return d;
	}

	/**
	 * Adds two <code>ComplexSparseCholeskyMatrix</code> matrices. Returns a <code>ComplexSparseCholeskyMatrix</code>
	 * <code>M = αM1 + βM2</code>. Entries of the sum that are zero are not stored.
	 *
	 * @param alpha <code>Complex</code>, input, scale factor.
	 * @param beta <code>Complex</code>, input, scale factor.
	 * @param M1 <code>ComplexSparseCholeskyMatrix</code>, input, m x n ComplexSparseCholeskyMatrix.
	 * @param M2 <code>ComplexSparseCholeskyMatrix</code>, input, m x n ComplexSparseCholeskyMatrix
	 * @return <code>ComplexSparseCholeskyMatrix</code> that has <code>m</code> rows, <code>n</code> columns
	 *			 and at most<code> M1.nnz + M2.nnz</code> nonzeros.
	 * @throws IllegalArgumentException when the matrices to be added are not of the same size.
	 */

	public static ComplexSparseCholeskyMatrix add(Complex alpha, Complex beta, ComplexSparseCholeskyMatrix M1, ComplexSparseCholeskyMatrix M2) {
		int m = M1.nRows; //number of rows
		int n = M1.nCols; //number of columns
		int m2 = M2.nRows;
		int n2 = M2.nCols;

		int k = 0, nnz = 0;

		M1.checkMatrix();
		M2.checkMatrix();

		//check for consistency
		if ((m != m2) || (n != n2)) {
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Size", null);
		}

		Complex[][] abs_vtmp = new Complex[m][];
		int[][] abs_itmp = new int[m][];

		Complex[] abs_tmp = null;
		int[] expanded = null;
		int[] ind_d = null;
		// Zero is tested by modulus. When both factors are zero, all rows stay null and nnz is 0.
		if ((Complex.abs(alpha) == 0.0) && Complex.abs(beta) == 0.0) {
			//alpha times M1 plus beta times M2 equals the zero matrix. 
			return new ComplexSparseCholeskyMatrix(abs_vtmp, abs_itmp, m, n, nnz);
		} else if (Complex.abs(alpha) == 0.0) {
			// Only beta*M2 remains. Entries are scaled without dropping zero products, and
			// nNonzeros is copied from M2 rather than recounted. The same holds for the beta-zero
			// branch with M1.
			for (int i = 0; i < m2; i++) {
				if (M2.values[i] != null) {
					int tmp_nnz = M2.values[i].length;
					Complex[] tmp_val = new Complex[tmp_nnz];
					int[] tmp_ind = new int[tmp_nnz];
					for (int j2 = 0; j2 < tmp_nnz; j2++) {
						tmp_val[j2] = Complex.multiply(beta, M2.values[i][j2]);
						tmp_ind[j2] = M2.index[i][j2];
					}
					abs_vtmp[i] = tmp_val;
					abs_itmp[i] = tmp_ind;
					tmp_val = null;
					tmp_ind = null;
				}
			}
			nnz = M2.nNonzeros;
			return new ComplexSparseCholeskyMatrix(abs_vtmp, abs_itmp, m2, n2, nnz);
		} else if (Complex.abs(beta) == 0.0) {
			for (int i = 0; i < m; i++) {
				if (M1.values[i] != null) {
					int tmp_nnz = M1.values[i].length;
					Complex[] tmp_val = new Complex[tmp_nnz];
					int[] tmp_ind = new int[tmp_nnz];
					for (int j2 = 0; j2 < tmp_nnz; j2++) {
						tmp_val[j2] = Complex.multiply(alpha, M1.values[i][j2]);
						tmp_ind[j2] = M1.index[i][j2];
					}
					abs_vtmp[i] = tmp_val;
					abs_itmp[i] = tmp_ind;
					tmp_val = null;
					tmp_ind = null;
				}
			}
			nnz = M1.nNonzeros;
			return new ComplexSparseCholeskyMatrix(abs_vtmp, abs_itmp, m, n, nnz);
		}

		abs_tmp = new Complex[n];
		expanded = new int[n];
		ind_d = new int[n];
		// -1 marks a column with no slot in the current row.
		BLAS.set(n, -1, expanded, 0);

		for (int i = 0; i < m; i++) {

			Complex[] temp_values = M1.values[i]; //values in the ith row
			int[] temp_index = M1.index[i]; //column index of the ith row 
			int count = 0;
			if (temp_values != null) {
				int temp_num_non_zero = temp_values.length;
				for (int j = 0; j < temp_num_non_zero; j++) {

					// Every M1 entry gets its own slot. If an M1 row repeats a column, both slots
					// remain and expanded points at the later one, so M2's value merges there.
					int c_ind = temp_index[j];
					abs_tmp[count] = Complex.multiply(alpha, temp_values[j]);
					ind_d[count] = temp_index[j];
					expanded[c_ind] = count++;
				}

			}
			//get the matching row from second ComplexSparseCholeskyMatrix
			temp_values = M2.values[i]; //values for M2 at row i  
			temp_index = M2.index[i]; //column indices for M2 at row i
			if (temp_values != null) {
				int test_num_non_zero = temp_values.length;
				for (int j = 0; j < test_num_non_zero; j++) {

					int c_ind = temp_index[j]; //column index

					//if there is no value expanded for the M2 column
					Complex value = temp_values[j];
					// An M2 entry either merges with the M1 entry in the same column or opens a
					// new slot.
					if (expanded[c_ind] < 0) {
						//put the element in
						abs_tmp[count] = Complex.multiply(beta, value);
						ind_d[count] = c_ind;
						expanded[c_ind] = count++;

					} else {
						//otherwise, scale the value from M2 by beta and add it to the already added abs_tmp value.
						Complex product = Complex.multiply(beta, value);
						abs_tmp[expanded[c_ind]] = Complex.add(abs_tmp[expanded[c_ind]], product);
					}
				}
			}
			//fill up the return ComplexSparseCholeskyMatrix from the abs_tmp and ind_d
			int i2 = 0;
			k = 0;
			int k2 = 0;

			//count the number of nonzeros
			for (int ii = 0; ii < count; ii++) {
				// Exact-zero sums are dropped and not counted.
				if (Complex.abs(abs_tmp[ii]) != 0.0) {
					nnz++;
					k2++;
				}
				// Only touched columns are reset to -1, restoring the state set up at
				// initialization.
				expanded[ind_d[ii]] = -1;
			}
			//create the arrays
			Complex[] values2 = new Complex[k2];
			int[] index2 = new int[k2];
			//fill them up 
			for (int ii = 0; ii < count; ii++) {
				if (Complex.abs(abs_tmp[ii]) != 0.0) {
					index2[k] = ind_d[ii];
					values2[k++] = abs_tmp[ii];
				}
				if (k == k2)
					break;

			}
			//put them in the vector array
			k = 0;
			k2 = 0;
			// Every row gets an array, zero-length when both input rows are null or everything
			// cancels. With alpha=1, beta=-1 and M1 equal to M2, every row is empty and nnz is 0.
			abs_vtmp[i] = values2;
			abs_itmp[i] = index2;
			values2 = null;
			index2 = null;
		}

		return new ComplexSparseCholeskyMatrix(abs_vtmp, abs_itmp, m, n, nnz);
	}

	/**
	 * Returns the transpose-conjugate of this <code>ComplexSparseCholeskyMatrix</code> matrix.
	 *
	 * @return transpose-conjugate of this matrix.
	 *
	 */
	public ComplexSparseCholeskyMatrix conjugateTranspose() {

		int p = this.nRows;
		int n = this.nCols;
		int nnz = this.nNonzeros;

		int[] count = new int[n];
		int[][] abs_itmp = new int[n][];
		Complex[][] abs_vtmp = new Complex[n][];
		Complex[] vtmp;
		int[] itmp;
		// Two passes: the first counts entries per column to size each result row, the second
		// fills them.
		BLAS.set(n, 0, count, 0);

		for (int i = 0; i < p; i++) {
			vtmp = this.values[i]; //values in the ith row
			itmp = this.index[i]; //column index of the ith row 
			if (vtmp != null) {
				int num_non_zero = vtmp.length;
				for (int j = 0; j < num_non_zero; j++)
					count[itmp[j]]++;
			}
		}
		// Columns with no entries become null rows of the result.
		for (int i = 0; i < n; i++) {
			if (count[i] > 0) {
				abs_vtmp[i] = new Complex[count[i]];
				abs_itmp[i] = new int[count[i]];
			}
		}
		// The counts are reused as write cursors for the fill pass.
		BLAS.set(n, 0, count, 0);
		for (int i = 0; i < p; i++) {

			vtmp = this.values[i]; //values in the ith row
			itmp = this.index[i]; //column index of the ith row 
			if (vtmp != null) {
				int num_non_zero = vtmp.length;
				for (int j = 0; j < num_non_zero; j++) {
					abs_vtmp[itmp[j]][count[itmp[j]]] = Complex.conjugate(vtmp[j]);
					// Original rows are visited in ascending order, so each result row lists its
					// columns sorted.
					abs_itmp[itmp[j]][count[itmp[j]]] = i;
					count[itmp[j]]++;
				}
			}
		}
		count = null;
		vtmp = null;
		itmp = null;
		// nnz carries over unchanged. For a lower-triangular input with any off-diagonal entry,
		// the result holds the upper triangle, so checkLowerTriangularMatrix rejects it.
		return new ComplexSparseCholeskyMatrix(abs_vtmp, abs_itmp, n, p, nnz);
	}

	/**
	 * Returns the transpose of this <code>ComplexSparseCholeskyMatrix</code> matrix.
	 *
	 * @return transpose of this matrix.
	 *
	 */
	public ComplexSparseCholeskyMatrix transpose() {

		int p = this.nRows;
		int n = this.nCols;
		int nnz = this.nNonzeros;

		int[] count = new int[n];
		int[][] abs_itmp = new int[n][];
		Complex[][] abs_vtmp = new Complex[n][];
		Complex[] vtmp;
		int[] itmp;
		BLAS.set(n, 0, count, 0);

		for (int i = 0; i < p; i++) {
			vtmp = this.values[i]; //values in the ith row
			itmp = this.index[i]; //column index of the ith row 
			if (vtmp != null) {
				int num_non_zero = vtmp.length;
				for (int j = 0; j < num_non_zero; j++)
					count[itmp[j]]++;
			}
		}
		for (int i = 0; i < n; i++) {
			if (count[i] > 0) {
				abs_vtmp[i] = new Complex[count[i]];
				abs_itmp[i] = new int[count[i]];
			}
		}
		BLAS.set(n, 0, count, 0);
		for (int i = 0; i < p; i++) {

			vtmp = this.values[i]; //values in the ith row
			itmp = this.index[i]; //column index of the ith row 
			if (vtmp != null) {
				int num_non_zero = vtmp.length;
				for (int j = 0; j < num_non_zero; j++) {
					// The result refers to the same Complex objects as this matrix, unconjugated.
					abs_vtmp[itmp[j]][count[itmp[j]]] = vtmp[j];
					abs_itmp[itmp[j]][count[itmp[j]]] = i;
					count[itmp[j]]++;
				}
			}
		}
		count = null;
		vtmp = null;
		itmp = null;
		return new ComplexSparseCholeskyMatrix(abs_vtmp, abs_itmp, n, p, nnz);
	}

	/**
	 * Returns the Frobenius norm of this matrix. 
	 *
	 * The Frobenius norm is:
	 * <dl><dd> <code>sqrt( sum(|X<sub>ij</sub>|<sup>2</sup>) ). for i=1, m; j=1, n. </code></dd></dl>
	 *
	 * @return  Frobenius norm of this matrix.
	 *
	 */
	public double frobeniusNorm() {
		int nz = this.nNonzeros;
		int nr = this.nRows;
		double sum2 = 0.0;
		Complex tmp_val;
		// Relies on nNonzeros, so values is never read when the count is 0.
		if (nz == 0)
			return 0.0;
		if (nr > 1000) {
			//loop unrolled by four rows for large matrices
			int r = nr % 4;
			// The leading nr % 4 rows are done one at a time so the rest splits evenly into blocks
			// of four. For nr = 1003, rows 0 to 2 come first, then blocks starting at 3, 7, ...,
			// 999.
			for (int i = 0; i < r; i++) {
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;
					for (int j = 0; j < nnz_i; j++) {
						tmp_val = this.values[i][j];
						// Adds |z|^2 as re^2 + im^2, with no rescaling.
						sum2 += (tmp_val.real() * tmp_val.real()) + (tmp_val.imag() * tmp_val.imag());
					}
				}
			}
			for (int i = r; i < nr; i += 4) {
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;
					for (int j = 0; j < nnz_i; j++) {
						tmp_val = this.values[i][j];
						sum2 += (tmp_val.real() * tmp_val.real()) + (tmp_val.imag() * tmp_val.imag());
					}
				}
				if (this.values[i + 1] != null) {
					int nnz_i = this.values[i + 1].length;
					for (int j = 0; j < nnz_i; j++) {
						tmp_val = this.values[i + 1][j];
						sum2 += (tmp_val.real() * tmp_val.real()) + (tmp_val.imag() * tmp_val.imag());
					}
				}
				if (this.values[i + 2] != null) {
					int nnz_i = this.values[i + 2].length;
					for (int j = 0; j < nnz_i; j++) {
						tmp_val = this.values[i + 2][j];
						sum2 += (tmp_val.real() * tmp_val.real()) + (tmp_val.imag() * tmp_val.imag());
					}
				}
				if (this.values[i + 3] != null) {
					int nnz_i = this.values[i + 3].length;
					for (int j = 0; j < nnz_i; j++) {
						tmp_val = this.values[i + 3][j];
						sum2 += (tmp_val.real() * tmp_val.real()) + (tmp_val.imag() * tmp_val.imag());
					}
				}
			}
		} else {
			for (int i = 0; i < nr; i++) {
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;
					for (int j = 0; j < nnz_i; j++) {
						tmp_val = this.values[i][j];
						sum2 += (tmp_val.real() * tmp_val.real()) + (tmp_val.imag() * tmp_val.imag());
					}
				}

			}
		}

		return Math.sqrt(sum2);
	}

	/**
	 * Returns the infinity norm, or Linf norm, of this matrix. 
	 * 
	 * The inf norm is the maximum row sum of the absolute values of the elements.
	 *
	 * @return the infinity norm of this matrix.
	 *
	 */
	public double infinityNorm() {
		int nz = this.nNonzeros;
		int nr = this.nRows;
		double sum_r = 0, max = 0.0;

		if (nz == 0)
			return 0.0;
		if (nr > 1000) {
			//loop unrolled by four rows for large matrices
			int r = nr % 4;
			for (int i = 0; i < r; i++) {
				sum_r = 0.0;
				// Null rows are skipped. Since max starts at 0, the result is never negative.
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;

					for (int j = 0; j < nnz_i; j++) {

						sum_r += Complex.abs(this.values[i][j]);
					}
					if (sum_r > max)
						max = sum_r;
				}
			}
			for (int i = r; i < nr; i += 4) {
				sum_r = 0.0;
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;
					for (int j = 0; j < nnz_i; j++) {
						sum_r += Complex.abs(this.values[i][j]);
					}
					if (sum_r > max)
						max = sum_r;
				}

				sum_r = 0.0;
				if (this.values[i + 1] != null) {
					int nnz_i = this.values[i + 1].length;
					for (int j = 0; j < nnz_i; j++) {
						sum_r += Complex.abs(this.values[i + 1][j]);
					}
					if (sum_r > max)
						max = sum_r;
				}
				sum_r = 0.0;
				if (this.values[i + 2] != null) {
					int nnz_i = this.values[i + 2].length;
					for (int j = 0; j < nnz_i; j++) {
						sum_r += Complex.abs(this.values[i + 2][j]);
					}
					if (sum_r > max)
						max = sum_r;

				}
				sum_r = 0.0;
				if (this.values[i + 3] != null) {
					int nnz_i = this.values[i + 3].length;
					for (int j = 0; j < nnz_i; j++) {
						sum_r += Complex.abs(this.values[i + 3][j]);

					}
					if (sum_r > max)
						max = sum_r;
				}
			}
		} else {
			for (int i = 0; i < nr; i++) {
				sum_r = 0.0;
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;
					for (int j = 0; j < nnz_i; j++) {
						sum_r += Complex.abs(this.values[i][j]);
					}
					if (sum_r > max)
						max = sum_r;
				}
			}
		}
		return max;
	}

	/**
	 * Returns the one norm of this matrix. 
	 * The one norm is the maximum column sum of the absolute values of the elements
	 *
	 * @return the one norm of this matrix.
	 *
	 */
	public double oneNorm() {
		int nz = this.nNonzeros;
		int nr = this.nRows;
		int nc = this.nCols;
		double max = 0.0;

		double[] count;
		if (nz == 0)
			return 0.0;

		// count[c] collects the sum of moduli in column c. Every column index must be below nc.
		count = new double[nc];
		BLAS.set(nc, 0.0, count, 0);

		if (nr > 1000) { //loop unrolled by four rows for large matrices
			int r = nr % 4;
			for (int i = 0; i < r; i++) {
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;
					for (int j = 0; j < nnz_i; j++) {
						count[this.index[i][j]] += Complex.abs(this.values[i][j]);

					}
				}
			}
			for (int i = r; i < nr; i += 4) {
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;
					for (int j = 0; j < nnz_i; j++) {
						count[this.index[i][j]] += Complex.abs(this.values[i][j]);
					}
				}

				if (this.values[i + 1] != null) {
					int nnz_i = this.values[i + 1].length;
					for (int j = 0; j < nnz_i; j++) {
						count[this.index[i + 1][j]] += Complex.abs(this.values[i + 1][j]);
					}
				}
				if (this.values[i + 2] != null) {
					int nnz_i = this.values[i + 2].length;
					for (int j = 0; j < nnz_i; j++) {
						count[this.index[i + 2][j]] += Complex.abs(this.values[i + 2][j]);
					}
				}

				if (this.values[i + 3] != null) {
					int nnz_i = this.values[i + 3].length;
					for (int j = 0; j < nnz_i; j++) {
						count[this.index[i + 3][j]] += Complex.abs(this.values[i + 3][j]);

					}
				}
			}
		} else {
			for (int i = 0; i < nr; i++) {
				if (this.values[i] != null) {
					int nnz_i = this.values[i].length;
					for (int j = 0; j < nnz_i; j++) {
						count[this.index[i][j]] += Complex.abs(this.values[i][j]);
					}

				}
			}
		}

		// ismax returns a one-based position; the -1 turns it into an array index. All sums are
		// non-negative, so the largest value is the norm.
		int loc = BLAS.ismax(nc, count, 0, 1) - 1;
		return count[loc];
	}

	/**
	 * Returns the number of nonzeros in the matrix.
	 *  
	 * @return the number of nonzeros in the matrix.
	 * @see #getNumberOfRows
	 * @see #getNumberOfColumns
	 */
	public int getNumberOfNonzeros() {
		return this.nNonzeros;
	}

	/**
	 * Returns the number of rows in this sparse matrix.
	 *
	 * @return the number of rows in this sparse matrix.
	 * @see #getNumberOfColumns
	 * @see #getNumberOfNonzeros
	 */
	public int getNumberOfRows() {
		return this.nRows;
	}

	/**
	 * Returns the number of columns in this sparse matrix.
	 *
	 * @return the number of columns in this sparse matrix.
	 * @see #getNumberOfRows
	 * @see #getNumberOfNonzeros
	 */
	public int getNumberOfColumns() {
		return this.nCols;
	}

	/**
	 * Returns the nonzero value at position [<I>row</I>][<I>col</I>].
	 * 
	 * @param row <code>int</code>, input, the row position of the value to get
	 * @param col <code>int</code>, input, the column position of the value to get
	 *
	 * @return the nonzero value at position [<I>row</I>][<I>col</I>].
	 * @see #getIndex
	 * @see #getRowOfValues
	 * @see #getValueArray
	 */
	public Complex getValue(int row, int col) {
		// col is the position within the row's stored entries, not a matrix column; getIndex(row,
		// col) gives that entry's column. A row with no entries is null here, so any access to it
		// throws NullPointerException.
		return this.values[row][col];
	}

	/**
	 *  Returns the column index of the value at position [<I>row</I>][<I>col</I>].
	 *
	 * @param row <code>int</code>, input, the row position of the value index to get
	 * @param col <code>int</code>, input, the column position of the value index to get
	 *
	 * @return column index of the value at position [<I>row</I>][<I>col</I>].
	 *
	 * @see #getValue
	 * @see #getIndexRow
	 * @see #getIndexArray
	 */
	public int getIndex(int row, int col) {
		// col is a position within the row, as in getValue.
		return this.index[row][col];
	}

	/**
	 *	Returns all nonzero values of row <I>row</I>.
	 * 
	 * @param row <code>int</code>, input, the row position of the values to get
	 *
	 * @return an array containing the nonzero values of row <I>row</I>.
	 *
	 * @see #getIndexRow
	 * @see #getValueArray
	 * @see #getValue
	 */
	public Complex[] getRowOfValues(int row) {
		// Returns the internal array, which is null for an empty row. Writes to it change this
		// matrix.
		return this.values[row];
	}

	/**
	 * Returns  all column index values of row <I>row</I>.
	 * 
	 * @param row <code>int</code>, input, the row position of the values to get
	 *
	 * @return an array containing the nonzero column index values of row <I>row</I>.
	 *
	 * @see #getRowOfValues
	 * @see #getIndexArray
	 * @see #getIndex
	 */
	public int[] getIndexRow(int row) {
		// Same sharing and null rule as getRowOfValues.
		return this.index[row];
	}

	/**
	 * Returns a reference to the <code>values</code> array.
	 * The entries in this 2D array could have been set to invalid values.
	 * If the user does not correctly set up
	 * the index and value arrays, the results of the matrix operations will
	 * not be correct. Minimal checks are done once the matrix is instantiated;
	 * keeping the array consistent is the user's responsibility.
	 *
	 * @return an array containing the nonzero values.
	 *
	 * @see #getIndexArray
	 * @see #getValue
	 * @see #getIndex
	 */

	public Complex[][] getValueArray() {
		return this.values;
	}

	/**
	 * Returns a reference to the <code>index</code> array.
	 * The entries in this 2D array could have been set to out-of-bound values,
	 * such as negative index values. If the user does not correctly set up
	 * the index and value arrays, the results of the matrix operations will
	 * not be correct. Minimal checks are done once the matrix is instantiated;
	 * keeping the array consistent is the user's responsibility.
	 *
	 * @return an array containing the nonzero column index values.
	 *
	 * @see #getValueArray
	 * @see #getValue
	 * @see #getIndex
	 */
	public int[][] getIndexArray() {
		return this.index;
	}

	/**
	 * Performs sanity checks on input matrices.
	 *
	 * @throws IllegalArgumentException when the number of rows or columns is not positive
	 * 		or the number of nonzeros is negative.
	 */
	public void checkMatrix() {
		// Operations call this because the coordinate constructor does not validate its sizes.
		if (nRows <= 0)
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NoOfRowsNotPositive", null);

		if (nCols <= 0)
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NoOfColsNotPositive", null);

		if (nNonzeros < 0)
			Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NoOfNonzerosNegative", null);

	}

	public void checkSquareMatrix() {
		if (nRows != nCols) {
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare", null);
		}
	}

	//Checks for entries in the upper triangle of the matrix, which cause an IllegalArgumentException
	public void checkLowerTriangularMatrix() {
		for (int i = 0; i < nRows; i++) {

			if (index[i] != null) {
				int nnz_i = index[i].length;
				for (int ii = 0; ii < nnz_i; ii++) {
					// Only a column greater than the row counts as upper; diagonal entries pass.
					// The first such entry found, scanning rows in ascending order, is reported
					// with its row, column and value.
					if (i < index[i][ii]) {
						Complex v = new Complex(getValue(i, ii));
						Messages.throwIllegalArgumentException("com.telvovio.math", "SparseMatrix.NonzeroInUpperTriangle", new Object[] {
								new Integer(i),
								new Integer(index[i][ii]),
								v.toString()
						});

					}

				}
			}

		}

	}

}
