// Stand-in for the host platform's ORM: a list of data entities (rows of a query, entries of a multi-select).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
