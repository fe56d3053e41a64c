// Stand-in for the host platform's data engine: an Input over an in-memory collection of rows.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final RowMeta meta;
    private final List<Object[]> rows;

    public CollectionInput(RowMeta meta, Collection<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    // Read by Algo.createDataSet (another package, hence public).
    public RowMeta getRowMeta() {
        return meta;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
