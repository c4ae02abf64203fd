/*
 * Checks two DataObject behaviours. allowable() compares stored values against their declared
 * types. setVariables fills the variables from parallel lists of names and values.
 */
package com.galrevan.android.framework.dataobject;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrevan.android.framework.dataobject.DataObject.DataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataObjectTest {

    @Test
    public void allowableChecksIntAndStringTypes() {
        DataObject data = new DataObject();
        data.initVariable("count", DataType.INT, 3);
        data.initVariable("name", DataType.STRING, "x");
        data.initVariable("price", DataType.FLOAT, "cheap");
        data.initVariable("raw", DataType.BLOB, new Object());
        data.initVariable("empty", DataType.INT, "");
        data.initVariable("missing", DataType.INT, null);
        // Only INT and STRING are checked. Text in a FLOAT, any object in a BLOB, and "" or null
        // in an INT all still pass.
        assertTrue(data.allowable());

        // The string "3" fails for INT, while the Long 3L on the next step passes, so any
        // whole-number boxed type is accepted for INT.
        data.setVariable("count", "3");
        assertFalse(data.allowable());
        data.setVariable("count", 3L);
        assertTrue(data.allowable());
        data.setVariable("name", 5);
        assertFalse(data.allowable());
    }

    @Test
    public void setVariablesNeedsMatchingLengthsAndNullBecomesEmpty() {
        DataObject data = new DataObject();
        // Lists of unequal length, 2 names against 1 value, set nothing at all.
        data.setVariables(asList("a", "b"), asList("1"));
        assertTrue(data.getVariables().isEmpty());

        // A null value is stored as "", not as null.
        data.setVariables(asList("a", "b"), asList("1", null));
        assertEquals("1", data.getVariable("a"));
        assertEquals("", data.getVariable("b"));
    }
}
