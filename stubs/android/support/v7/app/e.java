package android.support.v7.app;

/**
 * Stand-in for the support library's obfuscated activity base class, which no registry serves
 * under this name. It adds nothing to android.app.Activity.
 */
public class e extends android.app.Activity {
}
