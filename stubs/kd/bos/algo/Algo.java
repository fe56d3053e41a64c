// Stand-in for the host platform's data engine: the entry point that creates data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.input.CollectionInput;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    // Rows of all inputs, with the RowMeta of the first.
    public DataSet createDataSet(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("createDataSet needs at least one input");
        }
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            if (!(in instanceof CollectionInput)) {
                throw new IllegalArgumentException("Unsupported input: " + in);
            }
            CollectionInput c = (CollectionInput) in;
            if (meta == null) {
                meta = c.getRowMeta();
            }
            for (Object[] r : c.getRows()) {
                rows.add(meta.convertRow(r));
            }
        }
        return new DataSet(meta, rows);
    }
}
