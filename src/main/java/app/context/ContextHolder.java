/*
 * Defines a single-method contract for anything that can return an AppContext.
 */
package app.context;

import app.AppContext;

public interface ContextHolder {
    AppContext getContext();
}
