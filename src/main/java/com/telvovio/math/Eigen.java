/*
 * Computes the eigenvalues, and optionally the eigenvectors, of a real square matrix. The
 * constructor transposes the input and balances it. It reduces the balanced block to upper
 * Hessenberg form with Householder reflections, accumulates those reflections when vectors are
 * wanted, and runs a shifted double QR iteration that also back-substitutes for the vectors.
 * Afterwards it orders the eigenvalues by decreasing magnitude, builds complex vectors, undoes
 * balancing, and normalizes and phases each vector. The helpers share the transposed array a, ort
 * and the scale array, so they must run in this order: each reads what the previous one left
 * there.
 */
package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

public class Eigen {
	private static final double BALANCE_RATIO = 0.95;
	private static final double RADIX = 16.0;
	private static final int MAX_ITERATIONS = 50;
	/**
	 * Relative rounding unit for double; the convergence, deflation and negligibility tests are
	 * all measured against it.
	 */
	private static final double EPSILON = 2.2204460492503e-16;
	private static final int MESSAGE_CHECK = Messages.check(0);
	/**
	 * Eigenvalues in decreasing magnitude, each conjugate pair adjacent.
	 */
	private Complex values[];
	/**
	 * Column i holds the eigenvector for values[i]; left null when built without vectors.
	 */
	private Complex vectors[][];
	/**
	 * Bounds and scale factors for scaledComplexNorm: entry 0 is the small-sum bound and entry 3
	 * the large-sum bound; entries 1 and 4 are scale factors, and entries 2 and 5 are their
	 * reciprocals, used to undo the scaling.
	 */
	private static final double RANGE_LIMITS[] = new double[6];

	static {
		RANGE_LIMITS[0] = Math.sqrt(2.2250738585072147e-308);
		RANGE_LIMITS[2] = EPSILON * RANGE_LIMITS[0];
		RANGE_LIMITS[1] = 1.0 / RANGE_LIMITS[2];
		RANGE_LIMITS[3] = Math.sqrt(3.9916806190694157E292);
		RANGE_LIMITS[4] = RANGE_LIMITS[0] / RANGE_LIMITS[3];
		RANGE_LIMITS[5] = 1.0 / RANGE_LIMITS[4];
	}

	public Eigen(double[][] a) throws DidNotConvergeException {
		this(a, true);
	}

	public Eigen(double[][] a, boolean computeVectors)
			throws DidNotConvergeException {
		Matrix.checkSquareMatrix(a);
		boolean computeVec = computeVectors;

		int n = a.length;
		values = new Complex[n];
		double[] rv1 = new double[n];
		double[][] vecs = computeVec ? new double[n][n] : (double[][]) null;
		// From here on every helper reads a[i][j] as element (j, i) of the input, so a stored row
		// is an original column.
		a = Matrix.transpose(a);
		// rv1 receives the scale factors for rows lo..hi and, outside that range, the index each
		// isolated row was swapped with; undoBalancing reads it back.
		int[] result = balanceMatrix(n, a, rv1);
		int lo = result[0];
		int hi = result[1];
		double[] ort = new double[n];
		reduceToHessenberg(n, lo, hi, a, ort);
		if (computeVec) {
			formOrthogonal(n, lo, hi, a, ort, vecs);
		}

		ort = null;
		double[] wr = new double[n];
		double[] wi = new double[n];

		// Complex pairs come out adjacent, with the positive imaginary part at the lower index.
		// For a pair, the vecs row at the lower index holds the real part and the row at the
		// higher index the imaginary part.
		hessenbergQr(n, lo, hi, a, wr, wi, vecs, computeVec);

		for (int i = 0; i < n; i++) {
			values[i] = new Complex(wr[i], wi[i]);
		}

		// Order the eigenvalues by decreasing magnitude.
		int[] ip = new int[n];
		double[] dip = new double[n];
		for (int i = 0; i < n; i++) {
			ip[i] = i;
			// Negating the magnitude lets the ascending sort produce decreasing magnitude, and ip
			// records where each entry came from.
			dip[i] = -Complex.abs(values[i]);
		}
		// The sort swaps only on strictly greater keys, so equal magnitudes keep their order; the
		// two members of a conjugate pair are adjacent and equal in modulus, so they stay
		// adjacent.
		sortAscending(dip, ip);
		dip = null;
		Complex[] complexTemp = new Complex[n];
		for (int k = 0; k < n; k++) {
			complexTemp[k] = values[ip[k]];
		}
		// The unsorted order is kept because the vecs rows follow the order of wr and wi, not the
		// sorted one.
		Complex[] temp = values;
		values = complexTemp;

		// Within a conjugate pair, put the one with positive imaginary part first.
		for (int i = 0; i < n;) {
			// Stepping by two relies on pairs being adjacent, so the partner is skipped.
			if (Complex.imag(values[i]) == 0.0D) {
				i++;
			} else {
				if (Complex.imag(values[i]) < 0.0D) {
					Complex t = values[i];
					values[i] = values[(i + 1)];
					values[(i + 1)] = t;
				}
				i += 2;
			}
		}

		if (!computeVec) {
			return;
		}

		vectors = new Complex[n][n];

		int nn = n - 1;
		// Walks down from the last index. A complex temp[nn] is the higher member of a pair, so
		// rows nn-1 and nn form v = real + i*imag and its conjugate, and nn then steps past both.
		while (nn >= 0) {
			if (temp[nn].imag() == 0.0D) {
				for (int i = 0; i < n; i++) {
					vectors[nn][i] = new Complex(vecs[nn][i]);

				}

			} else {
				for (int i = 0; i < n; i++) {
					vectors[(nn - 1)][i] = new Complex(vecs[(nn - 1)][i],
							vecs[nn][i]);

					vectors[nn][i] = new Complex(vecs[(nn - 1)][i],
							-vecs[nn][i]);
				}
				nn--;
			}
			nn--;
		}

		// Runs while vectors is still laid out as [vector][component], so scaling and swaps act on
		// components.
		undoBalancing(n, lo, hi, rv1, vectors);

		Complex[][] tempVectors = new Complex[n][];
		// Reorders the vectors with the same permutation ip that ordered the values.
		for (int k = 0; k < n; k++) {
			tempVectors[k] = vectors[ip[k]];
		}
		vectors = tempVectors;
		for (int k = 0; k < n; k++) {
			// Normalizes to Euclidean length one; a zero vector is left as it is rather than
			// divided by zero.
			double norm = scaledComplexNorm(n, vectors[k]);
			if (norm > 0.0D) {
				for (int kk = 0; kk < n; kk++) {
					vectors[k][kk] = Complex.divide(vectors[k][kk], norm);
				}

			}

		}

		for (int i = 0; i < n;) {
			if (Complex.imag(values[i]) == 0.0D) {
				i++;
			} else {
				if (Complex.imag(values[i]) < 0.0D) {
					Complex[] swap = vectors[i];
					vectors[i] = vectors[(i + 1)];
					vectors[(i + 1)] = swap;
				}
				i += 2;
			}
		}

		// Rotate each vector so that its largest component is real.
		double[] absVals = new double[n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				absVals[j] = Complex.abs(vectors[i][j]);
			}
			// Picks the first component of largest modulus; ties keep the lower index.
			int id = 0;
			double ifm = absVals[0];
			for (int ii = 1; ii < n; ii++) {
				if (absVals[ii] > ifm) {
					ifm = absVals[ii];
					id = ii;
				}
			}
			// An all-zero vector is left unrotated.
			if (Complex.abs(vectors[i][id]) != 0.0D) {
				// z = conj(v)/|v| has modulus one, so multiplying by it keeps the length and turns
				// the chosen component real; for v = 3+4i, z = (3-4i)/5 and v*z = 5.
				Complex z = Complex.divide(Complex.conjugate(vectors[i][id]),
						Complex.abs(vectors[i][id]));
				for (int j = 0; j < n; j++) {
					vectors[i][j] = Complex.multiply(vectors[i][j], z);
				}

				// Sets the imaginary part exactly to zero, clearing any rounding residue from the
				// multiplication.
				vectors[i][id] = new Complex(Complex.real(vectors[i][id]), 0.0D);
			}
		}

		// Columns become eigenvectors, with column i matching values[i]; performanceIndex relies
		// on this layout.
		vectors = ComplexMatrix.transpose(vectors);
	}

	/**
	 * Returns the field itself, so changes made by the caller alter this object.
	 */
	public Complex[] getValues() {
		return values;
	}

	/*
	 * Reduces rows/columns lo..hi to upper Hessenberg form with Householder
	 * reflections; the matrix is stored transposed.
	 */
	private strictfp void reduceToHessenberg(int n, int lo, int hi,
			double[][] a, double[] ort) {
		for (int m = lo + 1; m <= hi - 1; m++) {
			double g;
			double h = g = 0.0D;
			ort[m] = 0.0D;
			double scale = 0.0D;
			// a[m-1][i] is element (i, m-1), so scale is the 1-norm of column m-1 below the
			// diagonal within the block; dividing by it keeps the squares in range.
			for (int i = m; i <= hi; i++) {
				scale += Math.abs(a[(m - 1)][i]);
			}

			// A column that is already zero there gets no reflection, and ort[m] stays 0.
			if (scale > Double.MIN_VALUE) {
				int mp = m + hi;

				for (int i = m; i <= hi; i++) {
					ort[i] = (a[(m - 1)][i] / scale);
					h += ort[i] * ort[i];
				}

				// g takes the sign opposite to ort[m], so ort[m]-g adds magnitudes without
				// cancellation. Example: the part (3,4) with scale 7 gives ort = (3/7, 4/7), g =
				// -5/7, ort[m] = 8/7, and a new subdiagonal of 7*g = -5.
				g = -Math.sqrt(h);
				if (ort[m] < 0.0D) {
					g = -g;
				}
				// After ort[m] -= g, u^T u equals 2(h - ort[m]*g), so hInv = 2/(u^T u) and the
				// reflection is I - hInv*u*u^T.
				double hInv = 1.0D / (h - ort[m] * g);
				ort[m] -= g;
				// Applies the reflection from the left to original columns m..n-1.
				for (int j = m; j < n; j++) {
					double f = 0.0D;
					for (int i = m; i <= hi; i++) {
						f += ort[i] * a[j][i];
					}
					f = -f * hInv;
					for (int i = m; i <= hi; i++) {
						a[j][i] += f * ort[i];
					}

				}

				// Applies it from the right to original rows 0..hi, completing the similarity.
				for (int k = 0; k <= hi; k++) {
					double f = 0.0D;
					for (int i = m; i <= hi; i++) {
						f += ort[i] * a[i][k];
					}

					f = -f * hInv;
					for (int i = m; i <= hi; i++) {
						a[i][k] += f * ort[i];
					}
				}

				// ort[m], together with a[m-1][i] for i>m, now holds scale times the reflection
				// vector, which formOrthogonal reads back.
				ort[m] = (scale * ort[m]);
				a[(m - 1)][m] = (scale * g);
			}
		}
	}

	/*
	 * Isolates eigenvalues by permutation and scales the remaining rows and
	 * columns by powers of the radix; returns the zero based lo and hi.
	 */
	private int[] balanceMatrix(int n, double[][] a, double[] scale) {
		// lo and hi count from one inside this method; rows and columns lo..hi form the block left
		// to reduce.
		boolean conv = true;
		boolean not_done = true;
		double sq_radix = 16.0D * RADIX;

		int lo = 1;
		int hi = n;

		if (hi > 0) {
			search: while (true) {
				if (hi > 0) {
					// Searches for an original row j that is zero off the diagonal within columns
					// 0..hi-1; its diagonal entry is then an eigenvalue.
					int j = hi - 1;
					while (j >= 0) {
						int i = 0;
						while (i < hi) {
							if ((i != j) && (a[i][j] != 0.0D)) {
								break;
							}
							i++;
						}

						if (i < hi) {
							j--;
						} else {
							int m = hi - 1;
							// Records the swap partner so undoBalancing can reverse it.
							scale[m] = j;

							if (j != m) {
								// Swaps rows and columns together, so the similarity keeps the
								// eigenvalues.
								for (int jj = 0; jj < hi; jj++) {
									double t = a[j][jj];
									a[j][jj] = a[m][jj];
									a[m][jj] = t;
								}

								for (int ii = lo - 1; ii < n; ii++) {
									double t = a[ii][j];
									a[ii][j] = a[ii][m];
									a[ii][m] = t;
								}
							}

							if (hi == 0) {
								break search;
							}
							hi--;
							// Restarts the row search on the shrunken block.
							continue search;
						}
					}

					lo--;
				}

				lo++;

				// Searches for an original column j that is zero off the diagonal within rows
				// lo-1..hi-1, and moves it to the front of the block.
				while (((lo <= hi) & not_done)) {
					not_done = false;
					int j = lo - 1;
					while (j < hi) {
						int i = lo - 1;
						while (i < hi) {
							if ((i != j) && (a[j][i] != 0.0D)) {
								break;
							}
							i++;
						}

						if (i < hi) {
							j++;
						} else {
							int m = lo - 1;
							not_done = true;
							scale[m] = j;

							if (j != m) {
								for (int jj = 0; jj < hi; jj++) {
									double t = a[j][jj];
									a[j][jj] = a[m][jj];
									a[m][jj] = t;
								}

								for (int ii = lo - 1; ii < n; ii++) {
									double t = a[ii][j];
									a[ii][j] = a[ii][m];
									a[ii][m] = t;
								}
							}
							break;
						}
					}
					lo++;
				}

				// Undoes the increment made on the loop's final pass.
				lo--;

				for (int i = lo - 1; i < hi; i++) {
					scale[i] = 1.0D;
				}

				// Repeat scaling sweeps until no row/column pair is rescaled.
				while (conv) {
					conv = false;

					for (int i = lo - 1; i < hi; i++) {
						double c = 0.0D;
						double r = 0.0D;

						// c sums original column i and r sums original row i, both excluding the
						// diagonal.
						for (int j = lo - 1; j < hi; j++) {
							if (j != i) {
								c += Math.abs(a[i][j]);
								r += Math.abs(a[j][i]);
							}
						}

						// A row or column with a zero sum gives no ratio to balance and is left
						// alone.
						if ((c != 0.0D) && (r != 0.0D)) {
							double g = r / 16.0D;
							double f = 1.0D;
							double s = c + r;

							// Scaling the column by f and the row by 1/f changes their ratio by f
							// squared, hence 256 per step. Example: c=1, r=100 gives f=16 and
							// c=256, and the loop below leaves them.
							while (c < g) {
								f *= 16.0D;
								c *= sq_radix;
							}
							g = r * 16.0D;

							while (c >= g) {
								f /= 16.0D;
								c /= sq_radix;
							}

							// Rescales only if the new sum, here (256+100)/16 = 22.25, falls below
							// 0.95 of the old sum of 101.
							if ((c + r) / f < 0.95D * s) {
								g = 1.0D / f;
								scale[i] *= f;
								conv = true;

								// Scales original row i by 1/f and column i by f; powers of 16
								// keep the entries exact.
								for (int j = lo - 1; j < n; j++) {
									a[j][i] *= g;
								}

								for (int j = 0; j < hi; j++) {
									a[i][j] *= f;
								}
							}
						}
					}
				}
				break;
			}
		}

		// Converts to zero-based indices.
		lo--;
		hi--;
		return new int[] { lo, hi };
	}

	/**
	 * Bubble sort that moves ilist alongside dlist. Each pass ends at the last swap made, and an
	 * empty array exits at once.
	 */
	private void sortAscending(double[] dlist, int[] ilist) {
		int loop = dlist.length;
		while (loop != 0) {
			int endloop = -1;
			for (int i = 0; i < loop - 1; i++) {
				if (dlist[i] > dlist[(i + 1)]) {
					double t = dlist[(i + 1)];
					dlist[(i + 1)] = dlist[i];
					dlist[i] = t;
					int ii = ilist[(i + 1)];
					ilist[(i + 1)] = ilist[i];
					ilist[i] = ii;
					endloop = i;
				}
			}
			loop = endloop + 1;
		}
	}

	public Complex[][] getVectors() {
		return vectors;
	}

	/**
	 * For each eigenpair, returns the largest 1-norm residual |A v - λ v| divided by 10 * n *
	 * EPSILON * |A| * |v|. A zero norm of the matrix or of a vector, or a failed recomputation,
	 * gives Double.MAX_VALUE.
	 */
	public double performanceIndex(double[][] a) {
		int n = a.length;
		double aNorm = Matrix.oneNorm(a);
		if (aNorm == 0.0D) {
			return Double.MAX_VALUE;
		}
		// Built without vectors, the index is taken over the vectors of a computed now.
		Complex[][] vectors = this.vectors;
		if (vectors == null) {
			try {
				// The vectors of this new decomposition are paired with this object's values by
				// column index.
				vectors = new Eigen(a).getVectors();
			} catch (DidNotConvergeException e) {
				return Double.MAX_VALUE;
			}
		}

		double error = 0.0D;
		Complex[] col = new Complex[n];

		for (int i = 0; i < n; i++) {
			for (int k = 0; k < n; k++) {
				// col starts at -λ_i v_i and accumulates A v_i; here a is in normal row-column
				// order.
				col[k] = Complex.negate(Complex.multiply(values[i],
						vectors[k][i]));

				for (int j = 0; j < n; j++) {
					col[k] = Complex.add(col[k],
							Complex.multiply(a[k][j], vectors[j][i]));
				}
			}

			Complex[] vec = new Complex[n];
			for (int k = 0; k < n; k++) {
				vec[k] = vectors[k][i];
			}
			double vectorNorm = complexOneNorm(vec);
			if (vectorNorm == 0.0D) {
				return Double.MAX_VALUE;
			}

			double performance = complexOneNorm(col)
					/ (aNorm * vectorNorm * 10.0D * EPSILON * n);

			error = Math.max(error, performance);
		}

		return error;
	}

	/**
	 * Sums |re| + |im| for each component rather than the modulus.
	 */
	private static double complexOneNorm(Complex[] x) {
		double norm = 0.0D;
		for (int i = 0; i < x.length; i++) {
			norm += Math.abs(x[i].real()) + Math.abs(x[i].imag());
		}
		return norm;
	}

	/*
	 * Accumulates the Householder transformations of reduceToHessenberg into z.
	 */
	private void formOrthogonal(int n, int lo, int hi, double[][] a,
			double[] ort, double[][] z) {
		// Starts from the identity, so rows with no reflection stay unit vectors.
		for (int j = 0; j < n; j++) {
			for (int i = 0; i < n; i++) {
				z[j][i] = 0.0D;
			}
			z[j][j] = 1.0D;
		}

		// Applies the reflections in reverse order of creation, skipping the columns that got
		// none.
		for (int m = hi - 1; m >= lo + 1; m--) {
			if (Math.abs(a[(m - 1)][m]) < Double.MIN_VALUE) {
				continue;
			}
			for (int i = m + 1; i <= hi; i++) {
				ort[i] = a[(m - 1)][i];
			}
			for (int j = m; j <= hi; j++) {
				double g = 0.0D;
				for (int i = m; i <= hi; i++) {
					g += ort[i] * z[j][i];
				}
				// ort[m] * a[m-1][m] equals minus half of u^T u, so this step applies I - 2 u
				// u^T/(u^T u).
				g = g / ort[m] / a[(m - 1)][m];
				for (int i = m; i <= hi; i++) {
					z[j][i] += g * ort[i];
				}
			}
		}
	}

	/*
	 * Euclidean norm, scaled to avoid overflow and underflow.
	 */
	private double scaledComplexNorm(int n, Complex[] x) {
		double one_norm = 0.0D;

		// An empty vector has norm 0.
		if (n == 0) {
			return 0.0D;
		}

		for (int i = 0; i < n; i++) {
			one_norm += Math.abs(Complex.real(x[i])) + Math.abs(Complex.imag(x[i]));

			// The running sum is checked after each element, so scaling starts before a large
			// square can overflow.
			if (one_norm > RANGE_LIMITS[3]) {
				double scale = RANGE_LIMITS[4];
				double unscale = RANGE_LIMITS[5];
				double ssq = 0.0D;
				for (int j = 0; j < n; j++) {
					ssq += scale * Complex.real(x[j]) * (scale * Complex.real(x[j])) + scale * Complex.imag(x[j])
							* (scale * Complex.imag(x[j]));
				}

				return Math.sqrt(ssq) * unscale;
			}

		}

		// A tiny sum is scaled up so the squares do not underflow to zero.
		if (one_norm < n * RANGE_LIMITS[0]) {
			double scale = RANGE_LIMITS[1];
			double unscale = RANGE_LIMITS[2];
			double ssq = 0.0D;
			for (int i = 0; i < n; i++) {
				ssq += scale * Complex.real(x[i]) * (scale * Complex.real(x[i])) + scale * Complex.imag(x[i])
						* (scale * Complex.imag(x[i]));
			}

			return Math.sqrt(ssq) * unscale;
		}

		double ssq = 0.0D;
		for (int i = 0; i < n; i++) {
			ssq += Complex.real(x[i]) * Complex.real(x[i]) + Complex.imag(x[i]) * Complex.imag(x[i]);
		}

		return Math.sqrt(ssq);
	}

	/*
	 * Shifted QR iteration on the Hessenberg matrix, followed by back
	 * substitution for the eigenvectors of the triangular form.
	 */
	private void hessenbergQr(int n, int lo, int hi, double[][] a, double[] wr, double[] wi, double[][] z,
			boolean computeVectors) throws DidNotConvergeException {
		double p = 0.0D;
		double q = 0.0D;
		double r = 0.0D;
		double s = 0.0D;
		double zz = 0.0D;

		double anorm = 0.0D;

		// anorm sums the upper Hessenberg part; it sets the final convergence test and the
		// perturbations in the back substitution.
		for (int j = 0; j < n; j++) {
			for (int i = 0; i <= Math.min(n - 1, j + 1); i++) {
				anorm += Math.abs(a[j][i]);
			}
		}

		// Eigenvalues isolated by balancing are already on the diagonal.
		for (int i = 0; i <= lo - 1; i++) {
			wr[i] = a[i][i];
			wi[i] = 0.0D;
		}

		for (int i = hi + 1; i < n; i++) {
			wr[i] = a[i][i];
			wi[i] = 0.0D;
		}

		// en is the bottom of the active block, and t accumulates the exceptional shifts, which
		// are added back to each eigenvalue that is found.
		int en = hi;
		double t = 0.0D;

		int maxit = 50;

		int its = 1;
		int n1 = en - 1;
		int n2 = n1 - 1;

		while (en >= lo) {
			int l;
			// Finds the lowest l whose subdiagonal a[l-1][l] is negligible next to its two
			// diagonal neighbours.
			for (l = en; l > lo; l--) {
				s = Math.abs(a[(l - 1)][(l - 1)]) + Math.abs(a[l][l]);

				// On the last allowed try, the test compares against the whole anorm instead,
				// which is looser.
				if (maxit == 0) {
					s = anorm;
				}
				if (Math.abs(a[(l - 1)][l]) <= EPSILON * s) {
					break;
				}
			}

			double x = a[en][en];
			if (l == en) {
				// One root found.
				a[en][en] = x + t;
				wr[en] = a[en][en];
				wi[en] = 0.0D;

				en = n1;
				maxit = 50;
				its = 1;
				n1 = en - 1;
				n2 = n1 - 1;
			} else {
				double y = a[n1][n1];
				double w = a[n1][en] * a[en][n1];

				// A 2x2 block has split off.
				if (l == n1) {
					// Two roots found.
					p = (y - x) / 2.0D;
					q = p * p + w;
					zz = Math.sqrt(Math.abs(q));
					a[en][en] = (x + t);
					x = a[en][en];
					a[n1][n1] = y + t;
					if (q >= 0.0D) {
						// Real pair.
						double root = Math.abs(zz);
						if (p < 0.0D) {
							root = -root;
						}
						zz = p + root;
						wr[n1] = x + zz;
						wr[en] = wr[n1];
						if (zz != 0.0D) {
							// Taking the second root as x - w/zz avoids the cancellation that p -
							// root would cause.
							wr[en] = x - w / zz;
						}
						wi[n1] = 0.0D;
						wi[en] = 0.0D;
						// Builds a rotation from c and zz that makes the 2x2 block triangular, and
						// applies it to rows, columns and, when wanted, the vectors.
						double c = a[n1][en];
						s = Math.abs(c) + Math.abs(zz);
						p = c / s;
						q = zz / s;
						r = Math.sqrt(p * p + q * q);
						p /= r;
						q /= r;

						for (int j = n1; j < n; j++) {
							double v = a[j][n1];
							a[j][n1] = (q * v + p * a[j][en]);
							a[j][en] = (q * a[j][en] - p * v);
						}

						for (int i = 0; i <= en; i++) {
							double v = a[n1][i];
							a[n1][i] = (q * v + p * a[en][i]);
							a[en][i] = (q * a[en][i] - p * v);
						}

						if (computeVectors) {
							for (int i = lo; i <= hi; i++) {
								double v = z[n1][i];
								z[n1][i] = (q * v + p * z[en][i]);
								z[en][i] = (q * z[en][i] - p * v);
							}

						}
					} else {
						// Complex pair.
						wr[n1] = x + p;
						wr[en] = x + p;
						wi[n1] = zz;
						wi[en] = -zz;
					}

					en = n2;
					maxit = 50;
					its = 1;
					n1 = en - 1;
					n2 = n1 - 1;
				} else {
					// Fifty sweeps without deflation of the current block end the computation.
					if (maxit == 0) {
						Object[] args = { new Integer(50) };
						throw new DidNotConvergeException("Eigen.DidNotConverge", args);
					}

					// Exceptional shift every tenth iteration.
					if (10 * (its / 10) == its) {
						t += x;

						for (int i = lo; i <= en; i++) {
							a[i][i] -= x;
						}

						s = Math.abs(a[n1][en]) + Math.abs(a[n2][n1]);
						y = x = 0.75D * s;
						w = -0.4375D * s * s;
					}

					its++;
					maxit--;

					int m;
					// Finds the highest m where a double step can start, because the two
					// subdiagonals near it are negligible.
					for (m = en - 2; m >= l; m--) {
						zz = a[m][m];
						r = x - zz;
						s = y - zz;
						double u = r * s - w;
						q = a[(m + 1)][(m + 1)] - zz - r - s;
						r = a[(m + 1)][(m + 2)];
						if (Math.abs(a[m][(m + 1)]) > 1.0D) {
							p = u / a[m][(m + 1)] + a[(m + 1)][m];
						} else {
							p = u + a[(m + 1)][m] * a[m][(m + 1)];
							q *= a[m][(m + 1)];
							r *= a[m][(m + 1)];
						}
						if (m == l) {
							break;
						}

						double v = Math.abs(p)
								* (Math.abs(a[(m - 1)][(m - 1)]) + Math.abs(zz) + Math.abs(a[(m + 1)][(m + 1)]));
						if (Math.abs(a[(m - 1)][m]) * (Math.abs(q) + Math.abs(r)) <= EPSILON * v) {
							s = Math.abs(p) + Math.abs(q) + Math.abs(r);
							if (s > Double.MIN_VALUE) {
								p /= s;
								q /= s;
								r /= s;
								break;
							}
						}
					}

					// Clears the entries two and three below the diagonal, which the double step
					// fills as its bulge.
					a[m][(m + 2)] = 0.0D;
					for (int i = m + 3; i <= en; i++) {
						a[(i - 2)][i] = 0.0D;
						a[(i - 3)][i] = 0.0D;
					}

					// Double QR step on rows l..en.
					for (int k = m; k <= n1; k++) {
						boolean notlas = k != n1;

						if (k == m) {
							s = Math.sqrt(p * p + q * q + r * r);
							if (p < 0.0D) {
								s = -s;
							}
							if (Math.abs(s) <= Double.MIN_VALUE) {
								continue;
							}
							if (k == m) {
								if (l != m) {
									a[(k - 1)][k] = -a[(k - 1)][k];
								}
							} else {
								a[(k - 1)][k] = (-s * x);
							}
							p += s;
							x = p / s;
							y = q / s;
							zz = r / s;
							q /= p;
							r /= p;
							if (!notlas) {
								for (int j = k; j < n; j++) {
									p = a[j][k] + q * a[j][(k + 1)];
									a[j][k] = (a[j][k] - p * x);
									a[j][(k + 1)] = (a[j][(k + 1)] - p * y);
								}

								int j = Math.min(en, k + 3);
								for (int i = 0; i <= j; i++) {
									p = x * a[k][i] + y * a[(k + 1)][i];
									a[k][i] = (a[k][i] - p);
									a[(k + 1)][i] = (a[(k + 1)][i] - p * q);
								}

								if (computeVectors) {
									for (int i = lo; i <= hi; i++) {
										p = x * z[k][i] + y * z[(k + 1)][i];
										z[k][i] = z[k][i] - p;
										z[(k + 1)][i] = z[(k + 1)][i] - p * q;
									}

								}

								continue;
							}

						} else {
							p = a[(k - 1)][k];
							q = a[(k - 1)][(k + 1)];
							r = 0.0D;

							if (notlas) {
								r = a[(k - 1)][(k + 2)];
							}
							// Scales the reflection vector by its 1-norm; a zero vector means
							// there is nothing to reflect.
							x = Math.abs(p) + Math.abs(q) + Math.abs(r);

							if (x <= Double.MIN_VALUE) {
								continue;
							}
							double xInv = 1.0D / x;
							p *= xInv;
							q *= xInv;
							r *= xInv;
							s = Math.sqrt(p * p + q * q + r * r);
							if (p < 0.0D) {
								s = -s;
							}
							double temp = 1.0D / s;
							if (k == m) {
								if (l != m) {
									a[(k - 1)][k] = -a[(k - 1)][k];
								}
							} else {
								a[(k - 1)][k] = (-s * x);
							}

							p = p + s;
							double temp2 = 1.0D / p;
							x = p * temp;
							y = q * temp;
							zz = r * temp;
							q *= temp2;
							r *= temp2;
							if (!notlas) {
								for (int j = k; j < n; j++) {
									p = a[j][k] + q * a[j][(k + 1)];
									a[j][k] -= p * x;
									a[j][(k + 1)] -= p * y;
								}

								int j = Math.min(en, k + 3);
								for (int i = 0; i <= j; i++) {
									p = x * a[k][i] + y * a[(k + 1)][i];
									a[k][i] -= p;
									a[(k + 1)][i] -= p * q;
								}

								if (computeVectors) {
									for (int i = lo; i <= hi; i++) {
										p = x * z[k][i] + y * z[(k + 1)][i];
										z[k][i] -= p;
										z[(k + 1)][i] -= p * q;
									}

								}

								continue;
							}

						}

						for (int j = k; j < n; j++) {
							p = a[j][k] + q * a[j][(k + 1)] + r * a[j][(k + 2)];
							a[j][k] -= p * x;
							a[j][(k + 1)] -= p * y;
							a[j][(k + 2)] -= p * zz;
						}

						int j = Math.min(en, k + 3);

						for (int i = 0; i <= j; i++) {
							p = x * a[k][i] + y * a[(k + 1)][i] + zz * a[(k + 2)][i];
							a[k][i] = (a[k][i] - p);
							a[(k + 1)][i] -= p * q;
							a[(k + 2)][i] -= p * r;
						}

						if (computeVectors) {
							for (int i = lo; i <= hi; i++) {
								p = x * z[k][i] + y * z[(k + 1)][i] + zz * z[(k + 2)][i];
								z[k][i] = (z[k][i] - p);

								z[(k + 1)][i] -= p * q;
								z[(k + 2)][i] -= p * r;
							}

						}

					}

				}

			}

		}

		// For a zero matrix, both the back substitution and the final multiplication are skipped,
		// so z keeps the accumulated transformations.
		if (anorm == 0.0D) {
			return;
		}

		// Back substitution for the vectors of the upper triangular form.
		for (en = n - 1; en >= 0; en--) {
			p = wr[en];
			q = wi[en];
			int na = en - 1;
			if (q == 0.0D) {
				// Real vector.
				int m = en;
				a[en][en] = 1.0D;
				if (na != -1) {
					for (int i = en - 1; i >= 0; i--) {
						double w = a[i][i] - p;
						r = 0.0D;
						for (int j = m; j <= en; j++) {
							r += a[j][i] * a[en][j];
						}
						// A negative wi[i] marks the higher member of a pair; its w and r are
						// saved in zz and s, and the 2x2 solve happens at the lower member.
						if (wi[i] >= 0.0D) {
							m = i;

							if (wi[i] == 0.0D) {
								t = w;
								// A zero pivot is replaced by the first of 0.01*anorm,
								// 0.0001*anorm and so on whose sum with anorm no longer exceeds
								// anorm.
								if (t == 0.0D) {
									double tst1 = anorm;
									t = 0.01D * tst1;
									for (double tst2 = anorm + t; tst2 > tst1; tst2 = anorm + t) {
										t = 0.01D * t;
									}
								}

								a[en][i] = (-r / t);
							} else {
								double x = a[(i + 1)][i];
								double y = a[i][(i + 1)];
								t = (x * s - zz * r) / ((wr[i] - p) * (wr[i] - p) + wi[i] * wi[i]);
								a[en][i] = t;
								if (Math.abs(x) <= Math.abs(zz)) {
									a[en][(i + 1)] = ((-s - y * t) / zz);
								} else {
									a[en][(i + 1)] = ((-r - w * t) / x);
								}
							}

							t = Math.abs(a[en][i]);
							// t + 1/t <= t only when t is so large that 1/t is lost; the row is
							// then rescaled to avoid overflow.
							if ((t > Double.MIN_VALUE) && (t + 1.0D / t <= t)) {
								t = 1.0D / t;
								for (int j = i; j <= en; j++) {
									a[en][j] *= t;
								}
							}

						} else {
							zz = w;
							s = r;
						}

					}

				}

			} else if (q < 0.0D) {
				// Complex vector.
				int m = na;

				// Solves the last two components using the larger of the two off-diagonal entries
				// as pivot. The real part goes in row na and the imaginary part in row en.
				if (Math.abs(a[na][en]) <= Math.abs(a[en][na])) {
					Complex temp = Complex.divide(new Complex(0.0D, -a[en][na]),
							new Complex(a[na][na] - p, q));

					a[na][na] = Complex.real(temp);
					a[en][na] = Complex.imag(temp);
				} else {
					a[na][na] = (q / a[na][en]);
					a[en][na] = (-(a[en][en] - p) / a[na][en]);
				}

				a[na][en] = 0.0D;
				a[en][en] = 1.0D;
				if (na - 1 != -1) {
					for (int i = en - 2; i >= 0; i--) {
						double w = a[i][i] - p;
						double ra = 0.0D;
						double sa = 0.0D;
						for (int j = m; j <= en; j++) {
							ra += a[j][i] * a[na][j];
							sa += a[j][i] * a[en][j];
						}

						if (wi[i] >= 0.0D) {
							m = i;

							if (wi[i] == 0.0D) {
								Complex temp = Complex.divide(new Complex(-ra, -sa), new Complex(w, q));
								a[na][i] = Complex.real(temp);
								a[en][i] = Complex.imag(temp);
							} else {
								double x = a[(i + 1)][i];
								double y = a[i][(i + 1)];
								double vr = (wr[i] - p) * (wr[i] - p) + wi[i] * wi[i] - q * q;

								double vi = 2.0D * (wr[i] - p) * q;

								// A zero divisor is replaced by a tiny value, found the same way
								// as for the real case.
								if ((vr == 0.0D) && (vi == 0.0D)) {
									double tst1 = anorm
											* (Math.abs(w) + Math.abs(q) + Math.abs(x) + Math.abs(y) + Math.abs(zz));
									vr = 0.01D * tst1;
									for (double tst2 = tst1 + vr; tst2 > tst1; tst2 = tst1 + vr) {
										vr = 0.01D * vr;
									}
								}

								Complex temp = Complex.divide(new Complex(x * r - zz * ra + q * sa, x * s - zz * sa - q * ra),
										new Complex(vr, vi));

								a[na][i] = Complex.real(temp);
								a[en][i] = Complex.imag(temp);
								if (Math.abs(x) <= Math.abs(zz) + Math.abs(q)) {
									temp = Complex.divide(new Complex(-r - y * a[na][i], -s - y * a[en][i]),
											new Complex(zz, q));

									a[na][(i + 1)] = Complex.real(temp);
									a[en][(i + 1)] = Complex.imag(temp);
								} else {
									a[na][(i + 1)] = ((-ra - w * a[na][i] + q * a[en][i]) / x);
									a[en][(i + 1)] = ((-sa - w * a[en][i] - q * a[na][i]) / x);
								}
							}

							t = Math.max(Math.abs(a[na][i]), Math.abs(a[en][i]));

							if (t > Double.MIN_VALUE) {
								double tInv = 1.0D / t;
								if (t + tInv <= t) {
									for (int j = i; j <= en; j++) {
										a[na][j] *= tInv;
										a[en][j] *= tInv;
									}
								}
							}
						} else {
							zz = w;
							r = ra;
							s = sa;
						}

					}

				}

			}

		}

		if (!computeVectors) {
			return;
		}

		for (int j = 0; j <= lo - 1; j++) {
			for (int i = j; i < n; i++) {
				// Outside lo..hi the transformations never acted, so these vectors are copied
				// straight from a.
				z[i][j] = a[i][j];
			}
		}

		for (int j = hi + 1; j < n; j++) {
			for (int i = j; i < n; i++) {
				z[i][j] = a[i][j];
			}
		}

		// Multiply by the transformation matrix to get the original vectors.
		for (int j = n - 1; j >= lo; j--) {
			for (int i = lo; i <= hi; i++) {
				double suma = 0.0D;

				for (int m = lo; m <= Math.min(j, hi); m++) {
					suma += z[m][i] * a[j][m];
				}

				z[j][i] = suma;
			}
		}
	}

	/*
	 * Applies the scaling and permutations recorded by balanceMatrix to the
	 * eigenvectors.
	 */
	private void undoBalancing(int n, int lo, int hi, double[] scale, Complex[][] z) {
		if (n == 0) {
			return;
		}

		// Scales component j by the factor balancing used there.
		for (int j = lo; j <= hi; j++) {
			for (int i = 0; i < n; i++) {
				z[i][j] = Complex.multiply(z[i][j], scale[j]);
			}
		}

		for (int i = lo - 1; i >= 0; i--) {
			// Outside lo..hi, scale holds the index that component was swapped with.
			int j = (int) scale[i];

			if (j != i) {
				for (int k = 0; k < n; k++) {
					Complex temp = z[k][i];
					z[k][i] = z[k][j];
					z[k][j] = temp;
				}
			}
		}

		for (int i = hi + 1; i < n; i++) {
			int j = (int) scale[i];

			if (j != i) {
				for (int k = 0; k < n; k++) {
					Complex temp = z[k][i];
					z[k][i] = z[k][j];
					z[k][j] = temp;
				}
			}
		}
	}

	public static class DidNotConvergeException extends IMSLException {
		static final long serialVersionUID = 2601109516729537550L;

		public DidNotConvergeException(String noI18NArgs) {
			super(noI18NArgs);
		}

		/**
		 * Passes the package name, the message key and its arguments to IMSLException; the key
		 * here is "Eigen.DidNotConverge" with the iteration limit 50.
		 */
		public DidNotConvergeException(String key, Object[] args) {
			super("com.telvovio.math", key, args);
		}
	}
}
