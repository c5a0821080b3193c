// Stand-in for the host's mark of a navigator association.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Association {
}
