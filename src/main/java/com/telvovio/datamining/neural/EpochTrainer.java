package com.telvovio.datamining.neural;

import java.io.Serializable;

/**
 * Trains a network in two stages: the second stage trainer starts from the weights the first
 * stage left. A null stage is skipped.
 */
public class EpochTrainer implements Trainer, Serializable {
    private static final int check = com.telvovio.Messages.check(1);
    private static final long serialVersionUID = 2815106542384096615L;
    private Trainer stage1;
    private Trainer stage2;

    /**
     * @param stage1 the first stage trainer
     * @param stage2 the second stage trainer
     */
    public EpochTrainer(Trainer stage1, Trainer stage2) {
        this.stage1 = stage1;
        this.stage2 = stage2;
    }

    public Trainer getStage1Trainer() {
        return stage1;
    }

    public Trainer getStage2Trainer() {
        return stage2;
    }

    public void train(Network network, double[][] x, double[][] y) {
        for (Trainer stage : new Trainer[]{stage1, stage2}) {
            if (stage != null) {
                stage.train(network, x, y);
            }
        }
    }
}
