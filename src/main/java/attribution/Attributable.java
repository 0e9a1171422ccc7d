/*
 * Contract for objects holding keyed attributes and a replaceable map of extras.
 */
package attribution;

import java.util.Map;

public interface Attributable {
    Object getAttribute(String key);

    Map getExtras();

    void putAttribute(String key, Object value);

    void setExtras(Map extras);
}
