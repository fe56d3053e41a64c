// Stand-in for the host platform's data engine: collects rows into a new DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    // Values are converted to the column types.
    public DataSetBuilder append(Object[] row) {
        rows.add(meta.convertRow(row));
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
