// Stand-in for the host platform's data engine: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {
}
