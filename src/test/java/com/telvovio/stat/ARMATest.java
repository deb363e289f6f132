package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.IMSLException;
import org.junit.jupiter.api.Test;

class ARMATest {

    @Test
    void momentsMatchTheAutocovariancesOfAnMa1() throws Exception {
        double[] z = Simulate.arma(0.0, new double[0], new double[] {0.6}, 5000, 4);
        ARMA arma = new ARMA(0, 1, z);
        arma.setMethod(0);
        arma.compute();
        // An MA(1) has c0 = sigma^2 (1 + theta^2) and c1 = -sigma^2 theta; the fit matches both.
        double mean = Summary.mean(z);
        double c0 = 0.0;
        double c1 = 0.0;
        for (int t = 0; t < z.length; t++) {
            c0 += (z[t] - mean) * (z[t] - mean) / z.length;
            c1 += t > 0 ? (z[t] - mean) * (z[t - 1] - mean) / z.length : 0.0;
        }
        double theta = arma.getMA()[0];
        double var = arma.getInnovationVariance();
        assertEquals(c0, var * (1 + theta * theta), 1e-12);
        assertEquals(c1, -var * theta, 1e-12);
        assertEquals(0.6, theta, 0.05);
        assertEquals(mean, arma.getConstant(), 1e-12);
    }

    @Test
    void leastSquaresRecoversAnArma11() throws Exception {
        // Standard errors are about 0.03 for 2000 values.
        double[] z = Simulate.arma(1.0, new double[] {0.5}, new double[] {-0.4}, 2000, 42);
        ARMA arma = new ARMA(1, 1, z);
        arma.setMethod(1);
        arma.compute();
        assertEquals(0.5, arma.getAR()[0], 0.1);
        assertEquals(-0.4, arma.getMA()[0], 0.1);
        assertEquals(1.0, arma.getInnovationVariance(), 0.1);
    }

    @Test
    void aConstantSeriesIsSingularAndEveryKeyResolves() {
        ARMA arma = new ARMA(1, 0, new double[] {3, 3, 3, 3});
        arma.setMethod(0);
        assertThrows(ARMA.MatrixSingularException.class, arma::compute);
        IMSLException[] all = {new ARMA.MatrixSingularException(), new ARMA.TooManyCallsException(),
            new ARMA.IncreaseErrRelException(), new ARMA.NewInitialGuessException(),
            new ARMA.IllConditionedException(), new ARMA.TooManyITNException(),
            new ARMA.TooManyFcnEvalException(), new ARMA.TooManyJacobianEvalException(),
            new ARMA.NoProgressException()};
        for (IMSLException e : all) {
            assertTrue(e.getMessage().contains("ARMA"), e.getMessage());
        }
    }
}
