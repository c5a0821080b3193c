// Stand-in for the host's mark of a metadata property.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MetaData {
    String name();
}
