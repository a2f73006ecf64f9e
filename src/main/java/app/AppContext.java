package app;

/**
 * The context that a ContextHolder hands out.
 */
public class AppContext {
}
