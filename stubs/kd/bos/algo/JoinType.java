// Stand-in for the host platform's data engine: the kinds of join.
package kd.bos.algo;

public enum JoinType {
    INNER,
    LEFT
}
