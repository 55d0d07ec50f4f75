// Stand-in for the host platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String key);

    String getString(String key);

    BigDecimal getBigDecimal(String key);
}
